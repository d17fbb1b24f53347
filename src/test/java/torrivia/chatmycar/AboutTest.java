/*
 * Checks that FragmentPager's about menu item starts AboutActivity, that the started screen shows
 * the about text, and that the home item then finishes it. The showsText helper searches the
 * window's view tree for that text.
 */
package torrivia.chatmycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import torrivia.chatmycar.Car.Car;
import torrivia.chatmycar.GeneralActivity.AboutActivity;
import torrivia.chatmycar.MainActivity.FragmentPager.FragmentPager;

/** The main menu's about item opens the about text; up closes it. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutMenuItemShowsAboutText() {
        // The reset runs before the pager is built, because setup() drives the pager through its
        // whole lifecycle at once.
        TestSupport.reset(new Car("D", "A", "BT13"));
        FragmentPager pager = Robolectric.buildActivity(FragmentPager.class).setup().get();
        shadowOf(pager).clickMenuItem(R.id.about);
        // The click only records the intent, so the about screen is built from that intent by
        // hand.
        Intent next = shadowOf(pager).getNextStartedActivity();
        assertEquals(new ComponentName(pager, AboutActivity.class), next.getComponent());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        assertTrue(showsText(about.getWindow().getDecorView(), about.getString(R.string.about_text)));
        // Checking this first shows that the finishing seen afterwards comes from the home item.
        assertFalse(about.isFinishing());
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    /**
     * Depth-first search: a TextView with the exact text counts only when isShown, meaning it and
     * every ancestor are visible.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view.isShown();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text))
                    return true;
            }
        }
        return false;
    }
}
