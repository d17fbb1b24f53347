package com.firebase.ui.auth.provider;

import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;

/**
 * Stand-in for FirebaseUI's FacebookProvider: only turns a Facebook sign-in response into a Facebook
 * credential.
 */
public class FacebookProvider {

    public static AuthCredential createAuthCredential(IdpResponse response) {
        return FacebookAuthProvider.getCredential(response.getIdpToken());
    }
}
