// Stand-in for Cloud Firestore's DocumentSnapshot: one document's id, reference and data.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = new HashMap<>(data);
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public Object get(String field) {
        // Dotted names are not followed here, unlike Firestore's get(), which reads them as nested
        // field paths.
        return data.get(field);
    }
}
