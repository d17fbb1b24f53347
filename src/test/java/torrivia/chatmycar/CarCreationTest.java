/*
 * Robolectric tests of creating the own car. A first FragmentPager start with no car launches
 * CarCreation. Its result, fed back to the pager, must store the car name in memory, in the user's
 * database record and in preferences. A later start reads it from preferences and skips creation.
 * The second test checks that an empty plate, an unknown area code and a plate held by another
 * user are all rejected. The submit helper fills region and plate, presses sign up and drains
 * pending work.
 */
package torrivia.chatmycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import torrivia.chatmycar.Car.CarCreation;
import torrivia.chatmycar.MainActivity.FragmentPager.FragmentPager;

/**
 * The first start creates the own car, which later starts reuse.
 */
@RunWith(RobolectricTestRunner.class)
public class CarCreationTest {

    @Test
    public void firstStartCreatesOwnCarAndLaterStartSkipsCreation() {
        TestSupport.reset(null);
        FragmentPager pager = Robolectric.buildActivity(FragmentPager.class).setup().get();
        TestSupport.idle();
        // nextStarted gives the started intent for CarCreation, or null if the pager did not start
        // one.
        Intent create = TestSupport.nextStarted(pager, CarCreation.class);
        assertNotNull("CarCreation started", create);

        CarCreation creation = Robolectric.buildActivity(CarCreation.class, create).setup().get();
        TestSupport.idle();
        // The country spinner starts on "D".
        assertEquals("D", ((Spinner) creation.findViewById(R.id.userCreationCountry)).getSelectedItem());
        submit(creation, "M", "CC1");

        // The plate is registered to the signed-in user under cars/users, keyed by the full name
        // D-M-CC1.
        assertEquals(TestSupport.UID, TestSupport.read("cars/users/D-M-CC1"));
        assertTrue(creation.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(creation).getResultCode());
        Intent result = shadowOf(creation).getResultIntent();
        assertEquals("CC1", result.getStringExtra("name"));
        assertEquals("M", result.getStringExtra("region"));
        assertEquals("D", result.getStringExtra("country"));

        // Delivering the result to the pager stands for CarCreation returning to it.
        shadowOf(pager).receiveResult(create, Activity.RESULT_OK, result);
        TestSupport.idle();
        assertEquals("D-M-CC1", FragmentPager.getOwnCarName());
        assertEquals("D-M-CC1", TestSupport.read("users/information/" + TestSupport.UID + "/car"));
        assertEquals("D-M-CC1", pager.getPreferences(Context.MODE_PRIVATE).getString("ownCarKey", null));

        // a later start, with no own car in memory, takes it from the preferences
        FragmentPager.setOwnCar(null);
        FragmentPager again = Robolectric.buildActivity(FragmentPager.class).setup().get();
        TestSupport.idle();
        assertNull(TestSupport.nextStarted(again, CarCreation.class));
        assertEquals("D-M-CC1", FragmentPager.getOwnCarName());
    }

    @Test
    public void badInputAndTakenPlateAreRejected() {
        TestSupport.reset(null);
        CarCreation creation = Robolectric.buildActivity(CarCreation.class).setup().get();
        TestSupport.idle();
        EditText region = creation.findViewById(R.id.userCreationRegion);
        EditText name = creation.findViewById(R.id.userCreationName);

        // empty plate letters
        submit(creation, "M", "");
        assertEquals(creation.getString(R.string.enter_plate_name), String.valueOf(name.getError()));

        // unknown German area code
        submit(creation, "QQ", "CC2");
        assertEquals(creation.getString(R.string.area_name_not_listed), String.valueOf(region.getError()));
        // The rejected area code must not register anything in the database.
        assertNull(TestSupport.read("cars/users/D-QQ-CC2"));

        // a plate another user holds
        FirebaseDatabase.getInstance().getReference().child("cars/users/D-M-CC3").setValue("uid-other");
        submit(creation, "M", "CC3");
        assertEquals("uid-other", TestSupport.read("cars/users/D-M-CC3"));
        assertEquals(creation.getString(R.string.plate_already_registered), TestSupport.snackbarText(creation));
        assertFalse(creation.isFinishing());
        assertTrue(creation.findViewById(R.id.userCreationSignUpBtn).isEnabled());
    }

    private void submit(Activity creation, String region, String name) {
        ((EditText) creation.findViewById(R.id.userCreationRegion)).setText(region);
        ((EditText) creation.findViewById(R.id.userCreationName)).setText(name);
        creation.findViewById(R.id.userCreationSignUpBtn).performClick();
        TestSupport.idle();
    }
}
