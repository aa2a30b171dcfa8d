/*
 * Static entry points that a Unity game calls to control ring measurements over BLE; results go
 * back to Unity as strings through UnityPlayer.UnitySendMessage. initialize must run first,
 * because most methods return early while the stored activity is null. Scheduler calls are passed
 * to BleUnityBridge. Manual measurement and battery requests talk directly to the BleConnectHelper
 * from BleApplication. Immediate measurement and foreground changes are sent as intents to
 * BleBackgroundService. Device settings, the scheduler start time and the foreground flag are
 * written to the private preferences file named by PREFS_NAME, and getLastSaveStatus reads save
 * results from that same file.
 */
package com.jalvemex.ringmacplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.velraro.ble.BleApplication;
import com.velraro.ble.bean.HandleTestResultBean;
import com.velraro.ble.helper.BleConnectHelper;
import com.velraro.ble.remote.BleCallBack;

/**
 * 유니티에서 호출할 메서드를 제공하는 메인 클래스
 */
public class BleUnityPlugin {
    private static final String TAG = "BleUnityPlugin";
    /**
     * Every read and write in this class uses this one file name, so changing it hides all
     * previously stored values.
     */
    private static final String PREFS_NAME = "BleSchedulerPrefs";

    /**
     * Null until initialize runs. isSchedulerActive, getLastMeasurementData and
     * requestBatteryLevel never check it; every other method returns early or reports an error
     * while it is null.
     */
    private static Activity unityActivity;

    /**
     * 플러그인 초기화
     *
     * @param activity 유니티 액티비티
     */
    public static void initialize(Activity activity) {
        // Assigned before the helpers run, so the plugin counts as initialized even if a later
        // setup call throws out of this method.
        unityActivity = activity;

        // BleUnityBridge 초기화
        BleUnityBridge.initialize(activity);

        FirestoreUtils.initializeFirebase(activity);

        Log.d(TAG, "BleUnityPlugin 초기화 완료");
    }

    /**
     * 자동 측정 스케줄러 시작
     */
    public static void startScheduler() {
        // Returns without any Unity callback, so the OnSchedulerStarted handler does not fire in
        // this case.
        if (unityActivity == null) {
            Log.e(TAG, "유니티 액티비티가 초기화되지 않았습니다");
            return;
        }

        try {
            // The start time is saved only if this call returns normally; if it throws, the catch
            // sends an error and no timestamp is written.
            BleUnityBridge.startScheduler();
            Log.d(TAG, "자동 측정 스케줄러 시작됨");

            // 스케줄러 시작 시각 저장
            unityActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putLong("scheduler_start_time", System.currentTimeMillis())
                    .apply();

            // 유니티에 시작 이벤트 전달
            UnityPlayer.UnitySendMessage(
                    "BleController",
                    "OnSchedulerStarted",
                    "success");
        } catch (Exception e) {
            // Unity receives "error: " followed by the exception message, which becomes "error:
            // null" when the exception has no message.
            Log.e(TAG, "스케줄러 시작 예외", e);

            // 실패 콜백
            UnityPlayer.UnitySendMessage(
                    "BleController",
                    "OnSchedulerStarted",
                    "error: " + e.getMessage());
        }
    }

    /**
     * 자동 측정 스케줄러 중지
     */
    public static void stopScheduler() {
        if (unityActivity == null) {
            Log.e(TAG, "유니티 액티비티가 초기화되지 않았습니다");
            return;
        }

        try {
            // Nothing is written to preferences on stop, so scheduler_start_time keeps the last
            // start value.
            BleUnityBridge.stopScheduler();
            Log.d(TAG, "자동 측정 스케줄러 중지됨");

            // 성공 콜백
            UnityPlayer.UnitySendMessage(
                    "BleController",
                    "OnSchedulerStopped",
                    "success");
        } catch (Exception e) {
            Log.e(TAG, "스케줄러 중지 예외", e);

            // 실패 콜백
            UnityPlayer.UnitySendMessage(
                    "BleController",
                    "OnSchedulerStopped",
                    "error: " + e.getMessage());
        }
    }

    /**
     * 스케줄러 활성 상태 확인
     *
     * @return 스케줄러 활성화 여부
     */
    public static boolean isSchedulerActive() {
        // Delegates without the activity check, so it can be called before initialize.
        return BleUnityBridge.isSchedulerActive();
    }

