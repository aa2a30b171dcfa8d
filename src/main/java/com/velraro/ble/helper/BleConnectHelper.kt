package com.velraro.ble.helper

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.velraro.ble.bean.HandleTestResultBean
import com.velraro.ble.remote.BleCallBack
import com.velraro.ble.remote.BleConnectionListener
import java.util.UUID

/**
 * Bluetooth LE GATT client of the CSS/MacPa ring (Android 13+ GATT calls). Our own protocol:
 * - Ring service 7a3c0001-5d2e-4b8f-9c61-2f0e4a1b6c00 holds the write characteristic
 *   7a3c0002-5d2e-4b8f-9c61-2f0e4a1b6c00 (phone to ring, written with response) and the notify
 *   characteristic 7a3c0003-5d2e-4b8f-9c61-2f0e4a1b6c00 (ring to phone, enabled through its
 *   CCCD 0x2902). The link counts as ready (discoveredServices) once that CCCD write completed.
 * - Commands: [0x01, type, enable] starts (enable 1) or stops (enable 0) the handle test of
 *   type 0 heart rate, 1 SpO2, 2 blood pressure, 3 temperature, 5 HRV; a stop gets no answer.
 *   [0x02, type] asks the ring to send its latest result of that type again.
 * - Result notification: [0x81, type, status, data, extData], data and extData unsigned bytes.
 *   Status 2 measuring, 0 result, 3 result sent again on request, 1 failed, 4 finished (the
 *   ring ended the test without a value). Blood pressure: systolic in data, diastolic in
 *   extData; temperature in tenths of a degree, high byte in data, low byte in extData. The
 *   bean's timestamp is the phone's time of arrival.
 * - Battery: standard Battery Service 0x180F, Battery Level 0x2A19, read; its first byte.
 * Gatt callbacks arrive on a binder thread; they are handled on the main looper, so listeners
 * and callbacks are called there.
 */
class BleConnectHelper(private val application: Application) {
    private val handler = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var connected = false
    private var macAddress = ""
    private var connectionListener: BleConnectionListener? = null
    private var handleTestCallBack: BleCallBack<HandleTestResultBean>? = null
    private var batteryCallBack: BleCallBack<Int>? = null

