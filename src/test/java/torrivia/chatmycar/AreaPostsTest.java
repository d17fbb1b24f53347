/*
 * Robolectric tests of the area tab of FragmentPager. The tab lists posts near the last position,
 * sorted by distance, with an ad row among them. Posts older than the time range setting stay
 * hidden. A tap on a post needs GPS enabled and a known position, and a new post is checked for
 * text, length, position and sign-in before it is sent. Posts are created through the app's
 * CreateAsyncPost task on the backend from CarTalkBackend.start. Its tasks run on real threads, so
 * waitUntil and waitForSnackbar poll, idling the main looper between short sleeps. Snackbars are
 * found by walking the window's view tree for a snackbar_text view with the expected string.
 */
package torrivia.chatmycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.root.myapplication.backend.CarTalkBackend;
import com.example.root.myapplication.backend.carTalkApi.model.GeoPt;
import com.example.root.myapplication.backend.carTalkApi.model.Post;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import torrivia.chatmycar.Car.Car;
import torrivia.chatmycar.Chat.AreaChat.AreaChat;
import torrivia.chatmycar.Chat.AreaChat.IncAsyncTask;
import torrivia.chatmycar.MainActivity.AreaChat.AsyncPostTasks.CreateAsyncPost;
import torrivia.chatmycar.MainActivity.FragmentPager.FragmentPager;

/**
 * Area posts and writing a post. Each test posts around its own spot, because the
 * backend stand-in keeps its posts for the whole process.
 */
@RunWith(RobolectricTestRunner.class)
public class AreaPostsTest {

    /**
     * One car shared by every test; each reset installs it as the own car.
     */
    private static final Car CAR = new Car("D", "K", "AP77");
    /**
     * createPost turns kilometres north into degrees with this, so 1.5 km adds about 0.0135
     * degrees of latitude.
     */
    private static final double KM_PER_DEGREE = 111.2; // along a meridian

    @Test
    public void areaTabListsNearbyPostsByDistanceWithAds() throws Exception {
        TestSupport.reset(CAR);
        CarTalkBackend.start();
        // The distances are given out of order so the list must sort them; each lies half a
        // kilometre past a whole value, and the expected labels below show the whole part (1.5
        // gives "1km").
        double[] km = {40.5, 1.5, 90.5, 12.5, 5.5, 60.5, 25.5};
        for (double d : km)
            createPost(47.0, -35.0, d, "post " + d, "car " + d);
        // The expected list below leaves this post at 150 km out.
        createPost(47.0, -35.0, 150, "too far", "far car");
        FragmentPager.setLastPosition(location(47.0, -35.0));

        FragmentPager pager = startAreaTab();
        ListView list = pager.findViewById(R.id.areaListView);
        // The adapter is only set once the background fetch has delivered, so it is null until
        // then.
        waitUntil(() -> list.getAdapter() != null);

        // seven posts nearest first, the sixth row an ad, the far one left out
        String[] distances = {"1km", "5km", "12km", "25km", "40km", null, "60km", "90km"};
        ListAdapter adapter = list.getAdapter();
        // Eight rows are the seven near posts plus one ad at index 5, with 40km before it and 60km
        // after it.
        assertEquals(8, adapter.getCount());
        for (int i = 0; i < 8; i++) {
            View row = adapter.getView(i, null, list);
            if (distances[i] == null) {
                assertTrue(((ViewGroup) row).getChildAt(0) instanceof NativeExpressAdView);
            } else {
                assertEquals(distances[i], text(row, R.id.postItemDistance));
                assertEquals(pager.getString(R.string.now), text(row, R.id.postItemTime));
            }
        }
        View first = adapter.getView(0, null, list);
        assertEquals("car 1.5", text(first, R.id.postItemNameView));
        assertEquals("post 1.5", text(first, R.id.postItemTextView));
        // A post with no thread messages shows an empty count.
        assertEquals("", text(first, R.id.postItemMessageCount));

        // two thread messages counted by the backend show after a pull to refresh
        long postId = ((Post) adapter.getItem(0)).getKey().getId();
        // IncAsyncTask adds 2 to this post's message count on the backend; the list shows it only
        // after a reload.
        new IncAsyncTask().execute(String.valueOf(postId), "2");
        SwipeRefreshLayout refresh = pager.findViewById(R.id.AreaSwiperefreshLayout);
        pullToRefresh(refresh);
        // A refresh installs a new adapter, so the wait compares identity with the old one.
        waitUntil(() -> list.getAdapter() != adapter);
        assertFalse(refresh.isRefreshing());
        first = list.getAdapter().getView(0, null, list);
        assertEquals("2 " + pager.getString(R.string.messages), text(first, R.id.postItemMessageCount));

        // a tap opens the post's thread
        first.performClick();
        // The tap starts AreaChat with the post's key as postId and its content as postText.
        Intent started = shadowOf(pager).getNextStartedActivity();
        assertEquals(AreaChat.class.getName(), started.getComponent().getClassName());
        assertEquals(String.valueOf(postId), started.getStringExtra("postId"));
        assertEquals("post 1.5", started.getStringExtra("postText"));
    }

