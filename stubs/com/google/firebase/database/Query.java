/*
 * Stand-in for the Firebase Realtime Database client: a location read in an order, by key unless
 * orderByChild names a child whose value orders the children (see Tree.order).
 */
package com.google.firebase.database;

import java.util.List;

public class Query {

    final List<String> path;
    // Child whose value orders the children; null orders them by key.
    final String orderBy;

    Query(List<String> path, String orderBy) {
        this.path = path;
        this.orderBy = orderBy;
    }

    public Query orderByChild(String child) {
        return new Query(path, child);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    // The listener hears the current value once and then every change, on the main looper.
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Tree.addListener(this, listener, null);
        return listener;
    }

    // The listener hears every current child as added and then each child's changes.
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Tree.addListener(this, null, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Tree.removeListener(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Tree.removeListener(this, listener);
    }
}