    /**
     * 连接手环
     * The outcome arrives through the BleConnectionListener.
     */
    fun connection(mac: String) {
        // Closing the previous client first keeps a single Gatt. Its later callbacks fail the g !=
        // gatt check.
        disConnection()
        Log.i(TAG, "BleConnectHelper-->connection mac=$mac")
        val adapter = (application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        macAddress = mac
        // With autoConnect false this is one direct attempt. It ends in a disconnection callback
        // instead of waiting for the ring indefinitely.
        gatt = adapter.getRemoteDevice(mac)
            .connectGatt(application, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * 断开连接
     * Our own disconnect is not reported to the listener, as Android reports nothing after close.
     */
    fun disConnection() {
        val current = gatt ?: return
        Log.i(TAG, "BleConnectHelper-->disConnection mac=$macAddress")
        // Cleared before close, so callbacks already posted for this Gatt are dropped by the g !=
        // gatt check.
        gatt = null
        connected = false
        current.disconnect()
        current.close()
    }

    fun isConnected(): Boolean = connected

    /**
     * Empty while a connection is still coming up, not only after a disconnect.
     */
    fun getConnectionBleMacAddress(): String = if (connected) macAddress else ""

    fun setBleConnectionListener(listener: BleConnectionListener) {
        connectionListener = listener
    }

    fun setHandleTest(type: Int, enable: Int) {
        // type and enable are cut to their low byte.
        writeCommand(byteArrayOf(CMD_HANDLE_TEST, type.toByte(), enable.toByte()))
    }

    fun getHandleTestResult(type: Int) {
        writeCommand(byteArrayOf(CMD_GET_RESULT, type.toByte()))
    }

    /**
     * Null stops listening.
     */
    fun listenHandleTestResult(bleCallBack: BleCallBack<HandleTestResultBean>?) {
        handleTestCallBack = bleCallBack
    }

    /**
     * 获取电池电量
     */
    fun getBatteryLevel(bleCallBack: BleCallBack<Int>) {
        batteryCallBack = bleCallBack
        val current = gatt
        val level = current?.getService(BATTERY_SERVICE)?.getCharacteristic(BATTERY_LEVEL)
        // readCharacteristic returns false while another GATT operation is outstanding. On any
        // failure bleCallBack is not called; only the log line is written.
        if (current == null || level == null || !current.readCharacteristic(level)) {
            Log.e(TAG, "BleConnectHelper-->getBatteryLevel failed, mac=$macAddress")
        }
    }

    private fun writeCommand(command: ByteArray) {
        val current = gatt
        val write = current?.getService(RING_SERVICE)?.getCharacteristic(RING_WRITE)
        // The Android 13 overload returns a status code. Any value other than GATT_SUCCESS drops
        // the command after logging it.
        if (current == null || write == null || current.writeCharacteristic(
                write, command, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            ) != BluetoothGatt.GATT_SUCCESS
        ) {
            Log.e(TAG, "BleConnectHelper-->write failed, mac=$macAddress")
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // Posting to the main looper means all fields are read and written on one thread.
            handler.post {
                if (g != gatt) return@post
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    connected = true
                    // Success is reported before discovery. Commands only work once
                    // discoveredServices has been called.
                    g.discoverServices()
                    connectionListener?.onConnectionSuccess()
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Never connected: the attempt failed; connected before: the link was lost.
                    val wasConnected = connected
                    gatt = null
                    connected = false
                    // close frees the client, and no further callbacks arrive for g.
                    g.close()
                    if (wasConnected) connectionListener?.disConnection() else connectionListener?.onConnectionFail()
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            handler.post {
                if (g != gatt) return@post
                val notify = g.getService(RING_SERVICE)?.getCharacteristic(RING_NOTIFY)
                if (status != BluetoothGatt.GATT_SUCCESS || notify == null) {
                    Log.e(TAG, "BleConnectHelper-->ring service not found, mac=$macAddress")
                    return@post
                }
                // This enables delivery on the phone only. The CCCD write below is what makes the
                // ring send notifications; its result arrives in onDescriptorWrite.
                g.setCharacteristicNotification(notify, true)
                g.writeDescriptor(notify.getDescriptor(CCCD), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            handler.post {
                // A failed CCCD write reports nothing, so the listener never hears that the link
                // is ready.
                if (g == gatt && descriptor.uuid == CCCD && status == BluetoothGatt.GATT_SUCCESS) {
                    connectionListener?.discoveredServices()
                }
            }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            handler.post {
                // Packets shorter than 5 bytes or with another opcode are dropped. Bytes after the
                // fifth are ignored.
                if (g != gatt || characteristic.uuid != RING_NOTIFY || value.size < 5 || value[0] != RESULT) return@post
                handleTestCallBack?.result(
                    HandleTestResultBean(
                        value[1].toInt() and 0xFF,
                        value[2].toInt() and 0xFF,
                        value[3].toInt() and 0xFF,
                        value[4].toInt() and 0xFF,
                        System.currentTimeMillis()
                    )
                )
            }
        }

        override fun onCharacteristicRead(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            handler.post {
                // An empty or failed read is dropped without calling batteryCallBack. A first byte
                // of 0x57 gives 87.
                if (g != gatt || characteristic.uuid != BATTERY_LEVEL || status != BluetoothGatt.GATT_SUCCESS || value.isEmpty()) return@post
                batteryCallBack?.result(value[0].toInt() and 0xFF)
            }
        }
    }

    companion object {
        private const val TAG = "yy"
        private const val CMD_HANDLE_TEST: Byte = 0x01
        private const val CMD_GET_RESULT: Byte = 0x02
        /**
         * 0x81 does not fit a signed byte, so it is stored as -127, which is what value[0] holds.
         */
        private const val RESULT: Byte = 0x81.toByte()
        private val RING_SERVICE: UUID = UUID.fromString("7a3c0001-5d2e-4b8f-9c61-2f0e4a1b6c00")
        private val RING_WRITE: UUID = UUID.fromString("7a3c0002-5d2e-4b8f-9c61-2f0e4a1b6c00")
        private val RING_NOTIFY: UUID = UUID.fromString("7a3c0003-5d2e-4b8f-9c61-2f0e4a1b6c00")
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val BATTERY_SERVICE: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
        private val BATTERY_LEVEL: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
    }
}
