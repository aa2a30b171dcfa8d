// Stand-in for Cloud Firestore's DocumentReference: writes go to the in-memory FirebaseFirestore
// and the returned Tasks deliver their listeners on the main thread, as Firestore's do.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<Void> set(Map<String, Object> data) {
        firestore.documents.put(path, resolve(data));
        return Tasks.forResult(null);
    }

    public Task<Void> update(Map<String, Object> data) {
        Map<String, Object> stored = firestore.documents.get(path);
        if (stored == null) {
            return Tasks.forException(new IllegalStateException("NOT_FOUND: No document to update: " + path));
        }
        stored.putAll(resolve(data));
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new HashMap<>();
        data.put(field, value);
        // An odd trailing argument is dropped here, while Firestore throws
        // IllegalArgumentException for an odd count.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return update(data);
    }

    public Task<Void> delete() {
        firestore.documents.remove(path);
        return Tasks.forResult(null);
    }

    // FieldValue.serverTimestamp() becomes the write time.
    private static Map<String, Object> resolve(Map<String, Object> data) {
        Map<String, Object> resolved = new HashMap<>(data);
        // Only top-level markers become a Date here, while Firestore also resolves nested ones and
        // reads them back as Timestamp.
        resolved.replaceAll((key, value) -> value == FieldValue.SERVER_TIMESTAMP ? new Date() : value);
        return resolved;
    }
}
