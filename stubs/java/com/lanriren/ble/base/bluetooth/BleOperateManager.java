// Stand-in for the Qring SDK's connection and measurement manager (vendor library, not available
// here). It links to the ring stand-in (QringRing) when that ring is in reach and reports the link
// as the SDK's local broadcasts (BleAction). A direct connection to a ring out of reach, or while
// Bluetooth is off, never completes and sends no event, like a real attempt that never reaches its
// ring. A started measurement answers with the ring's current readings at once and then every
// second until it is stopped, the link drops, or the ring answers with an error code. Everything is
// delivered later on the main looper, as the real SDK delivers from its own thread.
package com.lanriren.ble.base.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanriren.ble.base.QringRing;
import com.lanriren.ble.base.communication.ICommandResponse;
import com.lanriren.ble.base.communication.rsp.BloodPressureRsp;
import com.lanriren.ble.base.communication.rsp.HeartRateRsp;
import com.lanriren.ble.base.communication.rsp.MeasureRsp;
import com.lanriren.ble.base.communication.rsp.OneClickRsp;
import com.lanriren.ble.base.communication.rsp.ReadingRsp;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class BleOperateManager {
    private static final long REPORT_INTERVAL_MS = 1000;
    private static BleOperateManager instance;

    private final Application application;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> measurements = new HashMap<>();
    private BluetoothAdapter adapter;
    private boolean bluetoothOn = true;
    private QringRing connectedRing;
    private String connectedAddress;

    private BleOperateManager(Application application) {
        this.application = application;
    }

    public static BleOperateManager getInstance(Application application) {
        if (instance == null) {
            instance = new BleOperateManager(application);
        }
        return instance;
    }

    public static BleOperateManager getInstance() {
        return instance;
    }

    public void init() {
        adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The library's flag: true when Bluetooth is on; while it is off no ring can be reached. */
    public void setBluetoothTurnOff(boolean on) {
        bluetoothOn = on;
    }

    public void connectDirectly(String mac) {
        handler.post(() -> {
            QringRing ring = bluetoothOn ? QringRing.inReach(mac) : null;
            if (ring == null) return;
            connectedRing = ring;
            connectedAddress = mac;
            DeviceManager.getInstance().setDeviceAddress(mac);
            broadcast(new Intent(BleAction.GATT_CONNECTED), mac);
            broadcast(new Intent(BleAction.SERVICE_DISCOVERED), mac);
        });
    }

    public void disconnect() {
        if (connectedRing == null) return;
        String mac = connectedAddress;
        connectedRing = null;
        connectedAddress = null;
        for (Runnable measurement : measurements.values()) {
            handler.removeCallbacks(measurement);
        }
        measurements.clear();
        handler.post(() -> broadcast(new Intent(BleAction.GATT_DISCONNECTED), mac));
    }

    public void unBindDevice() {
        DeviceManager.getInstance().setDeviceAddress(null);
        disconnect();
    }

    public boolean isConnected() {
        return connectedRing != null;
    }

    /** The ring on the link, or null; for the other SDK stand-ins. */
    public QringRing getConnectedRing() {
        return connectedRing;
    }

    /** Sends an SDK event with the ring's device and address, for the other SDK stand-ins too. */
    public void broadcast(Intent intent, String mac) {
        intent.putExtra("DEVICE", adapter.getRemoteDevice(mac));
        intent.putExtra("ADDRESS", mac);
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    }

    public void manualModeHeart(ICommandResponse<HeartRateRsp> response, boolean stop) {
        measure("heart", response, stop, QringRing::heartRate);
    }

    public void manualModeSpO2(ICommandResponse<ReadingRsp> response, boolean stop) {
        measure("spo2", response, stop, QringRing::spo2);
    }

    public void manualModeBP(ICommandResponse<BloodPressureRsp> response, boolean stop) {
        measure("bp", response, stop, QringRing::bloodPressure);
    }

    public void manualTemperature(ICommandResponse<ReadingRsp> response, boolean stop) {
        measure("temperature", response, stop, QringRing::temperature);
    }

    public void manualModeHrv(ICommandResponse<ReadingRsp> response, boolean stop) {
        measure("hrv", response, stop, QringRing::hrv);
    }

    public void manualModePressure(ICommandResponse<ReadingRsp> response, boolean stop) {
        measure("pressure", response, stop, QringRing::stress);
    }

    public void oneClickMeasurement(ICommandResponse<OneClickRsp> response, boolean stop) {
        measure("oneClick", response, stop, QringRing::oneClick);
    }

    // 측정 시작(stop=false)은 링의 현재 값을 주기적으로 보내고, 중지(stop=true)는 그것을 끝낸다
    private <T extends MeasureRsp> void measure(String mode, ICommandResponse<T> response, boolean stop,
                                                Function<QringRing, T> answer) {
        Runnable running = measurements.remove(mode);
        if (running != null) {
            handler.removeCallbacks(running);
        }
        if (stop || connectedRing == null) return;

        QringRing ring = connectedRing;
        Runnable report = new Runnable() {
            @Override
            public void run() {
                T rsp = answer.apply(ring);
                response.onDataResponse(rsp);
                // The response may have stopped or restarted this mode, or dropped the link.
                if (measurements.get(mode) != this) return;
                if (rsp.getErrCode() == 0) {
                    handler.postDelayed(this, REPORT_INTERVAL_MS);
                } else {
                    measurements.remove(mode);
                }
            }
        };
        measurements.put(mode, report);
        handler.post(report);
    }
}
