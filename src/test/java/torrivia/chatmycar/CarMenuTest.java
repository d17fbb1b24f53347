package torrivia.chatmycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static torrivia.chatmycar.TestSupport.idle;
import static torrivia.chatmycar.TestSupport.read;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import torrivia.chatmycar.Car.Car;
import torrivia.chatmycar.Car.CarMenu;
import torrivia.chatmycar.MainActivity.FragmentPager.FragmentPager;

/**
 * Robolectric tests of CarMenu. The owner opens it from the pager's menu, sees its own plate and
 * asks for access to other cars. Only a valid, foreign plate requested while signed in is written.
 * The owner then grants a seeded request from uid-2, which moves it into the co-driver list, and
 * removes that co-driver again. The second test shows a co-driver the current car without the
 * request section and lets them leave co-driver mode. The helpers fill the request fields and
 * press request, fetch the single row of a list, and read a text view.
 */
@RunWith(RobolectricTestRunner.class)
public class CarMenuTest {

    @Test
    public void ownerRequestsGrantsAndRemoves() {
        TestSupport.reset(new Car("D", "M", "AB12"));
        FragmentPager pager = Robolectric.buildActivity(FragmentPager.class).setup().get();
        // Choosing the car menu item starts CarMenu; its intent is used to build the menu
        // activity.
        shadowOf(pager).clickMenuItem(R.id.carMenu);
        Intent intent = shadowOf(pager).getNextStartedActivity();
        CarMenu menu = Robolectric.buildActivity(CarMenu.class, intent).setup().get();
        idle();
        assertEquals("M", text(menu.findViewById(R.id.carMenuRegion)));
        assertEquals("AB12", text(menu.findViewById(R.id.carMenuName)));

        // a bad plate shows the error, the own plate is never asked for
        request(menu, "QQQ", "XY99");
        assertEquals(menu.getString(R.string.area_name_not_listed),
                ((EditText) menu.findViewById(R.id.carMenuEditRegion)).getError().toString());
        // Three requests that must not be written: the own plate, and B XY98 while signed out.
        request(menu, "M", "AB12");
        FirebaseAuth.getInstance().signOut();
        request(menu, "B", "XY98");
        // Signing back in as the test user; the email given here is what the request stores as its
        // name.
        FirebaseAuth.getInstance().signInLocalUser(TestSupport.UID, "driver@example.com", "Driver");
        request(menu, "B", "XY99");
        // Only the last request, B XY99 while signed in, reaches cars/request.
        assertEquals(1, ((Map<?, ?>) read("cars/request")).size());
        assertEquals("driver@example.com", read("cars/request/D-B-XY99/" + TestSupport.UID + "/name"));
        assertEquals(TestSupport.UID, read("cars/request/D-B-XY99/" + TestSupport.UID + "/id"));

        // another driver asks for the own car: the owner grants it, then removes the co-driver
        DatabaseReference asked = FirebaseDatabase.getInstance().getReference().child("cars/request/D-M-AB12/uid-2");
        asked.child("name").setValue("co@example.com");
        asked.child("id").setValue("uid-2");
        idle();
        View row = row(menu, R.id.carMenuRequestsRecycler);
        assertEquals("co@example.com", text(row.findViewById(R.id.requestNameView)));
        // Granting links the car and uid-2 under both users/information and cars/carMembers, and
        // removes the whole request node of the car.
        row.findViewById(R.id.grantAccesButtonLayout).performClick();
        idle();
        assertEquals("D-M-AB12", read("users/information/uid-2/carMember/id"));
        assertEquals("uid-2", read("cars/carMembers/D-M-AB12/uid-2/id"));
        assertNull(read("cars/request/D-M-AB12"));

        View member = row(menu, R.id.carMenuCoDriverRecycler);
        assertEquals("co@example.com", text(member.findViewById(R.id.requestNameView)));
        // The co-driver row uses the same button layout id; there the click removes the co-driver
        // from both places.
        member.findViewById(R.id.grantAccesButtonLayout).performClick();
        idle();
        assertNull(read("cars/carMembers/D-M-AB12"));
        assertNull(read("users/information/uid-2/carMember"));
    }

    @Test
    public void coDriverSeesCarAndLeaves() {
        TestSupport.reset(new Car("D", "M", "AB12"));
        // The user owns D-M-AB12, but the current car D-K-CD34 is the one recorded as their
        // carMember.
        FragmentPager.setCurrentCar(new Car("D", "K", "CD34"));
        FirebaseDatabase.getInstance().getReference()
                .child("users/information/" + TestSupport.UID + "/carMember/id").setValue("D-K-CD34");
        CarMenu menu = Robolectric.buildActivity(CarMenu.class).setup().get();
        assertEquals("CD34", text(menu.findViewById(R.id.coCarMenuName)));
        // A height of 0 hides the request section for a co-driver.
        assertEquals(0, menu.findViewById(R.id.carMenuRequestLayout).getLayoutParams().height);

        // Leaving clears the user's carMember entry and restarts FragmentPager.
        menu.findViewById(R.id.leaveCoDriverMode).performClick();
        assertNull(read("users/information/" + TestSupport.UID + "/carMember"));
        assertEquals(FragmentPager.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    private static void request(CarMenu menu, String region, String name) {
        ((EditText) menu.findViewById(R.id.carMenuEditRegion)).setText(region);
        ((EditText) menu.findViewById(R.id.carMenuEditName)).setText(name);
        menu.findViewById(R.id.carMenuRequestBtn).performClick();
        idle();
    }

    // the only row of a list
    private static View row(CarMenu menu, int id) {
        RecyclerView list = menu.findViewById(id);
        // Exactly one row is required in the list before row 0's view is returned.
        assertEquals(1, list.getAdapter().getItemCount());
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
