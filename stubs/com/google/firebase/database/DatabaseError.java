/*
 * Stand-in for the Firebase Realtime Database client: the error a listener is cancelled with. The
 * in-memory tree never fails, so none is made; listeners only have to accept it.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
