package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's FirebaseAuth: one instance per process that holds the signed-in
 * user, or none. There is no sign-in screen or server here; a run (a test or the start command)
 * signs a local user in with {@link #signInLocalUser(String, String, String)}, in the place of
 * the sign-in screen, and {@link #signOut()} (also reached through AuthUI.signOut) clears it.
 */
public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null)
            instance = new FirebaseAuth();
        return instance;
    }

    /**
     * The signed-in user, or null when no one is signed in.
     */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Signs a local user in, as the sign-in screen would; replaces any user signed in before.
     */
    public void signInLocalUser(String uid, String email, String displayName) {
        currentUser = new FirebaseUser(uid, email, displayName);
    }

    public void signOut() {
        currentUser = null;
    }
}
