/*
 * Robolectric tests of EmergencyActivity, each starting it with a fixed message and one boolean
 * extra while the keyguard is locked and the siren resource is registered with ShadowMediaPlayer.
 * The first test checks the alarm state the screen sets up (looping siren, vibration, alarm stream
 * at maximum) and what cancelling restores. The second follows the call button through the
 * CALL_PHONE permission request, ending in either the dialer or a direct call to the saved number.
 * The third checks that the immediate-call extra places the call once half a second has passed.
 */
package com.jalvemex.ringmacplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.TextView;

import com.jalvemex.unityfcmplugin.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The full-screen emergency screen. */
public class EmergencyActivityTest extends PluginTest {
    /**
     * Used both for system services and for the shared preferences file that holds the emergency
     * number.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener, so index 0 is the first MediaPlayer the activity created
     * during the test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /** The alarm finds the phone locked (Robolectric's unlocked keyguard calls the null dismiss callback). */
    @Before
    public void lockedPhoneAndSirenSource() {
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        Uri siren = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.siren);
        // Gives the siren URI a 100 ms clip with no preparation delay, so the player the activity
        // opens on that URI can be prepared and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, siren), new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * setup() takes the activity through create, start and resume, and idle() then runs whatever
     * those steps posted, so assertions see the settled screen.
     */
    private EmergencyActivity start(String extra, boolean value) {
        Intent intent = new Intent(app, EmergencyActivity.class).putExtra("message", "응급 상황 감지: 테스트 신호")
                .putExtra(extra, value);
        EmergencyActivity activity = Robolectric.buildActivity(EmergencyActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Reduces an intent to "action data", or null, so one string comparison checks both; a DIAL
     * intent with an empty number gives "android.intent.action.DIAL tel:".
     */
    private static String started(Intent intent) {
        return intent == null ? null : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void showsTheMessageWithSirenAndVibrationAndCancelRestoresTheVolume() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The alarm stream at 2 and music at 3 are set before start so that cancelling can be
        // shown to put back these exact values after the screen raised the alarm stream.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        Vibrator vibrator = app.getSystemService(Vibrator.class);

        EmergencyActivity activity = start("hasAutoCall", true);

        assertEquals("응급 상황 감지: 테스트 신호",
                ((TextView) activity.findViewById(R.id.emergency_message)).getText().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertTrue(players.get(0).isLooping());
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // The started-service queue is read in order: this first EMERGENCY_INTERACTION comes from
        // starting the screen, and the two after the click come from cancelling.
        assertEquals("EMERGENCY_INTERACTION", shadowOf(app).getNextStartedService().getAction());

        activity.findViewById(R.id.btn_cancel).performClick();

        // END is the shadow state after release(), not just after stop.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.isFinishing());
        assertEquals("EMERGENCY_INTERACTION", shadowOf(app).getNextStartedService().getAction());
        assertEquals("STOP_ALARM_SOUND", shadowOf(app).getNextStartedService().getAction());
        // Cancelling must not open the dialer or start a call.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void callAsksForThePermissionDialsWhenRefusedAndCallsTheSavedNumberWhenGranted() {
        // No number saved: the dialer opens empty.
        EmergencyActivity refused = start("hasAutoCall", false);
        refused.findViewById(R.id.btn_emergency_call).performClick();

        // CALL_PHONE is not granted here, so the click asks for it with request code 1 instead of
        // calling.
        ShadowActivity.PermissionsRequest request = shadowOf(refused).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        // Robolectric records the permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(refused).getNextStartedActivity().getAction());
        // The screen waits for the answer: a finishing activity would get none.
        assertFalse(refused.isFinishing());
        // Delivers a denial for the same request code, which makes the screen open the dialer with
        // no number and finish.
        refused.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("android.intent.action.DIAL tel:", started(shadowOf(refused).getNextStartedActivity()));
        assertTrue(refused.isFinishing());

        // The number is read from this preferences file and key; with it saved and the permission
        // granted, a fresh screen calls straight away.
        app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", 0).edit()
                .putString("PersistentInputField_1", "01055556666").commit();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        EmergencyActivity granted = start("hasAutoCall", false);
        granted.findViewById(R.id.btn_emergency_call).performClick();

        assertTrue(granted.isFinishing());
        assertEquals("android.intent.action.CALL tel:01055556666", started(shadowOf(granted).getNextStartedActivity()));
    }

    @Test
    public void shouldCallImmediatelyCallsAfterHalfASecond() {
        app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", 0).edit()
                .putString("PersistentInputField_1", "01055556666").commit();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        EmergencyActivity activity = start("shouldCallImmediately", true);

        // start() has already idled; 400 ms more together with the frames setup advanced still
        // stays under half a second, and the next 100 ms crosses it.
        idleFor(400); // setup itself moves the clock a few frames on
        // peek leaves the queue untouched, so the later get still sees the call if it was started.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        idleFor(100);
        assertEquals("android.intent.action.CALL tel:01055556666", started(shadowOf(activity).getNextStartedActivity()));
        assertTrue(activity.isFinishing());
    }
}
