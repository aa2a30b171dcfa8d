/*
 * Connects an app to a Bluetooth LE wearable through the device's BLE library, with one shared
 * instance per process. After initialize registers a system Bluetooth receiver and an in-process
 * BLE receiver, requests go out through BleOperateManager or CommandHandle. Results come back on
 * listener interfaces held in single fields, which the response lambdas read at the moment each
 * response arrives. Connection events enter through MyQCBluetoothReceiver, which also routes the
 * device's firmware-revision read back into the firmware flow. That flow runs as a chain: fetch a
 * JSON description from Firebase Storage, read the device revision, report both versions, then on
 * a separate call download the image, run the DFU steps and send a restore command once the device
 * reconnects.
 */
package com.jalvemex.ringmacplugin;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.lanriren.ble.base.bluetooth.BleAction;
import com.lanriren.ble.base.bluetooth.BleOperateManager;
import com.lanriren.ble.base.bluetooth.DeviceManager;
import com.lanriren.ble.base.bluetooth.QCBluetoothCallbackBigDataCloneReceiver;
import com.lanriren.ble.base.communication.CommandHandle;
import com.lanriren.ble.base.communication.Constants;
import com.lanriren.ble.base.communication.DfuHandle;
import com.lanriren.ble.base.communication.ICommandResponse;
import com.lanriren.ble.base.communication.req.RestoreKeyReq;
import com.lanriren.ble.base.communication.req.SimpleKeyReq;
import com.lanriren.ble.base.communication.rsp.BaseRspCmd;
import com.lanriren.ble.base.communication.rsp.BatteryRsp;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Every public call works on the single instance from getInstance; callers must call initialize
 * once with the Application before connecting, measuring or checking firmware, and release to undo
 * the registrations.
 */
public class QCWearableBridge {
    private static final String TAG = "QCWearableBridge";
    /**
     * Created lazily by the first getInstance call; release does not clear it, so a later
     * initialize reuses the same object and its callback fields.
     */
    private static QCWearableBridge instance;
    
    /**
     * Set only as the last step of a successful initialize and cleared by release.
     * connectToDevice, disconnectDevice, requestBatteryLevel, every start/stop measurement method
     * and checkAndUpdateFirmware refuse to run while it is false; downloadAndUpdateFirmware does
     * not check it.
     */
    private boolean isInitialized = false;
    /**
     * Application context captured in initialize, used to register and unregister both receivers
     * and to find the directory the firmware image is downloaded into.
     */
    private Context appContext;
    /**
     * Both receiver fields are non-null only between initialize and release; release uses null to
     * know which registrations still need undoing.
     */
    private SystemBluetoothReceiver systemBluetoothReceiver;
    private MyQCBluetoothReceiver myQCBluetoothReceiver;

    // [펌웨어 콜백 인터페이스 & 변수] -----------------------
    public interface IFirmwareCallback {
        /**
         * Called from processFirmwareVersion once both the Firebase version and the device's
         * revision string are known; changeLog is an empty string when the JSON had no changelog
         * entry.
         */
        void onFirmwareVersionReceived(String currentVersion, String latestVersion, String changeLog);
        /**
         * Fed first with download percentages and later with DFU percentages, so during one update
         * the value can climb from 0 to 100 twice.
         */
        void onFirmwareUpdateProgress(int progress);
        /**
         * Reports the end of the firmware chain; success is true only after the restore command
         * following a DFU run answers with status 0, and every earlier stopping point reports
         * false with a reason.
         */
        void onFirmwareUpdateComplete(boolean success, String message);
    }
    private IFirmwareCallback firmwareCallback;
    /**
     * Overwritten on each checkAndUpdateFirmware call; it picks the JSON info path and the local
     * file name. Before the first check it stays UNKNOWN, which every later branch treats like a
     * ring because only BRACELET is tested.
     */
    private DeviceType currentDeviceType = DeviceType.UNKNOWN;
    /**
     * Filled together with firmwarePath and firmwareChangeLog from the JSON.
     * downloadAndUpdateFirmware needs both version and path to be non-null, so it only works after
     * one successful info fetch.
     */
    private String latestFirmwareVersion = null;
    private String firmwarePath = null;
    private String firmwareChangeLog = null;
    /**
     * Absolute path of the local .bin file, set just before the download starts and read by
     * startFirmwareUpdate after the download succeeds.
     */
    private String firmwareDownloadPath = null;
    /**
     * Set before the Firebase fetch and cleared only when a firmware-revision read is consumed.
     * While it is true, that read goes to processFirmwareVersion instead of the superclass
     * handler; if the fetch fails, it stays true until the next such read.
     */
    private boolean isFirmwareCheckRequested = false;

    /**
     * Paths inside the default Firebase Storage bucket; a BRACELET type selects the bracelet file
     * and any other type selects the ring file.
     */
    private static final String FIRMWARE_INFO_PATH_RING = "firmware/qring/firmware_info_ring.json";
    private static final String FIRMWARE_INFO_PATH_BRACELET = "firmware/qring/firmware_info_bracelet.json";
    // ---------------------------------------------------

    private IConnectionCallback connectionCallback;
    private IBatteryCallback batteryCallback;

    /**
     * Measurement listeners: the response lambdas look up these fields at each response, so
     * clearing them through clearAllCallbacks drops any later results from a measurement that is
     * still running.
     */
    private IHeartRateCallback heartRateCallback;
    private IBloodOxygenCallback bloodOxygenCallback;
    private IBloodPressureCallback bloodPressureCallback;
    private IBodyTempCallback bodyTempCallback;
    private IHRVCallback hrvCallback;
    private IPressureCallback pressureCallback;
    private IOneclickCallback oneclickCallback;

    /**
     * Private so the only way to get an instance is getInstance.
     */
    private QCWearableBridge() {}

    /**
     * Lazy creation on the first call; later calls return the same object.
     */
    public static QCWearableBridge getInstance() {
        if (instance == null) {
            instance = new QCWearableBridge();
        }
        return instance;
    }

