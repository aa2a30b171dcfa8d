// Stand-in for Firebase Realtime Database's client (Firebase's servers can't be had here): one
// in-memory JSON tree for the life of the process; value listeners hear every change at or below
// their path, on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Map<String, Object> root = new HashMap<>();
    private final Map<ValueEventListener, String> listenerPaths = new LinkedHashMap<>();
    private final Map<ValueEventListener, Object> heard = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    synchronized Object read(String path) {
        Object node = root;
        for (String key : keys(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    synchronized void write(String path, Object value) {
        String[] keys = keys(path);
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = node.get(keys[i]);
            if (!(child instanceof Map)) {
                child = new HashMap<String, Object>();
                node.put(keys[i], child);
            }
            node = (Map<String, Object>) child;
        }
        // Removing a key here leaves its parent maps in place even when they end up empty, so a
        // listener on such a parent still gets an existing empty map. An empty map written as a
        // value also exists here. The real Realtime Database keeps no node without children, so in
        // both cases the path reads as absent there.
        if (value == null) {
            node.remove(keys[keys.length - 1]);
        } else {
            node.put(keys[keys.length - 1], copy(value));
        }
        for (ValueEventListener listener : new ArrayList<>(listenerPaths.keySet())) {
            notifyIfChanged(listener);
        }
    }

    synchronized void addListener(String path, ValueEventListener listener) {
        listenerPaths.put(listener, path);
        heard.remove(listener);
        mainHandler.post(() -> deliver(listener, read(path)));
    }

    synchronized void removeListener(ValueEventListener listener) {
        listenerPaths.remove(listener);
        heard.remove(listener);
    }

    private void notifyIfChanged(ValueEventListener listener) {
        Object value = read(listenerPaths.get(listener));
        if (!Objects.equals(value, heard.get(listener))) {
            heard.put(listener, value);
            mainHandler.post(() -> deliver(listener, value));
        }
    }

    private void deliver(ValueEventListener listener, Object value) {
        String path;
        synchronized (this) {
            path = listenerPaths.get(listener);
            if (path == null) {
                return;
            }
            heard.put(listener, value);
        }
        listener.onDataChange(new DataSnapshot(value));
    }

    private static String[] keys(String path) {
        return path.replaceAll("^/+|/+$", "").split("/+");
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> copy = new HashMap<>();
        ((Map<?, ?>) value).forEach((key, child) -> copy.put(String.valueOf(key), copy(child)));
        return copy;
    }
}
