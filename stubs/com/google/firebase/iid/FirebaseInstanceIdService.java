package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's FirebaseInstanceIdService: a service whose subclasses override
 * onTokenRefresh. Nothing here refreshes the token; a run calls onTokenRefresh itself.
 */
public class FirebaseInstanceIdService extends Service {

    /**
     * Called when the instance-ID token is made or changed.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
