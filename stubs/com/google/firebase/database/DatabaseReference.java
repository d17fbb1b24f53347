/*
 * Stand-in for the Firebase Realtime Database client: a location in the tree. Writes change the
 * tree at once; listeners hear of them on the main looper.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path, null);
    }

    // path may hold several keys separated by "/".
    public DatabaseReference child(String path) {
        List<String> childPath = new ArrayList<>(this.path);
        childPath.addAll(Tree.split(path));
        return new DatabaseReference(childPath);
    }

    // A child with a new unique key; keys made later sort after earlier ones.
    public DatabaseReference push() {
        return child(Tree.pushKey());
    }

    // Stores value as the database does (see Tree.toStored); null removes the location.
    public void setValue(Object value) {
        Tree.set(path, Tree.toStored(value));
    }

    public void removeValue() {
        Tree.set(path, null);
    }

    // Runs the handler on the current value and stores its result at once unless it aborts;
    // onComplete follows on the main looper with the value now stored.
    public void runTransaction(final Transaction.Handler handler) {
        MutableData data = new MutableData(Tree.get(path));
        final Transaction.Result result = handler.doTransaction(data);
        if (result.success) {
            Tree.set(path, result.data.value);
        }
        final DataSnapshot snapshot = new DataSnapshot(this, Tree.get(path), null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(null, result.success, snapshot);
            }
        });
    }
}
