/*
 * Robolectric tests drive the main FragmentPager screen through its views, the Firebase database
 * and auth, and the location services. Each test first calls TestSupport.reset with an own car,
 * then reads FragmentPager's static state (current car, own car, last position) between steps. The
 * co-driver tests depend on call order: a carMember entry is written, the screen is set up, idle()
 * lets the listener deliver the entry, and the restart intent the screen started is then used to
 * build the next instance. Helpers start the screen and drop its car-creation launch, fill and
 * confirm the start-chat dialog, build a user's carMember reference, read the banner height and
 * build GPS fixes.
 */
package torrivia.chatmycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import torrivia.chatmycar.Car.Car;
import torrivia.chatmycar.Car.CarCreation;
import torrivia.chatmycar.Chat.AreaChat.AreaChat;
import torrivia.chatmycar.Chat.PersonalChat;
import torrivia.chatmycar.MainActivity.FragmentPager.FragmentPager;
import torrivia.chatmycar.Messaging.MyFirebaseInstanceIDService;

/**
 * Main screen: area-code look-up, starting a personal chat, co-driver mode, messaging token,
 * location.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * One hour in milliseconds; co-driver entries are dated 23 and 25 hours back, one on each side
     * of the one-day limit these tests check.
     */
    private static final long HOUR = 3600000L;

    /**
     * The float button opens the search panel, and each change to the code field updates the area
     * label at once, with no idle() in between.
     */
    @Test
    public void areaCodeLookUpShowsAreaName() {
        FragmentPager pager = start(new Car("D", "M", "AC1"));
        View panel = pager.findViewById(R.id.searchAreaMenu);
        pager.findViewById(R.id.searchKFZFloatBtn).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        EditText code = pager.findViewById(R.id.searchAreaEditText);
        TextView area = pager.findViewById(R.id.searchAreaTextView);
        code.setText("M");
        assertEquals("München", area.getText().toString());
        code.setText("QX");
        // An unknown code shows "..." rather than keeping the previous name.
        assertEquals("...", area.getText().toString());
        code.setText("BN");
        assertEquals("Bonn", area.getText().toString());
        code.setText("KN");
        assertEquals("Konstanz", area.getText().toString());

        pager.findViewById(R.id.searchAreaBtn).performClick();
        // Searching closes the panel with GONE, not INVISIBLE.
        assertEquals(View.GONE, panel.getVisibility());
    }

    /**
     * The dialog has only region and name fields, so the country in the intent ("D") is taken from
     * the own car D-M-PC1.
     */
    @Test
    public void startChatDialogOpensPersonalChat() {
        FragmentPager pager = start(new Car("D", "M", "PC1"));
        AlertDialog dialog = openStartChatDialog(pager);
        pressOk(dialog, "B", "XY99");

        Intent chat = TestSupport.nextStarted(pager, PersonalChat.class);
        assertEquals("XY99", chat.getStringExtra("name"));
        assertEquals("B", chat.getStringExtra("region"));
        assertEquals("D", chat.getStringExtra("country"));
        // On a valid plate the dialog closes itself.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void startChatDialogRejectsBadInputAndOwnPlate() {
        FragmentPager pager = start(new Car("D", "M", "PC2"));
        AlertDialog dialog = openStartChatDialog(pager);
        // An empty name keeps the dialog open and sets the enter_plate_name error on the name
        // field.
        pressOk(dialog, "B", "");
        EditText name = dialog.findViewById(R.id.startChatNameDialog);
        assertEquals(pager.getString(R.string.enter_plate_name), String.valueOf(name.getError()));
        assertTrue(dialog.isShowing());

        // the own plate: valid, but no chat with oneself
        pressOk(dialog, "M", "PC2");
        // M/PC2 together with the own car's country gives D-M-PC2, which is the own car, so no
        // chat is started.
        assertNull(shadowOf(pager).getNextStartedActivity());
        // the same name in another region is another plate
        pressOk(openStartChatDialog(pager), "B", "PC2");
        // B/PC2 gives D-B-PC2, which differs from the own car in its region only, and that is
        // enough to start a chat.
        assertEquals("B", TestSupport.nextStarted(pager, PersonalChat.class).getStringExtra("region"));
        // with no own car, as after a cancelled car creation, any plate starts a chat
        FragmentPager.setOwnCar(null);
        pressOk(openStartChatDialog(pager), "M", "PC2");
        assertNotNull(TestSupport.nextStarted(pager, PersonalChat.class));
    }

    @Test
    public void coDriverEntryMakesCurrentCarAndRestartsOnce() {
        TestSupport.reset(new Car("D", "M", "CD1"));
        // a user of its own, so that pagers of other tests do not hear this node
        FirebaseAuth.getInstance().signInLocalUser("uid-codriver-1", "co1@example.com", null);
        // A container holding a car key and a time 23 hours back, which is still inside one day
        // and so is accepted.
        carMember("uid-codriver-1").setValue(new FragmentPager.CurrentCarContainer("D-B-OWN1",
                System.currentTimeMillis() - 23 * HOUR));
        ActivityController<FragmentPager> first = Robolectric.buildActivity(FragmentPager.class).setup();
        FragmentPager pager = first.get();
        // idle() lets the database listener deliver the entry before the checks below.
        TestSupport.idle();

        assertEquals("D-B-OWN1", FragmentPager.getCurrentCar().convertToString());
        assertEquals("D-B-OWN1", ((TextView) pager.findViewById(R.id.coDriverBannerName)).getText().toString());
        assertEquals(LinearLayout.LayoutParams.WRAP_CONTENT, bannerHeight(pager));
        // The key is also stored in the activity's own preferences under currentCarKey.
        assertEquals("D-B-OWN1", pager.getPreferences(0).getString("currentCarKey", null));
        // Taking on a new current car makes the screen finish itself and start a fresh
        // FragmentPager.
        assertTrue(pager.isFinishing());
        Intent restart = TestSupport.nextStarted(pager, FragmentPager.class);
        assertNotNull("restarted", restart);

        // The second instance is built from the restart intent. The first is torn down only after
        // it, as happens when one activity replaces another.
        ActivityController<FragmentPager> second = Robolectric.buildActivity(FragmentPager.class, restart).setup();
        first.pause().stop().destroy();
        FragmentPager restarted = second.get();
        TestSupport.idle();
        assertEquals(LinearLayout.LayoutParams.WRAP_CONTENT, bannerHeight(restarted));
        assertFalse(restarted.isFinishing());
        // The restarted screen finds D-B-OWN1 already current, so it neither finishes nor restarts
        // again. The restart happens only once.
        assertNull(TestSupport.nextStarted(restarted, FragmentPager.class));

        // a stopped screen hears a removal only once it is started again
        second.pause().stop();
        // The entry is removed while the screen is stopped.
        carMember("uid-codriver-1").removeValue();
        TestSupport.idle();
        // No restart follows while the screen is stopped.
        assertNull(TestSupport.nextStarted(restarted, FragmentPager.class));
        second.start();
        TestSupport.idle();
        // Only after start() is the removal acted on: the current car is cleared and the screen
        // restarts.
        assertNull(FragmentPager.getCurrentCar());
        assertNotNull(TestSupport.nextStarted(restarted, FragmentPager.class));
    }

    /**
     * The entry is 25 hours old, past the one-day limit, so it leaves no current car and the
     * banner stays at height 0.
     */
    @Test
    public void coDriverEntryOlderThanADayIgnoredAndRemovalClears() {
        TestSupport.reset(new Car("D", "M", "CD2"));
        FirebaseAuth.getInstance().signInLocalUser("uid-codriver-2", "co2@example.com", null);
        carMember("uid-codriver-2").setValue(new FragmentPager.CurrentCarContainer("D-B-OLD1",
                System.currentTimeMillis() - 25 * HOUR));
        FragmentPager pager = Robolectric.buildActivity(FragmentPager.class).setup().get();
        TestSupport.idle();
        assertNull(FragmentPager.getCurrentCar());
        assertEquals(0, bannerHeight(pager));

        // a fresh entry arrives while the screen is open, then the owner removes it
        carMember("uid-codriver-2").setValue(new FragmentPager.CurrentCarContainer("D-B-NEW1",
                System.currentTimeMillis()));
        TestSupport.idle();
        assertEquals("D-B-NEW1", FragmentPager.getCurrentCar().convertToString());
        // The screen restarts for the new car, and the next instance is built from that intent.
        FragmentPager restarted = Robolectric.buildActivity(FragmentPager.class,
                TestSupport.nextStarted(pager, FragmentPager.class)).setup().get();
        TestSupport.idle();

        carMember("uid-codriver-2").removeValue();
        TestSupport.idle();
        assertNull(FragmentPager.getCurrentCar());
        assertEquals(0, bannerHeight(restarted));
        // After a removal the preference holds "-1" rather than losing the key.
        assertEquals("-1", restarted.getPreferences(0).getString("currentCarKey", null));
    }

    /**
     * The screen stores the messaging token under cars/token/<own car key> and subscribes to the
     * "news" topic.
     */
    @Test
    public void messagingTokenStoredUnderOwnCar() {
        start(new Car("D", "M", "TK1"));
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, TestSupport.read("cars/token/D-M-TK1"));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("news"));

        FragmentPager.setOwnCar(new Car("D", "M", "TK2"));
        // At refresh the service reads the own car from FragmentPager's static state, so setOwnCar
        // just before moves the same token to D-M-TK2.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        TestSupport.idle();
        assertEquals(token, TestSupport.read("cars/token/D-M-TK2"));
    }

    /**
     * The last known fix is only used once fine location is granted. GPS updates then reach both
     * the main screen and an open area chat, each of which keeps its own static last position.
     */
    @Test
    public void locationFromLastFixOnceAllowedAndFromGpsUpdates() {
        TestSupport.reset(new Car("D", "M", "LO1"));
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<FragmentPager> controller = Robolectric.buildActivity(FragmentPager.class).create();
        Location fix = location(48.1);
        // The fix is placed before the first start, so it is already there when permission is
        // missing.
        shadowOf(clientLocationManager(controller.get())).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        controller.start();
        TestSupport.idle();
        // Without the permission no position is taken, and the screen asks for
        // ACCESS_FINE_LOCATION instead.
        assertNull(FragmentPager.getLastPosition());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);

        // granted; the user comes back
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Stopping and starting again repeats the start-time check, which now has the permission.
        controller.stop().start();
        TestSupport.idle();
        // assertSame shows that the stored fix object itself is handed through.
        assertSame(fix, FragmentPager.getLastPosition());

        // GPS updates reach the main screen's listener, and the area chat's
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location(48.2));
        TestSupport.idle();
        // A delta of 0 works because latitude 48.2 is set and read back unchanged.
        assertEquals(48.2, FragmentPager.getLastPosition().getLatitude(), 0);

        // AreaChat is opened with its postId and postText extras.
        Intent intent = new Intent(app, AreaChat.class).putExtra("postId", "post-lo1").putExtra("postText", "hi");
        Robolectric.buildActivity(AreaChat.class, intent).setup();
        TestSupport.idle();
        shadowOf(lm).simulateLocation(location(48.3));
        TestSupport.idle();
        // The 48.3 update lands in AreaChat's own static position.
        assertEquals(48.3, AreaChat.getLastPosition().getLatitude(), 0);
    }

    /**
     * The fused provider answers from the LocationManager of the context the screen's client was
     * built with.
     */
    private LocationManager clientLocationManager(FragmentPager pager) {
        // The pager's mGoogleApiClient field is read directly to reach the context its client was
        // built with.
        Context context = pager.mGoogleApiClient.getContext();
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The main screen, signed in and with an own car; started activities are taken off. */
    private FragmentPager start(Car ownCar) {
        TestSupport.reset(ownCar);
        FragmentPager pager = Robolectric.buildActivity(FragmentPager.class).setup().get();
        TestSupport.idle();
        // Removes the CarCreation launch made during start, so that later nextStarted calls see
        // only what the test triggers.
        TestSupport.nextStarted(pager, CarCreation.class);
        return pager;
    }

    private AlertDialog openStartChatDialog(FragmentPager pager) {
        pager.findViewById(R.id.addChatFloatBtn).performClick();
        TestSupport.idle();
        // The dialog is a DialogFragment found under the tag "Start Chat". Its AlertDialog must
        // already be showing.
        DialogFragment fragment = (DialogFragment) pager.getSupportFragmentManager().findFragmentByTag("Start Chat");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Fills region and name, presses the positive button and runs idle(). The dialog is not
     * required to close.
     */
    private void pressOk(AlertDialog dialog, String region, String name) {
        ((EditText) dialog.findViewById(R.id.startChatRegionDialog)).setText(region);
        ((EditText) dialog.findViewById(R.id.startChatNameDialog)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private DatabaseReference carMember(String uid) {
        // The node under users/information/<uid>/carMember that the screen watches for a co-driver
        // entry.
        return FirebaseDatabase.getInstance().getReference().child("users/information/" + uid + "/carMember");
    }

    private int bannerHeight(Activity a) {
        // The banner is shown or hidden by its layout height, WRAP_CONTENT or 0, rather than by
        // its visibility.
        return a.findViewById(R.id.coDriverBannerLayout).getLayoutParams().height;
    }

    private Location location(double latitude) {
        // Longitude stays at 11.5, so the fixes differ in latitude only.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(11.5);
        return location;
    }
}
