/*
 * Drives the scheduler through the static BleUnityPlugin calls Unity makes, and checks the results
 * in Robolectric's shadow AlarmManager, shared preferences and started services. The first test
 * initializes with a set-up activity and starts the scheduler. It then checks the repeating alarm
 * and BleAlarmManager's next-trigger arithmetic, fires the alarm into the service, stops the
 * scheduler, and expects everything cleared and two Unity messages in order. The second test
 * expects start and stop before initialize to do nothing.
 */
package com.jalvemex.ringmacplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;

/** Plug-in start and the measurement scheduler, through BleUnityPlugin as Unity calls it. */
public class SchedulerTest extends PluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void schedulerStartsTheServiceEachIntervalAndStops() throws Exception {
        BleUnityPlugin.initialize(Robolectric.buildActivity(Activity.class).setup().get());
        BleUnityPlugin.startScheduler();

        // The shadow returns the earliest registered alarm; null here would mean startScheduler
        // registered none.
        ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(BleAlarmManager.MEASUREMENT_INTERVAL_MS, alarm.getIntervalMs());
        assertTrue(BleUnityPlugin.isSchedulerActive());
        assertEquals(alarm.getTriggerAtMs(), BleAlarmManager.getNextScheduledAlarm(app));
        assertTrue(app.getSharedPreferences("BleSchedulerPrefs", Context.MODE_PRIVATE).getLong("scheduler_start_time", 0) > 0);

        // After alarms have fired the next trigger still follows the interval, with nothing rescheduling it.
        long interval = BleAlarmManager.MEASUREMENT_INTERVAL_MS;
        // This puts the first trigger two and a half intervals in the past. With a 60 000 ms
        // interval it is now − 150 000, so triggers fell at now − 90 000 and now − 30 000, and the
        // next is expected at firstTrigger + 3 × interval = now + 30 000.
        long firstTrigger = System.currentTimeMillis() - 2 * interval - interval / 2;
        app.getSharedPreferences("BleSchedulerPrefs", Context.MODE_PRIVATE).edit()
                .putLong("scheduler_first_trigger_time", firstTrigger).commit();
        assertEquals(firstTrigger + 3 * interval, BleAlarmManager.getNextScheduledAlarm(app));

        // The alarm starts the service with the measurement action; with a scheduler on it runs in front.
        alarm.operation.send();
        // Sending the PendingIntent by hand plays the alarm going off. Robolectric only records
        // the startService call, so the service is built and started below.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BleBackgroundService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.jalvemex.ringmacplugin.ACTION_START_MEASUREMENT", started.getAction());
        ServiceController<BleBackgroundService> service =
                Robolectric.buildService(BleBackgroundService.class, started).create().startCommand(0, 1);
        // A foreground notification and no stopSelf show the service kept running instead of
        // ending at once.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        BleUnityPlugin.stopScheduler();
        assertEquals(null, shadowOf(alarmManager).getNextScheduledAlarm());
        assertFalse(BleUnityPlugin.isSchedulerActive());
        // After stop, the helper reports 0 in place of a trigger time.
        assertEquals(0, BleAlarmManager.getNextScheduledAlarm(app));
        assertEquals(Arrays.asList(
                "UnitySendMessage BleController.OnSchedulerStarted \"success\"",
                "UnitySendMessage BleController.OnSchedulerStopped \"success\""), UnityPlayer.messages);
    }

    @Test
    public void nothingBeforeInitialize() {
        BleUnityPlugin.startScheduler();
        BleUnityPlugin.stopScheduler();

        assertEquals(null, shadowOf(alarmManager).getNextScheduledAlarm());
        assertFalse(BleUnityPlugin.isSchedulerActive());
        // Before initialize, the last measurement reads as an empty string, not null.
        assertEquals("", BleUnityPlugin.getLastMeasurementData());
        assertTrue(UnityPlayer.messages.isEmpty());
    }
}
