/*
 * Receives GPS updates and stores each new location as a last position: type 1 sets
 * FragmentPager's, type 2 sets AreaChat's.
 */
package torrivia.chatmycar.Listener;

import android.location.Location;
import android.location.LocationListener;

import torrivia.chatmycar.Chat.AreaChat.AreaChat;
import torrivia.chatmycar.MainActivity.FragmentPager.FragmentPager;

public class MyLocationListener implements LocationListener {

    private int type;

    public MyLocationListener(int type) {
        this.type = type;
    }

    @Override
    public void onLocationChanged(Location location) {
        switch (type) {
            case 1:
                FragmentPager.setLastPosition(location);
                break;
            case 2:
                AreaChat.setLastPosition(location);
                break;
        }
    }
}
