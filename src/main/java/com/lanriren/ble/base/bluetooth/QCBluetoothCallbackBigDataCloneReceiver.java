/*
 * Receives BLE event broadcasts and routes each one by its action string to a callback method.
 * Connect and disconnect events go to connectStatue, and characteristic changes go to the large
 * data parser. Read, write and service discovery events go to empty public methods that a subclass
 * can override.
 */
package com.lanriren.ble.base.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanriren.ble.base.communication.LargeDataHandler;

public class QCBluetoothCallbackBigDataCloneReceiver extends BroadcastReceiver {
    public void connectStatue(BluetoothDevice device, boolean isConnected) {
        // Only a disconnect clears the large data handler's map; a connect does nothing here.
        if (!isConnected) {
            LargeDataHandler.getInstance().cleanMap();
        }
    }

    /**
     * The address is ignored; only the UUID and bytes reach the parser.
     */
    public void onCharacteristicChange(String address, String uuid, byte[] value) {
        LargeDataParser.getInstance().parseBigLargeData(uuid, value);
    }

    public void onCharacteristicChangeFilter(String address, String uuid, byte[] value) {
    }

    public void onCharacteristicRead(String uuid, byte[] value) {
    }

    public void onCommandSend(byte[] data) {
    }

    public void onServiceDiscovered() {
    }

    @Override  // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Switching on a String throws NullPointerException if the intent carries no action.
        switch (action) {
            case "com.qc.sdk.ble.gatt_connected":
                connectStatue((BluetoothDevice) intent.getParcelableExtra("DEVICE"), true);
                break;
            case "com.qc.characteristic_changed_qc":
                onCharacteristicChange(intent.getStringExtra("ADDRESS"), intent.getStringExtra("CHARACTER_UUID"), intent.getByteArrayExtra("VALUE"));
                break;
            case "com.qc.sdk.ble.BLE_NO_CALLBACK":
            // BLE_NO_CALLBACK falls through and is handled the same as a GATT disconnect, so it
            // also clears the map.
            case "com.qc.sdk.ble.gatt_disconnected":
                connectStatue((BluetoothDevice) intent.getParcelableExtra("DEVICE"), false);
                break;
            case "com.qc.sdk.ble.characteristic_read":
                onCharacteristicRead(intent.getStringExtra("CHARACTER_UUID"), intent.getByteArrayExtra("VALUE"));
                break;
            case "com.qc.characteristic_write_qc":
                onCommandSend(intent.getByteArrayExtra("DATA"));
                break;
            case "com.qc.sdk.ble.service_discovered":
                onServiceDiscovered();
                break;
            default:
                break;
        }
    }
}
