/*
 * The README's start command (not one of the tests: its name keeps it out of `mvn test`). It runs
 * the app under Robolectric, its host here: starts the CarTalkApi backend stand-in and points the
 * app at it, signs a local user in through the sign-in stand-in in the place of the sign-in
 * screen, grants the location permission as the user would and gives the device a GPS fix, then
 * launches FragmentPager. On a first start that opens car creation; the plate given as
 * -Dplate=COUNTRY-REGION-NAME (default D-M-AB123) is entered there and the main screen follows.
 * Each screen reached is saved as a PNG in target/ and what it shows is printed.
 */
package torrivia.chatmycar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.root.myapplication.backend.CarTalkBackend;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import torrivia.chatmycar.Car.Car;
import torrivia.chatmycar.Car.CarCreation;
import torrivia.chatmycar.MainActivity.FragmentPager.FragmentPager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("CarTalkApi backend stand-in at " + CarTalkBackend.start());
        FirebaseAuth.getInstance().signInLocalUser("local-user", "driver@localhost", "Local Driver");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.137);
        fix.setLongitude(11.575);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);

        ActivityController<FragmentPager> pager = Robolectric.buildActivity(FragmentPager.class).setup();
        TestSupport.idle();
        Intent next = shadowOf(pager.get()).getNextStartedActivity();
        if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(CarCreation.class.getName())) {
            CarCreation creation = Robolectric.buildActivity(CarCreation.class, next).setup().get();
            TestSupport.idle();
            show(creation, "target/screen-car-creation.png");
            Car car = new Car(System.getProperty("plate", "D-M-AB123"));
            ((EditText) creation.findViewById(R.id.userCreationRegion)).setText(car.getRegion());
            ((EditText) creation.findViewById(R.id.userCreationName)).setText(car.getName());
            creation.findViewById(R.id.userCreationSignUpBtn).performClick();
            TestSupport.idle();
            pager.get().onActivityResult(FragmentPager.CAR_CREATE_REQUEST, shadowOf(creation).getResultCode(),
                    shadowOf(creation).getResultIntent());
            TestSupport.idle();
        }
        show(pager.get(), "target/screen-main.png");
    }

    private static void show(Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + "), saved as " + png);
        print(root);
    }

    private static void print(View view) {
        if (!view.isShown() || view.getAlpha() == 0 || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            if (!shown.isEmpty()) {
                System.out.println(view.getClass().getSimpleName() + ": " + shown);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
