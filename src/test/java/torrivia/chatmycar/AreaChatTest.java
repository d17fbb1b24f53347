/*
 * Robolectric tests of the area chat screen for one post's thread. The first test follows the
 * whole path. It creates a post on the backend and seeds a partner member and message in the
 * database. It then sends a message with a position and checks each member's chat entry, the row
 * styling and the jump to a personal chat. Leaving must reset the own counter, cache members in
 * preferences and report the message count to the backend. The other tests cover a co-driver
 * without an own car and the cases where chatting is refused. Every test first calls
 * TestSupport.reset, then startChat, which builds the activity from a postId and postText extra
 * and drains pending work.
 */
package torrivia.chatmycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torrivia.chatmycar.TestSupport.idle;
import static torrivia.chatmycar.TestSupport.read;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.example.root.myapplication.backend.CarTalkBackend;
import com.example.root.myapplication.backend.carTalkApi.CarTalkApi;
import com.example.root.myapplication.backend.carTalkApi.model.Post;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import torrivia.chatmycar.Car.Car;
import torrivia.chatmycar.Chat.AreaChat.AreaChat;
import torrivia.chatmycar.Chat.Message;
import torrivia.chatmycar.Chat.PersonalChat;
import torrivia.chatmycar.MainActivity.FragmentPager.FragmentPager;

@RunWith(RobolectricTestRunner.class)
public class AreaChatTest {

    @Test
    public void sendsToMembersAndCountsOnLeaving() throws Exception {
        // The client is pointed at the root URL that CarTalkBackend.start returns, so the post
        // created here and the posts queried at the end come from the same backend.
        CarTalkApi api = new CarTalkApi.Builder(AndroidHttp.newCompatibleTransport(),
                new AndroidJsonFactory(), null).setRootUrl(CarTalkBackend.start()).build();
        // The post's key id becomes the thread id in every database path below, and the final poll
        // matches posts by this key.
        Long key = api.createPostMsg("Jam on A9", 48.1f, 11.5f, "D-K-CD34", "uid-3").execute().getKey().getId();
        String id = String.valueOf(key);
        TestSupport.reset(new Car("D", "M", "AB12"));
        FragmentPager.setLastPosition(new Location("gps"));
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        // Seeding D-K-CD34 as a member with one message before the activity starts gives the chat
        // a partner row at position 0 and a second member whose entry must be updated.
        root.child("areaChats/members/" + id + "/D-K-CD34").setValue("D-K-CD34");
        root.child("areaChats/messages/" + id).push().setValue(new Message("Slow", "D-K-CD34", "uid-3", "O", null));
        ActivityController<AreaChat> chat = startChat(id);
        // The position is set after the activity started; the message sent next must carry
        // latitude 48.15 from it.
        AreaChat.setLastPosition(new Location("gps"));
        AreaChat.getLastPosition().setLatitude(48.15);

        ((EditText) chat.get().findViewById(R.id.messageEditText)).setText("Moving");
        chat.get().findViewById(R.id.sendButton).performClick();
        idle();
        // The thread maps push keys to message maps; the loop keeps the message whose id is the
        // own car's name, built as country-region-name from Car("D", "M", "AB12").
        Map<?, ?> messages = (Map<?, ?>) read("areaChats/messages/" + id);
        Map<?, ?> sent = null;
        for (Object m : messages.values()) {
            sent = "D-M-AB12".equals(((Map<?, ?>) m).get("id")) ? (Map<?, ?>) m : sent;
        }
        assertEquals(48.15, sent.get("latitude"));
        // The last-message text is prefixed with the sender's car name, here "D-M-AB12: Moving".
        assertEquals("D-M-AB12: Moving", read("cars/chats/D-M-AB12/" + id + "/text"));
        Map<?, ?> entry = (Map<?, ?>) read("cars/chats/D-K-CD34/" + id);
        assertEquals("Jam on A9", entry.get("name"));
        assertEquals("D-M-AB12: Moving", entry.get("text"));
        assertEquals(id, entry.get("postId"));
        // The partner's counter counts the one new message, while the sender's own counter must
        // not be raised to 1 by its own message.
        assertEquals(1L, entry.get("newMessages"));
        assertNotEquals(1L, read("cars/chats/D-M-AB12/" + id + "/newMessages"));

        // partner and own rows are styled apart; the partner's name opens a personal chat
        RecyclerView list = chat.get().findViewById(R.id.personalChatRecyclerView);
        // Row 0 is the seeded partner message and row 1 is the own "Moving" message.
        View partnerRow = list.findViewHolderForAdapterPosition(0).itemView;
        View ownRow = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, partnerRow.findViewById(R.id.AreaMessageBottomLayout).getVisibility());
        assertEquals(View.GONE, ownRow.findViewById(R.id.AreaMessageBottomLayout).getVisibility());
        partnerRow.findViewById(R.id.AreaMessageName).performClick();
        Intent personal = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(PersonalChat.class.getName(), personal.getComponent().getClassName());
        // The personal chat gets "CD34", the last part of the partner's car name D-K-CD34.
        assertEquals("CD34", personal.getStringExtra("name"));

