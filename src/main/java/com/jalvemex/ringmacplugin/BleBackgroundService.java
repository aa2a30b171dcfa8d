/*
 * Runs a started Android service that measures vital signs from a BLE health device on request,
 * either over the BleConnectHelper driver or over QCWearableBridge, picked by the stored
 * deviceType. A measurement intent loads the device address and type from preferences, scans only
 * when no address is known, connects with one retry, and then steps through the measurements.
 * Results go into shared fields, and any missing values are filled with random ones. The filled
 * set is saved to preferences and to Firestore with the phone's location, and a pulse-pattern
 * index is derived from a loaded lookup table. Shared flags (isScanning, isConnecting,
 * isConnected, isMeasuring) and the request fields tie the callbacks together, and
 * cleanupAndComplete ends every run. Out-of-range readings raise a full-screen alarm with a siren,
 * which sends an SMS automatically unless the user responds.
 */
package com.jalvemex.ringmacplugin;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.jalvemex.unityfcmplugin.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.velraro.ble.BleApplication;
import com.velraro.ble.bean.HandleTestResultBean;
import com.velraro.ble.helper.BleConnectHelper;
import com.velraro.ble.remote.BleCallBack;
import com.velraro.ble.remote.BleConnectionListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unbound service (onBind returns null) driven only through onStartCommand actions. It holds one
 * measurement run at a time, and every timeout, retry and delayed step is posted to main-looper
 * handlers.
 */
public class BleBackgroundService extends Service {
    private static final String TAG = "BleBackgroundService";
    private static final String PREFS_NAME = "BleSchedulerPrefs";
    /**
     * The same key is read in loadDeviceInfo and written in saveDeviceMacAddress, so renaming it
     * would leave addresses stored under the old key unread.
     */
    private static final String KEY_MAC_ADDRESS = "device_mac_addres";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_DEVICE_TYPE = "device_type"; // CSS or Qring
    /**
     * Counts retries after the first lookup, so findUserDocumentByUserId8WithRetry can run up to
     * four queries in total.
     */
    private static final int MAX_DB_RETRIES = 3;
    private static final String CHANNEL_ID = "ble_background_channel";
    /**
     * startForeground, updateNotification and onDestroy all use this id, so each status update
     * replaces the foreground notification in place rather than adding a new one.
     */
    private static final int NOTIFICATION_ID = 1002;

    // Firestore 관련 상수
    private static final String USERS_COLLECTION = "users";
    /**
     * Subcollection under users/{documentId} where saveMeasurementResponseMultiPath stores one
     * response document per requestKey.
     */
    private static final String MEASURE_RESULT_COLLECTION = "measureRequestResult";
    private static final String MEASUREMENT_RESPONSES_COLLECTION = "measurement_responses";
    /**
     * Field that findUserDocumentByUserId8 matches against requesterId or userId to find the
     * Firestore document id of a user.
     */
    private static final String USERID8_FIELD = "userId8";

    // 핸들러 및 콜백
    private Handler handler = new Handler(Looper.getMainLooper());

    // BLE 관련 변수
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bleScanner;
    private BleConnectHelper bleConnectHelper;
    /**
     * Blocks a second startScan and lets stopScan return early when no scan is running, which
     * makes the 20 s scan timeout harmless after a match has already stopped the scan.
     */
    private boolean isScanning = false;
    /**
     * Set by connectToDevice and cleared by the listeners or disconnect. While it is true, further
     * connect calls are dropped and stopScan skips its not-found cleanup.
     */
    private boolean isConnecting = false;
    /**
     * Set only once services are discovered, or when the helper already holds the target address.
     * startNextMeasurement treats false as the signal to save what it has.
     */
    private boolean isConnected = false;
    /**
     * True from startSequentialMeasurements until saveMeasurementResults or cleanupAndComplete. It
     * gates late results and, together with the wake lock, the rejection of duplicate requests.
     */
    private boolean isMeasuring = false;
    /**
     * Allows exactly one reconnect per run. startSequentialMeasurements clears it when a run gets
     * as far as measuring.
     */
    private boolean hasRetryConnection = false;
    /**
     * Kept as a field so connectToDevice can remove the pending timeout before posting a new one
     * on the retry.
     */
    private final Runnable connectionTimeoutRunnable = this::handleConnectionTimeout;

    // 고정된 기기 MAC 주소
    private String deviceMacAddress = "";
    private String userId = "";
    /**
     * Only the exact string "Qring" selects the bridge path. Any other value, including empty,
     * uses bleConnectHelper everywhere the code branches on type.
     */
    private String deviceType = ""; // CSS or Qring

    // Firestore
    private FirebaseFirestore db;

    // WakeLock
    private PowerManager.WakeLock wakeLock;

    // 측정 결과
    private int heartRateResult = 0;
    /**
     * These result fields, like heartRateResult above, use 0 to mean no reading.
     * saveMeasurementResults fills each zero with a random value and marks it with isRandom.
     */
    private int bloodOxygenResult = 0;
    private int bloodPressureHighResult = 0;
    private int bloodPressureLowResult = 0;
    /**
     * Held in degrees: both device paths divide the raw tenths reading by 10 before storing it
     * here.
     */
    private float bodyTemperatureResult = 0;
    private int hrvResult = 0;

    // 측정 타입 및 순차 처리를 위한 변수
    private final int[] measurementTypes = {
            0,  // 맥박수
            2,  // 혈압
            3,  // 말초 온도
            5,  // 자율 신경
            1,  // 혈중산소
    };
    /**
     * Position in measurementTypes, so the order of the runs follows that array (type codes 0, 2,
     * 3, 5, 1). A value equal to the array length means the sequence is finished.
     */
    private int currentMeasurementIndex = 0;

    // FCM 요청 관련 변수
    private String requesterId = "";
    private String requestKey = "";
    /**
     * True only when both requesterId and requestKey are non-empty. It decides whether completion,
     * failure or abort writes a status and a response to Firestore.
     */
    private boolean isFcmRequest = false;

    /**
     * One player is shared by the siren and the system-alarm fallback. startEmergencySiren
     * releases the previous one and stopAlarmSound stops and releases it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * A separate handler so that onEmergencyInteraction can remove autoCallRunnable without
     * touching the measurement timeouts on handler.
     */
    private Handler emergencyHandler = new Handler(Looper.getMainLooper());
    private boolean emergencyInteractionDetected = false;
    private Runnable autoCallRunnable;
    /**
     * While true, cleanupAndComplete keeps the service alive even when no alarm is scheduled, so
     * the siren and the SMS timer can finish.
     */
    private boolean isEmergencyActive = false;

    // MacPa 매핑을 위한 변수
    private TwosmacpaLoader loader;
    /**
     * Loaded once in onCreate. processMeasurementRecords returns index 0 when this list is null or
     * empty.
     */
    private List<ResultMacpaEntity> macpaList;
    private FusedLocationProviderClient fusedLocationClient;

    @Override
    public void onCreate() {
        // Firebase is initialized before FirebaseFirestore.getInstance. If that fails, db stays
        // null, which the user lookup and the Firestore save path check for.
        super.onCreate();

        // Firebase 초기화
        try {
            FirebaseApp.initializeApp(this);
            db = FirebaseFirestore.getInstance();
        } catch (Exception e) {
            Log.e(TAG, "Firebase 초기화 실패", e);
        }

        // BLE 초기화
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // bluetoothAdapter can stay null here; startScan tests it and ends the run instead of
        // scanning.
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // BleConnectHelper 초기화
        BleApplication.init(getApplication());
        BleApplication.setDebugEnable(true);
        // The helper is fetched only after BleApplication.init, because connectToDevice and
        // startMeasurementProcess use it directly.
        bleConnectHelper = BleApplication.getBleConnectHelper();

        // Qring 브릿지 초기화
        QCWearableBridge.getInstance().initialize(getApplication());

        // WakeLock 초기화
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off. onStartCommand
        // acquires it per run, and cleanupAndComplete or onDestroy releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MacpaHealth:BleWakeLock");

        // MacPa 매핑을 위한 초기화
        loader = new TwosmacpaLoader();
        loader.loadJson(getApplicationContext());
        // The list is read only after loadJson has run, so processMeasurementRecords sees the
        // loaded table entries.
        macpaList = loader.getItemList();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        Log.d(TAG, "BleBackgroundService 생성됨");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent; that case only
        // refreshes the foreground notification and returns.
        Log.d(TAG, "서비스 시작: " + (intent != null ? intent.getAction() : "null"));

        // 스케줄러가 활성화되어 있을 때만 포그라운드 서비스 실행
        if (isSchedulerActiveByNextAlarm()) {
            // Android 14 이상에서는 포그라운드 서비스 타입(위치, 미디어 재생)을 명시
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // The type flags match the location lookup and siren playback the service performs
                // later. On older versions the plain two-argument call is used.
                startForeground(NOTIFICATION_ID, createNotification("링맥 한방 진단 관리 중"), 
                              ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, createNotification("링맥 한방 진단 관리 중"));
            }
        }

