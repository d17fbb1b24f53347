/*
 * Stand-in for the Firebase Realtime Database client: the entry point. Every instance reads and
 * writes the one in-memory tree of this process (see Tree); nothing is kept on disk.
 */
package com.google.firebase.database;

import java.util.Collections;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    // The tree lives only in memory, so there is nothing to persist.
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }
}