    /**
     * 마지막 측정 결과 데이터 가져오기
     * 
     * @return 마지막 측정 결과 문자열
     */
    public static String getLastMeasurementData() {
        return BleUnityBridge.getLastMeasurementData();
    }

    /**
     * 수동 측정 시작
     * 
     * @param type 측정 타입
     */
    public static void startManualMeasurement(int type) {
        // Unlike the scheduler guards, this path reports the failure to MeasureController, so the
        // Unity side always hears back.
        if (unityActivity == null) {
            Log.e(TAG, "유니티 액티비티가 초기화되지 않았습니다");
            // 유니티에 실패 메시지 전송
            UnityPlayer.UnitySendMessage(
                    "MeasureController",
                    "OnMeasurementFailed",
                    "초기화되지 않음");
            return;
        }

        // BleConnectHelper 직접 사용
        BleConnectHelper bleConnectHelper = BleApplication.getBleConnectHelper();
        // A missing helper and a disconnected device send the same failure message, and no command
        // is sent in either case.
        if (bleConnectHelper == null || !bleConnectHelper.isConnected()) {
            Log.e(TAG, "BLE 연결되지 않음");
            UnityPlayer.UnitySendMessage(
                    "MeasureController",
                    "OnMeasurementFailed",
                    "기기가 연결되지 않음");
            return;
        }

        try {
            // 측정 시작
            bleConnectHelper.setHandleTest(type, 1);

            // 결과 콜백 설정 (람다 대신 익명 클래스 사용)
            bleConnectHelper.listenHandleTestResult(new BleCallBack<HandleTestResultBean>() {
                @Override
                public void result(HandleTestResultBean data) {
                    // A null result is dropped without notifying Unity.
                    if (data == null)
                        return;

                    // For example, type 1 with status 0, data 72, extData 0 and timestamp 12345
                    // yields {"type":1,"status":0,"data":72,"extData":0,"timestamp":12345}.
                    String json = String.format(
                            "{\"type\":%d,\"status\":%d,\"data\":%d,\"extData\":%d,\"timestamp\":%d}",
                            type,
                            data.getStatus(),
                            data.getData(),
                            data.getExtData(),
                            data.getTimestamp());

                    Log.d(TAG, "측정 결과: " + json);

                    // 유니티에 결과 전송
                    UnityPlayer.UnitySendMessage(
                            "MeasureController",
                            "OnMeasurementResult",
                            json);
                }
            });

            Log.d(TAG, "수동 측정 시작 성공 (타입: " + type + ")");
        } catch (Exception e) {
            // Failures here use the Korean error prefix on MeasureController, not the "error: "
            // prefix used for BleController.
            Log.e(TAG, "수동 측정 시작 예외", e);

            // 유니티에 실패 메시지 전송
            UnityPlayer.UnitySendMessage(
                    "MeasureController",
                    "OnMeasurementFailed",
                    "오류: " + e.getMessage());
        }
    }

    /**
     * 수동 측정 중지
     * 
     * @param type 측정 타입
     */
    public static void stopManualMeasurement(int type) {
        if (unityActivity == null) {
            Log.e(TAG, "유니티 액티비티가 초기화되지 않았습니다");
            return;
        }

        // BleConnectHelper 직접 사용
        BleConnectHelper bleConnectHelper = BleApplication.getBleConnectHelper();
        // Only null is checked here, not the connection, so the stop command is sent even when
        // isConnected would be false.
        if (bleConnectHelper == null) {
            Log.e(TAG, "BleConnectHelper가 초기화되지 않았습니다");
            return;
        }

        try {
            // 측정 중지
            bleConnectHelper.setHandleTest(type, 0);
            Log.d(TAG, "수동 측정 중지 (타입: " + type + ")");
        } catch (Exception e) {
            Log.e(TAG, "수동 측정 중지 예외", e);
        }
    }

    /**
     * 디바이스 정보 설정
     *
     * @param macAddress 디바이스 MAC 주소
     * @param userID     사용자 ID
     * @param deviceType 디바이스 타입
     */
    public static void setDeviceInfo(String macAddress, String userID, String deviceType) {
        if (unityActivity == null) {
            Log.e(TAG, "유니티 액티비티가 초기화되지 않았습니다");
            return;
        }

        // 설정 저장
        unityActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString("device_mac_addres", macAddress)
                .putString("user_id", userID)
                .putString("device_type", deviceType)
                .apply();

        Log.d(TAG, "디바이스 정보 저장: MAC=" + macAddress + ", 사용자 ID=" + userID);
    }

