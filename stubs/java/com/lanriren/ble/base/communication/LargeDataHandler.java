// Stand-in for the Qring SDK's large-data store (vendor library, not available here): the pieces of
// multi-packet notifications, per characteristic, until they are dropped on disconnect.
package com.lanriren.ble.base.communication;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class LargeDataHandler {
    private static LargeDataHandler instance;

    private final Map<String, ByteArrayOutputStream> map = new HashMap<>();

    public static LargeDataHandler getInstance() {
        if (instance == null) {
            instance = new LargeDataHandler();
        }
        return instance;
    }

    public void append(String uuid, byte[] data) {
        map.computeIfAbsent(uuid, k -> new ByteArrayOutputStream()).write(data, 0, data.length);
    }

    public void cleanMap() {
        map.clear();
    }
}
