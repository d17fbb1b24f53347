package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's FacebookAuthProvider: its provider id and credentials made from a
 * Facebook sign-in.
 */
public class FacebookAuthProvider {

    public static final String PROVIDER_ID = "facebook.com";

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(PROVIDER_ID);
    }
}
