/*
 * Stand-in for the Firebase Realtime Database client: a database failure, here also a value that
 * cannot be converted to or from a Java object.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    DatabaseException(String message) {
        super(message);
    }

    DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
