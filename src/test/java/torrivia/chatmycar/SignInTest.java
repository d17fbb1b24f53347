package torrivia.chatmycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import torrivia.chatmycar.Car.Car;
import torrivia.chatmycar.MainActivity.FragmentPager.FragmentPager;

/**
 * A start with no signed-in user opens the sign-in screen, and its result is handled.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void startWithoutUserOpensSignInAndAcceptsSuccess() {
        FragmentPager pager = startSignedOut("SI1");
        Intent signIn = nextSignIn(pager);
        assertNotNull("sign-in intent started", signIn);

        // the sign-in screen signs the user in and answers OK: nothing more
        FirebaseAuth.getInstance().signInLocalUser(TestSupport.UID, "driver@example.com", "Driver");
        shadowOf(pager).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        TestSupport.idle();
        assertNull(TestSupport.snackbarText(pager));
        assertNull(nextSignIn(pager));
    }

    @Test
    public void signInFailuresShowMessageOrRetry() {
        FragmentPager pager = startSignedOut("SI2");
        shadowOf(pager).receiveResult(nextSignIn(pager), Activity.RESULT_CANCELED, null);
        TestSupport.idle();
        assertEquals(pager.getString(R.string.sign_in_cancelled), TestSupport.snackbarText(pager));
        assertNull(nextSignIn(pager));

        // code 10: no network
        pager = startSignedOut("SI3");
        shadowOf(pager).receiveResult(nextSignIn(pager), 10, null);
        TestSupport.idle();
        assertEquals(pager.getString(R.string.no_internet_connection), TestSupport.snackbarText(pager));
        assertNull(nextSignIn(pager));

        // any other failure: the sign-in screen again
        pager = startSignedOut("SI4");
        shadowOf(pager).receiveResult(nextSignIn(pager), 5, null);
        TestSupport.idle();
        assertNotNull("sign-in started again", nextSignIn(pager));
        assertNull(TestSupport.snackbarText(pager));
    }

    /** A first start in a process: no auth yet and no signed-in user. */
    private FragmentPager startSignedOut(String plate) {
        TestSupport.reset(new Car("D", "M", plate));
        FirebaseAuth.getInstance().signOut();
        FragmentPager.setAuth(null);
        FragmentPager pager = Robolectric.buildActivity(FragmentPager.class).setup().get();
        TestSupport.idle();
        return pager;
    }

    /** Empties the list of started activities; returns the newest sign-in intent among them. */
    private Intent nextSignIn(Activity activity) {
        Intent found = null;
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (found == null && AuthUI.ACTION_SIGN_IN.equals(next.getAction()))
                found = next;
        }
        return found;
    }
}
