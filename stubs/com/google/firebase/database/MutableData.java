/*
 * Stand-in for the Firebase Realtime Database client: the value a transaction reads and changes.
 */
package com.google.firebase.database;

public class MutableData {

    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return Tree.toPlain(value);
    }

    // Converted as DatabaseReference.setValue does, so a whole number reads back as a Long.
    public void setValue(Object value) {
        this.value = Tree.toStored(value);
    }
}
