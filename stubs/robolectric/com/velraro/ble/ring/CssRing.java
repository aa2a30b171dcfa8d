// Stand-in for the CSS/MacPa health ring (a Bluetooth LE device, absent here): a GATT peer on
// Robolectric's Bluetooth shadows that speaks BleConnectHelper's protocol (see the comment at the
// top of that class) from the readings, failing types, measuring times, battery level and reach
// that a run or test sets, reports progress while it measures, answers on the main looper, keeps
// the commands it got and can advertise a name for scans.
package com.velraro.ble.ring;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CssRing {
    private static final UUID SERVICE = UUID.fromString("7a3c0001-5d2e-4b8f-9c61-2f0e4a1b6c00");
    private static final UUID WRITE = UUID.fromString("7a3c0002-5d2e-4b8f-9c61-2f0e4a1b6c00");
    private static final UUID NOTIFY = UUID.fromString("7a3c0003-5d2e-4b8f-9c61-2f0e4a1b6c00");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /** How long a test measures before the ring sends its result. */
    public static final long MEASURING_MS = 1500;
    /** How often a ring that is still measuring reports it (status 2). */
    public static final long PROGRESS_MS = 2000;

    /** The commands the ring got, in hex ("01 00 01"), oldest first. */
    public final List<String> commands = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Map<Integer, int[]> readings = new HashMap<>();
    private final Map<Integer, Long> measuringTimes = new HashMap<>();
    private final Set<Integer> measuring = new HashSet<>();
    private int battery = 100;
    private boolean inReach = true;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private boolean notifying;

    public CssRing(String mac) {
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
    }

    /**
     * The value the ring measures for a test type: 0 heart rate, 1 SpO2, 2 systolic and
     * diastolic, 3 temperature in tenths of a degree (sent as high and low byte), 5 HRV.
     */
    public CssRing reading(int type, int... values) {
        if (type == 3) {
            readings.put(type, new int[]{values[0] >> 8, values[0] & 0xFF});
        } else {
            readings.put(type, new int[]{values[0], type == 2 ? values[1] : 0});
        }
        return this;
    }

    /** The ring answers this type with status 1 (failed). */
    public CssRing fail(int type) {
        readings.remove(type);
        return this;
    }

    /** The ring takes this long to measure the type (MEASURING_MS unless set). */
    public CssRing measuringTime(int type, long millis) {
        measuringTimes.put(type, millis);
        return this;
    }

    public CssRing battery(int level) {
        battery = level;
        return this;
    }

    /** Out of reach: connectGatt gives no connection at all; a live link is lost. */
    public CssRing inReach(boolean inReach) {
        this.inReach = inReach;
        if (!inReach && gatt != null) {
            handler.post(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
        }
        return this;
    }

    /** Names the ring and puts its advertisement in reach of every later LE scan. */
    public CssRing advertise(String name) {
        shadowOf(device).setName(name);
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        byte[] adv = new byte[text.length + 2];
        adv[0] = (byte) (text.length + 1);
        adv[1] = 0x09; // complete local name
        System.arraycopy(text, 0, adv, 2, text.length);
        // The signal strength is fixed at -60 here, while a real ring's varies with distance.
        shadowOf(adapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(adv), -60, 0));
        return this;
    }

    private void onConnectGatt(BluetoothGatt newGatt) {
        if (!inReach) {
            return;
        }
        gatt = newGatt;
        notifying = false;
        measuring.clear();
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();

        BluetoothGattService ring = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ring.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        ring.addCharacteristic(notify);

        BluetoothGattService batteryService = new BluetoothGattService(BATTERY_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // The level is copied only when a link is made, so battery() after connecting shows only
        // on the next connection. The standard Battery Level characteristic instead gives the
        // current charge on every read.
        level.setValue(new byte[]{(byte) battery});
        batteryService.addCharacteristic(level);

        shadow.addDiscoverableService(ring);
        shadow.addDiscoverableService(batteryService);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new Relay());
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** A command written by the phone. */
    private void received(byte[] command) {
        StringBuilder hex = new StringBuilder();
        for (byte b : command) {
            hex.append(hex.length() == 0 ? "" : " ").append(String.format("%02x", b));
        }
        commands.add(hex.toString());

        int type = command[1];
        if (command[0] == 0x01 && command[2] == 1) {
            measuring.add(type);
            send(type, 2, new int[]{0, 0});
            long measuringTime = measuringTimes.getOrDefault(type, MEASURING_MS);
            for (long at = PROGRESS_MS; at < measuringTime; at += PROGRESS_MS) {
                handler.postDelayed(() -> {
                    if (measuring.contains(type)) {
                        send(type, 2, new int[]{0, 0});
                    }
                }, at);
            }
            handler.postDelayed(() -> {
                if (measuring.remove(type)) {
                    answer(type, 0);
                }
            }, measuringTime);
        } else if (command[0] == 0x01) {
            measuring.remove(type);
        } else if (command[0] == 0x02) {
            answer(type, 3);
        }
    }

    private void answer(int type, int status) {
        int[] reading = readings.get(type);
        send(type, reading == null ? 1 : status, reading == null ? new int[]{0, 0} : reading);
    }

    private void send(int type, int status, int[] values) {
        byte[] value = {(byte) 0x81, (byte) type, (byte) status, (byte) values[0], (byte) values[1]};
        BluetoothGatt link = gatt;
        handler.post(() -> {
            if (link == gatt && notifying && shadowOf(link).isConnected()) {
                app.onCharacteristicChanged(link, notify, value);
            }
        });
    }

    /** Sits between the shadow and the app's callback to see the phone's writes. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g == gatt && newState == BluetoothProfile.STATE_DISCONNECTED) {
                notifying = false;
                measuring.clear();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            received(characteristic.getValue());
            app.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic,
                                         byte[] value, int status) {
            app.onCharacteristicRead(g, characteristic, value, status);
        }
    }
}
