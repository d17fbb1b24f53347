package com.firebase.ui.auth.provider;

import android.support.annotation.Nullable;

import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.TwitterAuthProvider;

/**
 * Given an IdpResponse, obtain an auth credential if the front-end sign-in flow included
 * a provider that supports credentials. Currently these providers include Google, Facebook and Twitter.
 */
public class AuthCredentialHelper {

    /**
     * Given an IdpResponse, construct the provider's auth credential if the flow included
     * a provider that supports credentials (currently Google, Facebook or Twitter).
     */
    @Nullable
    public static AuthCredential getAuthCredential(IdpResponse response) {
        AuthCredential credential = null;
        switch (response.getProviderType()) {
            case GoogleAuthProvider.PROVIDER_ID:
                credential = GoogleProvider.createAuthCredential(response);
                break;
            case FacebookAuthProvider.PROVIDER_ID:
                credential = FacebookProvider.createAuthCredential(response);
                break;
            case TwitterAuthProvider.PROVIDER_ID:
                credential = TwitterProvider.createAuthCredential(response);
                break;
        }
        return credential;
    }
}
