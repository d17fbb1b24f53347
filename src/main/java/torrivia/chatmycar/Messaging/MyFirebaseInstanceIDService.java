/*
 * Keeps the device's Firebase messaging token in the Realtime Database. When the instance ID token
 * is issued or refreshed, the service reads it and writes it under cars/token/<own car name>,
 * using the database reference that onCreate sets up.
 */
package torrivia.chatmycar.Messaging;

import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import torrivia.chatmycar.MainActivity.FragmentPager.FragmentPager;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private final String TAG = "MyFirebaseIDService";
    public static final String TOKEN_CHILD = "token";
    private DatabaseReference mFirebaseDatabaseReference;

    @Override
    public void onCreate() {
        // The root reference is kept for the life of the service, and sendRegistrationToServer
        // builds its path from it.
        mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();
        super.onCreate();
    }

    /**
     * Called when the InstanceID token is updated, including when it is initially generated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);

    }

    private void sendRegistrationToServer(final String refreshedToken) {
        // Nothing is written while the own car name is "-1". Otherwise the new token replaces any
        // value already stored for that car.
        if(!FragmentPager.getOwnCarName().equals("-1")){
            DatabaseReference ref = mFirebaseDatabaseReference.child( "cars").child( TOKEN_CHILD).child( FragmentPager.getOwnCarName());
            ref.setValue( refreshedToken );
        }

    }
}