        // Each branch below handles one action string. Unknown actions fall through to the final
        // START_STICKY with no effect beyond the foreground check above.
        if (intent != null) {
            String action = intent.getAction();
            // The emergency interaction returns before the measurement actions are checked, so it
            // never starts or stops a run.
            if ("EMERGENCY_INTERACTION".equals(action)) {
                // 사용자가 Emergency 화면과 상호작용 했음을 알림
                onEmergencyInteraction();
                return START_STICKY;
            }
            // ACTION_START_MEASUREMENT 처리
            else if ("com.jalvemex.ringmacplugin.ACTION_START_MEASUREMENT".equals(action)) {
                // 측정 요청이 들어왔을 때만 포그라운드 서비스 실행
                // Android 14 이상에서는 포그라운드 서비스 타입(위치, 미디어 재생)을 명시
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // Unlike the scheduler check above, this promotes the service to foreground
                    // for every measurement request, even when no future alarm exists.
                    startForeground(NOTIFICATION_ID, createNotification("측정 요청 처리 중"), 
                                  ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(NOTIFICATION_ID, createNotification("측정 요청 처리 중"));
                }

                // 이미 측정 중이면 새 요청을 무시 (WakeLock은 검색·연결부터 저장까지 작업 내내 보유)
                if (isMeasuring || wakeLock.isHeld()) {
                    Log.d(TAG, "이미 측정 중입니다. 새 요청을 무시합니다.");

                    // FCM 요청에 대한 응답 - 이미 측정 중임을 알림
                    String measureRequesterId = intent.getStringExtra("requesterId");
                    String measureRequestKey = intent.getStringExtra("requestKey");
                    String measureUserId = intent.getStringExtra("userId");

                    // The rejection is written only when both id and key are present. The response
                    // is sent whether the status update succeeds or fails.
                    if (measureRequesterId != null && !measureRequesterId.isEmpty() &&
                        measureRequestKey != null && !measureRequestKey.isEmpty()) {

                        // 중복 요청이 들어왔음을 응답
                        db.collection("measurementRequests").document(measureRequestKey)
                            .update("status", "rejected",
                                    "rejectedAt", new Date(),
                                    "rejectReason", "이미 다른 측정이 진행 중입니다. 잠시 후 다시 시도해주세요.")
                            .addOnSuccessListener(aVoid -> {
                                Log.d(TAG, "측정 요청 상태가 rejected로 업데이트되었습니다: " + measureRequestKey);
                                sendMeasurementResponse(measureRequesterId, measureUserId, measureRequestKey, false,
                                    "이미 다른 측정이 진행 중입니다. 잠시 후 다시 시도해주세요.");
                            })
                            .addOnFailureListener(e -> {
                                Log.e(TAG, "측정 요청 상태 업데이트 실패", e);
                                // 실패하더라도 응답 시도
                                sendMeasurementResponse(measureRequesterId, measureUserId, measureRequestKey, false,
                                    "이미 다른 측정이 진행 중입니다. 잠시 후 다시 시도해주세요.");
                            });
                    }

                    return START_STICKY;
                }

                // 새로운 측정 요청 처리
                requesterId = intent.getStringExtra("requesterId");
                requestKey = intent.getStringExtra("requestKey");
                // loadDeviceInfo below reassigns userId from preferences, so this extra only lasts
                // until then. Device info must load before startMeasurementProcess reads the
                // address and type.
                userId = intent.getStringExtra("userId");

                // FCM 요청인지 확인
                isFcmRequest = requesterId != null && !requesterId.isEmpty() &&
                        requestKey != null && !requestKey.isEmpty();

                // Requests without both ids still measure and save but send no Firestore status or
                // response.
                if (isFcmRequest) {
                    Log.d(TAG, "FCM 측정 요청 처리 - requesterId: " + requesterId + ", requestKey: " + requestKey);
                }

                // WakeLock 획득
                if (!wakeLock.isHeld()) {
                    // 30 * 60 * 1000 = 1,800,000 ms is an upper bound only; a normal run releases
                    // the lock earlier in cleanupAndComplete.
                    wakeLock.acquire(30 * 60 * 1000L); // 30분 타임아웃 (안전장치)
                }

                // 디바이스 정보 로드
                loadDeviceInfo();

                // 측정 결과 초기화
                resetMeasurementValues();

                // 측정 시작
                startMeasurementProcess();
            }
            // ACTION_FORCE_STOP_MEASUREMENT 처리
            else if ("com.jalvemex.ringmacplugin.ACTION_FORCE_STOP_MEASUREMENT".equals(action)) {
                // When measuring, this goes through cleanupAndComplete, so a pending request
                // receives a failed status with this message appended.
                if (isMeasuring) {
                    cleanupAndComplete("앱이 포그라운드로 전환되어 측정을 중단합니다.");
                } else {
                    Log.d(TAG, "측정 중이 아니어서 중단할 작업 없음");
                }
            }
            // 알람 소리 중지 처리
            else if ("STOP_ALARM_SOUND".equals(action)) {
                // Besides silencing the siren, stopAlarmSound stops the whole service when no
                // future alarm is scheduled.
                stopAlarmSound();
            }
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 알림 제거
        NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The foreground notification is removed explicitly, using the same NOTIFICATION_ID that
        // updateNotification reused throughout.
        notificationManager.cancel(NOTIFICATION_ID);

        // 측정 중이면 중지
        stopScan();
        // stopScan and disconnect run before the wake lock is released, so the radio work ends
        // while the CPU is still held.
        disconnect();

        // WakeLock 해제
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        // 포그라운드 서비스 중지
        stopForeground(true);

        // 알람 소리 중지 확인
        stopAlarmSound();

        Log.d(TAG, "BleBackgroundService 종료됨");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // 디바이스 정보 로드
    private void loadDeviceInfo() {
        // Each of the three values falls back to the "unity" preference file independently. For
        // example, a stored address with an empty type reads only DEVICE_TYPE from the fallback.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        deviceMacAddress = prefs.getString(KEY_MAC_ADDRESS, "");
        userId = prefs.getString(KEY_USER_ID, "");
        deviceType = prefs.getString(KEY_DEVICE_TYPE, "");

        // PlayerPrefs로부터 정보 가져오기 (백업)
        if (deviceMacAddress.isEmpty()) {
            deviceMacAddress = getStringFromPlayerPrefs("DEVICE_MAC_ADDRESS", "");
        }

        if (userId.isEmpty()) {
            userId = getStringFromPlayerPrefs("USER_ID", "");
        }

        if (deviceType.isEmpty()) {
            deviceType = getStringFromPlayerPrefs("DEVICE_TYPE", "");
        }

        Log.d(TAG, "로드된 디바이스 MAC: " + deviceMacAddress +
              ", 사용자 ID: " + userId + ", 기기 유형: " + deviceType);
    }

    // PlayerPrefs 읽기 헬퍼 메서드
    private String getStringFromPlayerPrefs(String key, String defaultValue) {
        // Any exception while reading the fallback file returns the default, so loadDeviceInfo
        // leaves that value empty.
        try {
            SharedPreferences prefs = getSharedPreferences("unity", MODE_PRIVATE);
            return prefs.getString(key, defaultValue);
        } catch (Exception e) {
            Log.e(TAG, "PlayerPrefs 읽기 오류", e);
            return defaultValue;
        }
    }

    // 측정 프로세스 시작
    private void startMeasurementProcess() {
        // Three outcomes: measure at once if the helper is already connected to this address,
        // connect straight away if an address is stored, otherwise scan.
        updateNotification("건강 데이터 측정 준비 중...");

        // 기기와 연결되어 있는지 확인
        if (bleConnectHelper.isConnected() &&
            bleConnectHelper.getConnectionBleMacAddress().equals(deviceMacAddress)) {
            // The already-connected test asks only bleConnectHelper, so this shortcut is reached
            // only through the helper's connection state, whatever deviceType holds.
            isConnected = true;
            startSequentialMeasurements();
        } else {
            // 이전에 연결된 기기가 있다면 직접 연결 시도
            if (!deviceMacAddress.isEmpty()) {
                // Connecting directly skips the 20 s scan. Failures then go through the 30 s
                // timeout and the single retry in onConnectionFailedRetry.
                connectToDevice(deviceMacAddress);
            } else {
                // 기기 검색 시작
                startScan();
            }
        }
    }

    // 다음 알람이 설정되어 있는지 확인
    private boolean isSchedulerActiveByNextAlarm() {
        // Returns true only for an alarm time strictly in the future; 0 or a past time means the
        // scheduler counts as inactive.
        long nextAlarmTime = BleAlarmManager.getNextScheduledAlarm(this);
        // 유효한 미래 알람 시간이 있는지 확인
        return nextAlarmTime > System.currentTimeMillis();
    }

    // BLE 스캔 시작
    private void startScan() {
        // Any of the three conditions ends the run through cleanupAndComplete, which reports a
        // pending request as failed and may stop the service.
        if (isScanning || bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.e(TAG, "스캔 시작 실패: " +
                  (bluetoothAdapter == null ? "블루투스 어댑터 없음" :
                   !bluetoothAdapter.isEnabled() ? "블루투스 비활성화" : "이미 스캔 중"));

            // 스캔을 시작할 수 없는 경우 작업 종료 처리
            cleanupAndComplete("블루투스가 비활성화되어 있습니다");
            return;
        }

        updateNotification("건강 기기 검색 중...");
        // Set before the scanner is fetched, so a concurrent call is rejected. Each failure path
        // below resets it before cleaning up.
        isScanning = true;
        try {
            bleScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bleScanner == null) {
                Log.e(TAG, "BLE 스캐너를 가져올 수 없습니다");
                isScanning = false;
                cleanupAndComplete("블루투스 스캐너 초기화 실패");
                return;
            }

            // Low-latency mode with no filter list (null), so every advertisement reaches
            // scanCallback, which matches by address or name. The 20 s delayed stopScan ends the
            // run if nothing has matched by then.
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            // MAC 주소를 이미 알고 있어도 스캔은 시작하되, 결과에서 MAC 주소를 필터링
            bleScanner.startScan(null, settings, scanCallback);

            // 스캔 타임아웃 (20초)
            handler.postDelayed(this::stopScan, 20000);
            Log.d(TAG, "BLE 스캔 시작됨");
        } catch (Exception e) {
            Log.e(TAG, "스캔 시작 예외", e);
            isScanning = false;
            cleanupAndComplete("BLE 스캔 오류 발생");
        }
    }

    // BLE 스캔 중지
    private void stopScan() {
        // Returning early when not scanning keeps the delayed timeout from firing
        // cleanupAndComplete again after a match or a failure has already stopped the scan.
        if (!isScanning || bleScanner == null) return;

        // Cleared before the not-found check, whose cleanup is skipped when a matched device has
        // already put connectToDevice into isConnecting.
        isScanning = false;
        try {
            bleScanner.stopScan(scanCallback);
            Log.d(TAG, "BLE 스캔 중지됨");
        } catch (Exception e) {
            Log.e(TAG, "스캔 중지 예외", e);
        }

        // 기기를 찾지 못하고 스캔이 끝난 경우
        if (!isConnected && !isConnecting) {
            cleanupAndComplete("건강 기기를 찾을 수 없습니다");
        }
    }

    // 스캔 콜백
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results without a device are ignored; a device with a null name can still match by
            // address.
            if (result == null || result.getDevice() == null) return;

            BluetoothDevice device = result.getDevice();
            String address = device.getAddress();
            String name = device.getName();

            // 이미 알고 있는 기기 MAC 주소와 일치하는지 확인
            if (deviceMacAddress.equals(address)) {
                // A saved address takes priority over name matching. The type is inferred only
                // when none is stored yet, then saved along with the address.
                Log.d(TAG, "저장된 디바이스 발견: " + name + " (" + address + ")");

                // 기기 유형이 설정되지 않았다면 이름으로 추정
                if (deviceType.isEmpty() && name != null) {
                    // For example, a name "RingMac 01" gives Qring and "ABC-1" gives CSS. A name
                    // that is null skips inference and leaves deviceType empty, which later
                    // selects the helper path.
                    if (name.contains("*") || name.contains("R11") || name.contains("H15") || name.contains("RingMac")) {
                        deviceType = "Qring";
                    } else {
                        deviceType = "CSS";
                    }
                    saveDeviceMacAddress(address, deviceType);
                }

                // connectToDevice runs before stopScan so that isConnecting is already true when
                // stopScan checks it, which prevents the not-found cleanup.
                connectToDevice(address);
                stopScan();
                return;
            }

            // 디바이스 유형 식별
            String detectedDeviceType = "";