    @Test
    public void oldPostsAreHiddenAndTapsNeedGps() throws Exception {
        TestSupport.reset(CAR);
        CarTalkBackend.start();
        createPost(-40.0, 60.0, 3.5, "just written", "car A");
        FragmentPager.setLastPosition(location(-40.0, 60.0));
        // no time range of the settings excludes a fresh post: a range of 0 minutes stands for
        // "the post is older than the range"
        setTimeRange(0);

        FragmentPager pager = startAreaTab();
        ListView list = pager.findViewById(R.id.areaListView);
        // With a range of 0 nothing passes the time filter, so a NO_POSTS_FOUND snackbar appears
        // and no adapter is set.
        TextView snackbar = waitForSnackbar(pager, R.string.NO_POSTS_FOUND);
        assertNull(list.getAdapter());

        // with the range back at 60 minutes, the snackbar's reload lists the post and an ad
        setTimeRange(60);
        clickAction(snackbar);
        waitUntil(() -> list.getAdapter() != null);
        // Two rows: the single post plus the ad row, which appears even with only one post.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("just written", text(row, R.id.postItemTextView));

        // The GPS setting is read from preferences on each tap; disabled, the tap shows
        // gps_not_enabled instead of opening the thread.
        setGpsEnabled(false);
        row.performClick();
        waitForSnackbar(pager, R.string.gps_not_enabled);

        setGpsEnabled(true);
        // GPS on but no known position gives AREA_GPS_FAIL.
        FragmentPager.setLastPosition(null);
        row.performClick();
        waitForSnackbar(pager, R.string.AREA_GPS_FAIL);
        // Every started intent is drained, and none of them may target AreaChat.
        for (Intent next; (next = shadowOf(pager).getNextStartedActivity()) != null; )
            assertNotEquals(new ComponentName(pager, AreaChat.class), next.getComponent());
    }

    @Test
    public void writtenPostIsSentAndListedAfterReload() throws Exception {
        TestSupport.reset(CAR);
        CarTalkBackend.start();
        // A spot with no posts yet, so the first load ends with NO_POSTS_FOUND and no adapter.
        FragmentPager.setLastPosition(location(-20.0, 100.0));
        FragmentPager pager = startAreaTab();
        ListView list = pager.findViewById(R.id.areaListView);
        waitForSnackbar(pager, R.string.NO_POSTS_FOUND);

        EditText postText = pager.findViewById(R.id.postEditText);
        postText.setText("Accident on the A3");
        pager.findViewById(R.id.postButton).performClick();
        // The MESSAGE_POSTET snackbar's action reloads the list, which then holds the new post.
        clickAction(waitForSnackbar(pager, R.string.MESSAGE_POSTET));
        waitUntil(() -> list.getAdapter() != null);

        // Two rows: the written post plus the ad row.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(CAR.convertToString(), text(row, R.id.postItemNameView));
        assertEquals("Accident on the A3", text(row, R.id.postItemTextView));
        // The post was written at the last position itself, so its distance is "0m".
        assertEquals("0m", text(row, R.id.postItemDistance));
    }

    @Test
    public void invalidPostsAreNotSent() throws Exception {
        TestSupport.reset(CAR);
        FragmentPager pager = startAreaTab();
        EditText postText = pager.findViewById(R.id.postEditText);
        View postButton = pager.findViewById(R.id.postButton);

        postText.setText("");
        postButton.performClick();
        // An empty text is rejected on the field with ENTER_POST.
        assertEquals(pager.getString(R.string.ENTER_POST), String.valueOf(postText.getError()));

        // 101 NUL chars replaced by 'x' give a 101-character text, which must be rejected as
        // POST_TOO_LONG.
        postText.setText(new String(new char[101]).replace('\0', 'x'));
        postButton.performClick();
        assertEquals(pager.getString(R.string.POST_TOO_LONG), String.valueOf(postText.getError()));

        // no position yet
        postText.setText("Traffic jam");
        postButton.performClick();
        // Without a position the field shows no error; a POST_GPS_FAIL snackbar reports it and the
        // typed text is kept.
        assertNull(postText.getError());
        waitForSnackbar(pager, R.string.POST_GPS_FAIL);
        assertEquals("Traffic jam", postText.getText().toString());

        // signed out
        FragmentPager.setLastPosition(location(10.0, 10.0));
        FirebaseAuth.getInstance().signOut();
        postButton.performClick();
        waitForSnackbar(pager, R.string.no_auth);
        // When signed out the no_auth snackbar appears and POST_WILL_BE_SEND never does.
        assertNull(findSnackbar(pager.getWindow().getDecorView(), pager.getString(R.string.POST_WILL_BE_SEND)));
    }