        // another member writes; leaving clears the own counter, caches members, sends the count
        root.child("cars/chats/D-M-AB12/" + id + "/newMessages").setValue(4);
        chat.pause().stop().destroy();
        idle();
        assertEquals(0L, read("cars/chats/D-M-AB12/" + id + "/newMessages"));
        // The empty default keeps the contains check a plain failure if nothing was cached.
        String cached = chat.get().getPreferences(Context.MODE_PRIVATE).getString("users", "");
        assertTrue(cached, cached.contains("D-K-CD34"));
        int count = 0;
        // The count reaches the backend asynchronously, so this polls every 20 ms for up to 500
        // rounds (about 10 s) and stops at the first non-zero count.
        for (int i = 0; i < 500 && count == 0; i++) {
            Thread.sleep(20);
            for (Post p : api.getPosts(60, 48.1f, 11.5f, 1000).execute().getItems()) {
                // Both ids are Long, so equals compares values; a post with another key leaves
                // count unchanged.
                count = p.getKey().getId().equals(key) ? p.getMessageCount() : count;
            }
        }
        // both shown messages are counted
        assertEquals(2, count);
    }

    @Test
    public void coDriverWithoutOwnCarClearsCurrentCarsCounter() {
        TestSupport.reset(null);
        FragmentPager.setCurrentCar(new Car("D", "K", "CD34"));
        FirebaseDatabase.getInstance().getReference().child("cars/chats/D-K-CD34/77/newMessages").setValue(3);
        ActivityController<AreaChat> chat = startChat("77");
        chat.pause().stop().destroy();
        idle();
        assertEquals(0L, read("cars/chats/D-K-CD34/77/newMessages"));
    }

    @Test
    public void chatNeedsACarAndASignedInUser() {
        TestSupport.reset(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AreaChat.class).putExtra("postId", "78");
        // With no car at all, the activity finishes during create; it is only created, not
        // started.
        ActivityController<AreaChat> none = Robolectric.buildActivity(AreaChat.class, intent).create();
        assertTrue(none.get().isFinishing());
        none.destroy();

        TestSupport.reset(new Car("D", "M", "SO1"));
        // With a car but signed out, a send must leave thread 79 without any messages.
        FirebaseAuth.getInstance().signOut();
        ActivityController<AreaChat> chat = startChat("79");
        ((EditText) chat.get().findViewById(R.id.messageEditText)).setText("Hello");
        chat.get().findViewById(R.id.sendButton).performClick();
        idle();
        assertNull(read("areaChats/messages/79"));
    }

    private static ActivityController<AreaChat> startChat(String postId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AreaChat.class);
        intent.putExtra("postId", postId);
        intent.putExtra("postText", "Jam on A9");
        // setup runs create, start and resume; idle then lets database listeners deliver the
        // seeded data before the test acts.
        ActivityController<AreaChat> chat = Robolectric.buildActivity(AreaChat.class, intent).setup();
        idle();
        return chat;
    }
}
