/*
 * Tests the personal chat screen. A chat id is two car keys joined by "?", and messages for it are
 * kept under messages/<id>. Each side also keeps an overview entry under cars/chats/<car
 * key>/<id>. Sending writes the message and updates both overviews, and leaving the chat resets
 * the sender's unread count. A current car, once set, replaces the own car as the sender.
 */
package torrivia.chatmycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static torrivia.chatmycar.TestSupport.idle;
import static torrivia.chatmycar.TestSupport.read;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import torrivia.chatmycar.Car.Car;
import torrivia.chatmycar.Chat.Message;
import torrivia.chatmycar.Chat.PersonalChat;
import torrivia.chatmycar.MainActivity.FragmentPager.FragmentPager;

@RunWith(RobolectricTestRunner.class)
public class PersonalChatTest {

    // createChatChildId puts the smaller of "D-B-XY99" and "D-M-AB12" first
    private static final String CHAT = "D-B-XY99?D-M-AB12";

    @Test
    public void sendsMessageAndKeepsBothOverviews() {
        TestSupport.reset(new Car("D", "M", "AB12"));
        // A message pushed before the screen opens becomes row 0.
        FirebaseDatabase.getInstance().getReference().child("messages/" + CHAT).push()
                .setValue(new Message("Hello", "D-B-XY99", "uid-2", "O", null));
        ActivityController<PersonalChat> chat = startChat("XY99", "B", "D");
        RecyclerView list = chat.get().findViewById(R.id.personalChatRecyclerView);
        assertEquals("Hello", rowText(list, 0));

        send(chat.get(), "");
        // Empty text sends nothing, so the list still holds one row.
        assertEquals(1, list.getAdapter().getItemCount());
        // nor does a signed-out driver
        FirebaseAuth.getInstance().signOut();
        send(chat.get(), "Hi");
        assertEquals(1, list.getAdapter().getItemCount());
        // Signing back in under the same UID lets the next send go through.
        FirebaseAuth.getInstance().signInLocalUser(TestSupport.UID, "driver@example.com", "Driver");
        send(chat.get(), "Hi XY99");
        assertEquals("Hi XY99", rowText(list, 1));

        // The own overview names the partner, and the partner's names the own car.
        assertEquals("D-B-XY99", read("cars/chats/D-M-AB12/" + CHAT + "/name"));
        Map<?, ?> partner = (Map<?, ?>) read("cars/chats/D-B-XY99/" + CHAT);
        assertEquals("D-M-AB12", partner.get("name"));
        assertEquals("Hi XY99", partner.get("text"));
        // The time is stored negated so that entries sort newest first.
        assertTrue((Long) partner.get("timeInMillis") < 0);
        assertNull(partner.get("postId"));
        // Only the receiving side's unread count is raised, to 1.
        assertEquals(1L, partner.get("newMessages"));

        chat.pause().stop().destroy();
        idle();
        // Closing the chat sets the own side's newMessages to 0.
        assertEquals(0L, read("cars/chats/D-M-AB12/" + CHAT + "/newMessages"));
    }

    /**
     * With a current car set, D-K-CD34 sends instead of D-M-AB12. A partner with a null region
     * gets the key "F-null-PARIS1", which sorts after "D-K-CD34".
     */
    @Test
    public void chatsAsCurrentCarWithPartnerWithoutRegion() {
        TestSupport.reset(new Car("D", "M", "AB12"));
        FragmentPager.setCurrentCar(new Car("D", "K", "CD34"));
        send(startChat("PARIS1", null, "F").get(), "Bonjour");

        String id = "D-K-CD34?F-null-PARIS1";
        Map<?, ?> messages = (Map<?, ?>) read("messages/" + id);
        // Each message's id field carries the sender's key, here the current car.
        assertEquals("D-K-CD34", ((Map<?, ?>) messages.values().iterator().next()).get("id"));
        String name = (String) read("cars/chats/D-K-CD34/" + id + "/name");
        // new Car(name).convertToString() turns the stored name into "F-PARIS1", and the partner's
        // overview is kept under that key.
        assertEquals("F-PARIS1", new Car(name).convertToString());
        assertEquals("D-K-CD34", read("cars/chats/F-PARIS1/" + id + "/name"));
    }

    /**
     * Opens PersonalChat with name, region and country extras. region may be null.
     */
    private static ActivityController<PersonalChat> startChat(String name, String region, String country) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonalChat.class);
        intent.putExtra("name", name);
        intent.putExtra("region", region);
        intent.putExtra("country", country);
        ActivityController<PersonalChat> chat = Robolectric.buildActivity(PersonalChat.class, intent).setup();
        idle();
        return chat;
    }

    private static void send(PersonalChat chat, String text) {
        ((EditText) chat.findViewById(R.id.messageEditText)).setText(text);
        chat.findViewById(R.id.sendButton).performClick();
        idle();
    }

    // the message text in the row at position
    private static String rowText(RecyclerView list, int position) {
        // Personal chat rows keep their text in the view with the id AreaMessageTextView.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.AreaMessageTextView)).getText().toString();
    }
}