    private static FragmentPager startAreaTab() {
        // setup runs the activity through resume; setting page 1 selects the area tab, and 100 ms
        // of looper time lets its fragment attach.
        FragmentPager pager = Robolectric.buildActivity(FragmentPager.class).setup().get();
        ViewPager vpPager = pager.findViewById(R.id.vpPager);
        vpPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return pager;
    }

    private static void setTimeRange(int minutes) {
        // The preference file and the key are both named "postTimeKey"; commit writes
        // synchronously, so the next load sees the value.
        RuntimeEnvironment.getApplication().getSharedPreferences("postTimeKey", Context.MODE_PRIVATE).edit()
                .putInt("postTimeKey", minutes).commit();
    }

    private static void setGpsEnabled(boolean enabled) {
        // The same file-and-key pattern as the time range, under "gpsEnabledKey".
        RuntimeEnvironment.getApplication().getSharedPreferences("gpsEnabledKey", Context.MODE_PRIVATE).edit()
                .putBoolean("gpsEnabledKey", enabled).commit();
    }

    // a post km kilometres north of the spot, sent through the app's own task
    private static void createPost(double lat, double lon, double km, String text, String name) {
        GeoPt geoPt = new GeoPt();
        // Only latitude moves, so the distance to the spot is km along a meridian.
        geoPt.setLatitude((float) (lat + km / KM_PER_DEGREE));
        geoPt.setLongitude((float) lon);
        Post post = new Post();
        post.setLocation(geoPt);
        post.setContent(text);
        post.setUserName(name);
        post.setUserId("uid-other");
        // A one-element array lets the callback lambda set the flag, since a captured local must
        // be effectively final.
        final boolean[] sent = new boolean[1];
        // Going through CreateAsyncPost sends the post the same way the app does; the callback
        // marks that it was sent.
        new CreateAsyncPost(() -> sent[0] = true).execute(post);
        waitUntil(() -> sent[0]);
    }

    private static Location location(double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // drags the list down by far more than the refresh distance and lets go
    private static void pullToRefresh(SwipeRefreshLayout layout) {
        // All events share one timestamp; only positions change.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        // Moving in 25-pixel steps down to y = 1000 goes far past the distance that triggers a
        // refresh.
        for (int y = 25; y <= 1000; y += 25)
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1000, 0));
        assertTrue(layout.isRefreshing());
        // Robolectric draws nothing, so the spinner's move-in animation never reports its end (where
        // the layout calls its refresh listener): end it here as drawing would
        try {
            // The listener is read from the private field mRefreshListener, so this depends on the
            // support library's field name.
            Field field = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
            field.setAccessible(true);
            ((Animation.AnimationListener) field.get(layout)).onAnimationEnd(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    // background tasks run on real threads; their results come through the main looper
    private static void waitUntil(BooleanSupplier done) {
        // Up to 500 rounds of idling plus a 20 ms sleep (about 10 s); the final assertion fails if
        // the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            TestSupport.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private static TextView waitForSnackbar(Activity activity, int resId) {
        String text = activity.getString(resId);
        // Each of up to 300 rounds advances the main looper by 50 ms and sleeps 20 ms for
        // background threads, then the test fails.
        for (int i = 0; i < 300; i++) {
            TextView view = findSnackbar(activity.getWindow().getDecorView(), text);
            if (view != null)
                return view;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("no snackbar " + text);
        // Unreachable after fail, but the method still needs a return value.
        return null;
    }

    private static TextView findSnackbar(View view, String text) {
        // Depth-first search from the given view, returning the first snackbar_text whose text
        // matches exactly.
        if (view.getId() == android.support.design.R.id.snackbar_text
                && ((TextView) view).getText().toString().equals(text))
            return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findSnackbar(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static void clickAction(TextView snackbarText) {
        // The action button is looked up in the same parent as the snackbar text view.
        View action = ((View) snackbarText.getParent()).findViewById(android.support.design.R.id.snackbar_action);
        assertNotNull(action);
        action.performClick();
    }
}
