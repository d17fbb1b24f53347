/*
 * Supplies the main pager's two pages: the chat overview fragment at position 0 and the area chat
 * fragment at position 1. Tab titles come from string resources when a context has been set, and
 * fall back to fixed English labels otherwise.
 */
package torrivia.chatmycar.MainActivity.FragmentPager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import torrivia.chatmycar.MainActivity.AreaChat.AreaChatFragment;
import torrivia.chatmycar.MainActivity.ChatOverView.OverViewFragment;
import torrivia.chatmycar.R;

public class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * Must match the cases in getItem and getPageTitle.
         */
        private static int NUM_ITEMS = 2;
    Context context;
    public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

    // Returns total number of pages
    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    // Returns the fragment to display for that page
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0: // Page 0 - chat overview
               return OverViewFragment.newInstance(0);
            case 1: // Page 1 - area chat
                return AreaChatFragment.newInstance(1);
            default:
                // Never reached while getCount returns 2.
                return null;
        }
    }

    /**
     * Must be called before the tab strip is attached, because that step reads the titles.
     */
    public void setContext(Context context){
        this.context = context;
    }

    // Returns the page title for the top indicator
    @Override
    public CharSequence getPageTitle(int position) {
        // Positions outside 0–1 get a null title.
        String title = null;

        switch (position){
            case 0 :

                if(context != null){
                    title = context.getString(R.string.pager_chat);
                }
                else
                    title = "CHAT";
                break;

            case 1 :
                if(context != null){
                    title = context.getString(R.string.pager_area);
                }
                else
                    title = "AREA";

                break;
        }

        return title;
    }

}
