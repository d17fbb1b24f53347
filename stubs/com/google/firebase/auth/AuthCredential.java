package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's AuthCredential: a credential from an identity provider, which
 * reports the provider id it was made for (e.g. "google.com").
 */
public class AuthCredential {

    private final String provider;

    AuthCredential(String provider) {
        this.provider = provider;
    }

    public String getProvider() {
        return provider;
    }
}
