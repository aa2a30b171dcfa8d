// Stand-in for the Qring SDK's large-data parser (vendor library, not available here): a changed
// characteristic's bytes are kept in LargeDataHandler until the link drops. Nothing here asks the
// ring for large data, so nothing reads them back.
package com.lanriren.ble.base.bluetooth;

import com.lanriren.ble.base.communication.LargeDataHandler;

public class LargeDataParser {
    private static LargeDataParser instance;

    public static LargeDataParser getInstance() {
        if (instance == null) {
            instance = new LargeDataParser();
        }
        return instance;
    }

    public void parseBigLargeData(String uuid, byte[] data) {
        if (data != null) {
            LargeDataHandler.getInstance().append(uuid, data);
        }
    }
}
