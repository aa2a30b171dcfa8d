// Stand-in for Firebase Realtime Database's DataSnapshot: the value of one path at one moment.
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        for (String key : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return new DataSnapshot(node);
    }

    /**
     * Casts only, unlike Firebase, which converts numbers.
     */
    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }
}
