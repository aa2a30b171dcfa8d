/*
 * Robolectric tests of the emergency path in BleBackgroundService, driven by a measurement run on
 * a CSS ring whose heart-rate reading decides whether the values are dangerous. A dangerous run
 * must start the siren player and post notification 911, whose full-screen intent opens
 * EmergencyActivity with a message naming the finding. Ten seconds after the alarm the service
 * texts the saved number and posts 912, or posts 913 when SEND_SMS is missing, and sends nothing
 * when no number is saved. The cancel action of 911 stops the siren and the pending text, and a
 * normal run ends with the service stopping itself.
 */
package com.jalvemex.ringmacplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.SmsManager;

import com.jalvemex.unityfcmplugin.R;
import com.velraro.ble.ring.CssRing;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** A background measurement with dangerous values raises the emergency alarm. */
public class EmergencyAlarmTest extends PluginTest {
    /**
     * The same address goes to setDeviceInfo and to the CssRing readings, so the service measures
     * the ring the test configured.
     */
    private static final String MAC = "C0:55:00:00:00:09";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Polled by measure() to see whether the run is still active and whether the alarm has shown.
     */
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Built the same way as the siren URI the service opens, so the player's data source can be
     * compared with it.
     */
    private final Uri siren = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.siren);

    @Before
    public void setUp() {
        // Bluetooth is switched on and the scan, connect, location and notification permissions
        // are granted for every test; SEND_SMS is granted only where a text is expected.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // An hour long: Robolectric's looping player spins forever once a short clip wraps while the test idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, siren), new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The plug-in is initialized with a plain started activity, then pointed at the CSS ring
        // and user id.
        BleUnityPlugin.initialize(Robolectric.buildActivity(Activity.class).setup().get());
        BleUnityPlugin.setDeviceInfo(MAC, "u1234567", "CSS");
    }

    /**
     * Saves the emergency number and runs a background measurement on a CSS ring (heart rate as given, SpO2 98,
     * 118/76, 36.5 degrees, HRV 45) until alarm 911 shows or the run has ended.
     */
    private ServiceController<BleBackgroundService> measure(int heartRate, String number) {
        app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", 0).edit()
                .putString("PersistentInputField_1", number).commit();
        // Type 0 carries the heart rate under test: 45 raises the alarm and 72 does not; the other
        // readings stay fixed.
        new CssRing(MAC).reading(0, heartRate).reading(1, 98).reading(2, 118, 76).reading(3, 365).reading(5, 45);
        Intent start = new Intent(app, BleBackgroundService.class)
                .setAction("com.jalvemex.ringmacplugin.ACTION_START_MEASUREMENT");
        ServiceController<BleBackgroundService> service = Robolectric.buildService(BleBackgroundService.class, start)
                .create().startCommand(0, 1);
        // At most 240 steps of 250 ms, so 60 s of clock; the loop stops as soon as no notification
        // is active or 911 exists.
        for (int i = 0; i < 240 && notifications.getActiveNotifications().length > 0
                && shadowOf(notifications).getNotification(911) == null; i++) {
            idleFor(250);
        }
        return service;
    }

    /**
     * Records the parameters of the last text sent through the default SmsManager, or null when
     * none was sent.
     */
    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    /**
     * Returns the intent a PendingIntent was built with, so its target and extras can be checked.
     */
    private static Intent saved(android.app.PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    @Test
    public void dangerousValuesSoundTheSirenShowTheAlarmAndTextTheNumberAfterTenSeconds() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        measure(45, "01077778888");

        assertEquals(DataSource.toDataSource(app, siren), shadowOf(players.get(0)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        Notification alarm = shadowOf(notifications).getNotification(911);
        // The action order matters: index 0 is the cancel action that the cancel test fires.
        assertEquals("취소", alarm.actions[0].title.toString());
        assertEquals("응급 전화", alarm.actions[1].title.toString());
        Intent screen = saved(alarm.fullScreenIntent);
        assertEquals(EmergencyActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getStringExtra("message").contains("심박수 저하(45회/분)"));

        // measure() returns within 250 ms of the alarm, so the text due 10 s after it must still
        // be unsent 9,700 ms later and sent by 10,000 ms.
        idleFor(9_700);
        assertNull(sms().getLastSentTextMessageParams());
        idleFor(300);
        assertEquals("01077778888", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("[링맥] 사용자가 응급 상황입니다.", sms().getLastSentTextMessageParams().getText());
        // 912 is posted once the text has gone out.
        assertNotNull(shadowOf(notifications).getNotification(912));
    }

    @Test
    public void cancelFromTheNotificationStopsTheSirenAndTheText() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        ServiceController<BleBackgroundService> service = measure(45, "01077778888");
        // Drops the services recorded during the run, so the next two reads return what the cancel
        // action started.
        shadowOf(app).clearStartedServices();

        // actions[0] is the cancel action; sending its PendingIntent acts like tapping it.
        shadowOf(notifications).getNotification(911).actions[0].actionIntent.send();
        idle();

        assertNull(shadowOf(notifications).getNotification(911));
        Intent interaction = shadowOf(app).getNextStartedService();
        Intent stopAlarm = shadowOf(app).getNextStartedService();
        assertEquals("EMERGENCY_INTERACTION", interaction.getAction());
        assertEquals("STOP_ALARM_SOUND", stopAlarm.getAction());
        // Robolectric only records startService calls, so the test delivers both intents to the
        // running service itself, in their recorded order, with start ids 2 and 3.
        service.withIntent(interaction).startCommand(0, 2).withIntent(stopAlarm).startCommand(0, 3);
        // 20 s is twice the text delay, so a text that survived the cancel would have been sent by
        // now.
        idleFor(20_000);

        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertNull(sms().getLastSentTextMessageParams());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void testNumberRaisesTheAlarmAndWithoutSmsPermissionAsksForIt() {
        // Heart rate 72 is normal here, so the alarm and its fixed test message come from this
        // saved number alone; SEND_SMS is not granted in this test.
        measure(72, "01000000000");

        Intent screen = saved(shadowOf(notifications).getNotification(911).fullScreenIntent);
        assertEquals("응급 상황 감지: 테스트 신호 - 즉시 의료진 상담 필요", screen.getStringExtra("message"));
        idleFor(10_000);
        assertNull(sms().getLastSentTextMessageParams());
        // Without SEND_SMS no text goes out and 913 is posted instead.
        assertNotNull(shadowOf(notifications).getNotification(913));
    }

    @Test
    public void withoutASavedNumberNoTextIsSent() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // SEND_SMS is granted but the saved number is empty.
        measure(45, "");

        assertNotNull(shadowOf(notifications).getNotification(911));
        idleFor(10_000);
        assertNull(sms().getLastSentTextMessageParams());
        // With no number, neither a text nor the 912 notification appears.
        assertNull(shadowOf(notifications).getNotification(912));
    }

    @Test
    public void normalValuesRaiseNothing() {
        // Heart rate 72 with a real number: no alarm, no player created, and the run ends by
        // stopping the service.
        ServiceController<BleBackgroundService> service = measure(72, "01077778888");

        assertNull(shadowOf(notifications).getNotification(911));
        assertTrue(players.isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