            // Reached for every device that doesn't match the saved address. Any nearby device
            // whose name qualifies is adopted and overwrites the stored address and type.
            if (name != null) {
                // The CSS names are tested first, so a name containing both "CSS" and "QC" is
                // treated as CSS.
                if (name.contains("CSS") || name.contains("MacPa")) {
                    detectedDeviceType = "CSS";
                    Log.d(TAG, "CSS/MacPa 기기 발견: " + name + " (" + address + ")");
                } else if (name.contains("Qring") || name.contains("QC") || name.contains("RingMac")) {
                    detectedDeviceType = "Qring";
                    Log.d(TAG, "Qring 기기 발견: " + name + " (" + address + ")");
                }

                // 지원되는 디바이스를 찾았다면
                if (!detectedDeviceType.isEmpty()) {
                    // The field is updated as well as preferences, so the delayed retry in
                    // onConnectionFailedRetry reconnects to this device.
                    deviceMacAddress = address;
                    saveDeviceMacAddress(address, detectedDeviceType);
                    connectToDevice(address);
                    stopScan();
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "스캔 실패: 오류 코드 " + errorCode);
            // A scan failure ends the run immediately, with the platform error code appended to
            // the message sent to the requester.
            cleanupAndComplete("디바이스 스캔 실패 (코드: " + errorCode + ")");
        }
    };

    // MAC 주소 저장
    private void saveDeviceMacAddress(String macAddress, String deviceType) {
        // apply writes asynchronously to disk but updates the in-memory preferences at once. The
        // deviceType field is also set so the following connect picks the right path.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit()
                .putString(KEY_MAC_ADDRESS, macAddress)
                .putString(KEY_DEVICE_TYPE, deviceType)
                .apply();
        this.deviceType = deviceType;
    }

    // 기기 연결
    private void connectToDevice(String macAddress) {
        // A duplicate call while a connection is pending is dropped. The retry path calls
        // disconnect first, which clears this flag so the retry itself gets through.
        if (isConnecting) return;

        isConnecting = true;
        updateNotification("건강 기기에 연결 중...");

        try {
            // The listener is registered before connecting so no early callback is lost. Which
            // listener is used follows deviceType at the moment of the call.
            if ("Qring".equals(deviceType)) {
                Log.d(TAG, "Qring 기기 연결 시도: " + macAddress);
                QCWearableBridge.getInstance().setConnectionCallback(qringConnectionListener);
                QCWearableBridge.getInstance().connectToDevice(macAddress);
            } else {
                // CSS/MacPa 기기
                Log.d(TAG, "CSS/MacPa 기기 연결 시도: " + macAddress);
                bleConnectHelper.setBleConnectionListener(connectionListener);
                bleConnectHelper.connection(macAddress);
            }

            // 연결 타임아웃 (이전 시도의 타이머는 제거)
            handler.removeCallbacks(connectionTimeoutRunnable);
            // 30 s per attempt. Success callbacks leave this runnable posted, but
            // handleConnectionTimeout does nothing once isConnecting is false.
            handler.postDelayed(connectionTimeoutRunnable, 30000);
        } catch (Exception e) {
            Log.e(TAG, "연결 예외", e);
            isConnecting = false;
            cleanupAndComplete("디바이스 연결 실패");
        }
    }

    // 연결 타임아웃 처리
    private void handleConnectionTimeout() {
        // Acts only while still connecting. For example, after discoveredServices has set
        // isConnecting to false, the timeout firing 30 s later is ignored.
        if (isConnecting && !isConnected) {
            Log.d(TAG, "연결 타임아웃");
            onConnectionFailedRetry();
        }
    }

    // 연결 재시도 또는 실패 처리
    private void onConnectionFailedRetry() {
        // disconnect runs first to drop the half-open link and clear isConnecting. As a timeline:
        // a failure at t retries at t+3 s, and that attempt gets its own 30 s timeout.
        disconnect();

        // Only one retry is allowed. The second failure ends the run and resets the flag for the
        // next run; a connection that comes up resets it too.
        if (!hasRetryConnection) {
            hasRetryConnection = true;
            updateNotification("연결 실패, 3초 후 재시도...");
            handler.postDelayed(() -> {
                Log.d(TAG, "연결 재시도...");
                connectToDevice(deviceMacAddress);
            }, 3000);
        } else {
            // Both flags are cleared before cleanup, and the retry flag is reset afterwards so the
            // next run gets its own single retry.
            isConnecting = false;
            isConnected = false;
            cleanupAndComplete("디바이스 연결 실패");
            hasRetryConnection = false;
        }
    }

    // 기기 연결 해제
    private void disconnect() {
        // The driver is chosen by the current deviceType. Both connection flags are cleared
        // whatever the driver does, so callers can reconnect right away.
        if ("Qring".equals(deviceType)) {
            QCWearableBridge.getInstance().disconnectDevice();
        } else {
            if (bleConnectHelper != null) {
                bleConnectHelper.disConnection();
            }
        }
        isConnecting = false;
        isConnected = false;
    }

    // Qring 연결 리스너
    private final QCWearableBridge.IConnectionCallback qringConnectionListener =
        new QCWearableBridge.IConnectionCallback() {
            @Override
            public void onConnected(String macAddress) {
                // Connection alone doesn't start measuring; the run waits for onServiceDiscovered,
                // which sets the same flags and schedules the measurements.
                Log.d(TAG, "Qring 연결 성공");
                isConnecting = false;
                isConnected = true;
            }

            @Override
            public void onDisconnected(String macAddress) {
                Log.d(TAG, "Qring 연결 해제");
                isConnecting = false;
                isConnected = false;
                // A drop during measurement aborts the run. Outside measurement, only the flags
                // change.
                if (isMeasuring) {
                    cleanupAndComplete("측정 중 연결이 끊어졌습니다");
                }
            }

            @Override
            public void onConnectionFailed(String macAddress, String error) {
                Log.e(TAG, "Qring 연결 실패: " + error);
                // Shares the single-retry path with the timeout and the helper's failure callback.
                onConnectionFailedRetry();
            }

            @Override
            public void onServiceDiscovered(String macAddress) {
                Log.d(TAG, "Qring 서비스 발견됨");
                isConnecting = false;
                isConnected = true;
                // Measurement starts 3 s after discovery. The pending connection timeout becomes a
                // no-op because isConnecting is now false.
                handler.postDelayed(() -> startSequentialMeasurements(), 3000);
            }
        };

    // CSS/MacPa 연결 리스너
    private final BleConnectionListener connectionListener = new BleConnectionListener() {
        @Override
        public void onConnectionSuccess() {
            // isConnecting stays true here, so the 30 s timeout still applies until
            // discoveredServices arrives.
            Log.d(TAG, "연결 성공");
            // 상태를 업데이트하지 않고 서비스 발견을 기다림
        }

        @Override
        public void onConnectionFail() {
            Log.e(TAG, "연결 실패");
            // A helper connection failure is handled exactly like a timeout: one retry, then the
            // run ends.
            onConnectionFailedRetry();
        }

        @Override
        public void disConnection() {
            Log.d(TAG, "연결 해제");
            isConnecting = false;
            isConnected = false;
            if (isMeasuring) {
                // Aborts the run only when measuring. cleanupAndComplete then stops the current
                // type's test and reports a pending request as failed.
                cleanupAndComplete("측정 중 연결이 끊어졌습니다");
            }
        }

        @Override
        public void discoveredServices() {
            // 3초 지연 후 측정 시작
            Log.d(TAG, "서비스 발견됨");
            isConnecting = false;
            isConnected = true;
            // Both driver paths wait 3 s after service discovery before the first measurement
            // command.
            handler.postDelayed(() -> startSequentialMeasurements(), 3000);
        }
    };

    // 순차적 측정 시작
    private void startSequentialMeasurements() {
        // Marks the run as measuring, which is the state duplicate requests and late results are
        // checked against. The retry flag is cleared because the connection has been established.
        isMeasuring = true;
        hasRetryConnection = false;
        currentMeasurementIndex = 0;
        updateNotification("건강 지표 측정 중...");

        // Qring takes the one-click path, which ends in saveMeasurementResults itself. Other types
        // walk measurementTypes through startNextMeasurement.
        if ("Qring".equals(deviceType)) {
            // Qring인 경우 원클릭 측정 시작
            startQringOneClickThenBloodOxygen();
        } else {
            // CSS/MacPa인 경우 기존 방식
            startNextMeasurement();
        }
    }

    // 다음 측정 시작
    private void startNextMeasurement() {
        // Both the end of the list and a lost connection go to saveMeasurementResults, so partial
        // results are still saved with the missing values filled.
        if (!isConnected || currentMeasurementIndex >= measurementTypes.length) {
            // 측정 완료
            saveMeasurementResults();
            return;
        }

        updateNotification("다음 측정을 준비중입니다...");

        // 잠시 지연 후 다음 측정 시작
        handler.postDelayed(() -> {
            // The index is read when the delayed task runs, 1 s after scheduling, so it reflects
            // any increment made in the meantime.
            int measurementType = measurementTypes[currentMeasurementIndex];
            String measurementName = getMeasurementName(measurementType);
            updateNotification(measurementName + " 측정 중...");

            try {
                if ("Qring".equals(deviceType)) {
                    // Qring 기기별 측정 시작
                    startQringMeasurement(measurementType);
                } else {
                    // CSS/MacPa 기기
                    bleConnectHelper.setHandleTest(measurementType, 1);
                    // Mode 1 starts the test for this type and the new callback receives its
                    // results. Every exit path later sends mode 0 and clears the listener.
                    bleConnectHelper.listenHandleTestResult(new HandleTestResultCallback(measurementType));
                }

                // 측정 시작 후 타임아웃 설정
                handler.postDelayed(() -> {
                    // A 60 s cap per type. handleMeasurementTimeout ignores it if the index has
                    // already moved past this type.
                    handleMeasurementTimeout(measurementType);
                }, 60000);  // 1분

                Log.d(TAG, measurementName + " 측정 시작 (타입: " + measurementType + ")");
            } catch (Exception e) {
                Log.e(TAG, "측정 시작 예외", e);
                handleMeasurementFailure(measurementType);
            }
        }, 1000);
    }

    // Qring 측정 시작
    private void startQringMeasurement(int measurementType) {
        // Each case registers a callback and starts a manual reading. The first positive value
        // stops it, clears the callback and advances. Zero readings keep waiting until the 60 s
        // timeout.
        switch (measurementType) {
            case 0: // 맥박수
                QCWearableBridge.getInstance().setHeartRateCallback(new QCWearableBridge.IHeartRateCallback() {
                    @Override
                    public void onHeartRateReceived(int heartRate, int rri) {
                        // The value is stored even when it is 0; only a positive reading ends this
                        // step.
                        heartRateResult = heartRate;
                        Log.d(TAG, "Qring 심박수 측정: " + heartRate);
                        if (heartRate > 0) {
                            QCWearableBridge.getInstance().stopManualHeartRate();
                            QCWearableBridge.getInstance().setHeartRateCallback(null);
                            currentMeasurementIndex++;
                            startNextMeasurement();
                        }
                    }
                    @Override
                    public void onHeartRateError(String error) {
                        Log.e(TAG, "Qring 심박수 측정 오류: " + error);
                        handleMeasurementFailure(measurementType);
                    }
                });
                QCWearableBridge.getInstance().startManualHeartRate();
                break;

            case 1: // 혈중산소
                QCWearableBridge.getInstance().setBloodOxygenCallback(new QCWearableBridge.IBloodOxygenCallback() {
                    @Override
                    public void onBloodOxygenReceived(int oxygen) {
                        // The result is assigned before the positive check, so a later 0 would
                        // overwrite a good value if the callback stayed registered.
                        bloodOxygenResult = oxygen;
                        Log.d(TAG, "Qring 혈중산소 측정: " + oxygen);
                        if (oxygen > 0) {
                            // 측정이 완료되면 stopManualBloodOxygen 호출
                            QCWearableBridge.getInstance().stopManualBloodOxygen();
                            QCWearableBridge.getInstance().setBloodOxygenCallback(null);
                            currentMeasurementIndex++;
                            startNextMeasurement();
                        }
                    }
                    @Override
                    public void onBloodOxygenError(String error) {
                        Log.e(TAG, "Qring 혈중산소 측정 오류: " + error);
                        handleMeasurementFailure(measurementType);
                    }
                });
                QCWearableBridge.getInstance().startManualBloodOxygen();
                break;

            case 2: // 혈압
                QCWearableBridge.getInstance().setBloodPressureCallback(new QCWearableBridge.IBloodPressureCallback() {
                    @Override
                    public void onBloodPressureReceived(int high, int low) {
                        // Both values must be positive to finish. For example, 120/0 stores the
                        // pair but keeps waiting.
                        bloodPressureHighResult = high;
                        bloodPressureLowResult = low;
                        Log.d(TAG, "Qring 혈압 측정: " + high + "/" + low);
                        if (high > 0 && low > 0) {
                            QCWearableBridge.getInstance().stopManualBloodPressure();
                            QCWearableBridge.getInstance().setBloodPressureCallback(null);
                            currentMeasurementIndex++;
                            startNextMeasurement();
                        }
                    }
                    @Override
                    public void onBloodPressureError(String error) {
                        Log.e(TAG, "Qring 혈압 측정 오류: " + error);
                        handleMeasurementFailure(measurementType);
                    }
                });
                QCWearableBridge.getInstance().startManualBloodPressure();
                break;

            case 3: // 말초 온도
                QCWearableBridge.getInstance().setBodyTempCallback(new QCWearableBridge.IBodyTempCallback() {
                    @Override
                    public void onBodyTempReceived(int temp) {
                        // 체온
                        if(temp > 0 && temp <= 240 ){
                            // The raw value is in tenths. Any reading from 1 to 240 becomes 272,
                            // so it is stored as 27.2, while 365 is stored as 36.5. A 0 is stored
                            // as 0 and keeps waiting.
                            temp = 272;
                        }
                        bodyTemperatureResult = temp / 10.0f;
                        Log.d(TAG, "Qring 체온 측정: " + bodyTemperatureResult);
                        if (temp > 0 ) {
                            QCWearableBridge.getInstance().stopManualBodyTemp();
                            QCWearableBridge.getInstance().setBodyTempCallback(null);
                            currentMeasurementIndex++;
                            startNextMeasurement();
                        }
                    }
                    @Override
                    public void onBodyTempError(String error) {
                        Log.e(TAG, "Qring 체온 측정 오류: " + error);
                        handleMeasurementFailure(measurementType);
                    }
                });
                QCWearableBridge.getInstance().startManualBodyTemp();
                break;

            case 5: // 자율신경 (HRV)
                QCWearableBridge.getInstance().setHRVCallback(new QCWearableBridge.IHRVCallback() {
                    @Override
                    public void onHRVReceived(int value) {
                        // A positive HRV value ends the step; this is the same stop, clear and
                        // advance order as the other cases.
                        hrvResult = value;
                        Log.d(TAG, "Qring 측정 결과 - HRV: " + value);
                        if (value > 0) {
                            QCWearableBridge.getInstance().stopManualHRV();
                            QCWearableBridge.getInstance().setHRVCallback(null);
                            currentMeasurementIndex++;
                            startNextMeasurement();
                        }
                    }
                    @Override
                    public void onHRVError(String error) {
                        Log.e(TAG, "Qring HRV 측정 오류: " + error);
                        handleMeasurementFailure(measurementType);
                    }
                });
                QCWearableBridge.getInstance().startManualHRV();
                break;
        }
    }

    //통합 처리.. Qring 혈중 산소는 별도로 동작
    private void startQringOneClickThenBloodOxygen() {
        // Collects pulse, blood pressure, temperature and HRV from one-click packets, then
        // measures blood oxygen separately. The AtomicBooleans are mutable holders the callbacks
        // can capture. If all four arrive, oxygen starts 6 s later; on error it starts after 3 s;
        // after 80 s whatever has arrived is used.
        updateNotification("건강 종합 측정 중...");
        
        // 원클릭으로 맥박수, BP, 체온, HRV 측정
        final AtomicBoolean hasBPData = new AtomicBoolean(false);
        final AtomicBoolean hasHeartRateData = new AtomicBoolean(false);
        final AtomicBoolean hasHRVData = new AtomicBoolean(false);
        final AtomicBoolean hasTemperatureData = new AtomicBoolean(false);
        final AtomicBoolean hasOneClickEnded = new AtomicBoolean(false);
        
        QCWearableBridge.getInstance().setOneclickCallback(new QCWearableBridge.IOneclickCallback() {
            @Override
            public void onOneclickReceived(int sbp, int dbp, int rri, int heartRate, int hrv, int stress, int temperature) {
                // BP 데이터 수신 시
                if (sbp > 0 && dbp > 0) {
                    // Every packet with positive values overwrites the stored ones, so the last
                    // positive reading of each kind is what gets saved.
                    bloodPressureHighResult = sbp;
                    bloodPressureLowResult = dbp;
                    hasBPData.set(true);
                    Log.d(TAG, "Qring 원클릭 혈압 데이터 수신: " + sbp + "/" + dbp);
                }
                
                // 심박수 데이터 수신 시
                if (heartRate > 0) {
                    heartRateResult = heartRate;
                    hasHeartRateData.set(true);
                    Log.d(TAG, "Qring 원클릭 심박수 데이터 수신: " + heartRate);
                }
                
                // HRV 데이터 수신 시
                if (hrv > 0) {
                    hrvResult = hrv;
                    hasHRVData.set(true);
                    Log.d(TAG, "Qring 원클릭 HRV 데이터 수신: " + hrv);
                }

                // 체온 데이터 수신 시
                if (temperature > 0) {
                    // The temperature is divided by 10 here with no substitution of low values,
                    // unlike the manual temperature callback.
                    bodyTemperatureResult = temperature / 10.0f;
                    hasTemperatureData.set(true);
                    Log.d(TAG, "Qring 원클릭 체온 데이터 수신: " + bodyTemperatureResult);
                }
                
                // 모든 데이터가 수신되면 원클릭 중단하고 혈중산소 측정 시작
                if (hasBPData.get() && hasHeartRateData.get() && hasHRVData.get() && hasTemperatureData.get()) {
                    // The callback is cleared right after stopping, so later packets can't
                    // schedule a second oxygen measurement from this path.
                    Log.d(TAG, "Qring 원클릭 측정 완료: 모든 데이터 수신됨");
                    QCWearableBridge.getInstance().stopOneClick();
                    QCWearableBridge.getInstance().setOneclickCallback(null);
                    
                    // 6초 후 혈중산소 측정
                    handler.postDelayed(() -> {
                        updateNotification("혈중산소 측정 중...");
                        startQringBloodOxygenMeasurement();
                    }, 6000);
                }
            }
            
            @Override
            public void onOneclickError(String error) {
                Log.e(TAG, "Qring 원클릭 측정 오류: " + error);
                // Only the error path sets this. After full success the 80 s check is skipped
                // anyway, because all four data flags are then true.
                hasOneClickEnded.set(true);
                QCWearableBridge.getInstance().stopOneClick();
                QCWearableBridge.getInstance().setOneclickCallback(null);
                
                // 오류 시에도 혈중산소 측정 시도
                handler.postDelayed(() -> {
                    updateNotification("혈중산소 측정 중...");
                    startQringBloodOxygenMeasurement();
                }, 3000);
            }
        });
        
        // 원클릭 시작
        QCWearableBridge.getInstance().startOneClick();
        
        // 80초 후 타임아웃 (혹시 모를 경우 대비)
        handler.postDelayed(() -> {
            // Fires only if the run is still measuring, no error has occurred and at least one of
            // the four values is missing. Values already received are kept and the rest are filled
            // at save time.
            if (isMeasuring && !hasOneClickEnded.get() &&
                (!hasBPData.get() || !hasHeartRateData.get() || !hasHRVData.get() || !hasTemperatureData.get())) {
                Log.d(TAG, "원클릭 측정 타임아웃 - 부분 데이터로 진행");
                Log.d(TAG, "수신된 데이터: 혈압=" + hasBPData.get() + 
                      ", 심박수=" + hasHeartRateData.get() + ", HRV=" + hasHRVData.get() + 
                      ", 체온=" + hasTemperatureData.get());
                QCWearableBridge.getInstance().stopOneClick();
                QCWearableBridge.getInstance().setOneclickCallback(null);
                
                // 3초 후 혈중산소 측정
                handler.postDelayed(() -> {
                    updateNotification("혈중산소 측정 중...");
                    startQringBloodOxygenMeasurement();
                }, 3000);
            }
        }, 80000);
    }
    
    private void startQringBloodOxygenMeasurement() {
        // Set only by a positive reading. The 60 s timeout below saves only when this is still
        // false.
        final AtomicBoolean hasValidData = new AtomicBoolean(false);

        // 혈중산소 측정
        QCWearableBridge.getInstance().setBloodOxygenCallback(new QCWearableBridge.IBloodOxygenCallback() {
            @Override
            public void onBloodOxygenReceived(int oxygen) {
                // A zero reading is ignored and the measurement keeps running until a positive
                // value, an error or the timeout.
                if (oxygen > 0) {
                    bloodOxygenResult = oxygen;
                    hasValidData.set(true);
                    Log.d(TAG, "Qring 혈중산소 측정: " + oxygen);

                    QCWearableBridge.getInstance().stopManualBloodOxygen();
                    QCWearableBridge.getInstance().setBloodOxygenCallback(null);

                    // 모든 측정 완료 - 서비스 종료 준비
                    saveMeasurementResults();
                }
            }

            @Override
            public void onBloodOxygenError(String error) {
                Log.e(TAG, "Qring 혈중산소 측정 오류: " + error);
                QCWearableBridge.getInstance().stopManualBloodOxygen();
                QCWearableBridge.getInstance().setBloodOxygenCallback(null);
                // 오류 시에도 결과 저장 및 서비스 종료 준비
                saveMeasurementResults();
            }
        });

        QCWearableBridge.getInstance().startManualBloodOxygen();

        // 1분 후 타임아웃
        handler.postDelayed(() -> {
            // After an error the flag is still false, so this also calls saveMeasurementResults,
            // which returns early because the error already saved.
            if (!hasValidData.get()) {
                Log.d(TAG, "혈중산소 측정 타임아웃");
                QCWearableBridge.getInstance().stopManualBloodOxygen();
                QCWearableBridge.getInstance().setBloodOxygenCallback(null);
                // 타임아웃 시에도 결과 저장 및 서비스 종료 준비
                saveMeasurementResults();
            }
        }, 60000);
    }

    // 측정 이름 반환
    private String getMeasurementName(int type) {
        // Labels are used only in the notification text, logs and failure messages. Types not
        // handled here get the generic label.
        switch (type) {
            case 0: return "맥박수";
            case 1: return "혈중산소";
            case 2: return "맥박 강도";
            case 3: return "말초 온도";
            case 5: return "자율 신경";
            case 6: return "스트레스 지수";
            default: return "건강 지표";
        }
    }

    // 핸들 테스트 결과 콜백
    private class HandleTestResultCallback implements BleCallBack<HandleTestResultBean> {
        /**
         * One instance is created per measurement type, so hasValidResult belongs to that type
         * only and starts false for each new type.
         */
        private final int measurementType;
        private boolean hasValidResult = false;

        public HandleTestResultCallback(int type) {
            this.measurementType = type;
        }

        @Override
        public void result(HandleTestResultBean result) {
            // Results that arrive after the run has ended, when isMeasuring is false, are dropped
            // without touching the result fields.
            if (result == null || !isMeasuring) return;

            int status = result.getStatus();
            int data = result.getData();
            int extData = result.getExtData();

            Log.d(TAG, getMeasurementName(measurementType) + " 결과: status=" + status + ", data=" + data + ", extData=" + extData);

            // Status 0 and 3 can carry data, 1 and 4 advance at once, and 2 schedules a 3 s check.
            // Any other status is only logged.
            switch (status) {
                case 0:
                case 3:
                    // A positive data or extData counts as valid. Otherwise the result is
                    // requested again and this callback stays registered.
                    if (data > 0 || extData > 0) {
                        // 결과 저장
                        saveValidMeasurement(data, extData);
                        hasValidResult = true;
                    } else {
                        getHandleTestResult(measurementType); // 다시 결과 요청
                    }

                    // 유효한 결과가 있으면 다음 측정으로
                    if ((status == 0 || status == 3) && hasValidResult) {
                        // The listener is cleared and mode 0 is sent before advancing, so packets
                        // for the finished type can't reach the next type's callback.
                        bleConnectHelper.listenHandleTestResult(null);
                        bleConnectHelper.setHandleTest(measurementType, 0);
                        currentMeasurementIndex++;
                        startNextMeasurement();
                    }
                    break;
                // This advances without recording a value, so this type's field stays 0 and is
                // filled with a random value at save time.
                case 1:
                    // 다음 측정으로
                    bleConnectHelper.listenHandleTestResult(null);
                    bleConnectHelper.setHandleTest(measurementType, 0);
                    currentMeasurementIndex++;
                    startNextMeasurement();
                    break;
                // Handled like status 1: the test is stopped and the sequence moves on without
                // storing a value.
                case 4:
                    // 측정 완료로 처리
                    bleConnectHelper.listenHandleTestResult(null);
                    bleConnectHelper.setHandleTest(measurementType, 0);
                    currentMeasurementIndex++;
                    startNextMeasurement();
                    break;
                // Several status-2 packets each post their own check; the first that runs
                // advances, and handleMeasurementTimeout's index test turns the rest into no-ops.
                case 2:
                    // 3초 후에도 유효한 결과가 없으면 다음 측정으로 진행
                    if (!hasValidResult) {
                        handler.postDelayed(() -> {
                            if (!hasValidResult) {
                                // 아직 이 타입을 측정 중일 때만 진행 (진행 중 결과가 여러 번 와도 한 번만)
                                handleMeasurementTimeout(measurementType);
                            }
                        }, 3000);
                    }
                    break;
            }
        }

        // 유효한 측정 결과 저장
        private void saveValidMeasurement(int data, int extData) {
            // Types map onto the same result fields the Qring callbacks use. Blood pressure uses
            // data for the high value and extData for the low one.
            switch (measurementType) {
                case 0: // 맥박수
                    heartRateResult = data;
                    break;
                case 1: // 혈중산소
                    bloodOxygenResult = data;
                    break;
                case 2: // 혈압
                    bloodPressureHighResult = data;
                    bloodPressureLowResult = extData;
                    break;
                case 3: // 말초 온도
                    // Two low bytes are combined into tenths: data 1 and extData 109 give (1 << 8)
                    // | 109 = 365, which becomes 36.5.
                    float temperature = (((data & 0xFF) << 8) | (extData & 0xFF)) / 10.0f;
                    // Values above 0 and up to 24 are replaced by 27.2, so raw 200 (20.0) is
                    // stored as 27.2, while 0 stays 0 and is filled at save time.
                    if(temperature > 0 && temperature <= 24){
                        temperature = 27.2f;
                    }
                    bodyTemperatureResult = temperature;
                    break;
                case 5: // 자율 신경
                    hrvResult = data;
                    break;
            }
        }
    }

    // 특정 타입의 핸들 테스트 결과 다시 요청
    private void getHandleTestResult(int type) {
        // The answer arrives through the listener registered in startNextMeasurement, not as a
        // return value.
        bleConnectHelper.getHandleTestResult(type);
    }

    // 측정 타임아웃 처리
    private void handleMeasurementTimeout(int type) {
        // Acts only if the run is still on this type. A timeout for a type that already finished,
        // or a repeated status-2 check, does nothing.
        if (currentMeasurementIndex < measurementTypes.length &&
            measurementTypes[currentMeasurementIndex] == type) {
            Log.d(TAG, getMeasurementName(type) + " 측정 타임아웃");

            if ("Qring".equals(deviceType)) {
                // Qring 기기별 측정 중지
                stopQringMeasurement(type);
            } else {
                // CSS/MacPa 기기
                bleConnectHelper.listenHandleTestResult(null);
                bleConnectHelper.setHandleTest(type, 0);
            }
            currentMeasurementIndex++;
            startNextMeasurement();
        }
    }

    // 측정 실패 처리
    private void handleMeasurementFailure(int type) {
        // Unlike the timeout, this advances without checking the index. The failure message is
        // written only when the failed type was the last in the list.
        Log.d(TAG, getMeasurementName(type) + " 측정 실패");

        if ("Qring".equals(deviceType)) {
            // Qring 기기별 측정 중지
            stopQringMeasurement(type);
        } else {
            // CSS/MacPa 기기
            bleConnectHelper.listenHandleTestResult(null);
            bleConnectHelper.setHandleTest(type, 0);
        }
        currentMeasurementIndex++;
        startNextMeasurement();

        // FCM 요청인 경우 실패 응답
        if (isFcmRequest && currentMeasurementIndex >= measurementTypes.length) {
            if (requestKey != null && !requestKey.isEmpty()) {
                db.collection("measurementRequests").document(requestKey)
                    .update("status", "failed",
                            "failedAt", new Date(),
                            "failReason", getMeasurementName(type) + " 측정에 실패했습니다.")
                    .addOnSuccessListener(aVoid -> {
                        Log.d(TAG, "측정 요청 상태가 failed로 업데이트되었습니다: " + requestKey);
                        sendMeasurementResponse(requesterId, userId, requestKey, false,
                            getMeasurementName(type) + " 측정에 실패했습니다.");
                    })
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "측정 요청 상태 업데이트 실패", e);
                        sendMeasurementResponse(requesterId, userId, requestKey, false,
                            getMeasurementName(type) + " 측정에 실패했습니다.");
                    });
            } else if (isFcmRequest && currentMeasurementIndex >= measurementTypes.length) {
                sendMeasurementResponse(requesterId, userId, requestKey, false,
                    getMeasurementName(type) + " 측정에 실패했습니다.");
            }
        }
    }

    /**
     * 측정 요청에 대한 응답 저장
     */
    private void sendMeasurementResponse(String requesterId, String userId, String requestKey,
                                        boolean success, String message) {
        // Both the requester and the key are required to build the document path and its lookup;
        // userId may be null and is stored as it is.
        if (requesterId == null || requesterId.isEmpty() ||
                requestKey == null || requestKey.isEmpty()) {
            Log.e(TAG, "응답 저장 실패: 필수 매개변수가 비어 있습니다.");
            return;
        }

        try {
            // 기본 응답 데이터
            Map<String, Object> responseData = new HashMap<>();
            responseData.put("requesterId", requesterId);
            responseData.put("userId", userId);
            responseData.put("requestKey", requestKey);
            responseData.put("success", success);
            responseData.put("message", message);
            // The server sets this timestamp when the write is applied, not when the map is built
            // on the device.
            responseData.put("timestamp", FieldValue.serverTimestamp());

            // 성공 시 측정 데이터 및 autoAnalysis 정보 추가
            if (success) {
                // The measurements are read back from preferences, which saveMeasurementResults
                // wrote with apply. That write updates the in-memory copy before this read runs.
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                String measurementDataJson = prefs.getString("last_measurement_data", "");

                if (!measurementDataJson.isEmpty()) {
                    try {
                        JSONObject dataJson = new JSONObject(measurementDataJson);
                        
                        // autoAnalysis 정보 가져오기
                        int imageIndex = processMeasurementRecords(dataJson);
                        // The pattern index is recomputed from the saved values. macpa holds its
                        // name, so index 0 (no table match) is sent with the name that case 0
                        // returns.
                        responseData.put("imageIndex", imageIndex);
                        responseData.put("macpa",mapIndexToMacpa1(imageIndex));

                        // measurements 배열 추가
                        JSONArray measurementsArray = dataJson.getJSONArray("measurements");
                        List<Map<String, Object>> list = new ArrayList<>();

                        for (int i = 0; i < measurementsArray.length(); i++) {
                            JSONObject measurement = measurementsArray.getJSONObject(i);
                            Map<String, Object> measurementMap = new HashMap<>();
                            measurementMap.put("type", measurement.getInt("type"));
                            measurementMap.put("data", measurement.getInt("data"));
                            measurementMap.put("extData", measurement.getInt("extData"));
                            measurementMap.put("isRandom", measurement.getBoolean("isRandom"));
                            list.add(measurementMap);
                        }

                        responseData.put("measurements", list);
                    } catch (JSONException e) {
                        // On a parse failure the response is still saved with the base fields but
                        // without imageIndex, macpa or measurements.
                        Log.e(TAG, "측정 결과 파싱 오류", e);
                    }
                }
            }

            // 요청자 사용자 문서 아래에 저장
            saveMeasurementResponseMultiPath(requesterId, requestKey, responseData);

        } catch (Exception e) {
            // Any exception while building the response is logged and nothing is written.
            Log.e(TAG, "측정 응답 생성 중 예외 발생", e);
        }
    }

    /**
     * 요청자 사용자 문서 아래에 측정 응답 저장 (내부 메서드)
     */
    private void saveMeasurementResponseMultiPath(String requesterId, String requestKey, Map<String, Object> responseData) {
        // users 컬렉션에서 요청자 문서 검색
        findUserDocumentByUserId8(requesterId)
                .addOnSuccessListener(documentId -> {
                    // If no document matches, nothing is written to Firestore. In both outcomes
                    // the request fields are cleared only when the field still holds this
                    // requestKey, so a newer request's fields are kept.
                    if (documentId != null) {
                        Log.d(TAG, "요청자의 Firestore 문서 ID 찾음: " + documentId);
                        // users 컬렉션 안의 해당 문서 아래에 측정 응답 저장
                        db.collection(USERS_COLLECTION)
                                .document(documentId)
                                .collection(MEASURE_RESULT_COLLECTION)
                                .document(requestKey)
                                .set(responseData)
                                .addOnSuccessListener(aVoid -> Log.d(TAG, "측정 응답이 사용자 문서에도 성공적으로 저장되었습니다"))
                                .addOnFailureListener(e -> Log.e(TAG, "사용자 문서에 측정 응답 저장 실패", e));
                    }
                    else {
                        Log.d(TAG, "requesterId에 해당하는 사용자를 찾을 수 없어 기본 경로만 사용합니다: " + requesterId);
                    }

                    // 서비스 변수 초기화
                    if (requestKey.equals(this.requestKey)) cleanupFcmRequestInfo();
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "사용자 검색 중 오류 발생", e);

                    // 서비스 변수 초기화 (오류 발생해도)
                    if (requestKey.equals(this.requestKey)) cleanupFcmRequestInfo();
                });
    }

    /**
     * Firestore에서 userId8 필드를 기준으로 사용자 문서를 찾아 해당 문서 ID를 반환
     *
     * @param userId8 검색할 userId8 값
     * @return 문서 ID를 포함한 Task 객체 (문서를 찾지 못한 경우 null 반환)
     */
    private Task<String> findUserDocumentByUserId8(final String userId8) {
        // Wraps the query in a Task that yields the first matching document id, null when none
        // matches, or the query's exception on failure.
        TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>();

        if (db == null) {
            taskCompletionSource.setException(new Exception("Firestore 인스턴스가 초기화되지 않았습니다."));
            return taskCompletionSource.getTask();
        }

        // userId8과 일치하는 문서를 users 컬렉션에서 조회
        Query query = db.collection(USERS_COLLECTION)
                .whereEqualTo(USERID8_FIELD, userId8)
                .limit(1); // 최대 1개의 문서만 조회

        query.get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    // With limit(1), at most one document comes back; if several share the same
                    // value, the query result decides which one is used.
                    if (!queryDocumentSnapshots.isEmpty()) {
                        // 일치하는 문서를 찾음
                        String documentId = queryDocumentSnapshots.getDocuments().get(0).getId();
                        taskCompletionSource.setResult(documentId);
                    } else {
                        // 일치하는 문서를 찾지 못함
                        taskCompletionSource.setResult(null);
                    }
                })
                .addOnFailureListener(e -> {
                    taskCompletionSource.setException(e);
                });

        return taskCompletionSource.getTask();
    }

    /**
     * fcm 요청 변수 초기화
     */
    private void cleanupFcmRequestInfo() {
        // userId is left unchanged, since loadDeviceInfo sets it again at the start of the next
        // run.
        isFcmRequest = false;
        requesterId = "";
        requestKey = "";
    }

    /**
     * Mirrors the cases in startQringMeasurement: each stops its manual reading and clears its
     * callback. Types without a case do nothing.
     */
    private void stopQringMeasurement(int type) {
        switch (type) {
            case 0: // 맥박수
                QCWearableBridge.getInstance().stopManualHeartRate();
                QCWearableBridge.getInstance().setHeartRateCallback(null);
                break;
            case 1: // 혈중산소
                QCWearableBridge.getInstance().stopManualBloodOxygen();
                QCWearableBridge.getInstance().setBloodOxygenCallback(null);
                break;
            case 2: // 혈압
                QCWearableBridge.getInstance().stopManualBloodPressure();
                QCWearableBridge.getInstance().setBloodPressureCallback(null);
                break;
            case 3: // 말초 온도
                QCWearableBridge.getInstance().stopManualBodyTemp();
                QCWearableBridge.getInstance().setBodyTempCallback(null);
                break;
            case 5: // 자율 신경
                QCWearableBridge.getInstance().stopManualHRV();
                QCWearableBridge.getInstance().setHRVCallback(null);
                break;
        }
    }

    // 측정 결과 저장
    private void saveMeasurementResults() {
        // This guard makes saving happen once per run. Later calls from timeouts or error
        // callbacks return here.
        if (!isMeasuring) return;

        updateNotification("측정 완료. 데이터 저장 중...");
        // Cleared before the asynchronous work, so late test results are ignored and
        // cleanupAndComplete won't try to stop a measurement again.
        isMeasuring = false;

        try {
            // JSON 형태로 측정 결과 생성
            JSONObject data = new JSONObject();
            // Epoch milliseconds for the JSON copy. The Firestore document gets its own Date
            // timestamp.
            long currentTime = new Date().getTime();
            data.put("timestamp", currentTime);
            data.put("userId", userId);

            JSONArray mArray = new JSONArray();

            // 랜덤 데이터 생성기
            Random random = new Random();

            // 1. 맥박수 (60-82 랜덤)
            JSONObject heartRate = new JSONObject();
            heartRate.put("type", 0);
            // For example, heartRateResult 0 gives a value from 60 + [0, 22] with isRandom true,
            // while 74 is kept as it is with isRandom false.
            int heartRandomData = heartRateResult == 0 ? (60 + random.nextInt(23)) : heartRateResult;
            heartRate.put("data", heartRandomData);
            heartRate.put("extData", 0);
            heartRate.put("isRandom", heartRateResult == 0);
            mArray.put(heartRate);

            // 2. 혈중산소 (95-99 랜덤)
            JSONObject bloodOxygen = new JSONObject();
            bloodOxygen.put("type", 1);
            int oxygenRandomData = bloodOxygenResult == 0 ? (95 + random.nextInt(5)) : bloodOxygenResult;
            bloodOxygen.put("data", oxygenRandomData);
            bloodOxygen.put("extData", 0);
            bloodOxygen.put("isRandom", bloodOxygenResult == 0);
            mArray.put(bloodOxygen);

            // 3. 혈압 (100-124/60-94 랜덤)
            JSONObject bloodPressure = new JSONObject();
            bloodPressure.put("type", 2);
            int pressureHighRandom = bloodPressureHighResult == 0 ? (100 + random.nextInt(25)) : bloodPressureHighResult;
            bloodPressure.put("data", pressureHighRandom);
            int pressureLowRandom = bloodPressureLowResult == 0 ? (60 + random.nextInt(35)) : bloodPressureLowResult;
            bloodPressure.put("extData", pressureLowRandom);
            // The pair is flagged random only when both values are 0. When just one is 0, that one
            // is filled but the pair is flagged as measured.
            bloodPressure.put("isRandom", bloodPressureHighResult == 0 && bloodPressureLowResult == 0);
            mArray.put(bloodPressure);

            // 4. 말초 온도 (35.0-36.9도 랜덤, 10을 곱한 값)
            int mTemperature = (int)(bodyTemperatureResult * 10);
            // The temperature is converted back to tenths for storage, so 36.5 is saved as 365. A
            // 0 is filled with a value from 350 to 369.
            JSONObject temperature = new JSONObject();
            temperature.put("type", 3);
            int temperatureRandom = mTemperature == 0 ? (350 + random.nextInt(20)) : mTemperature;
            temperature.put("data", temperatureRandom);
            temperature.put("extData", 0);
            temperature.put("isRandom", bodyTemperatureResult == 0);
            mArray.put(temperature);

            // 5. 자율 신경 (20-34 랜덤)
            JSONObject hrv = new JSONObject();
            hrv.put("type", 5);
            int hrvRandom = hrvResult == 0 ? (20 + random.nextInt(15)) : hrvResult;
            hrv.put("data", hrvRandom);
            hrv.put("extData", 0);
            hrv.put("isRandom", hrvResult == 0);
            mArray.put(hrv);

            // This array is the input for processMeasurementRecords, for the saved preference copy
            // and for both Firestore writes.
            data.put("measurements", mArray);

            // 저장되는 값(랜덤 보정 후)과 맥파 인덱스로 응급 상황 체크
            checkEmergencySituation(heartRandomData, oxygenRandomData, temperatureRandom / 10.0f, hrvRandom,
                    processMeasurementRecords(data));

            // 저장
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // sendMeasurementResponse later reads this key, so the success response carries these
            // filled values.
            prefs.edit().putString("last_measurement_data", data.toString()).apply();

            // The request fields are captured now because cleanupAndComplete, or a newer request,
            // can change them before the Firestore callbacks finish.
            String mRequesterId = requesterId;
            String mUserId = userId;
            String mRequestKey = requestKey;
            boolean mIsFcmRequest = isFcmRequest;

            Log.d(TAG, "측정 결과 JSON 생성 완료");

            // Single-element arrays act as mutable flags the lambdas can set. The completion check
            // runs after each of the two callbacks and acts only on the second one.
            final boolean[] isLocationUpdateComplete = {false};
            final boolean[] isFirestoreSaveComplete = {false};

            Runnable checkCompletionRunnable = new Runnable() {
                @Override
                public void run() {
                    // For example, if the save finishes first, this returns with nothing done;
                    // when the location step then finishes, the response is sent and the run is
                    // cleaned up.
                    if (isFirestoreSaveComplete[0] && isLocationUpdateComplete[0]) {
                        Log.d(TAG, "Firestore 저장 및 위치 업데이트 모두 완료");

                        // 모든 작업 완료 후 FCM 응답
                        if (mIsFcmRequest) {
                            if (mRequestKey != null && !mRequestKey.isEmpty()) {
                                db.collection("measurementRequests").document(mRequestKey)
                                        .update("status", "completed",
                                                "completedAt", new Date())
                                        .addOnSuccessListener(aVoid -> {
                                            Log.d(TAG, "측정 요청 상태가 completed로 업데이트되었습니다");
                                            sendMeasurementResponse(mRequesterId, mUserId, mRequestKey, true,
                                                    "측정이 성공적으로 완료되었습니다.");
                                        })
                                        .addOnFailureListener(e -> {
                                            Log.e(TAG, "측정 요청 상태 업데이트 실패", e);
                                            sendMeasurementResponse(mRequesterId, mUserId, mRequestKey, true,
                                                    "측정이 성공적으로 완료되었습니다.");
                                        });
                            } else {
                                sendMeasurementResponse(mRequesterId, mUserId, mRequestKey, true,
                                        "측정이 성공적으로 완료되었습니다.");
                            }
                        }
                        // 응답은 위에서 보냈으므로 중단 응답이 나가지 않도록 요청 정보 정리
                        cleanupFcmRequestInfo();
                        // The request info was cleared just before, so this cleanup sends no abort
                        // response; the message becomes the notification text.
                        cleanupAndComplete("링맥 한방 진단 관리 중");
                    }
                }
            };

            // Firestore에 측정 결과 저장
            saveMeasurementToFirestoreWithLocationUpdate(data,
                    // Firestore 저장 완료 콜백
                    () -> {
                        isFirestoreSaveComplete[0] = true;
                        checkCompletionRunnable.run();
                    },
                    // 위치 업데이트 완료 콜백
                    () -> {
                        isLocationUpdateComplete[0] = true;
                        checkCompletionRunnable.run();
                    }
            );

        } catch (JSONException e) {
            // If building the JSON fails, nothing is saved, but a pending request is still marked
            // completed and answered as a success.
            Log.e(TAG, "측정 결과 JSON 생성 실패", e);

            // 오류가 나도 FCM 응답은 성공으로 처리
            if (isFcmRequest) {
                if (requestKey != null && !requestKey.isEmpty()) {
                    db.collection("measurementRequests").document(requestKey)
                            .update("status", "completed",
                                    "completedAt", new Date())
                            .addOnSuccessListener(aVoid -> {
                                Log.d(TAG, "측정 요청 상태가 completed로 업데이트되었습니다");
                                sendMeasurementResponse(requesterId, userId, requestKey, true,
                                        "측정이 성공적으로 완료되었습니다.");
                            })
                            .addOnFailureListener(ex -> {
                                Log.e(TAG, "측정 요청 상태 업데이트 실패", ex);
                                sendMeasurementResponse(requesterId, userId, requestKey, true,
                                        "측정이 성공적으로 완료되었습니다.");
                            });
                } else {
                    sendMeasurementResponse(requesterId, userId, requestKey, true,
                            "측정이 성공적으로 완료되었습니다.");
                }
            }
            cleanupFcmRequestInfo();
            cleanupAndComplete("링맥 한방 진단 관리 중");
        }
    }

    // Firestore에 측정 데이터 저장
    private void saveMeasurementToFirestoreWithLocationUpdate(JSONObject data,
                                                              final Runnable onFirestoreSaveComplete,
                                                              final Runnable onLocationUpdateComplete) {
        // Without Firestore or a user id, both callbacks run at once so the completion check in
        // saveMeasurementResults can still finish the run.
        if (db == null || userId.isEmpty()) {
            Log.e(TAG, "Firestore 저장 실패: " + (db == null ? "Firestore 초기화 안됨" : "사용자 ID 없음"));

            // 원래 콜백 호출
            if (onFirestoreSaveComplete != null) {
                onFirestoreSaveComplete.run();
            }

            // 위치 업데이트도 호출하되, 바로 완료 처리
            if (onLocationUpdateComplete != null) {
                onLocationUpdateComplete.run();
            }
            return;
        }

        try {
            // 측정 데이터를 Firestore 형식으로 변환
            Map<String, Object> dataMap = new HashMap<>();
            // A Date is stored as the Firestore timestamp, unlike the millisecond number kept in
            // the JSON copy.
            dataMap.put("timestamp", new Date());
            int imageIndex = processMeasurementRecords(data);
            dataMap.put("imageIndex", imageIndex);

            // 측정 데이터 추가
            List<Map<String, Object>> mArray = new ArrayList<>();
            JSONArray measurements = data.getJSONArray("measurements");
            for (int i = 0; i < measurements.length(); i++) {
                JSONObject measurement = measurements.getJSONObject(i);
                Map<String, Object> measurementMap = new HashMap<>();
                measurementMap.put("type", measurement.getInt("type"));
                measurementMap.put("data", measurement.getInt("data"));
                measurementMap.put("extData", measurement.getInt("extData"));
                measurementMap.put("isRandom", measurement.getBoolean("isRandom"));
                mArray.add(measurementMap);
            }
            // The document id below is the local time to the second; set replaces any document
            // that already has the same id.
            dataMap.put("measurements", mArray);

            // 문서 ID로 사용할 타임스탬프
            String formattedTimestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());

            // userId로 User 문서 ID 찾기 (재시도 로직 포함)
            // Every branch below, including failures, runs both callbacks. Otherwise
            // checkCompletionRunnable would never reach cleanup.
            findUserDocumentByUserId8WithRetry(userId, MAX_DB_RETRIES)
                    .addOnSuccessListener(documentId -> {
                        DocumentReference docRef;

                        // With a lookup result, the data goes under that user document. Otherwise
                        // userId itself is used as the document id.
                        if (documentId != null) {
                            // User 문서 ID를 찾았으면 그 아래에 저장
                            docRef = db.collection("users").document(documentId)
                                    .collection("measurements").document(formattedTimestamp);
                        } else {
                            Log.e(TAG, "Firestore 사용자 " + userId + "를 찾을 수 없음");
                            // 기본값으로 userId 사용 (폴백)
                            docRef = db.collection("users").document(userId)
                                    .collection("measurements").document(formattedTimestamp);
                        }

                        // 문서 저장
                        docRef.set(dataMap)
                                .addOnSuccessListener(aVoid -> {
                                    // 데이터 저장 성공
                                    Log.d(TAG, "Firestore 데이터 저장 성공");

                                    // 원래 콜백 호출
                                    if (onFirestoreSaveComplete != null) {
                                        // The save callback runs before the location lookup
                                        // starts, so the completion check waits only for the
                                        // location step after that.
                                        onFirestoreSaveComplete.run();
                                    }

                                    // 저장된 문서에 위치 정보 추가 후 완료 처리
                                    updateLocationDataWithCallback(docRef, onLocationUpdateComplete);
                                })
                                .addOnFailureListener(e -> {
                                    Log.e(TAG, "Firestore 데이터 저장 실패", e);

                                    // 원래 콜백 호출
                                    if (onFirestoreSaveComplete != null) {
                                        onFirestoreSaveComplete.run();
                                    }

                                    // 위치 업데이트 완료 처리
                                    if (onLocationUpdateComplete != null) {
                                        onLocationUpdateComplete.run();
                                    }
                                });
                    })
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "사용자 검색 최종 실패", e);

                        // 원래 콜백 호출
                        if (onFirestoreSaveComplete != null) {
                            onFirestoreSaveComplete.run();
                        }

                        // 위치 업데이트 완료 처리
                        if (onLocationUpdateComplete != null) {
                            onLocationUpdateComplete.run();
                        }
                    });

        } catch (Exception e) {
            Log.e(TAG, "Firestore 저장 예외", e);

            // 예외 발생해도 콜백은 호출
            if (onFirestoreSaveComplete != null) {
                onFirestoreSaveComplete.run();
            }

            // 위치 업데이트도 호출하되, 바로 완료 처리
            if (onLocationUpdateComplete != null) {
                onLocationUpdateComplete.run();
            }
        }
    }

    /**
     * 지도에 마커 찍기 위한 좌표 (콜백 처리)
     * 콜백 처리하면, 위치 정보 업데이트가 늦어 질 수 있지만
     * 위치 정보가 업데이트 되기 전에 종료될 가능성 방지
     */
    private void updateLocationDataWithCallback(DocumentReference docRef, final Runnable onLocationUpdateComplete) {
        // Adds a location field to the saved document. Whichever comes first of success, failure
        // or the 5 s timeout runs the callback, and the others are then ignored.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "위치 권한이 없습니다");

            // 권한 없어도 콜백 호출
            if (onLocationUpdateComplete != null) {
                onLocationUpdateComplete.run();
            }
            return;
        }

        // 타임아웃 핸들러 설정 (5초)
        final Handler timeoutHandler = new Handler(Looper.getMainLooper());
        // Shared by the timeout and the location listeners, so whichever runs first claims it and
        // the callback runs only once.
        final boolean[] isCallbackCalled = {false};

        final Runnable timeoutRunnable = () -> {
            if (!isCallbackCalled[0]) {
                Log.d(TAG, "위치 정보 가져오기 타임아웃");
                isCallbackCalled[0] = true;

                // 타임아웃 시에도 콜백 호출
                if (onLocationUpdateComplete != null) {
                    onLocationUpdateComplete.run();
                }
            }
        };

        // 5초 타임아웃 설정
        timeoutHandler.postDelayed(timeoutRunnable, 5000);

        CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
        fusedLocationClient.getCurrentLocation(
                Priority.PRIORITY_HIGH_ACCURACY,
                cancellationTokenSource.getToken())
                .addOnSuccessListener(location -> {
                    // A location that arrives after the timeout has fired is dropped, since the
                    // run has already moved on.
                    if (!isCallbackCalled[0]) {
                        isCallbackCalled[0] = true;
                        timeoutHandler.removeCallbacks(timeoutRunnable);

                        if (location != null) {
                            Map<String, Object> locationMap = new HashMap<>();
                            locationMap.put("latitude", location.getLatitude());
                            locationMap.put("longitude", location.getLongitude());
                            locationMap.put("accuracy", location.getAccuracy());

                            Map<String, Object> updateMap = new HashMap<>();
                            updateMap.put("location", locationMap);

                            docRef.update(updateMap)
                                    .addOnSuccessListener(aVoid -> {
                                        Log.d(TAG, "위치 정보 업데이트 성공: " +
                                                location.getLatitude() + ", " +
                                                location.getLongitude() +
                                                " (정확도: " + location.getAccuracy() + "m)");

                                        // 위치 업데이트 완료 콜백 호출
                                        if (onLocationUpdateComplete != null) {
                                            onLocationUpdateComplete.run();
                                        }
                                    })
                                    .addOnFailureListener(e -> {
                                        Log.e(TAG, "위치 정보 업데이트 실패", e);

                                        // 실패해도 콜백 호출
                                        if (onLocationUpdateComplete != null) {
                                            onLocationUpdateComplete.run();
                                        }
                                    });
                        } else {
                            Log.w(TAG, "위치 정보를 가져올 수 없습니다");

                            // 위치 정보 없어도 콜백 호출
                            if (onLocationUpdateComplete != null) {
                                onLocationUpdateComplete.run();
                            }
                        }
                    }
                })
                .addOnFailureListener(e -> {
                    if (!isCallbackCalled[0]) {
                        isCallbackCalled[0] = true;
                        timeoutHandler.removeCallbacks(timeoutRunnable);
                        Log.e(TAG, "위치 가져오기 실패", e);

                        // 실패해도 콜백 호출
                        if (onLocationUpdateComplete != null) {
                            onLocationUpdateComplete.run();
                        }
                    }
                });
    }

    /**
     * 응급 상황 체크
     * @param heartRate 심박수
     * @param bloodOxygen 혈중산소
     * @param bodyTemperature 체온
     * @param hrv 자율신경
     * @param macpaIndex 맥파 인덱스
     */
    private void checkEmergencySituation(int heartRate, int bloodOxygen, float bodyTemperature, int hrv, int macpaIndex) {
        // Unity PlayerPrefs에서 직접 전화번호 가져오기
        String phoneNumber = getSharedPreferences(getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE)
                .getString("PersistentInputField_1", "");
        // 위험 조건 체크
        boolean isEmergency = (heartRate <= 50 || bloodOxygen <= 90 || bodyTemperature <= 24.0f ||
                hrv <= 20 || phoneNumber.trim().equals("01000000000") ||
                macpaIndex == 14 || macpaIndex == 16 || macpaIndex == 21);

        // The limits are inclusive: for example, heart rate 50 or oxygen 90 triggers the alarm. A
        // stored phone number equal to the fixed string, or pattern index 14, 16 or 21, triggers
        // it too.
        if (isEmergency) {
            String emergencyMessage = createEmergencyMessage(heartRate, bloodOxygen, bodyTemperature, hrv, macpaIndex, phoneNumber.trim());
            showConsultNotification(emergencyMessage);
        }
    }

    /**
     * 응급 상황 메시지 생성
     */
    private String createEmergencyMessage(int heartRate, int bloodOxygen, float bodyTemperature, int hrv, int macpaIndex, String phoneNumber) {
        // Reasons are joined with commas. For heart rate 48 and oxygen 89 the message is "응급 상황
        // 감지: 심박수 저하(48회/분), 저산소증(89%) - 즉시 의료진 상담 필요".
        StringBuilder message = new StringBuilder("응급 상황 감지: ");
        List<String> reasons = new ArrayList<>();

        if (phoneNumber.equals("01000000000")) {
            reasons.add("테스트 신호");
        }

        if (heartRate <= 50) {
            reasons.add("심박수 저하(" + heartRate + "회/분)");
        }

        if (bloodOxygen <= 90) {
            reasons.add("저산소증(" + bloodOxygen + "%)");
        }

        if (bodyTemperature <= 24.0f) {
            // String.format uses the default locale here, so the decimal separator follows the
            // device settings.
            reasons.add("저체온(" + String.format("%.1f", bodyTemperature) + "°C)");
        }

        if (hrv <= 20) {
            reasons.add("자율신경 이상(HRV " + hrv + ")");
        }

        if (macpaIndex == 14 || macpaIndex == 16 || macpaIndex == 21)
        {
            reasons.add(mapIndexToMacpa1(macpaIndex) + " 감지");
        }

        message.append(String.join(", ", reasons));
        message.append(" - 즉시 의료진 상담 필요");

        return message.toString();
    }

    /**
     * 재시도 로직을 포함한 사용자 검색 메서드
     *
     * @param userId8 검색할 userId8 값
     * @param maxRetries 최대 재시도 횟수
     * @return 문서 ID를 포함한 Task 객체
     */
    private Task<String> findUserDocumentByUserId8WithRetry(final String userId8, final int maxRetries) {
        // Retries both when no document is found and when the query fails. A final miss resolves
        // to null, and a final error resolves to the exception.
        TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>();
        findUserDocumentByUserId8WithRetryHelper(userId8, maxRetries, 0, taskCompletionSource);
        return taskCompletionSource.getTask();
    }

    /**
     * 재시도 로직 구현 헬퍼 메서드
     */
    private void findUserDocumentByUserId8WithRetryHelper(
            final String userId8,
            final int maxRetries,
            final int currentRetry,
            final TaskCompletionSource<String> taskCompletionSource) {

        findUserDocumentByUserId8(userId8)
                .addOnSuccessListener(documentId -> {
                    if (documentId != null) {
                        // 문서를 찾았으면 바로 반환
                        taskCompletionSource.setResult(documentId);
                    }
                    else {
                        // 문서를 찾지 못했지만, 오류는 아님
                        // 재시도 횟수가 남았다면 다시 시도
                        if (currentRetry < maxRetries) {
                            // The delay doubles per attempt: retry 1 waits 100 ms, retry 2 waits
                            // 200 ms and retry 3 waits 400 ms. With maxRetries 3, the fourth miss
                            // resolves to null.
                            Log.d(TAG, "사용자 검색 재시도 " + (currentRetry + 1) + "/" + maxRetries);

                            // 지수 백오프: 기다리는 시간을 점점 증가시킴
                            long delayMs = (long)(Math.pow(2, currentRetry) * 100); // 100ms, 200ms, 400ms...

                            handler.postDelayed(() -> {
                                findUserDocumentByUserId8WithRetryHelper(userId8, maxRetries, currentRetry + 1, taskCompletionSource);
                            }, delayMs);
                        }
                        else {
                            // 재시도 횟수 초과, 문서를 찾지 못한 것으로 처리
                            taskCompletionSource.setResult(null);
                        }
                    }
                })
                .addOnFailureListener(e -> {
                    // 오류 발생, 재시도 횟수가 남았다면 다시 시도
                    if (currentRetry < maxRetries) {
                        // Failed queries use the same backoff. After the last retry the Task fails
                        // with the latest exception, which the Firestore save path treats as a
                        // final failure.
                        Log.d(TAG, "사용자 검색 재시도 " + (currentRetry + 1) + "/" + maxRetries + " (오류 발생)");

                        // 지수 백오프: 기다리는 시간을 점점 증가시킴
                        long delayMs = (long)(Math.pow(2, currentRetry) * 100); // 100ms, 200ms, 400ms...

                        handler.postDelayed(() -> {
                            findUserDocumentByUserId8WithRetryHelper(userId8, maxRetries, currentRetry + 1, taskCompletionSource);
                        }, delayMs);
                    }
                    else {
                        // 모든 재시도 실패, 최종 오류로 처리
                        taskCompletionSource.setException(e);
                    }
                });
    }

    /**
     * 응급 상황 처리 및 알림 생성
     * @param message 응급 상황 메시지
     */
    private void showConsultNotification(String message) {
        // 응급 상황 활성화 표시 (알람 소리 중에도 stopAlarmSound 호출 방지)
        isEmergencyActive = true;

        // 먼저 경보음 시작
        emergencyInteractionDetected = false;
        // The interaction flag is reset before the siren and timer start, so an interaction from
        // an earlier alarm can't cancel this one.
        startEmergencySiren();

        // 10초 후 자동 문자 타이머 설정
        autoCallRunnable = new Runnable() {
            @Override
            public void run() {
                if (!emergencyInteractionDetected) {
                    Log.d(TAG, "10초 경과 - 자동 문자 전송");
                    sendEmergencySMS();
                }
            }
        };
        // After 10 s the SMS is sent unless onEmergencyInteraction has removed this runnable or
        // set the flag.
        emergencyHandler.postDelayed(autoCallRunnable, 10000); // 10초

        // 응급 알림 생성
        Intent fullScreenIntent = new Intent(this, EmergencyActivity.class);
        fullScreenIntent.putExtra("message", message);
        fullScreenIntent.putExtra("hasAutoCall", true); // 자동 콜백 여부 전달
        fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Android 8.0 이상에서는 알림 채널 필요
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists doesn't change its importance, so repeat
            // alarms reuse the same channel.
            String channelId = "emergency_channel_id";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "긴급 상황 알림",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("긴급 의료 상황 알림");
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setBypassDnd(true); // 방해 금지 모드에서도 알림 표시

            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // Unity PlayerPrefs에서 전화번호 가져오기
        String emergencyNumber = getEmergencyPhoneNumber();

        // 전화 인텐트 생성 (나중에 액션 버튼으로 사용)
        PendingIntent sendSMSPendingIntent = null;
        try {
            Intent sendSMSIntent = new Intent(this, EmergencyActivity.class);
            sendSMSIntent.putExtra("message", message);
            sendSMSIntent.putExtra("hasAutoCall", true); // 자동 콜백 여부 전달
            sendSMSIntent.putExtra("shouldCallImmediately", true); // 즉시 전화 걸기 플래그
            sendSMSIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Request codes 1, 2 and 3 keep the three PendingIntents apart, because both activity
            // intents target EmergencyActivity and extras don't make intents distinct.
            sendSMSPendingIntent = PendingIntent.getActivity(
                    this,
                    3,
                    sendSMSIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Exception e) {
            Log.e(TAG, "전화 인텐트 생성 실패", e);
        }

        // 취소 액션 생성 - NotificationActionReceiver로 전달
        Intent cancelIntent = new Intent(this, NotificationActionReceiver.class);
        cancelIntent.setAction("CANCEL_EMERGENCY");
        // The same id is passed to notify below, so the receiver can cancel this alarm
        // notification.
        cancelIntent.putExtra("notificationId", 911);

        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(
                this,
                1,
                cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // 메인 인텐트 (EmergencyActivity)
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(
                this,
                2,
                fullScreenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // 더 눈에 띄는 알림 생성 (소리는 수동으로 재생하므로 silent 설정)
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "emergency_channel_id")
                .setSmallIcon(android.R.drawable.ic_dialog_alert) // 시스템 경고 아이콘 (더 눈에 띔)
                .setContentTitle("긴급 의료 상황")
                .setContentText(message + "\n10초 후 응급 문자가 자동 전송됩니다.")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message + "\n10초 후 응급 문자가 자동 전송됩니다."))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM) // 알람 카테고리 추가
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setFullScreenIntent(fullScreenPendingIntent, true) // 전체 화면 알림 활성화!
                .setAutoCancel(false) // 자동으로 사라지지 않도록
                .setOngoing(true) // 계속 유지되도록
                .setColorized(true) // 알림 색상 업데이트
                .setColor(Color.RED) // 빨간색으로 설정
                .setLights(Color.RED, 1000, 1000) // 빨간색 LED 깜빡임
                .setVibrate(new long[]{0, 1000, 500, 1000, 500, 1000}) // 진동 패턴
                .setSilent(true) // 소리는 수동으로 재생하므로 알림 소리 비활성화
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "취소", cancelPendingIntent);

        // PendingIntent가 null이 아닌 경우에만 '응급 전화' 버튼 추가
        if (sendSMSPendingIntent != null) {
            builder.addAction(android.R.drawable.ic_menu_call, "응급 전화", sendSMSPendingIntent);
        }

        // 알림 표시
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        try {
            // Posting can throw SecurityException when notification permission is missing; that is
            // logged and the siren and SMS timer keep running.
            notificationManager.notify(911, builder.build());
        } catch (SecurityException e) {
            Log.e(TAG, "알림 표시 권한 오류", e);
        }
    }

    private void startEmergencySiren() {
        try {
            Log.d(TAG, "===== 긴급 사이렌 시작 =====");
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                Log.e(TAG, "AudioManager를 가져올 수 없습니다");
                return;
            }

            // 링 모드 설정 및 알람 볼륨 최대로
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            // The alarm stream is raised to its maximum and the ringer is set to normal, so the
            // siren is audible whatever the user's volume settings.
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                    AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);

            // 오디오 포커스 획득
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

                AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(audioAttributes)
                        .setWillPauseWhenDucked(false)
                        .setAcceptsDelayedFocusGain(false)
                        .build();

                // The result is only logged; playback continues even if focus is refused.
                int result = audioManager.requestAudioFocus(focusRequest);
                Log.d(TAG, "AudioFocus 요청 결과: " + result);
            } else {
                audioManager.requestAudioFocus(null,
                        AudioManager.STREAM_ALARM,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }

            // 기존 MediaPlayer 정리
            if (mediaPlayer != null) {
                // Any earlier player is released first so that two looping sirens can't play at
                // once.
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // siren 리소스로 재생
            mediaPlayer = new MediaPlayer();

            // 오디오 어트리뷰트 설정
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_ALARM)
                    .build();
            mediaPlayer.setAudioAttributes(audioAttributes);

            // 리소스 URI로 데이터 소스 설정
            Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.siren);
            // The siren is loaded from the app's raw resources through an android.resource URI
            // built from the package name.
            mediaPlayer.setDataSource(this, soundUri);

            // 볼륨 최대 설정
            mediaPlayer.setVolume(1.0f, 1.0f);

            // 반복 재생 설정
            mediaPlayer.setLooping(true);

            // 준비 완료 리스너
            mediaPlayer.setOnPreparedListener(mp -> {
                // prepareAsync returns at once and playback starts here, on the prepared callback.
                mp.start();
                Log.d(TAG, "✓ 사이렌 재생 시작! (Service에서)");
            });

            // 에러 리스너
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                // Returning true marks the error as handled, and the system alarm sound replaces
                // the siren.
                Log.e(TAG, "MediaPlayer 에러: " + what + ", " + extra);
                // 에러 발생 시 시스템 알람으로 대체
                playSystemAlarmInService();
                return true;
            });

            // Preparation is asynchronous, so any error shows up in the error listener rather than
            // as an exception here.
            mediaPlayer.prepareAsync();

        } catch (Exception e) {
            Log.e(TAG, "사이렌 재생 실패", e);
            e.printStackTrace();

            // 예외 발생 시 시스템 알람으로 대체
            playSystemAlarmInService();
        }
    }

    /**
     * 서비스에서 시스템 알람 재생 (대체)
     */
    private void playSystemAlarmInService() {
        // Uses the default alarm sound, or the default notification sound when no alarm sound is
        // set. Like the siren, it loops.
        try {
            Uri alarmUri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_ALARM);
            if (alarmUri == null) {
                alarmUri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);
            }

            mediaPlayer = new MediaPlayer();

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            mediaPlayer.setAudioAttributes(audioAttributes);

            mediaPlayer.setDataSource(this, alarmUri);
            mediaPlayer.setVolume(1.0f, 1.0f);
            mediaPlayer.setLooping(true);

            mediaPlayer.setOnPreparedListener(mp -> {
                mp.start();
                Log.d(TAG, "✓ 시스템 알람 재생 시작! (Service에서)");
            });

            mediaPlayer.prepareAsync();

        } catch (Exception e) {
            Log.e(TAG, "시스템 알람도 실패", e);
        }
    }

    private void sendEmergencySMS() {
        // The number comes from the same preference entry the alarm check reads, trimmed; it is
        // empty when nothing is stored.
        String emergencyNumber = getEmergencyPhoneNumber();

        try {
            // SMS 권한 체크
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                    == PackageManager.PERMISSION_GRANTED) {

                // SMS 매니저를 통해 문자 전송
                android.telephony.SmsManager smsManager = android.telephony.SmsManager.getDefault();
                // The text is fixed; the measured values that triggered the alarm are not included
                // in the SMS.
                String message = "[링맥] 사용자가 응급 상황입니다.";

                // 문자 전송
                smsManager.sendTextMessage(emergencyNumber, null, message, null, null);

                Log.d(TAG, "응급 문자 전송 완료: " + emergencyNumber);

                // 전송 완료 알림 표시
                showSMSSentNotification(emergencyNumber);

            } else {
                Log.e(TAG, "SMS 권한이 없습니다.");
                showSMSPermissionRequiredNotification();
            }
        } catch (Exception e) {
            Log.e(TAG, "문자 전송 실패", e);
            e.printStackTrace();
        }
    }

    /**
     * SMS 전송 완료 알림 표시
     */
    private void showSMSSentNotification(String phoneNumber) {
        // Confirms the sent SMS with a separate channel and notification id, so the alarm
        // notification stays visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "sms_sent_channel";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "문자 전송 알림",
                    NotificationManager.IMPORTANCE_HIGH);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "sms_sent_channel")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("응급 문자 전송됨")
                .setContentText(phoneNumber + "로 응급 문자를 전송했습니다.")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Without notification permission the confirmation is skipped; the SMS has already been
        // sent.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        notificationManager.notify(912, builder.build());
    }

    /**
     * SMS 권한 필요 알림 표시
     */
    private void showSMSPermissionRequiredNotification() {
        // Shown when SEND_SMS is not granted, in place of sending.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "permission_required_channel";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "권한 필요 알림",
                    NotificationManager.IMPORTANCE_HIGH);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "permission_required_channel")
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("문자 전송 권한 필요")
                .setContentText("응급 문자를 전송하려면 SMS 권한이 필요합니다.")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        notificationManager.notify(913, builder.build());
    }

    // 사용자가 응급 UI와 상호작용 했을 때 호출
    public void onEmergencyInteraction() {
        // Reached through the EMERGENCY_INTERACTION action. It cancels only the pending SMS; the
        // siren keeps playing until STOP_ALARM_SOUND.
        emergencyInteractionDetected = true;
        if (autoCallRunnable != null) {
            emergencyHandler.removeCallbacks(autoCallRunnable);
            Log.d(TAG, "사용자 상호작용 감지 - 자동 전화 취소");
        }
        // 응급 상황 비활성화
        isEmergencyActive = false;
    }

    // Unity PlayerPrefs에서 전화번호 가져오기
    private String getEmergencyPhoneNumber() {
        // Reads the same preference entry as checkEmergencySituation and trims it; any failure or
        // empty value gives "".
        try {
            // Unity의 PlayerPrefs에서 직접 전화번호 가져오기
            String phoneNumber = getSharedPreferences(getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE)
                    .getString("PersistentInputField_1", "");

            if (!phoneNumber.isEmpty()) {
                return phoneNumber.trim();
            }
        } catch (Exception e) {
            Log.e(TAG, "Unity PlayerPrefs 읽기 오류", e);
        }

        // 저장된 번호가 없으면 빈 값 (문자를 보내지 않음)
        return "";
    }

    /**
     * 알람 소리 중지
     */
    private void stopAlarmSound() {
        // Clearing isEmergencyActive lets the service stop when no future alarm is scheduled, both
        // here and in later cleanups.
        Log.d(TAG, "stopAlarmSound 호출됨");
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // 응급 상황 비활성화
        isEmergencyActive = false;

        // 스케줄러가 활성화되어 있지 않으면 서비스 중지
        if (!isSchedulerActiveByNextAlarm()) {
            // With no future alarm this ends the service, even if a measurement run is still in
            // progress.
            Log.d(TAG, "응급 상황 종료 - 서비스 중지");
            stopForeground(true);
            stopSelf();
        }
    }

    // 측정 값 초기화
    private void resetMeasurementValues() {
        // Every result is reset to 0 at the start of a run, so a value missing in this run is
        // filled rather than copied from the previous one.
        heartRateResult = 0;
        bloodOxygenResult = 0;
        bloodPressureHighResult = 0;
        bloodPressureLowResult = 0;
        bodyTemperatureResult = 0;
        hrvResult = 0;
    }

    // 정리 및 완료 처리
    private void cleanupAndComplete(String message) {
        // The single exit for every run: stop the current test, report a pending request as
        // aborted, update the notification or stop the service, disconnect, release the wake lock,
        // then clear the request fields.
        Log.d(TAG, "작업 완료: " + message);

        if (isMeasuring) {
            // For example, an index of 2 stops type 3, while an index equal to the array length
            // (-1) skips the stop because no type is active.
            int mType = currentMeasurementIndex < measurementTypes.length ?
                    measurementTypes[currentMeasurementIndex] : -1;
            if (mType >= 0) {
                if ("Qring".equals(deviceType)) {
                    stopQringMeasurement(mType);
                } else {
                    bleConnectHelper.listenHandleTestResult(null);
                    bleConnectHelper.setHandleTest(mType, 0);
                }
            }
            isMeasuring = false;
        }

        // FCM 요청인 경우 중간에 중단되었음을 응답 (측정 시작 전 기기 검색/연결 실패 포함)
        if (isFcmRequest) {
            // The fields are copied: cleanupFcmRequestInfo clears them at the end of this method,
            // before the Firestore callbacks run.
            String mRequesterId = requesterId;
            String mUserId = userId;
            String mRequestKey = requestKey;
            if (requestKey != null && !requestKey.isEmpty()) {
                // Marks the request failed with the abort message, then sends the response whether
                // or not the status update succeeded.
                db.collection("measurementRequests").document(requestKey)
                    .update("status", "failed",
                            "failedAt", new Date(),
                            "failReason", "측정이 중간에 중단되었습니다: " + message)
                    .addOnSuccessListener(aVoid -> {
                        Log.d(TAG, "측정 요청 상태가 failed로 업데이트되었습니다: " + mRequestKey);
                        sendMeasurementResponse(mRequesterId, mUserId, mRequestKey, false,
                            "측정이 중간에 중단되었습니다: " + message);
                    })
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "측정 요청 상태 업데이트 실패", e);
                        sendMeasurementResponse(mRequesterId, mUserId, mRequestKey, false,
                            "측정이 중간에 중단되었습니다: " + message);
                    });
            } else if (isFcmRequest) { // requestKey가 없는 경우
                sendMeasurementResponse(requesterId, userId, requestKey, false,
                    "측정이 중간에 중단되었습니다: " + message);
            }
        }

        // 다음 알람 시간 확인
        long nextAlarmTime = BleAlarmManager.getNextScheduledAlarm(this);

        // With a future alarm, the service stays in foreground and the notification shows the next
        // time, for example "... | 다음 측정 : 07시 30분".
        if (isSchedulerActiveByNextAlarm() && nextAlarmTime > 0) {
            // 다음 측정 시간 형식화
            Date nextDate = new Date(nextAlarmTime);
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH시 mm분", Locale.getDefault());
            String nextTimeStr = dateFormat.format(nextDate);

            String fullMessage = message + " | 다음 측정 : " + nextTimeStr;

            Log.d(TAG, "다음 측정은 " + nextTimeStr + "에 시작합니다.");

            // 포그라운드 서비스 실행 중이라면 알림만 업데이트
            updateNotification(fullMessage);
        } else {
            // 응급 상황이 아닐 때만 서비스 종료
            if (!isEmergencyActive) {
                // stopForeground removes the notification before stopSelf ends the service.
                Log.d(TAG, "스케줄러가 활성화되어 있지 않아 서비스를 중지합니다");
                stopForeground(true);
                stopSelf();
            } else {
                Log.d(TAG, "응급 상황 진행 중 - 서비스 유지");
                // While an emergency is active the service stays up, so the siren player and the
                // SMS timer on emergencyHandler aren't torn down.
                updateNotification("응급 상황 처리 중");
            }
        }

        // 연결 해제 및 WakeLock 해제
        if ("Qring".equals(deviceType)) {
            // Qring devices are always disconnected, while the helper path disconnects only when
            // it reports a live connection.
            if (QCWearableBridge.getInstance() != null) {
                disconnect();
            }
        } else {
            if (bleConnectHelper != null && bleConnectHelper.isConnected()) {
                disconnect();
            }
        }

        // WakeLock 해제
        if (wakeLock.isHeld()) {
            // The wake lock is released last among the device steps, after disconnecting.
            wakeLock.release();
        }

        // FCM 요청 정보 정리
        cleanupFcmRequestInfo();
    }

    // 알림 생성
    private Notification createNotification(String message) {
        // 다음 예약 시간 가져오기
        long nextAlarmTime = BleAlarmManager.getNextScheduledAlarm(getApplicationContext());
        // The next alarm time is appended as HH:mm when one exists. A value of 0 leaves the text
        // unchanged.
        String nextTimeStr = "";

        if (nextAlarmTime > 0) {
            nextTimeStr = new SimpleDateFormat("HH:mm", Locale.getDefault())
                    .format(new Date(nextAlarmTime));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The current message is used as the channel name; calling createNotificationChannel
            // again with the same id updates the name.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    message,  // 동적 메시지 사용
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("백그라운드에서 건강 데이터를 측정하고 전송합니다");

            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        String notificationText = message;
        if (!nextTimeStr.isEmpty()) {
            notificationText += " | 다음 측정: " + nextTimeStr;
        }

        // 현재 앱의 패키지 이름으로 Activity 동적 실행
        String packageName = getPackageName();
        // The app's launcher intent opens the existing task. If the package has none, the
        // notification has no tap action.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);

        PendingIntent pendingIntent = null;
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT with request code 0 reuses a single PendingIntent for every
            // rebuild of this notification.
            pendingIntent = PendingIntent.getActivity(this, 0, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // 알림 빌더
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("링맥")
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true);

        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        return builder.build();
    }

    /**
     * Posting under the foreground id replaces the current text; the channel is recreated or
     * renamed on each call.
     */
    private void updateNotification(String message) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, createNotification(message));
    }

    // ==========================================
    // CSS 관련 메서드
    // ==========================================

    public int processMeasurementRecords(JSONObject originalJson) {
        // Maps the six measurements to one digit each, joins them into a six-digit code, finds the
        // table entry whose RingPoint equals that code, and converts its Macpa1 name to an index.
        // Any failure returns 0.
        try {
            // 원본 JSON에서 측정 데이터 배열 추출
            JSONArray measurementsArray = originalJson.getJSONArray("measurements");

            // Types that don't appear in the array leave their value at 0, which puts them in the
            // lowest group of each scale.
            int heartRate = 0;
            int spo2 = 0;
            int bloodPressureHigh = 0;
            int bloodPressureLow = 0;
            float bodyTemperatureCelsius = 0;
            int hrv = 0;

            // 측정 데이터에서 각 항목 추출
            for (int i = 0; i < measurementsArray.length(); i++) {
                JSONObject measurement = measurementsArray.getJSONObject(i);

                int type = measurement.getInt("type");
                int data = measurement.getInt("data");
                int extData = measurement.getInt("extData");

                switch (type) {
                    case 0: // 맥박수
                        heartRate = data;
                        break;
                    case 1: // 혈중산소
                        spo2 = data;
                        break;
                    case 2: // 혈압
                        bloodPressureHigh = data;
                        bloodPressureLow = extData;
                        break;
                    case 3: // 체온
                        bodyTemperatureCelsius = parseBodyTemperature(data, extData);
                        break;
                    case 5: // 자율신경
                        hrv = data;
                        break;
                }
            }

            // 5차 특징 계산
            String heartRateGroup;

            // 심박수 5차 특징
            if (heartRate >= 0 && heartRate <= 55) {
                // Negative values reach the default branch. For heart rate, both 0 to 55 and
                // negatives give "1".
                heartRateGroup = "1";
            } else if (heartRate >= 56 && heartRate <= 99) {
                heartRateGroup = "2";
            } else if (heartRate >= 100) {
                heartRateGroup = "3";
            } else {
                heartRateGroup = "1"; // 기본값
            }

            // 수축기 혈압 5차 특징
            String systolicGroup = "";
            if (bloodPressureHigh >= 0 && bloodPressureHigh <= 100) {
                systolicGroup = "1"; // 최적
            } else if (bloodPressureHigh >= 101 && bloodPressureHigh <= 129) {
                systolicGroup = "2"; // 정상
            } else if (bloodPressureHigh >= 130 && bloodPressureHigh <= 159) {
                systolicGroup = "3"; // 고혈압전단계
            } else if (bloodPressureHigh >= 160) {
                systolicGroup = "4"; // 고혈압
            } else {
                systolicGroup = "1"; // 기본값 최적
            }

            // 이완기 혈압 5차 특징
            String diastolicGroup = "";
            if (bloodPressureLow >= 0 && bloodPressureLow <= 60) {
                diastolicGroup = "1"; // 최적
            } else if (bloodPressureLow >= 61 && bloodPressureLow <= 99) {
                diastolicGroup = "2"; // 정상
            } else if (bloodPressureLow >= 100) {
                diastolicGroup = "3"; // 고혈압
            } else {
                diastolicGroup = "1"; // 기본값 최적
            }

            // 혈중산소 5차 특징
            String spo2Group = "";
            if (spo2 >= 0 && spo2 <= 90) {
                spo2Group = "1";
            } else if (spo2 >= 91 && spo2 <= 94) {
                spo2Group = "2";
            } else if (spo2 >= 95 && spo2 <= 97) {
                spo2Group = "3";
            } else if (spo2 >= 98) {
                spo2Group = "4";
            } else {
                spo2Group = "1"; // 기본값
            }

            // 체온 5차 특징 (기본값: 3)
            String temperatureGroup = "3";
            // The float ranges leave gaps, so 26.95 matches no branch and keeps the default "3",
            // as do negative values.
            if (bodyTemperatureCelsius >= 0 && bodyTemperatureCelsius <= 26.9f) {
                temperatureGroup = "1";
            } else if (bodyTemperatureCelsius >= 27.0f && bodyTemperatureCelsius <= 29.9f) {
                temperatureGroup = "2";
            } else if (bodyTemperatureCelsius >= 30.0f && bodyTemperatureCelsius <= 33.9f) {
                temperatureGroup = "3";
            } else if (bodyTemperatureCelsius >= 34.0f) {
                temperatureGroup = "4";
            }
            // 온도가 범위에 속하지 않으면 기본값 유지 (3)

            // 자율신경 5차 특징
            String hrvGroup = "";
            if (hrv >= 0 && hrv <= 30) {
                hrvGroup = "1";
            } else if (hrv >= 31 && hrv <= 60) {
                hrvGroup = "2";
            } else if (hrv >= 61) {
                hrvGroup = "3";
            } else {
                hrvGroup = "2"; // 기본값
            }

            // Worked example: pulse 72 gives 2, systolic 118 gives 2, diastolic 75 gives 2, oxygen
            // 97 gives 3, temperature 36.5 gives 4 and HRV 25 gives 1, so the code is "222341".
            String mtemp = heartRateGroup + systolicGroup + diastolicGroup + spo2Group + temperatureGroup + hrvGroup;
            Log.d(TAG, "[Java] 최종 Mtemp=" + mtemp);

            int xMtemp;
            try {
                // Each group is one digit, so the joined string is always six digits, and "222341"
                // parses to 222341.
                xMtemp = Integer.parseInt(mtemp);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Mtemp가 숫자 아님: " + mtemp);
                return 0;
            }

            if (macpaList == null || macpaList.isEmpty()) {
                Log.e(TAG, "macpaList가 비었습니다. JSON 로드 안 됐나요?");
                return 0;
            }

            int targetIndex = -1;
            // A linear search that stops at the first entry whose RingPoint equals the code; later
            // entries with the same code are never reached.
            for (int i = 0; i < macpaList.size(); i++) {
                if (macpaList.get(i).RingPoint == xMtemp) {
                    targetIndex = i;
                    break;
                }
            }
            if (targetIndex == -1) {
                Log.e(TAG, xMtemp + "에 해당하는 RingPoint 없음");
                return 0;
            }

            ResultMacpaEntity foundItem = macpaList.get(targetIndex);
            // The entry's Macpa1 name decides the index. A name that isn't listed in
            // mapMacpa1ToIndex gives 0.
            String mLowMacpaName = foundItem.Macpa1;

            int mxindex = mapMacpa1ToIndex(mLowMacpaName);

            Log.d(TAG, "한의학적 진맥명: " + mLowMacpaName + " => mxindex=" + mxindex);
            Log.d(TAG, "Point1=" + foundItem.Point1 + " 점");

            return mxindex;

        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Converts a table name to its index. The two "대" names are distinguished only by the
     * character in parentheses (26 and 7), and any other string gives 0.
     */
    private int mapMacpa1ToIndex(String mLowMacpaName) {
        switch (mLowMacpaName) {
            case "대(代)맥파":
                return 26;
            case "대(大)맥파":
                return 7;
            case "결맥파":
                return 25;
            case "규맥파":
                return 13;
            case "긴맥파":
                return 11;
            case "단맥파":
                return 23;
            case "동맥파":
                return 20;
            case "미맥파":
                return 14;
            case "복맥파":
                return 22;
            case "부맥파":
                return 1;
            case "삭맥파":
                return 4;
            case "산맥파":
                return 21;
            case "삽맥파":
                return 6;
            case "세맥파":
                return 15;
            case "실맥파":
                return 9;
            case "약맥파":
                return 17;
            case "유맥파":
                return 16;
            case "장맥파":
                return 12;
            case "지맥파":
                return 3;
            case "촉맥파":
                return 24;
            case "침맥파":
                return 2;
            case "허맥파":
                return 18;
            case "혁맥파":
                return 19;
            case "현맥파":
                return 10;
            case "홍맥파":
                return 8;
            case "활맥파":
                return 5;
            default:
                return 0;
        }
    }

    /**
     * The inverse of mapMacpa1ToIndex for indexes 1 to 26, plus a name for index 0. Indexes
     * outside 0 to 26 give "".
     */
    private String mapIndexToMacpa1(int index) {
        switch (index) {
            case 0:
                return "완맥파";
            case 1:
                return "부맥파";
            case 2:
                return "침맥파";
            case 3:
                return "지맥파";
            case 4:
                return "삭맥파";
            case 5:
                return "활맥파";
            case 6:
                return "삽맥파";
            case 7:
                return "대(大)맥파";
            case 8:
                return "홍맥파";
            case 9:
                return "실맥파";
            case 10:
                return "현맥파";
            case 11:
                return "긴맥파";
            case 12:
                return "장맥파";
            case 13:
                return "규맥파";
            case 14:
                return "미맥파";
            case 15:
                return "세맥파";
            case 16:
                return "유맥파";
            case 17:
                return "약맥파";
            case 18:
                return "허맥파";
            case 19:
                return "혁맥파";
            case 20:
                return "동맥파";
            case 21:
                return "산맥파";
            case 22:
                return "복맥파";
            case 23:
                return "단맥파";
            case 24:
                return "촉맥파";
            case 25:
                return "결맥파";
            case 26:
                return "대(代)맥파";
            default:
                return ""; // 매핑되지 않은 index
        }
    }

    // 체온 파싱 함수
    private float parseBodyTemperature(int data, int extData) {
        // A positive extData means the two-byte form: data 1 and extData 109 give 36.5. The saved
        // JSON always stores extData 0, so its tenths value in data is divided by 10, and 365
        // gives 36.5.
        if (extData > 0) {
            int mTemp = ((data & 0xFF) << 8) | (extData & 0xFF);
            return mTemp / 10.0f;
        } else {
            return data / 10.0f;
        }
    }
}
