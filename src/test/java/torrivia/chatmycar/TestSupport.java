package torrivia.chatmycar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import torrivia.chatmycar.Car.Car;
import torrivia.chatmycar.MainActivity.FragmentPager.FragmentPager;

/**
 * Shared steps of the tests: the database, the signed-in user and FragmentPager's app-wide state
 * live for the whole test process, so each test starts from an empty database and a known user.
 */
public final class TestSupport {

    public static final String UID = "uid-driver";

    private TestSupport() {
    }

    /** Empties the database, signs the test user in and gives FragmentPager the own car. */
    public static void reset(Car ownCar) {
        FirebaseDatabase.getInstance().getReference().removeValue();
        FirebaseAuth.getInstance().signInLocalUser(UID, "driver@example.com", "Driver");
        FragmentPager.setAuth(FirebaseAuth.getInstance());
        FragmentPager.setOwnCar(ownCar);
        FragmentPager.setCurrentCar(null);
        FragmentPager.setLastPosition(null);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The value stored at path, as DataSnapshot.getValue gives it. */
    public static Object read(String path) {
        final Object[] value = new Object[1];
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child(path);
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        ref.addValueEventListener(listener);
        idle();
        ref.removeEventListener(listener);
        return value[0];
    }

    /** Empties the list of started activities; returns the newest one that opens target. */
    public static Intent nextStarted(Activity activity, Class<?> target) {
        Intent found = null;
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (found == null && next.getComponent() != null
                    && target.getName().equals(next.getComponent().getClassName()))
                found = next;
        }
        return found;
    }

    /** The text of the snackbar shown in activity, or null. */
    public static String snackbarText(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
