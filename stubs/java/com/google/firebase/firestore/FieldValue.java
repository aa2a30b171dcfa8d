// Stand-in for Cloud Firestore's FieldValue: serverTimestamp() is a marker that a write replaces
// with the write time.
package com.google.firebase.firestore;

public final class FieldValue {
    static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
