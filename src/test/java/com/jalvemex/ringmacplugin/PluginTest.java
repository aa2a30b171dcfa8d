/*
 * Shared base for the plug-in's Robolectric tests, running every subclass with
 * RobolectricTestRunner. Tests move the paused main looper with idle(), which runs tasks already
 * due, and idleFor(), which moves the clock forward and runs what falls due on the way. After each
 * test the listed static fields are nulled through reflection and the Unity message list is
 * emptied. logged() lets tests check the background service's log output.
 */
package com.jalvemex.ringmacplugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Base of the Robolectric tests. Robolectric keeps static state between tests, so the
 * singletons that the plug-in and the stand-ins hold are cleared after each test: the next test's
 * Application then initializes them anew, as a fresh process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTest {
    /**
     * Pairs of class name and static field name; each field is set to null after every test.
     */
    private static final String[][] SINGLETONS = {
            {"com.velraro.ble.BleApplication", "bleApplication"},
            {"com.velraro.ble.BleApplication", "bleConnectHelper"},
            {"com.jalvemex.ringmacplugin.BleUnityPlugin", "unityActivity"},
            {"com.jalvemex.ringmacplugin.BleUnityBridge", "appContext"},
            {"com.jalvemex.ringmacplugin.QCWearableBridge", "instance"},
            {"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance"},
            {"com.google.firebase.FirebaseApp", "instance"},
            {"com.google.firebase.firestore.FirebaseFirestore", "instance"},
            {"com.google.firebase.database.FirebaseDatabase", "instance"},
            {"com.lanriren.ble.base.QringRing", "inReach"},
            {"com.lanriren.ble.base.bluetooth.BleOperateManager", "instance"},
            {"com.lanriren.ble.base.bluetooth.DeviceManager", "instance"},
            {"com.lanriren.ble.base.communication.DfuHandle", "instance"},
            {"com.lanriren.ble.base.communication.LargeDataHandler", "instance"},
    };

    @After
    public void clearSingletons() throws Exception {
        // Runs tasks the test left queued while the singletons are still set.
        idle();
        for (String[] singleton : SINGLETONS) {
            // A class or field that cannot be found throws here and fails the teardown; the field
            // must be static, since set(null, ...) has no instance to write.
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // UnityPlayer.messages collects messages sent to Unity, which tests check with contains,
        // so it is emptied to keep one test's messages out of the next.
        UnityPlayer.messages.clear();
    }

    /** Whether the background service logged this message. */
    protected static boolean logged(String message) {
        // Matches the whole message text exactly, only among entries logged under the
        // BleBackgroundService tag.
        return ShadowLog.getLogsForTag("BleBackgroundService").stream().anyMatch(item -> item.msg.equals(message));
    }

    protected static void idle() {
        // Runs what is due now without moving the clock; idleFor below moves it by the given time
        // and runs every task falling due within it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
