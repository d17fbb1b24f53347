/*
 * Checks the main screen just after start: its two tabs are titled CHAT and AREA, the floating
 * action menu is visible, and with no co-driver entry the banner is collapsed.
 */
package torrivia.chatmycar;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import torrivia.chatmycar.Car.Car;
import torrivia.chatmycar.MainActivity.FragmentPager.FragmentPager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainScreenShowsTabsAndFloatMenu() {
        TestSupport.reset(new Car("D", "M", "AB12"));
        FragmentPager pager = Robolectric.buildActivity(FragmentPager.class).setup().get();
        TestSupport.idle();
        TabLayout tabs = pager.findViewById(R.id.sliding_tabs);
        assertEquals("CHAT", tabs.getTabAt(0).getText().toString());
        assertEquals("AREA", tabs.getTabAt(1).getText().toString());
        assertEquals(View.VISIBLE, pager.findViewById(R.id.floatinggActionsMenu).getVisibility());
        // A height of 0 is how the co-driver banner is hidden, rather than through its visibility.
        assertEquals(0, pager.findViewById(R.id.coDriverBannerLayout).getLayoutParams().height);
    }
}
