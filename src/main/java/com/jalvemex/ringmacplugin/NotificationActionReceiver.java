/*
 * Handles the CANCEL_EMERGENCY notification action. It tells BleBackgroundService about the user
 * interaction, dismisses the notification and asks the service to stop the alarm sound. Other
 * actions are ignored.
 */
package com.jalvemex.ringmacplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

public class NotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("CANCEL_EMERGENCY".equals(intent.getAction())) {
            // EMERGENCY_INTERACTION 신호를 서비스로 전송
            Intent serviceIntent = new Intent(context, BleBackgroundService.class);
            serviceIntent.setAction("EMERGENCY_INTERACTION");
            context.startService(serviceIntent);

            // 알림 취소 - 전달된 알림 ID를 사용
            int notificationId = intent.getIntExtra("notificationId", 0);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.cancel(notificationId);

            // 알람 소리 중지 요청을 서비스로 전송
            Intent stopAlarmIntent = new Intent(context, BleBackgroundService.class);
            stopAlarmIntent.setAction("STOP_ALARM_SOUND");
            context.startService(stopAlarmIntent);
        }
    }
}
