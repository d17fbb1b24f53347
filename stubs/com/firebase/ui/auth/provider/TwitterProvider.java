package com.firebase.ui.auth.provider;

import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.TwitterAuthProvider;

/**
 * Stand-in for FirebaseUI's TwitterProvider: only turns a Twitter sign-in response into a Twitter
 * credential.
 */
public class TwitterProvider {

    public static AuthCredential createAuthCredential(IdpResponse response) {
        return TwitterAuthProvider.getCredential(response.getIdpToken(), response.getIdpSecret());
    }
}
