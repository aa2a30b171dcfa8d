/*
 * Wraps a scanned BluetoothDevice with its signal strength, raw scan bytes and optional parsed
 * ScanRecord.
 */
package com.velraro.bleaction.bean

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanRecord

class BleDevice(
    var device: BluetoothDevice,
    var rssi: Int,
    var scanRecordBytes: ByteArray,
    var isConnectable: Boolean = true,
    var scanRecord: ScanRecord? = null
) {

    /**
     * Returns "Unknown" when the system reports no name, so callers get a non-null String.
     */
    fun getDeviceName(): String = device.name ?: "Unknown"
    fun getMacAddress(): String = device.address
}