    /**
     * 초기화
     */
    public void initialize(Application application) {
        // A repeat call returns at once, so receivers are never registered twice while the bridge
        // is initialized.
        if (isInitialized) return;

        // Any exception inside leaves isInitialized false, so the bridge stays unusable and a
        // later initialize call tries the whole setup again.
        try {
            this.appContext = application.getApplicationContext();
            
            // BleOperateManager 초기화
            BleOperateManager.getInstance(application);
            // The manager is first obtained with the Application, and only then does this class
            // use the no-argument getInstance, here and in every later call.
            BleOperateManager.getInstance().init();

            // 시스템 BT 브로드캐스트
            this.systemBluetoothReceiver = new SystemBluetoothReceiver();
            // System broadcasts for adapter on/off and ACL link changes; only the adapter state
            // changes trigger actions in SystemBluetoothReceiver.
            IntentFilter systemFilter = new IntentFilter();
            systemFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            systemFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            systemFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On Android 13 and later a receiver must declare its export state.
                appContext.registerReceiver(systemBluetoothReceiver, systemFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(systemBluetoothReceiver, systemFilter);
            }

            // BleAction 브로드캐스트
            myQCBluetoothReceiver = new MyQCBluetoothReceiver();
            // The library's own actions arrive through LocalBroadcastManager, so this receiver
            // only sees broadcasts sent inside this app's process.
            IntentFilter bleFilter = BleAction.getIntentFilter();
            LocalBroadcastManager.getInstance(appContext).registerReceiver(myQCBluetoothReceiver, bleFilter);

            // Set last, after both receivers are registered, so a failure at any earlier step
            // leaves the bridge marked uninitialized.
            isInitialized = true;
            Log.d(TAG, "QCWearableBridge initialized successfully");
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize QCWearableBridge: " + e.getMessage());
        }
    }

    // -----------------------------
    //  Callback 등록 메소드들
    // -----------------------------
    public void setConnectionCallback(IConnectionCallback callback) {
        // Each setter replaces the single held listener; passing null removes it, and every place
        // that invokes a listener checks for null first.
        this.connectionCallback = callback;
        Log.d(TAG, "Connection callback set: " + (callback != null));
    }

    public void setBatteryCallback(IBatteryCallback callback) {
        this.batteryCallback = callback;
        Log.d(TAG, "Battery callback set: " + (callback != null));
    }

    public void setHeartRateCallback(IHeartRateCallback callback) {
        this.heartRateCallback = callback;
        Log.d(TAG, "HeartRate callback set: " + (callback != null));
    }

    public void setBloodOxygenCallback(IBloodOxygenCallback callback) {
        this.bloodOxygenCallback = callback;
        Log.d(TAG, "BloodOxygen callback set: " + (callback != null));
    }

    public void setBloodPressureCallback(IBloodPressureCallback callback) {
        this.bloodPressureCallback = callback;
        Log.d(TAG, "BloodPressure callback set: " + (callback != null));
    }

    public void setBodyTempCallback(IBodyTempCallback callback) {
        this.bodyTempCallback = callback;
        Log.d(TAG, "BodyTemp callback set: " + (callback != null));
    }

    public void setHRVCallback(IHRVCallback callback) {
        this.hrvCallback = callback;
        Log.d(TAG, "HRV callback set: " + (callback != null));
    }

    public void setPressureCallback(IPressureCallback callback) {
        this.pressureCallback = callback;
        Log.d(TAG, "Pressure callback set: " + (callback != null));
    }

    public void setOneclickCallback(IOneclickCallback callback) {
        this.oneclickCallback = callback;
        Log.d(TAG, "Oneclick callback set: " + (callback != null));
    }

    public void setFirmwareCallback(IFirmwareCallback callback) {
        this.firmwareCallback = callback;
        Log.d(TAG, "Firmware callback set: " + (callback != null));
    }

    // ------------------------------------------------------------
    //  [1] Device Connection
    // ------------------------------------------------------------
    public void connectToDevice(String macAddress) {
        // Without initialize the failure is reported through onConnectionFailed with the same
        // address that was passed in.
        if (!isInitialized) {
            Log.e(TAG, "QCWearableBridge is not initialized");
            if (connectionCallback != null) {
                connectionCallback.onConnectionFailed(macAddress, "QCWearableBridge is not initialized");
            }
            return;
        }

        try {
            Log.d(TAG, "Attempting to connect to device: " + macAddress);
            // Only starts the attempt; success or loss of the link arrives later through
            // MyQCBluetoothReceiver.connectStatue, so this method reports synchronous exceptions
            // only.
            BleOperateManager.getInstance().connectDirectly(macAddress);
        } catch (Exception e) {
            Log.e(TAG, "Failed to connect to device: " + e.getMessage());
            if (connectionCallback != null) {
                connectionCallback.onConnectionFailed(macAddress, e.getMessage());
            }
        }
    }

