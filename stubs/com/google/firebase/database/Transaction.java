/*
 * Stand-in for the Firebase Realtime Database client: the handler of runTransaction and the result
 * it returns.
 */
package com.google.firebase.database;

public class Transaction {

    private Transaction() {
    }

    public interface Handler {

        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {

        final boolean success;
        final MutableData data;

        private Result(boolean success, MutableData data) {
            this.success = success;
            this.data = data;
        }
    }

    public static Result success(MutableData data) {
        return new Result(true, data);
    }

    public static Result abort() {
        return new Result(false, null);
    }
}
