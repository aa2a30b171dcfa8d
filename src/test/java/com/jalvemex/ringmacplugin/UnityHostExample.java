package com.jalvemex.ringmacplugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.QuerySnapshot;
import com.velraro.ble.ring.CssRing;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/**
 * Example that plays Unity's part (Robolectric is the Android host): initializes the plug-in, puts a CSS
 * ring stand-in in reach, measures at once, asks for the battery and prints what Unity receives and what
 * Firestore holds. The ring's MAC and readings come from system properties, e.g.
 * mvn -q -B test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false -Dring.heart=64
 */
public class UnityHostExample extends PluginTest {
    /**
     * A property that is set but is not an integer throws NumberFormatException and fails the run.
     */
    private static int setting(String name, int fallback) {
        return Integer.parseInt(System.getProperty(name, String.valueOf(fallback)));
    }

    @Test
    public void playUnity() throws Exception {
        // Defaults apply when a property is not set, so a bare run still has a ring to find.
        String mac = System.getProperty("ring.mac", "C0:55:00:00:00:01");
        String user = System.getProperty("user.id8", "u1234567");
        Application app = RuntimeEnvironment.getApplication();

        // The phone: Bluetooth on, permissions granted, a last known GPS location.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Given as GPS, so the location stub returns it without falling back to the network
        // provider.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(37.5665);
        location.setLongitude(126.978);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        // 1. Unity's activity starts the plug-in.
        BleUnityPlugin.initialize(Robolectric.buildActivity(Activity.class).setup().get());

        // 2. The ring in reach, the app's pulse-wave table and the user's document on the server.
        new CssRing(mac).reading(0, setting("ring.heart", 72)).reading(1, setting("ring.spo2", 98))
                .reading(2, setting("ring.systolic", 118), setting("ring.diastolic", 76))
                .reading(3, setting("ring.temperature", 365)).reading(5, setting("ring.hrv", 45))
                .battery(setting("ring.battery", 87));
        // Written before any Unity call, so the table is on disk before measuring begins.
        Files.write(new File(app.getExternalFilesDir(null), "twosmacpa.json").toPath(),
                "{\"Twosmacpa\":[{\"RingNo\":1,\"RingPoint\":222442,\"Point1\":80,\"Macpa1\":\"활맥파\"}]}"
                        .getBytes(StandardCharsets.UTF_8));
        FirebaseFirestore.getInstance().collection("users").document("doc1")
                .set(Collections.singletonMap("userId8", user));

        // 3. Unity's calls; Android starts the service that startImmediateMeasurement asked for.
        BleUnityPlugin.setDeviceInfo(mac, user, "CSS");
        BleUnityPlugin.startImmediateMeasurement();
        // getNextStartedService gives null if startImmediateMeasurement recorded no start request.
        Robolectric.buildService(BleBackgroundService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // The measurement gets 5 seconds before the battery request, then a minute for both to
        // finish.
        idleFor(5_000);
        BleUnityPlugin.requestBatteryLevel();
        idleFor(60_000);

        // 4. What Unity reads back and what Firestore holds.
        System.out.println("getLastMeasurementData: " + BleUnityPlugin.getLastMeasurementData());
        System.out.println("getLastSaveStatus: " + BleUnityPlugin.getLastSaveStatus());
        Task<QuerySnapshot> records = FirebaseFirestore.getInstance().collection("users").document("doc1")
                .collection("measurements").get();
        // Lets queued work run before getResult, which throws if the task has not completed yet.
        idle();
        for (DocumentSnapshot record : records.getResult().getDocuments()) {
            // Each record's field map is printed as JSON.
            System.out.println("Firestore users/doc1/measurements/" + record.getId() + ": " + new JSONObject(record.getData()));
        }
    }
}
