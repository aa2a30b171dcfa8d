// Stand-in for the Qring SDK's broadcast actions (vendor library, not available here): the local
// broadcasts it sends for ring events, as QCBluetoothCallbackBigDataCloneReceiver reads them.
package com.lanriren.ble.base.bluetooth;

import android.content.IntentFilter;

public class BleAction {
    public static final String GATT_CONNECTED = "com.qc.sdk.ble.gatt_connected";
    public static final String GATT_DISCONNECTED = "com.qc.sdk.ble.gatt_disconnected";
    public static final String SERVICE_DISCOVERED = "com.qc.sdk.ble.service_discovered";
    public static final String CHARACTERISTIC_READ = "com.qc.sdk.ble.characteristic_read";
    public static final String CHARACTERISTIC_CHANGED = "com.qc.characteristic_changed_qc";
    public static final String CHARACTERISTIC_WRITE = "com.qc.characteristic_write_qc";
    public static final String NO_CALLBACK = "com.qc.sdk.ble.BLE_NO_CALLBACK";

    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(GATT_CONNECTED);
        filter.addAction(GATT_DISCONNECTED);
        filter.addAction(SERVICE_DISCOVERED);
        filter.addAction(CHARACTERISTIC_READ);
        filter.addAction(CHARACTERISTIC_CHANGED);
        filter.addAction(CHARACTERISTIC_WRITE);
        filter.addAction(NO_CALLBACK);
        return filter;
    }
}
