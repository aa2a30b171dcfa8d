// Stand-in for Cloud Firestore's Query: filters, sorts and limits the documents of one collection
// held by the in-memory FirebaseFirestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseFirestore firestore;
    final String path;
    private final Map<String, Object> equalities;
    private final String orderField;
    private final long limit;

    Query(FirebaseFirestore firestore, String path, Map<String, Object> equalities, String orderField, long limit) {
        this.firestore = firestore;
        this.path = path;
        this.equalities = equalities;
        this.orderField = orderField;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> more = new java.util.HashMap<>(equalities);
        more.put(field, value);
        return new Query(firestore, path, more, orderField, limit);
    }

    public Query orderBy(String field) {
        return new Query(firestore, path, equalities, field, limit);
    }

    /**
     * There is no positivity check here, while Firestore throws IllegalArgumentException for a
     * limit of zero or less.
     */
    public Query limit(long limit) {
        return new Query(firestore, path, equalities, orderField, limit);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> found = new ArrayList<>();
        String prefix = path + "/";
        // The documents map is sorted by path, so documents come in id order as in Firestore.
        for (Map.Entry<String, Map<String, Object>> entry : firestore.documents.entrySet()) {
            String id = entry.getKey().startsWith(prefix) ? entry.getKey().substring(prefix.length()) : null;
            if (id == null || id.contains("/") || !matches(entry.getValue())) {
                continue;
            }
            found.add(new DocumentSnapshot(new DocumentReference(firestore, entry.getKey()), entry.getValue()));
        }
        if (orderField != null) {
            // Firestore leaves out the documents that lack the ordering field.
            found.removeIf(doc -> doc.get(orderField) == null);
            // Values of different types throw ClassCastException here, while Firestore orders them
            // by type.
            found.sort(Comparator.comparing(doc -> (Comparable) doc.get(orderField)));
        }
        if (found.size() > limit) {
            found = new ArrayList<>(found.subList(0, (int) limit));
        }
        return Tasks.forResult(new QuerySnapshot(found));
    }

    private boolean matches(Map<String, Object> data) {
        for (Map.Entry<String, Object> equality : equalities.entrySet()) {
            // Keys match literally here, while Firestore reads dotted names as nested field paths.
            if (!data.containsKey(equality.getKey()) || !Objects.equals(data.get(equality.getKey()), equality.getValue())) {
                return false;
            }
        }
        return true;
    }
}