    public void disconnectDevice() {
        // Unlike connectToDevice, the uninitialized case here only logs and gives the listener no
        // notice.
        if (!isInitialized) {
            Log.e(TAG, "QCWearableBridge is not initialized");
            return;
        }
        try {
            Log.d(TAG, "Disconnecting device");
            // unBindDevice is also what release calls when the bridge was initialized.
            BleOperateManager.getInstance().unBindDevice();
        } catch (Exception e) {
            Log.e(TAG, "Failed to disconnect device: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------
    //  [2] Battery (SimpleKeyReq(BatteryRsp))
    // ------------------------------------------------------------
    public void requestBatteryLevel() {
        // Battery requests check both initialization and an active link, and report each failure
        // through onBatteryError rather than returning a value.
        if (!isInitialized) {
            Log.e(TAG, "QCWearableBridge is not initialized");
            if (batteryCallback != null) {
                batteryCallback.onBatteryError("QCWearableBridge is not initialized");
            }
            return;
        }
        if (!BleOperateManager.getInstance().isConnected()) {
            Log.e(TAG, "Device is not connected");
            if (batteryCallback != null) {
                batteryCallback.onBatteryError("Device is not connected");
            }
            return;
        }

        try {
            Log.d(TAG, "Requesting battery level");
            SimpleKeyReq batteryCmd = new SimpleKeyReq((byte) 3); // 0x03
            // The reply arrives asynchronously in onDataResponse typed as BatteryRsp; this method
            // itself returns before any level is known.
            CommandHandle.getInstance().executeReqCmd(batteryCmd, new ICommandResponse<BatteryRsp>() {
                @Override
                public void onDataResponse(BatteryRsp value) {
                    // Status 0 means the reply carries a level; any other status is passed on in
                    // the error text, such as "status: 2" for a status of 2.
                    if (value.getStatus() == 0) {
                        int batteryLevel = value.getBatteryValue();
                        Log.d(TAG, "Battery level received: " + batteryLevel);
                        if (batteryCallback != null) {
                            batteryCallback.onBatteryReceived(batteryLevel);
                        }
                    } else {
                        Log.e(TAG, "Failed to get battery level, status: " + value.getStatus());
                        if (batteryCallback != null) {
                            batteryCallback.onBatteryError("Failed to get battery level, status: " + value.getStatus());
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception while requesting battery level: " + e.getMessage());
            if (batteryCallback != null) {
                batteryCallback.onBatteryError("Exception: " + e.getMessage());
            }
        }
    }

    // ------------------------------------------------------------
    //  [3] Manual Heart Rate (stop=false/true로 시작/중지)
    // ------------------------------------------------------------
    public void startManualHeartRate() {
        // Every start and stop method begins with this shared check; if the device is not
        // connected it returns silently without telling the listener.
        if (!checkPreconditionForMeasurement(heartRateCallback)) return;
        try {
            Log.d(TAG, "Starting real-time heart rate measurement...");
            // Passing false as the last argument starts measuring; the lambda runs for each
            // response, forwarding bpm and rri when errCode is 0 and "Error Code: n" otherwise.
            BleOperateManager.getInstance().manualModeHeart(rsp -> {
                byte errCode = rsp.getErrCode();
                int bpm = rsp.getValue();
                int rri = rsp.getRri();

                if (errCode == 0) {
                    if (heartRateCallback != null) {
                        heartRateCallback.onHeartRateReceived(bpm, rri);
                    }
                } else {
                    if (heartRateCallback != null) {
                        heartRateCallback.onHeartRateError("Error Code: " + errCode);
                    }
                }
            }, false);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start real-time heart rate: " + e.getMessage());
            if (heartRateCallback != null) {
                heartRateCallback.onHeartRateError("Exception: " + e.getMessage());
            }
        }
    }

    public void stopManualHeartRate() {
        // The check receives heartRateCallback only to report an uninitialized bridge; a null
        // listener does not stop the stop command.
        if (!checkPreconditionForMeasurement(heartRateCallback)) return;
        try {
            // stop=true -> 체크 해제
            clearAllCallbacks();

            Log.d(TAG, "Stopping real-time heart rate measurement...");
            // The last argument true stops the measurement; the listener passed here only logs and
            // forwards nothing.
            BleOperateManager.getInstance().manualModeHeart(rsp -> {
                Log.d(TAG, "[stopManualHeartRate] measurement is stopped");
            }, true);

        } catch (Exception e) {
            Log.e(TAG, "Failed to stop real-time heart rate: " + e.getMessage());
            if (heartRateCallback != null) {
                heartRateCallback.onHeartRateError("Exception: " + e.getMessage());
            }
        }
    }

    // ------------------------------------------------------------
    //  [4] Manual Blood Oxygen (manualModeSpO2)
    // ------------------------------------------------------------
    public void startManualBloodOxygen() {
        // SpO2 start uses the same pattern as heart rate: precondition, then start with stop=false
        // and a lambda that reads the listener field per response.
        if (!checkPreconditionForMeasurement(bloodOxygenCallback)) return;
        try {
            Log.d(TAG, "[startManualBloodOxygen] calling manualModeSpO2...");
            BleOperateManager.getInstance().manualModeSpO2(rsp -> {
                byte err = rsp.getErrCode();
                if (err == 0) {
                    // Masking keeps the low 8 bits as 0–255, so a raw byte of -1 would become 255
                    // instead of a negative reading.
                    int spo2 = (rsp.getValue() & 0xFF);
                    Log.d(TAG, "[manualModeSpO2] spO2=" + spo2);
                    if (bloodOxygenCallback != null) {
                        bloodOxygenCallback.onBloodOxygenReceived(spo2);
                    }
                } else {
                    if (bloodOxygenCallback != null) {
                        bloodOxygenCallback.onBloodOxygenError("errCode=" + err);
                    }
                }
            }, false); // stop=false
        } catch (Exception e) {
            Log.e(TAG, "Failed to startManualBloodOxygen: " + e.getMessage());
            if (bloodOxygenCallback != null) {
                bloodOxygenCallback.onBloodOxygenError(e.getMessage());
            }
        }
    }

    public void stopManualBloodOxygen() {
        if (!checkPreconditionForMeasurement(bloodOxygenCallback)) return;
        try {
            // stop=true -> 콜백 해제
            clearAllCallbacks();

            Log.d(TAG, "[stopManualBloodOxygen] calling manualModeSpO2(stop=true)...");
            BleOperateManager.getInstance().manualModeSpO2(rsp -> {
                Log.d(TAG, "[stopManualBloodOxygen] measurement stopped.");
            }, true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to stopManualBloodOxygen: " + e.getMessage());
            if (bloodOxygenCallback != null) {
                bloodOxygenCallback.onBloodOxygenError(e.getMessage());
            }
        }
    }

    // ------------------------------------------------------------
    //  [5] Manual Blood Pressure (manualModeBP)
    // ------------------------------------------------------------
    public void startManualBloodPressure() {
        if (!checkPreconditionForMeasurement(bloodPressureCallback)) return;
        try {
            Log.d(TAG, "[startManualBloodPressure] calling manualModeBP...");
            // Systolic and diastolic values arrive in one response and are delivered together only
            // when errCode is 0.
            BleOperateManager.getInstance().manualModeBP(rsp -> {
                // errCode: rsp.getErrCode(), sbp: rsp.getSbp(), dbp: rsp.getDbp()
                byte err = rsp.getErrCode();
                if (err == 0) {
                    // Both pressures are masked to 0–255 before delivery, so a reading of 130/85
                    // arrives unchanged while a negative byte becomes its unsigned value.
                    int sbp = (rsp.getSbp() & 0xFF);
                    int dbp = (rsp.getDbp() & 0xFF);
                    Log.d(TAG, "BP => " + sbp + "/" + dbp);
                    if (bloodPressureCallback != null) {
                        bloodPressureCallback.onBloodPressureReceived(sbp, dbp);
                    }
                } else {
                    if (bloodPressureCallback != null) {
                        bloodPressureCallback.onBloodPressureError("errCode=" + err);
                    }
                }
            }, false); // stop=false
        } catch (Exception e) {
            Log.e(TAG, "Failed to startManualBloodPressure: " + e.getMessage());
            if (bloodPressureCallback != null) {
                bloodPressureCallback.onBloodPressureError(e.getMessage());
            }
        }
    }

    public void stopManualBloodPressure() {
        if (!checkPreconditionForMeasurement(bloodPressureCallback)) return;
        try {
            // stop=true -> 체크 해제
            clearAllCallbacks();

            Log.d(TAG, "[stopManualBloodPressure] calling manualModeBP(stop=true)...");
            BleOperateManager.getInstance().manualModeBP(rsp -> {
                Log.d(TAG, "[stopManualBloodPressure] measurement stopped.");
            }, true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to stopManualBloodPressure: " + e.getMessage());
            if (bloodPressureCallback != null) {
                bloodPressureCallback.onBloodPressureError(e.getMessage());
            }
        }
    }

    // ------------------------------------------------------------
    //  [6] Body Temperature (manualTemperature)
    // ------------------------------------------------------------
    public void startManualBodyTemp() {
        if (!checkPreconditionForMeasurement(bodyTempCallback)) return;
        try {
            Log.d(TAG, "[startManualBodyTemp] calling manualTemperature...");
            BleOperateManager.getInstance().manualTemperature(rsp -> {
                byte err = rsp.getErrCode();
                if (err == 0) {
                    // The value is passed on as received, without the 200 offset that
                    // startOneClick applies to its temperature field.
                    int temperature = rsp.getValue();
                    if (bodyTempCallback != null) {
                        bodyTempCallback.onBodyTempReceived(temperature);
                    }
                } else {
                    if (bodyTempCallback != null) {
                        bodyTempCallback.onBodyTempError("errCode=" + err);
                    }
                }
            }, false);
        } catch (Exception e) {
            Log.e(TAG, "startManualBodyTemp: " + e.getMessage());
            if (bodyTempCallback != null) {
                bodyTempCallback.onBodyTempError(e.getMessage());
            }
        }
    }

    public void stopManualBodyTemp() {
        if (!checkPreconditionForMeasurement(bodyTempCallback)) return;
        try {
            // stop=true -> 콜백 해제
            clearAllCallbacks();

            Log.d(TAG, "[stopManualBodyTemp] calling manualTemperature(stop=true)...");
            BleOperateManager.getInstance().manualTemperature(rsp -> {
                Log.d(TAG, "[stopManualBodyTemp] measurement stopped.");
            }, true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to stopManualBodyTemp: " + e.getMessage());
            if (bodyTempCallback != null) {
                bodyTempCallback.onBodyTempError(e.getMessage());
            }
        }
    }

    // ------------------------------------------------------------
    //  [7] Manual HRV (manualModeHrv)
    // ------------------------------------------------------------
    public void startManualHRV() {
        if (!checkPreconditionForMeasurement(hrvCallback)) return;
        try {
            Log.d(TAG, "[startManualHRV] calling manualModeHrv...");
            BleOperateManager.getInstance().manualModeHrv(rsp -> {
                // The whole response is serialized with Gson for the log on every callback, before
                // the error code is even checked.
                String jsonStr = new Gson().toJson(rsp);
                Log.d(TAG, "[ManualHRV] 전체 데이터: " + jsonStr);
                byte err = rsp.getErrCode();
                if (err == 0) {
                    // HRV is forwarded unmasked, unlike the SpO2, blood pressure and pressure
                    // values.
                    int hrv = rsp.getValue();
                    Log.d(TAG, "[ManualHRV] 측정결과: hrv=" + hrv);
                    if (hrvCallback != null) {
                        hrvCallback.onHRVReceived(hrv);
                    }
                } else {
                    if (hrvCallback != null) {
                        hrvCallback.onHRVError("errCode=" + err);
                    }
                }
            }, false);
        } catch (Exception e) {
            Log.e(TAG, "startManualHRV: " + e.getMessage());
            if (hrvCallback != null) {
                hrvCallback.onHRVError(e.getMessage());
            }
        }
    }

    public void stopManualHRV() {
        if (!checkPreconditionForMeasurement(hrvCallback)) return;
        try {
            // stop=true -> 콜백 해제
            clearAllCallbacks();

            Log.d(TAG, "[stopManualHRV] calling manualModeHrv(stop=true)...");
            BleOperateManager.getInstance().manualModeHrv(rsp -> {
                Log.d(TAG, "[stopManualHRV] measurement stopped.");
            }, true);
        } catch (Exception e) {
            Log.e(TAG, "stopManualHRV: " + e.getMessage());
            if (hrvCallback != null) {
                hrvCallback.onHRVError(e.getMessage());
            }
        }
    }

    // ------------------------------------------------------------
    //  [8] Manual Pressure (manualModePressure)
    // ------------------------------------------------------------
    public void startManualPressure() {
        if (!checkPreconditionForMeasurement(pressureCallback)) return;
        try {
            Log.d(TAG, "[startManualPressure] calling manualModePressure...");
            BleOperateManager.getInstance().manualModePressure(rsp -> {
                byte err = rsp.getErrCode();
                if (err == 0) {
                    // Pressure is masked to 0–255 in the same way as SpO2.
                    int pressureVal = rsp.getValue() & 0xFF;
                    if (pressureCallback != null) {
                        pressureCallback.onPressureReceived(pressureVal);
                    }
                } else {
                    if (pressureCallback != null) {
                        pressureCallback.onPressureError("errCode=" + err);
                    }
                }
            }, false);
        } catch (Exception e) {
            Log.e(TAG, "startManualPressure: " + e.getMessage());
            if (pressureCallback != null) {
                pressureCallback.onPressureError(e.getMessage());
            }
        }
    }

    public void stopManualPressure() {
        if (!checkPreconditionForMeasurement(pressureCallback)) return;
        try {
            // stop=true -> 콜백 해제
            clearAllCallbacks();

            Log.d(TAG, "[stopManualPressure] calling manualModePressure(stop=true)...");
            BleOperateManager.getInstance().manualModePressure(rsp -> {
                Log.d(TAG, "[stopManualPressure] measurement stopped.");
            }, true);
        } catch (Exception e) {
            Log.e(TAG, "stopManualPressure: " + e.getMessage());
            if (pressureCallback != null) {
                pressureCallback.onPressureError(e.getMessage());
            }
        }
    }

    // ------------------------------------------------------------
    //  [9] One-Click (oneClickMeasurement)
    // ------------------------------------------------------------
    public void startOneClick() {
        if (!checkPreconditionForMeasurement(oneclickCallback)) return;
        try {
            Log.d(TAG, "[startOneClick] calling oneClickMeasurement...");
            BleOperateManager.getInstance().oneClickMeasurement(rsp -> {
                // As in startManualHRV, the full response is logged as JSON before anything is
                // read from it.
                String jsonStr = new Gson().toJson(rsp);
                Log.d(TAG, "[startOneClick] 전체 데이터: " + jsonStr);
                byte err = rsp.getErrCode();
                if (err == 0) {
                    // One-click fields are forwarded unmasked, unlike the separate blood pressure
                    // path, which masks sbp and dbp.
                    int sbp = rsp.getSbp();
                    int dbp = rsp.getDbp();
                    int rri = rsp.getRri();
                    int hr = rsp.getHeart();
                    int hrv = rsp.getHrv();
                    int stress = rsp.getStress();
                // The temperature field is adjusted before delivery by the conditional below.
                int rawTemp = rsp.getTemperature();
                // 양수 값에는 200을 더함
                int temperature =  rawTemp > 0 ? rawTemp + 200 : rawTemp;
                
                Log.d(TAG, "[oneClickMeasurement] 측정결과: sbp=" + sbp
                            + " dbp=" + dbp
                            + " heart=" + hr);
                    // All seven values go out in one call, in the order declared by
                    // IOneclickCallback.
                    if (oneclickCallback != null) {
                    oneclickCallback.onOneclickReceived(sbp, dbp, rri, hr, hrv, stress, temperature);
                    }
                } else {
                    if (oneclickCallback != null) {
                        oneclickCallback.onOneclickError("errCode=" + err);
                    }
                }
            }, false);
        } catch (Exception e) {
            Log.e(TAG, "startOneClick: " + e.getMessage());
            if (oneclickCallback != null) {
                oneclickCallback.onOneclickError(e.getMessage());
            }
        }
    }

    public void stopOneClick() {
        if (!checkPreconditionForMeasurement(oneclickCallback)) return;
        try {
            // stop=true -> 콜백 해제
            clearAllCallbacks();

            Log.d(TAG, "[stopOneClick] calling oneClickMeasurement(stop=true)...");
            BleOperateManager.getInstance().oneClickMeasurement(rsp -> {
                Log.d(TAG, "[stopOneClick] measurement stopped.");
            }, true);
        } catch (Exception e) {
            Log.e(TAG, "stopOneClick: " + e.getMessage());
            if (oneclickCallback != null) {
                oneclickCallback.onOneclickError(e.getMessage());
            }
        }
    }

    // ------------------------------------------------------------
    //  콜백 해제
    // ------------------------------------------------------------
    public void clearAllCallbacks() {
        // Only the seven measurement listeners are cleared; the connection, battery and firmware
        // listeners keep their values.
        Log.d(TAG, "Clearing all measurement callbacks");
        heartRateCallback=null;
        bloodOxygenCallback=null;
        bloodPressureCallback=null;
        bodyTempCallback=null;
        hrvCallback=null;
        pressureCallback=null;
        oneclickCallback=null;
    }
    
    /**
     * 리소스 해제
     */
    public void release() {
        // Both unregistrations share one try block, so if the first throws, the second is skipped
        // for this call while the cleanup below still runs.
        try {
            // 1) 시스템 BT receiver
            if (systemBluetoothReceiver != null) {
                // Only non-null receivers are unregistered and then nulled, so a second release
                // call skips both.
                appContext.unregisterReceiver(systemBluetoothReceiver);
                systemBluetoothReceiver = null;
            }

            // 2) 내부 콜백(송신)
            if (myQCBluetoothReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(myQCBluetoothReceiver);
                myQCBluetoothReceiver = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error unregistering receiver: " + e.getMessage());
        }
        // unBindDevice is skipped when initialize never completed; isInitialized is then cleared
        // so a later initialize can register everything again.
        if (isInitialized) {
            BleOperateManager.getInstance().unBindDevice();
        }
        isInitialized = false;
    }

    // ------------------------------------------------------------
    //  Helpers
    // ------------------------------------------------------------
    /**
     * 초기화 등 간단 체크
     */
    private boolean checkPreconditionForMeasurement(Object callback) {
        // Shared gate for measurements and the firmware check: it requires initialization and an
        // active link and returns false otherwise.
        if (!isInitialized) {
            Log.e(TAG, "QCWearableBridge is not initialized");
            if (callback != null) {
                // Only a heart-rate listener gets an error here; any other listener type passed in
                // receives no notice for an uninitialized bridge.
                if (callback instanceof IHeartRateCallback) {
                    ((IHeartRateCallback) callback).onHeartRateError("Bridge is not initialized");
                }
            }
            return false;
        }
        // A missing link only logs and returns false, without calling any listener.
        if (!BleOperateManager.getInstance().isConnected()) {
            Log.e(TAG, "Device is not connected");
            return false;
        }
        return true;
    }
    
    public interface IConnectionCallback {
        /**
         * Receives the address stored in DeviceManager, not one taken from the discovery event
         * itself.
         */
        void onServiceDiscovered(String address);
        /**
         * Fired from connectStatue before any pending restore is scheduled, so the listener hears
         * of the reconnect first.
         */
        void onConnected(String address);
        void onDisconnected(String address);
        void onConnectionFailed(String address, String reason);
    }
    
    public interface IBatteryCallback {
        void onBatteryReceived(int level);
        void onBatteryError(String errorMessage);
    }

    public interface IHeartRateCallback {
        void onHeartRateReceived(int bpm, int rri);
        void onHeartRateError(String errorMessage);
    }

    public interface IBloodOxygenCallback {
        void onBloodOxygenReceived(int spo2);
        void onBloodOxygenError(String errorMessage);
    }

    public interface IBloodPressureCallback {
        void onBloodPressureReceived(int systolic, int diastolic);
        void onBloodPressureError(String errorMessage);
    }

    public interface IBodyTempCallback {
        void onBodyTempReceived(int temperature);
        void onBodyTempError(String errorMessage);
    }

    public interface IHRVCallback {
        void onHRVReceived(int hrv);
        void onHRVError(String errorMessage);
    }

    public interface IPressureCallback {
        void onPressureReceived(int pressureValue);
        void onPressureError(String errorMessage);
    }

    public interface IOneclickCallback {
        /**
         * The temperature argument carries the 200 offset for positive raw values, as applied in
         * startOneClick.
         */
        void onOneclickReceived(int sbp, int dbp, int rri, int heart, 
                                int hrv, int stress, int temperature);
        void onOneclickError(String errorMessage);
    }

    // ------------------------------------------------------------
    //  시스템 BT 수신 (연결/해제 모니터)
    // ------------------------------------------------------------
    private class SystemBluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "[SystemBluetoothReceiver] action=" + action);
            // A broadcast without an action is ignored before the switch.
            if (action == null) return;

            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // The -1 default for a missing extra matches neither STATE_OFF nor STATE_ON,
                    // so such an intent does nothing.
                    int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (bluetoothState == BluetoothAdapter.STATE_OFF) {
                        Log.d(TAG, "Bluetooth turned OFF -> unBindDevice");
                        // On adapter OFF the manager flag is set to false before disconnecting; on
                        // ON it is set to true before reconnecting, exactly as written here.
                        BleOperateManager.getInstance().setBluetoothTurnOff(false);
                        BleOperateManager.getInstance().disconnect();  
                    } else if (bluetoothState == BluetoothAdapter.STATE_ON) {
                        Log.d(TAG, "Bluetooth turned ON -> reConnect if needed");
                        BleOperateManager.getInstance().setBluetoothTurnOff(true);
                        // Reconnects to the address DeviceManager kept; a null or empty address
                        // means nothing was bound, so no attempt is made.
                        String addr = DeviceManager.getInstance().getDeviceAddress();
                        if (addr != null && !addr.isEmpty()) {
                            BleOperateManager.getInstance().connectDirectly(addr);
                        }
                    }
                    break;

                // Link-level connect and disconnect broadcasts are logged only; connection state
                // for listeners comes from MyQCBluetoothReceiver instead.
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    Log.d(TAG, "ACL_CONNECTED (system broadcast)");
                    break;

                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    Log.d(TAG, "ACL_DISCONNECTED (system broadcast)");
                    break;
            }
        }
    }

    /**
     * Written only in the connected branch of connectStatue and never cleared on disconnect, so it
     * keeps the name from the most recent connection; getDeviceType reads it.
     */
    private String connectedDeviceName = null;  // 연결된 디바이스 이름 저장

    // ------------------------------------------------------------
    //  QCBLE 내부 콜백 (데이터 수신)
    // ------------------------------------------------------------
    private class MyQCBluetoothReceiver extends QCBluetoothCallbackBigDataCloneReceiver {
        @Override
        public void connectStatue(BluetoothDevice device, boolean isConnected) {
            // Events without a device are dropped entirely, so neither onConnected nor
            // onDisconnected fires for them.
            if (device == null) return;

            String address = device.getAddress();
            Log.d(TAG, "[MyQCBluetoothReceiver] connectStatue: mac=" + address + ", connected=" + isConnected);

            if (isConnected) {
                // 디바이스 이름 저장
                connectedDeviceName = device.getName();
                Log.d(TAG, "Device connected - Name: " + connectedDeviceName);

                if (connectionCallback != null) {
                    connectionCallback.onConnected(address);
                }
                
                // 펌웨어 업데이트 후 연결이 재개되면 공장 초기화 예약
                if (isPendingFactoryReset) {
                    Log.d(TAG, "Device reconnected after firmware update, scheduling factory reset...");
                    // The restore runs on the main looper after FACTORY_RESET_DELAY, 5000 ms. If
                    // several reconnects each post it, the flag check in
                    // performFactoryResetAfterFirmwareUpdate lets only the first one act.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            performFactoryResetAfterFirmwareUpdate();
                        }
                    }, FACTORY_RESET_DELAY);
                }
            } else {
                if (connectionCallback != null) {
                    connectionCallback.onDisconnected(address);
                }
            }
        }
        
        @Override
        public void onServiceDiscovered() {
            Log.d(TAG, "[MyQCBluetoothReceiver] onServiceDiscovered");
            if (connectionCallback != null) {
                String address = DeviceManager.getInstance().getDeviceAddress();
                connectionCallback.onServiceDiscovered(address);
            }
        }

        @Override
        public void onCharacteristicChange(String address, String uuid, byte[] value) {
            // Only the address, UUID and payload length are logged, with a null payload logged as
            // length 0; nothing else happens with the data.
            Log.d(TAG, "[MyQCBluetoothReceiver] onCharacteristicChange: "
                    + "address=" + address
                    + " uuid=" + uuid
                    + " dataLen=" + (value != null ? value.length : 0));
        }

        @Override
        public void onCharacteristicRead(String uuid, byte[] data) {
            if (uuid != null && data != null) {
                // The payload is decoded as UTF-8 text, which the firmware path uses as the
                // version string.
                String value = new String(data, StandardCharsets.UTF_8);
                Log.d(TAG, "[MyQCBluetoothReceiver] onCharacteristicRead: uuid=" + uuid + ", value=" + value);
                
                // Only a firmware-revision read that arrives while a check is pending is consumed;
                // the flag is then cleared, so later reads of the same characteristic go to the
                // superclass.
                if (uuid.equals(Constants.CHAR_FIRMWARE_REVISION.toString()) && isFirmwareCheckRequested) {
                    processFirmwareVersion(value);
                    isFirmwareCheckRequested = false;
                } else {
                    super.onCharacteristicRead(uuid, data);
                }
            } else {
                super.onCharacteristicRead(uuid, data);
            }
        }
    }

    // 펌웨어 정보 확인 및 새로운 펌웨어 정보를 가져오는 메서드
public void checkAndUpdateFirmware() {
    // The firmware listener is not a heart-rate listener, so an uninitialized bridge is only
    // logged here, and an unconnected device returns silently.
    if (!checkPreconditionForMeasurement(firmwareCallback)) return;
    
    // 연결된 디바이스 타입 확인
    currentDeviceType = getDeviceType();
    // currentDeviceType is refreshed on every check, so a switch between ring and bracelet between
    // checks picks the matching JSON file.
    if (currentDeviceType == DeviceType.UNKNOWN) {
        Log.e(TAG, "Unknown device type");
        if (firmwareCallback != null) {
            firmwareCallback.onFirmwareUpdateComplete(false, "Unknown device type");
        }
        return;
    }
    
    // Raised before the fetch so that the revision read issued after a successful fetch is routed
    // to processFirmwareVersion.
    isFirmwareCheckRequested = true;
    
    // Firebase에서 최신 펌웨어 정보 확인
    fetchLatestFirmwareInfo();
}

// Firebase에서 최신 펌웨어 정보 가져오기 - 디바이스 타입별 JSON 사용
private void fetchLatestFirmwareInfo() {
    try {
        // Same BRACELET test as elsewhere: a bracelet picks the bracelet JSON, anything else the
        // ring JSON.
        String firmwareInfoPath = (currentDeviceType == DeviceType.BRACELET) 
            ? FIRMWARE_INFO_PATH_BRACELET 
            : FIRMWARE_INFO_PATH_RING;
        
        Log.d(TAG, "Fetching firmware info for " + currentDeviceType + " from: " + firmwareInfoPath);
        
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        StorageReference infoRef = storageRef.child(firmwareInfoPath);
        
        // 1024 × 1024 = 1,048,576 bytes; getBytes fails if the stored file is larger than this
        // cap, and that failure goes to the listener below.
        final long ONE_MEGABYTE = 1024 * 1024;
        infoRef.getBytes(ONE_MEGABYTE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                try {
                    // JSON 파싱
                    String jsonString = new String(bytes, "UTF-8");
                    JSONObject json = new JSONObject(jsonString);
                    
                    // version and path are required, since getString throws when either is
                    // missing, which the catch reports as a parse error; changelog falls back to
                    // an empty string.
                    String version = json.getString("version");
                    String path = json.getString("path");
                    String changelog = json.optString("changelog", "");
                    
                    Log.d(TAG, "Device type: " + currentDeviceType);
                    Log.d(TAG, "Latest firmware version: " + version);
                    Log.d(TAG, "Firmware path: " + path);
                    
                    // Stored before the BLE read is requested, so processFirmwareVersion finds a
                    // non-null latest version when the read comes back.
                    latestFirmwareVersion = version;
                    firmwarePath = path;
                    firmwareChangeLog = changelog;
                    
                    // 현재 펌웨어 버전 확인
                    checkCurrentFirmwareVersion();
                    
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing firmware info: " + e.getMessage());
                    if (firmwareCallback != null) {
                        firmwareCallback.onFirmwareUpdateComplete(false, 
                            "Error parsing firmware info: " + e.getMessage());
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // A failed fetch leaves isFirmwareCheckRequested set, so the next
                // firmware-revision read would still be consumed by processFirmwareVersion.
                Log.e(TAG, "Failed to fetch firmware info for " + currentDeviceType + ": " + exception.getMessage());
                if (firmwareCallback != null) {
                    firmwareCallback.onFirmwareUpdateComplete(false, 
                        "Failed to fetch firmware info: " + exception.getMessage());
                }
            }
        });
    } catch (Exception e) {
        Log.e(TAG, "Error setting up firmware info fetch: " + e.getMessage());
        if (firmwareCallback != null) {
            firmwareCallback.onFirmwareUpdateComplete(false, 
                "Error setting up firmware info fetch: " + e.getMessage());
        }
    }
}

// 현재 펌웨어 버전 확인 - BLE를 통해 디바이스에게 펌웨어 버전 요청
private void checkCurrentFirmwareVersion() {
    try {
        // This only sends the read request; the revision string comes back asynchronously through
        // MyQCBluetoothReceiver.onCharacteristicRead.
        Log.d(TAG, "Checking current firmware version...");
        
        // BLE를 통해 현재 펌웨어 버전 읽기 요청
        CommandHandle.getInstance().execReadCmd(CommandHandle.getInstance().getReadFmRequest());
        
        // 결과는 MyQCBluetoothReceiver.onCharacteristicRead()에서 처리
        
    } catch (Exception e) {
        Log.e(TAG, "Failed to check firmware version: " + e.getMessage());
        if (firmwareCallback != null) {
            firmwareCallback.onFirmwareUpdateComplete(false, "Failed to check firmware version: " + e.getMessage());
        }
    }
}

// 펌웨어 버전 처리 - 현재 버전과 최신 버전을 콜백으로 전달
private void processFirmwareVersion(String currentVersion) {
    // Guards against a revision read that arrives before a Firebase fetch has stored any latest
    // version.
    if (latestFirmwareVersion == null) {
        Log.e(TAG, "Latest firmware version not fetched yet");
        if (firmwareCallback != null) {
            firmwareCallback.onFirmwareUpdateComplete(false, "Latest firmware version not fetched yet");
        }
        return;
    }
    
    // The localized type label is used only in the log line.
    String deviceTypeStr = (currentDeviceType == DeviceType.BRACELET) ? "팔찌" : "반지";
    Log.d(TAG, deviceTypeStr + " - Current firmware: " + currentVersion + ", Latest: " + latestFirmwareVersion);
    
    if (firmwareCallback != null) {
        // Versions are only reported here; no comparison is made, so deciding whether to call
        // downloadAndUpdateFirmware is left to the listener.
        firmwareCallback.onFirmwareVersionReceived(currentVersion, latestFirmwareVersion, firmwareChangeLog);
    }
}

// 디바이스 타입 확인 - 저장된 디바이스 이름 사용
private DeviceType getDeviceType() {
    // 연결 시점에 저장된 디바이스 이름이 있으면 사용
    if (connectedDeviceName != null) {
        // A name containing "RingMacV" maps to BRACELET and any other non-null name maps to RING,
        // so this method returns only BRACELET or RING.
        Log.d(TAG, "Using saved device name: " + connectedDeviceName);
        if (connectedDeviceName.contains("RingMacV")) {
            return DeviceType.BRACELET;
        } else {
            return DeviceType.RING;
        }
    }
    
    // 백업: 기본값 반환
    return DeviceType.RING;
}

// 펌웨어 다운로드 및 업데이트
public void downloadAndUpdateFirmware() {
    // Both fields come from a successful info fetch, so checkAndUpdateFirmware must have completed
    // its Firebase step first.
    if (firmwarePath == null || latestFirmwareVersion == null) {
        Log.e(TAG, "Firmware path or version not set");
        if (firmwareCallback != null) {
            firmwareCallback.onFirmwareUpdateComplete(false, "Firmware path or version not set");
        }
        return;
    }
    
    try {
        // 디바이스 타입별 펌웨어 다운로드
        String deviceTypeStr = (currentDeviceType == DeviceType.BRACELET) ? "bracelet" : "ring";
        // The type label is used in logs and in the local file name below.
        Log.d(TAG, "Downloading firmware for " + deviceTypeStr + " from Firebase...");

        // 로컬 파일 경로 설정
        File localFile = new File(
            appContext.getFilesDir(), 
            "firmware_" + deviceTypeStr + "_" + latestFirmwareVersion + ".bin"
        );

        // With a bracelet and version 1.2.3, the file is firmware_bracelet_1.2.3.bin in the app's
        // files directory; the path is stored before the download starts.
        firmwareDownloadPath = localFile.getAbsolutePath();
        
        // Firebase에서 펌웨어 다운로드
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        // firmwarePath from the JSON is resolved against the bucket root, in the same way as the
        // info file.
        StorageReference fileRef = storageRef.child(firmwarePath);
        
        fileRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                Log.d(TAG, "Firmware downloaded successfully for " + deviceTypeStr);
                // The DFU run starts only after the whole file has been written locally.
                startFirmwareUpdate();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.e(TAG, "Failed to download firmware for " + deviceTypeStr + ": " + exception.getMessage());
                if (firmwareCallback != null) {
                    firmwareCallback.onFirmwareUpdateComplete(false, "Failed to download firmware: " + exception.getMessage());
                }
            }
        }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                // Percent of bytes received so far: 512 of 2048 bytes gives 512 × 100.0 / 2048 =
                // 25.
                int progress = (int) (taskSnapshot.getBytesTransferred() * 100.0 / taskSnapshot.getTotalByteCount());
                Log.d(TAG, "Download progress for " + deviceTypeStr + ": " + progress + "%");
                if (firmwareCallback != null) {
                    firmwareCallback.onFirmwareUpdateProgress(progress);
                }
            }
        });
    } catch (Exception e) {
        Log.e(TAG, "Error downloading firmware: " + e.getMessage());
        if (firmwareCallback != null) {
            firmwareCallback.onFirmwareUpdateComplete(false, "Error downloading firmware: " + e.getMessage());
        }
    }
}

// 펌웨어 업데이트 실행
private void startFirmwareUpdate() {
    // Guards the case where this is reached without a download having set the path.
    if (firmwareDownloadPath == null) {
        Log.e(TAG, "Firmware file path is null");
        if (firmwareCallback != null) {
            firmwareCallback.onFirmwareUpdateComplete(false, "Firmware file path is null");
        }
        return;
    }
    
    try {
        Log.d(TAG, "Starting firmware update...");
        
        // DfuHandle 초기화
        DfuHandle dfuHandle = DfuHandle.getInstance();
        // The DFU callbacks are initialized before the file check and the start call.
        dfuHandle.initCallback();
        
        // 파일 검증
        if (dfuHandle.checkFile(firmwareDownloadPath)) {
            // 펌웨어 업데이트 시작
            dfuHandle.start(new DfuHandle.IOpResult() {
                @Override
                public void onActionResult(int step, int state) {
                    // State 0 means the step succeeded and the switch issues the next handle call:
                    // step 1 calls init, 2 sendPacket, 3 check, and 4 ends and releases. A
                    // successful step with any other number does nothing.
                    if (state == 0) { // 성공
                        switch (step) {
                            case 1: // 업데이트 초기화
                                dfuHandle.init();
                                break;
                            case 2: // 데이터 전송
                                dfuHandle.sendPacket();
                                break;
                            case 3: // 업데이트 확인
                                dfuHandle.check();
                                break;
                            case 4: // 업데이트 완료
                                dfuHandle.endAndRelease();
                                // The update is not reported as complete here; completion is
                                // reported only after the restore command that follows the
                                // reconnect.
                                Log.d(TAG, "Firmware update successful, waiting for device restart...");
                                
                                // 디바이스가 재시작되어 재연결되면 공장 초기화 수행
                                isPendingFactoryReset = true;
                                
                                // The pending flag set above is read by connectStatue on the next
                                // connection.
                                break;
                        }
                    } else {
                        // 오류 처리
                        Log.e(TAG, "Firmware update failed with error code: " + state);
                        // Any non-zero state cancels the pending restore and reports the state
                        // code as failure, for example "error code: 3".
                        isPendingFactoryReset = false;
                        if (firmwareCallback != null) {
                            firmwareCallback.onFirmwareUpdateComplete(false, "Firmware update failed with error code: " + state);
                        }
                    }
                }
                
                @Override
                public void onProgress(int progress) {
                    // DFU percentages go to the same listener method as the download percentages.
                    Log.d(TAG, "Firmware update progress: " + progress + "%");
                    if (firmwareCallback != null) {
                        firmwareCallback.onFirmwareUpdateProgress(progress);
                    }
                }
            });
        } else {
            Log.e(TAG, "Invalid firmware file");
            if (firmwareCallback != null) {
                firmwareCallback.onFirmwareUpdateComplete(false, "Invalid firmware file");
            }
        }
    } catch (Exception e) {
        Log.e(TAG, "Error starting firmware update: " + e.getMessage());
        if (firmwareCallback != null) {
            firmwareCallback.onFirmwareUpdateComplete(false, "Error starting firmware update: " + e.getMessage());
        }
    }
}

// 펌웨어 업데이트 후 공장 초기화
private static final long FACTORY_RESET_DELAY = 5000; // 재연결 후 5초 대기
/**
 * Set at DFU step 4, cleared by a DFU error or by the first restore attempt; connectStatue reads
 * it to decide whether to schedule the restore.
 */
private boolean isPendingFactoryReset = false;

/**
 * 펌웨어 업데이트 후 공장 초기화 수행
 */
private void performFactoryResetAfterFirmwareUpdate() {
    // Repeated posts from several reconnects return here once the first attempt has cleared the
    // flag.
    if (!isPendingFactoryReset) {
        return;
    }
    
    // Cleared before the connection check, so a device that has disconnected again ends the chain
    // with a failure instead of retrying on the next reconnect.
    isPendingFactoryReset = false;
    
    if (!BleOperateManager.getInstance().isConnected()) {
        Log.e(TAG, "Device not connected for factory reset");
        if (firmwareCallback != null) {
            firmwareCallback.onFirmwareUpdateComplete(false, "Device disconnected before factory reset");
        }
        return;
    }
    
    try {
        Log.d(TAG, "Performing automatic factory reset after firmware update...");
        RestoreKeyReq restoreCmd = new RestoreKeyReq((byte) -1);
        
        // The restore reply arrives asynchronously; status 0 ends the whole chain with success,
        // and any other status reports a firmware update that went through followed by a failed
        // restore.
        CommandHandle.getInstance().executeReqCmd(restoreCmd, new ICommandResponse<BaseRspCmd>() {
            @Override
            public void onDataResponse(final BaseRspCmd rsp) {
                if (rsp.getStatus() == 0) {
                    Log.d(TAG, "Factory reset successful - Entire update process completed");
                    if (firmwareCallback != null) {
                        firmwareCallback.onFirmwareUpdateComplete(true, "Firmware update and factory reset completed successfully");
                    }
                } else {
                    Log.e(TAG, "Factory reset failed, status: " + rsp.getStatus());
                    if (firmwareCallback != null) {
                        firmwareCallback.onFirmwareUpdateComplete(false, "Firmware updated but factory reset failed. Please reset manually.");
                    }
                }
            }
        });
        
    } catch (Exception e) {
        Log.e(TAG, "Exception during factory reset: " + e.getMessage());
        if (firmwareCallback != null) {
            firmwareCallback.onFirmwareUpdateComplete(false, "Firmware updated but factory reset error: " + e.getMessage());
        }
    }
}

    /**
     * Only checkAndUpdateFirmware tests for UNKNOWN; every other branch checks for BRACELET alone.
     */
    private enum DeviceType {
        BRACELET,
        RING,
        UNKNOWN
    }
}
