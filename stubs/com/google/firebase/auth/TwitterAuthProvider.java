package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's TwitterAuthProvider: its provider id and credentials made from a
 * Twitter sign-in.
 */
public class TwitterAuthProvider {

    public static final String PROVIDER_ID = "twitter.com";

    public static AuthCredential getCredential(String token, String secret) {
        return new AuthCredential(PROVIDER_ID);
    }
}
