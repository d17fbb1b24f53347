/*
 * Tests the settings screen. It stores a nickname, a time range and a GPS choice, and the main
 * screen and GetAsyncPosts read these back. The first test opens the settings over a stopped main
 * screen, changes each setting, then resumes the main screen and checks the results, and finally
 * logs out. The second test feeds three bad nicknames and checks that each gets its error and
 * nothing is saved.
 */
package torrivia.chatmycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import torrivia.chatmycar.Car.Car;
import torrivia.chatmycar.GeneralActivity.SettingsActivity;
import torrivia.chatmycar.MainActivity.AreaChat.AsyncPostTasks.GetAsyncPosts;
import torrivia.chatmycar.MainActivity.FragmentPager.FragmentPager;

/** The settings screen and the places that obey its settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The same own car is used in both tests, each after a reset.
     */
    private static final Car CAR = new Car("D", "S", "ET12");

    @Test
    public void settingsAreStoredAndObeyed() {
        TestSupport.reset(CAR);
        // Granting fine location lets the main screen ask for GPS updates when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the settings open over the main screen, which stops and drops its GPS updates
        ActivityController<FragmentPager> pager = Robolectric.buildActivity(FragmentPager.class).setup();
        LocationManager lm = (LocationManager) pager.get().getSystemService(Context.LOCATION_SERVICE);
        // Before settings open, the main screen has GPS requests registered.
        assertFalse(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        pager.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        EditText nick = settings.findViewById(R.id.nickEditText);
        nick.setText("Speedy");
        settings.findViewById(R.id.nickSaveBtn).performClick();

        Spinner time = settings.findViewById(R.id.timeSpinner);
        time.setSelection(2);
        TestSupport.idle();
        // Spinner position 2 comes out as a time range of 30 in GetAsyncPosts, read through the
        // settings screen's context.
        assertEquals(30, new GetAsyncPosts(settings, null).getTimeRange());

        CheckBox gps = settings.findViewById(R.id.gpsCheckBox);
        // GPS starts out checked, so the click turns it off.
        assertTrue(gps.isChecked());
        gps.performClick();

        // back on the main screen: the nickname is used and, with GPS off, no updates are asked for
        pager.start().resume();
        TestSupport.idle();
        assertEquals("Speedy", FragmentPager.getDisplayName());
        // With GPS off, resuming the main screen leaves no GPS requests in place.
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // logout signs out and opens the main screen
        settings.findViewById(R.id.logOut).performClick();
        TestSupport.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent next = shadowOf(settings).getNextStartedActivity();
        // Logout signs the user out and starts FragmentPager.
        assertEquals(new ComponentName(settings, FragmentPager.class), next.getComponent());
    }

    @Test
    public void badNicknamesAreRefused() {
        TestSupport.reset(CAR);
        Robolectric.buildActivity(FragmentPager.class).setup();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText nick = settings.findViewById(R.id.nickEditText);

        // An empty name, a 2-letter name and a 16-letter name each get their own error. The
        // accepted "Speedy" has 6 letters.
        String[] names = {"", "ab", "abcdefghijklmnop"};
        int[] errors = {R.string.enter_your_nickname, R.string.name_too_short, R.string.name_too_long};
        for (int i = 0; i < names.length; i++) {
            nick.setText(names[i]);
            settings.findViewById(R.id.nickSaveBtn).performClick();
            assertEquals(settings.getString(errors[i]), String.valueOf(nick.getError()));
        }
        // None of the refused names is stored under nickNameKey1.
        assertFalse(settings.getSharedPreferences("nickNameKey1", Context.MODE_PRIVATE).contains("nickNameKey1"));
    }
}