    /**
     * Does nothing, and logs nothing, before initialize. The flag is written on every call, but
     * only a switch to foreground sends the force-stop intent. Going to background changes nothing
     * except the stored flag.
     */
    public static void SetAppForegroundState(boolean isForeground) {
        if (unityActivity != null) {
            // SharedPreferences에 상태 저장
            unityActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("is_app_foreground", isForeground)
                    .apply();

            if (isForeground) {
                // 전경 상태로 전환되면 백그라운드 서비스에 측정 강제 중지 요청
                Intent stopIntent = new Intent(unityActivity, BleBackgroundService.class);
                stopIntent.setAction("com.jalvemex.ringmacplugin.ACTION_FORCE_STOP_MEASUREMENT");
                unityActivity.startService(stopIntent);
            }
        }
    }

    /**
     * 즉시 측정 서비스 시작
     * 스케줄러 방식이 아닌 즉시 측정 방식으로 서비스를 시작합니다.
     */
    public static void startImmediateMeasurement() {
        // The error is reported to Unity as well as logged, because the caller waits for
        // OnImmediateMeasurementStarted.
        if (unityActivity == null) {
            Log.e(TAG, "유니티 액티비티가 초기화되지 않았습니다");
            UnityPlayer.UnitySendMessage(
                    "BleController",
                    "OnImmediateMeasurementStarted",
                    "error: 초기화되지 않음");
            return;
        }

        // 즉시 측정 서비스 시작
        Intent intent = new Intent(unityActivity, BleBackgroundService.class);
        intent.setAction("com.jalvemex.ringmacplugin.ACTION_START_MEASUREMENT");

        try {
            // "success" only means startService returned without throwing, not that a measurement
            // has run.
            unityActivity.startService(intent);
            Log.d(TAG, "즉시 측정 서비스 시작");

            // 성공 콜백
            UnityPlayer.UnitySendMessage(
                    "BleController",
                    "OnImmediateMeasurementStarted",
                    "success");
        } catch (Exception e) {
            Log.e(TAG, "즉시 측정 시작 예외", e);

            // 실패 콜백
            UnityPlayer.UnitySendMessage(
                    "BleController",
                    "OnImmediateMeasurementStarted",
                    "error: " + e.getMessage());
        }
    }

    /**
     * 배터리 상태 요청
     * 연결된 디바이스의 배터리 잔량을 요청합니다
     */
    public static void requestBatteryLevel() {
        // Needs no initialize call, since it uses only the BLE helper.
        BleConnectHelper bleConnectHelper = BleApplication.getBleConnectHelper();
        if (bleConnectHelper == null || !bleConnectHelper.isConnected()) {
            UnityPlayer.UnitySendMessage(
                    "BleController",
                    "OnBatteryLevelResult",
                    "error: 연결되지 않음");
            return;
        }

        try {
            // 콜백 등록
            bleConnectHelper.getBatteryLevel(new BleCallBack<Integer>() {
                @Override
                public void result(Integer batteryLevel) {
                    Log.d(TAG, "배터리 잔량: " + batteryLevel + "%");
                    // String.valueOf turns 85 into "85" and a null Integer into "null", so the
                    // Unity side receives either a number string or "error: ..." text.
                    UnityPlayer.UnitySendMessage(
                            "BleController",
                            "OnBatteryLevelResult",
                            String.valueOf(batteryLevel));
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "배터리 잔량 요청 예외", e);
            UnityPlayer.UnitySendMessage(
                    "BleController",
                    "OnBatteryLevelResult",
                    "error: " + e.getMessage());
        }
    }

    /**
     * Reads last_save_success and last_save_time, which this class never writes. With neither key
     * stored, the result is success false, the failure message and time 0.
     */
    public static String getLastSaveStatus() {
        if (unityActivity == null)
            return "{\"success\":false,\"message\":\"초기화되지 않음\",\"time\":0}";

        SharedPreferences prefs = unityActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean success = prefs.getBoolean("last_save_success", false);
        long time = prefs.getLong("last_save_time", 0);

        // The message depends only on the success flag, so it carries no detail beyond that
        // boolean.
        return String.format("{\"success\":%b,\"message\":\"%s\",\"time\":%d}",
                success, success ? "성공" : "실패", time);
    }
}
