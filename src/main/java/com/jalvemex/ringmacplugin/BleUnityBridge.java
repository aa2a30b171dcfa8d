/*
 * Static entry points that hand a stored application context to BleAlarmManager and read the last
 * measurement string from the shared scheduler preferences. initialize must run first, because
 * appContext is null until then.
 */
package com.jalvemex.ringmacplugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * BleUnityPlugin이 사용하는 스케줄러 및 측정 결과 브릿지
 */
public class BleUnityBridge {
    private static final String TAG = "BleUnityBridge";
    private static final String PREFS_NAME = "BleSchedulerPrefs";

    private static Context appContext;

    public static void initialize(Activity activity) {
        appContext = activity.getApplicationContext();
        Log.d(TAG, "BleUnityBridge 초기화 완료");
    }

    public static void startScheduler() {
        BleAlarmManager.startScheduler(appContext);
    }

    public static void stopScheduler() {
        BleAlarmManager.stopScheduler(appContext);
    }

    /**
     * getNextScheduledAlarm returns either 0 or a time after now. So this is true exactly when a
     * first trigger time is stored.
     */
    public static boolean isSchedulerActive() {
        return appContext != null
                && BleAlarmManager.getNextScheduledAlarm(appContext) > System.currentTimeMillis();
    }

    public static String getLastMeasurementData() {
        if (appContext == null) {
            return "";
        }
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("last_measurement_data", "");
    }
}
