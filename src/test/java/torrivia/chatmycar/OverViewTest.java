/*
 * Tests the chat overview list on the main screen, which is built from the cars/chats/<car key>
 * nodes these tests write straight into the database. The first test checks ordering, age and
 * unread labels, how a click opens a personal chat or an area thread, and that a dismissed info
 * banner stays hidden. The second checks that a co-driver sees the chats of the current car, not
 * those of the own car. write builds a node from key/value pairs, startPager sets up a screen and
 * drains its launches, and text reads a TextView.
 */
package torrivia.chatmycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import torrivia.chatmycar.Car.Car;
import torrivia.chatmycar.Chat.AreaChat.AreaChat;
import torrivia.chatmycar.Chat.PersonalChat;
import torrivia.chatmycar.MainActivity.FragmentPager.FragmentPager;

@RunWith(RobolectricTestRunner.class)
public class OverViewTest {

    /**
     * The personal entry is 30.5 minutes old and the area entry 5.5 minutes old, so the area entry
     * comes first.
     */
    @Test
    public void listsChatsNewestFirstAndOpensThem() {
        TestSupport.reset(new Car("D", "M", "AB12"));
        long now = System.currentTimeMillis();
        // timeInMillis is stored negated. A newer time gives a smaller number, so an ascending
        // sort puts the newest first: -(now-330000) < -(now-1830000).
        write("cars/chats/D-M-AB12/chat1", "name", "D-B-XY99", "text", "Hi", "timeInMillis", -(now - 1830000));
        // The postId marks this entry as an area thread. Its newMessages of 3 shows in the unread
        // count.
        write("cars/chats/D-M-AB12/42", "name", "Jam on A9", "text", "D-K-CD34: slow", "timeInMillis", -(now - 330000),
                "newMessages", 3, "postId", "42");
        FragmentPager pager = startPager();
        assertEquals(View.VISIBLE, pager.findViewById(R.id.overViewInformationLayout).getVisibility());

        RecyclerView list = pager.findViewById(R.id.chatOverviewRecyclerView);
        View area = list.findViewHolderForAdapterPosition(0).itemView;
        View personal = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Jam on A9", text(area, R.id.overViewItemNameView));
        // 330000 ms is 5.5 minutes and shows as "5 min", so the age is cut down to whole minutes,
        // and 30.5 minutes shows as "30 min".
        assertEquals("5 min", text(area, R.id.overViewItemTime));
        assertEquals("3", text(area, R.id.overViewItemNewMsgs));
        assertEquals("30 min", text(personal, R.id.overViewItemTime));

        // The entry name D-B-XY99 is split, so the chat gets region B and name XY99.
        personal.findViewById(R.id.overViewItemLayout).performClick();
        Intent chat = shadowOf(pager).getNextStartedActivity();
        assertEquals(PersonalChat.class.getName(), chat.getComponent().getClassName());
        assertEquals("XY99", chat.getStringExtra("name"));
        assertEquals("B", chat.getStringExtra("region"));

        // an area thread needs a position
        area.findViewById(R.id.overViewItemLayout).performClick();
        // With no last position nothing is started, and after idle() a snackbar shows
        // AREA_GPS_FAIL.
        assertNull(shadowOf(pager).getNextStartedActivity());
        TestSupport.idle();
        assertEquals(pager.getString(R.string.AREA_GPS_FAIL),
                text(pager.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
        // A position is set only for this click and cleared at once, so the static value does not
        // carry into other tests.
        FragmentPager.setLastPosition(new Location("gps"));
        area.findViewById(R.id.overViewItemLayout).performClick();
        FragmentPager.setLastPosition(null);
        Intent thread = shadowOf(pager).getNextStartedActivity();
        assertEquals(AreaChat.class.getName(), thread.getComponent().getClassName());
        // The thread gets the postId and, as postText, the entry's name.
        assertEquals("42", thread.getStringExtra("postId"));
        assertEquals("Jam on A9", thread.getStringExtra("postText"));

        // the dismissed banner stays hidden on the next start
        pager.findViewById(R.id.overViewInformationButton).performClick();
        // The dismissal is stored, so a newly started screen keeps the banner GONE.
        assertEquals(View.GONE, startPager().findViewById(R.id.overViewInformationLayout).getVisibility());
    }

    @Test
    public void coDriverSeesCurrentCarsChats() {
        TestSupport.reset(new Car("D", "M", "AB12"));
        write("cars/chats/D-M-AB12/chat1", "text", "Hi");
        write("cars/chats/D-K-CD34/chat2", "text", "Hi");
        write("cars/chats/D-K-CD34/chat3", "text", "Ho");
        // a co-driver of D-K-CD34, as FragmentPager keeps it
        write("users/information/" + TestSupport.UID + "/carMember", "id", "D-K-CD34", "time",
                System.currentTimeMillis());
        // The preference file "FragmentPager" with key currentCarKey is where the co-driver's
        // current car is kept.
        RuntimeEnvironment.getApplication().getSharedPreferences("FragmentPager", Context.MODE_PRIVATE)
                .edit().putString("currentCarKey", "D-K-CD34").commit();
        RecyclerView list = startPager().findViewById(R.id.chatOverviewRecyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    // a node at path from key, value pairs
    private static void write(String path, Object... pairs) {
        // Arguments alternate key and value, and each key must be a String. An odd count fails on
        // pairs[i + 1].
        Map<String, Object> entry = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            entry.put((String) pairs[i], pairs[i + 1]);
        }
        // setValue replaces the whole node at path with the map.
        FirebaseDatabase.getInstance().getReference().child(path).setValue(entry);
    }

    private static FragmentPager startPager() {
        FragmentPager pager = Robolectric.buildActivity(FragmentPager.class).setup().get();
        TestSupport.idle();
        // drop what the start itself launched (car creation)
        while (shadowOf(pager).getNextStartedActivity() != null) {
        }
        return pager;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
