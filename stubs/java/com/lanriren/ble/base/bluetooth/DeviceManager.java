// Stand-in for the Qring SDK's device record (vendor library, not available here): the address of
// the ring last connected, cleared when the ring is unbound.
package com.lanriren.ble.base.bluetooth;

public class DeviceManager {
    private static DeviceManager instance;

    private String deviceAddress;

    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    void setDeviceAddress(String address) {
        deviceAddress = address;
    }
}
