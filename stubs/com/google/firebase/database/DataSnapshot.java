/*
 * Stand-in for the Firebase Realtime Database client: the value at a location at one moment.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;
    private final String orderBy;

    DataSnapshot(DatabaseReference ref, Object value, String orderBy) {
        this.ref = ref;
        this.value = value;
        this.orderBy = orderBy;
    }

    public String getKey() {
        return ref.path.isEmpty() ? null : ref.path.get(ref.path.size() - 1);
    }

    public DatabaseReference getRef() {
        return ref;
    }

    // String, Long, Double or Boolean for a leaf, Map<String, Object> for a node, null if absent.
    public Object getValue() {
        return Tree.toPlain(value);
    }

    public <T> T getValue(Class<T> type) {
        return Tree.toObject(value, type);
    }

    // The children in the order of the query this snapshot was read from.
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            for (String key : Tree.order(value, orderBy)) {
                children.add(new DataSnapshot(ref.child(key), map.get(key), null));
            }
        }
        return children;
    }
}
