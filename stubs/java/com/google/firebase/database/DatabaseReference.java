// Stand-in for Firebase Realtime Database's DatabaseReference: reads and writes one path of the
// in-memory FirebaseDatabase tree; writes complete their Tasks on the main thread.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path + "/" + pathString);
    }

    public Task<Void> setValue(Object value) {
        database.write(path, resolve(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        // Keys are written one by one, with listeners notified after each, whereas Firebase
        // applies the whole update atomically.
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            database.write(path + "/" + entry.getKey(), resolve(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(listener);
    }

    // ServerValue.TIMESTAMP becomes the write time, in milliseconds.
    private static Object resolve(Object value) {
        return ServerValue.TIMESTAMP.equals(value) ? (Object) System.currentTimeMillis() : value;
    }
}
