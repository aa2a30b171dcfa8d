/*
 * Schedules an hourly wake-up alarm that starts BleBackgroundService with the measurement action
 * as a foreground service, and cancels that alarm again. startScheduler stores the first trigger
 * time in preferences and stopScheduler removes it. getNextScheduledAlarm therefore derives the
 * coming alarm from that stored time alone. Both scheduling calls build their PendingIntent
 * through the same helper, which is what lets the cancel match the alarm that was set.
 */
package com.jalvemex.ringmacplugin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * 자동 측정 알람 관리: 반복 알람이 BleBackgroundService를 측정 액션으로 시작합니다.
 */
public class BleAlarmManager {
    private static final String TAG = "BleAlarmManager";
    private static final String PREFS_NAME = "BleSchedulerPrefs";
    private static final String KEY_FIRST_TRIGGER_TIME = "scheduler_first_trigger_time";
    private static final String ACTION_START_MEASUREMENT = "com.jalvemex.ringmacplugin.ACTION_START_MEASUREMENT";

    // 측정 주기 (1시간)
    public static final long MEASUREMENT_INTERVAL_MS = 60 * 60 * 1000L;

    // 반복 알람 설정
    public static void startScheduler(Context context) {
        // The first run fires one full interval from now, not immediately.
        long firstTrigger = System.currentTimeMillis() + MEASUREMENT_INTERVAL_MS;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstTrigger, MEASUREMENT_INTERVAL_MS,
                createPendingIntent(context));

        getPrefs(context).edit().putLong(KEY_FIRST_TRIGGER_TIME, firstTrigger).apply();
        Log.d(TAG, "반복 알람 설정: 첫 측정 " + firstTrigger + ", 주기 " + MEASUREMENT_INTERVAL_MS + "ms");
    }

    // 반복 알람 취소
    public static void stopScheduler(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createPendingIntent(context);
        // The cancel finds the alarm because createPendingIntent rebuilds an equal intent with the
        // same request code 0. Cancelling the PendingIntent itself then removes it from the system
        // as well.
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();

        getPrefs(context).edit().remove(KEY_FIRST_TRIGGER_TIME).apply();
        Log.d(TAG, "반복 알람 취소");
    }

    /**
     * 다음 알람 시각: 저장된 첫 알람 시각과 주기로 계산한, 아직 오지 않은 시각. 스케줄러가 없으면 0.
     */
    public static long getNextScheduledAlarm(Context context) {
        long firstTrigger = getPrefs(context).getLong(KEY_FIRST_TRIGGER_TIME, 0);
        if (firstTrigger == 0) {
            return 0;
        }
        long now = System.currentTimeMillis();
        if (firstTrigger > now) {
            return firstTrigger;
        }
        // Example: first trigger 1,000,000 ms and now 8,500,000 ms. Then 7,500,000 / 3,600,000 = 2
        // whole intervals, plus 1 gives 3, so the result is 1,000,000 + 10,800,000 = 11,800,000,
        // the first slot after now.
        long passedIntervals = (now - firstTrigger) / MEASUREMENT_INTERVAL_MS + 1;
        return firstTrigger + passedIntervals * MEASUREMENT_INTERVAL_MS;
    }

    private static PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(context, BleBackgroundService.class);
        intent.setAction(ACTION_START_MEASUREMENT);
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent. With
        // getForegroundService, the started service must call startForeground promptly.
        return PendingIntent.getForegroundService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
