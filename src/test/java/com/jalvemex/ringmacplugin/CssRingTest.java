/*
 * Robolectric tests of the CSS ring path: BleUnityPlugin calls go through the shared
 * BleConnectHelper to a CssRing whose readings, battery, reach, failures and advertised name each
 * test sets, and whose received commands it records. The tests cover manual measurement and
 * battery, both reported to Unity through UnityPlayer.messages, and the connection events. They
 * also cover background runs of BleBackgroundService that measure all five types, save to
 * Firestore and disconnect, plus the connect retry, the stop on coming to the foreground, and
 * remote requests that are completed, rejected or failed. Time advances only through idle and
 * idleFor, so each test's waits set what has happened by each assertion.
 */
package com.jalvemex.ringmacplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.unity3d.player.UnityPlayer;
import com.velraro.ble.BleApplication;
import com.velraro.ble.helper.BleConnectHelper;
import com.velraro.ble.remote.BleConnectionListener;
import com.velraro.ble.ring.CssRing;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The CSS ring through BleConnectHelper: manual measurement, battery, background runs, remote requests. */
public class CssRingTest extends PluginTest {
    private static final String MAC = "C0:55:00:00:00:01";
    private static final String USER = "u1234567";
    private static final String REQUESTER = "r7654321";
    private static final String START = "com.jalvemex.ringmacplugin.ACTION_START_MEASUREMENT";
    /**
     * Each type is started (01 tt 01) and then stopped (01 tt 00). The order is heart rate 0,
     * blood pressure 2, temperature 3, HRV 5, and SpO2 1 last.
     */
    private static final String FULL_RUN = "[01 00 01, 01 00 00, 01 02 01, 01 02 00, 01 03 01, 01 03 00, "
            + "01 05 01, 01 05 00, 01 01 01, 01 01 00]";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Bluetooth is on and the scan, connect and location permissions are granted, so no test
        // stops at those checks.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // The plugin is initialized with a real, fully set-up activity before each test.
        BleUnityPlugin.initialize(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /** Normal readings: heart 72, SpO2 98, 118/76, 36.5 degrees, HRV 45 (Mtemp 222442). */
    private static CssRing ring() {
        // The two values of type 2 become data and extData, 118 and 76, as the background run's
        // expected list shows.
        return new CssRing(MAC).reading(0, 72).reading(1, 98).reading(2, 118, 76).reading(3, 365).reading(5, 45);
    }

    private static BleConnectHelper connected() {
        // This is the application-wide helper that the plugin also uses, so its state carries into
        // the plugin calls; idle() lets the connection complete.
        BleConnectHelper helper = BleApplication.getBleConnectHelper();
        helper.connection(MAC);
        idle();
        return helper;
    }

    private ServiceController<BleBackgroundService> startImmediate() {
        BleUnityPlugin.startImmediateMeasurement();
        // Under Robolectric, startImmediateMeasurement only records a started service. The service
        // is therefore built from that recorded intent and its first command is run by hand.
        return Robolectric.buildService(BleBackgroundService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private Intent request(String requestKey) {
        return new Intent(app, BleBackgroundService.class).setAction(START).putExtra("requesterId", REQUESTER)
                .putExtra("requestKey", requestKey).putExtra("userId", USER);
    }

    private static void seed(String path, Object... fieldsAndValues) {
        Map<String, Object> data = new HashMap<>();
        // Arguments alternate field and value, and only the first two path segments are used. For
        // example, seed("users/doc1", "userId8", USER) writes {userId8: u1234567} to users/doc1.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            data.put((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        String[] parts = path.split("/");
        FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]).set(data);
    }

    private static Map<String, DocumentSnapshot> docs(String userDoc, String collection) {
        // A null userDoc reads a top-level collection; otherwise the subcollection under
        // users/<userDoc> is read.
        var query = userDoc == null ? FirebaseFirestore.getInstance().collection(collection)
                : FirebaseFirestore.getInstance().collection("users").document(userDoc).collection(collection);
        var task = query.get();
        idle();
        Map<String, DocumentSnapshot> byId = new HashMap<>();
        // Documents are keyed by id, so a request key looks up its own document.
        task.getResult().getDocuments().forEach(doc -> byId.put(doc.getId(), doc));
        return byId;
    }

    /** twosmacpa.json with one row: 222442 is 활맥파 (index 5); GPS last known location; the user's doc. */
    private void prepareSave() throws Exception {
        File json = new File(app.getExternalFilesDir(null), "twosmacpa.json");
        Files.write(json.toPath(), "{\"Twosmacpa\":[{\"RingNo\":1,\"RingPoint\":222442,\"Point1\":80,\"Macpa1\":\"활맥파\"}]}"
                .getBytes(StandardCharsets.UTF_8));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(37.5665);
        location.setLongitude(126.978);
        location.setAccuracy(5f);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // The userId8 field links each user id to its document. The user's own records land under
        // doc1 and the requester's answers under doc2.
        seed("users/doc1", "userId8", USER);
        seed("users/doc2", "userId8", REQUESTER);
    }

    /** "type:data/extData/isRandom" of each measurement. */
    private static String measurements(JSONArray array) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject m = array.getJSONObject(i);
            // Example entry: 2:118/76/false is blood pressure with systolic 118 and diastolic 76,
            // not random.
            out.add(m.getInt("type") + ":" + m.getInt("data") + "/" + m.getInt("extData") + "/" + m.getBoolean("isRandom"));
        }
        return out.toString();
    }

    @Test
    public void manualMeasurementForwardsRingResultsAndStops() {
        CssRing ring = ring();
        connected();

        BleUnityPlugin.startManualMeasurement(0);
        // Waiting one measuring period lets the ring send its progress and then its result before
        // the stop.
        idleFor(CssRing.MEASURING_MS);
        BleUnityPlugin.stopManualMeasurement(0);
        idle();

        // Exactly two messages: status 2 (measuring) with zeros, then status 0 with 72. The stop
        // gets no answer, so nothing follows it.
        assertEquals(2, UnityPlayer.messages.size());
        assertTrue(UnityPlayer.messages.get(0).startsWith(
                "UnitySendMessage MeasureController.OnMeasurementResult \"{\"type\":0,\"status\":2,\"data\":0,\"extData\":0,"));
        assertTrue(UnityPlayer.messages.get(1).startsWith(
                "UnitySendMessage MeasureController.OnMeasurementResult \"{\"type\":0,\"status\":0,\"data\":72,\"extData\":0,"));
        assertEquals("[01 00 01, 01 00 00]", ring.commands.toString());
    }

    @Test
    public void batteryLevelComesFromTheRing() {
        ring().battery(87);
        connected();

        BleUnityPlugin.requestBatteryLevel();
        idle();

        assertEquals(List.of("UnitySendMessage BleController.OnBatteryLevelResult \"87\""), UnityPlayer.messages);
    }

    @Test
    public void ringNotConnectedFailsManualMeasurementAndBattery() {
        new CssRing(MAC).inReach(false);
        connected();

        // With the ring out of reach the connection never comes up. Both calls therefore fail at
        // once, without idling, each with its own message to Unity.
        BleUnityPlugin.startManualMeasurement(0);
        BleUnityPlugin.requestBatteryLevel();

        assertEquals(List.of("UnitySendMessage MeasureController.OnMeasurementFailed \"기기가 연결되지 않음\"",
                "UnitySendMessage BleController.OnBatteryLevelResult \"error: 연결되지 않음\""), UnityPlayer.messages);
    }

    @Test
    public void connectionEventsReachTheListener() {
        List<String> events = new ArrayList<>();
        BleConnectHelper helper = BleApplication.getBleConnectHelper();
        helper.setBleConnectionListener(new BleConnectionListener() {
            public void onConnectionSuccess() { events.add("success " + helper.getConnectionBleMacAddress()); }
            public void onConnectionFail() { events.add("fail"); }
            public void discoveredServices() { events.add("services"); }
            public void disConnection() { events.add("lost"); }
        });

        // A phone reports a connection that never came up as a disconnection with an error status.
        CssRing ring = new CssRing(MAC).inReach(false);
        helper.connection(MAC);
        // Status 133 with STATE_DISCONNECTED while never connected drives the helper's failure
        // branch, which gives fail.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(MAC))
                .simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        ring.inReach(true);
        helper.connection(MAC);
        idle();
        // Losing the ring after its services were set up is reported as lost.
        ring.inReach(false);
        idle();
        // Our own disconnect is not reported.
        ring.inReach(true);
        helper.connection(MAC);
        idle();
        helper.disConnection();
        idle();

        // The third connection reports success and services, but nothing follows the helper's own
        // disconnect.
        assertEquals(List.of("fail", "success " + MAC, "services", "lost", "success " + MAC, "services"), events);
        assertFalse(helper.isConnected());
        assertEquals("", helper.getConnectionBleMacAddress());
    }

    @Test
    public void backgroundRunMeasuresSavesAndDisconnects() throws Exception {
        CssRing ring = ring();
        prepareSave();
        BleUnityPlugin.setDeviceInfo(MAC, USER, "CSS");

        ServiceController<BleBackgroundService> service = startImmediate();
        // Sixty seconds cover a whole run of five types, plus the save and the disconnect.
        idleFor(60_000);

        assertEquals(FULL_RUN, ring.commands.toString());
        JSONObject last = new JSONObject(BleUnityPlugin.getLastMeasurementData());
        // All five readings are real values, so isRandom is false for each.
        assertEquals("[0:72/0/false, 1:98/0/false, 2:118/76/false, 3:365/0/false, 5:45/0/false]",
                measurements(last.getJSONArray("measurements")));
        Map<String, DocumentSnapshot> records = docs("doc1", "measurements");
        assertEquals(1, records.size());
        DocumentSnapshot record = records.values().iterator().next();
        // imageIndex 5 comes from the single twosmacpa.json row written by prepareSave.
        assertEquals(5, record.get("imageIndex"));
        assertEquals(37.5665, (double) ((Map<?, ?>) record.get("location")).get("latitude"), 1e-9);
        assertEquals(5, ((List<?>) record.get("measurements")).size());
        // After saving, the run disconnects the ring and the service stops itself.
        assertFalse(BleApplication.getBleConnectHelper().isConnected());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void scanFindsTheRingByNameAndFailedOrSlowTypesAreRandom() throws Exception {
        // Heart rate still measuring after 3 s (progress at 0 s and 2 s) is stopped once and the run goes on.
        CssRing ring = ring().fail(1).measuringTime(0, 5_000).advertise("MacPa-CSS01");
        // An empty MAC makes the run scan, and the scan finds the ring by its advertised name.
        BleUnityPlugin.setDeviceInfo("", USER, "");

        startImmediate();
        idleFor(60_000);

        assertEquals(FULL_RUN, ring.commands.toString());
        // The device-not-found message must not have been logged.
        assertFalse(logged("작업 완료: 건강 기기를 찾을 수 없습니다"));
        String last = measurements(new JSONObject(BleUnityPlugin.getLastMeasurementData()).getJSONArray("measurements"));
        // The failed SpO2 and the slow heart rate get random values in 95 to 99 and 60 to 89,
        // marked true. The other three types keep their real readings.
        assertTrue(last, last.matches("\\[0:[6-8][0-9]/0/true, 1:9[5-9]/0/true, 2:118/76/false, 3:365/0/false, 5:45/0/false]"));
        // The MAC found by the scan is stored in BleSchedulerPrefs.
        assertEquals(MAC, app.getSharedPreferences("BleSchedulerPrefs", Context.MODE_PRIVATE)
                .getString("device_mac_addres", ""));
    }

    @Test
    public void ringOutOfReachIsRetriedOnceThenTheRunEnds() {
        new CssRing(MAC).inReach(false);
        BleUnityPlugin.setDeviceInfo(MAC, USER, "CSS");

        ServiceController<BleBackgroundService> service = startImmediate();
        // At 30 s the run is still on its retry and has not yet ended.
        idleFor(30_000);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        idleFor(40_000);

        // Two GATT objects exist for the device: the first attempt and exactly one retry.
        assertEquals(2, shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
                .getRemoteDevice(MAC)).getBluetoothGatts().size());
        assertTrue(logged("작업 완료: 디바이스 연결 실패"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // A run that never measured stores no measurement data.
        assertEquals("", BleUnityPlugin.getLastMeasurementData());
    }

    @Test
    public void aRunConnectedOnItsRetryLeavesTheNextRunItsOwnRetry() {
        CssRing ring = ring().inReach(false);
        BleUnityPlugin.setDeviceInfo(MAC, USER, "CSS");
        BleUnityPlugin.startScheduler(); // the service stays up between runs
        ServiceController<BleBackgroundService> service = startImmediate();
        // The ring comes into reach after 31 s, so this run connects only on its retry and then
        // sends the full command list.
        idleFor(31_000);
        ring.inReach(true);
        idleFor(60_000);
        assertEquals(FULL_RUN, ring.commands.toString());

        ring.inReach(false);
        // A second run on the same service, with the ring out of reach again. Its failure appears
        // only after its own retry, between 31 s and 71 s, so the first run's retry did not use up
        // this one's.
        service.withIntent(new Intent(app, BleBackgroundService.class).setAction(START)).startCommand(0, 2);
        idleFor(31_000);
        assertFalse(logged("작업 완료: 디바이스 연결 실패"));
        idleFor(40_000);
        assertTrue(logged("작업 완료: 디바이스 연결 실패"));
    }

    @Test
    public void foregroundStopsARunningMeasurement() {
        CssRing ring = ring();
        BleUnityPlugin.setDeviceInfo(MAC, USER, "CSS");
        ServiceController<BleBackgroundService> service = startImmediate();
        // At 4.5 s the heart rate test has started.
        idleFor(4_500);

        BleUnityPlugin.SetAppForegroundState(true);
        // The foreground switch starts the service again, and the test delivers that intent to the
        // running instance.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        idleFor(60_000);

        // Only heart rate was started; the stop sent on coming to the foreground is its 01 00 00.
        assertEquals("[01 00 01, 01 00 00]", ring.commands.toString());
        assertTrue(logged("작업 완료: 앱이 포그라운드로 전환되어 측정을 중단합니다."));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(BleApplication.getBleConnectHelper().isConnected());
        // The interrupted run saves nothing.
        assertEquals("", BleUnityPlugin.getLastMeasurementData());
    }

    @Test
    public void remoteRequestIsCompletedWithTheResult() throws Exception {
        ring();
        prepareSave();
        // The request document must already exist as pending for the run to update its status.
        seed("measurementRequests/req1", "status", "pending");
        BleUnityPlugin.setDeviceInfo(MAC, USER, "CSS");

        Robolectric.buildService(BleBackgroundService.class, request("req1")).create().startCommand(0, 1);
        idleFor(60_000);

        assertCompleted("req1");
    }

    /** The request is completed and its requester holds the result. */
    private static void assertCompleted(String requestKey) {
        // The request's own document turns to completed, and the requester's doc2 receives the
        // result under the same key.
        assertEquals("completed", docs(null, "measurementRequests").get(requestKey).get("status"));
        DocumentSnapshot result = docs("doc2", "measureRequestResult").get(requestKey);
        assertEquals(true, result.get("success"));
        assertEquals(5, result.get("imageIndex"));
        assertEquals("활맥파", result.get("macpa"));
        assertEquals(5, ((List<?>) result.get("measurements")).size());
    }

    @Test
    public void secondRequestDuringARunIsRejectedAndTheRunningOneCompletes() throws Exception {
        ring();
        prepareSave();
        seed("measurementRequests/req1", "status", "pending");
        seed("measurementRequests/req2", "status", "pending");
        seed("measurementRequests/req3", "status", "pending");
        BleUnityPlugin.setDeviceInfo(MAC, USER, "CSS");

        ServiceController<BleBackgroundService> service =
                Robolectric.buildService(BleBackgroundService.class, request("req1")).create().startCommand(0, 1);
        service.withIntent(request("req3")).startCommand(0, 2); // connected, before measuring
        idleFor(4_500);
        service.withIntent(request("req2")).startCommand(0, 3); // while measuring
        idleFor(60_000);

        // Both later requests are rejected and answered with success false, whether they came
        // before or during measuring.
        for (String rejected : List.of("req2", "req3")) {
            assertEquals("rejected", docs(null, "measurementRequests").get(rejected).get("status"));
            assertEquals(false, docs("doc2", "measureRequestResult").get(rejected).get("success"));
        }
        assertCompleted("req1");
        // Only the running request produced a saved measurement record.
        assertEquals(1, docs("doc1", "measurements").size());
    }

    @Test
    public void aRemoteRequestThatEndsEarlyIsMarkedFailedAndAnswered() throws Exception {
        CssRing ring = ring().inReach(false);
        prepareSave();
        seed("measurementRequests/req1", "status", "pending");
        seed("measurementRequests/req2", "status", "pending");
        BleUnityPlugin.setDeviceInfo(MAC, USER, "CSS");

        // req1: the ring is out of reach, so the run ends before measuring.
        Robolectric.buildService(BleBackgroundService.class, request("req1")).create().startCommand(0, 1);
        // 70 s lets req1's first attempt and its retry run out.
        idleFor(70_000);
        // req2: the ring is lost while it measures heart rate.
        ring.inReach(true);
        // req2 runs on a new service instance after req1's has ended.
        Robolectric.buildService(BleBackgroundService.class, request("req2")).create().startCommand(0, 1);
        idleFor(4_500);
        ring.inReach(false);
        idleFor(60_000);

        for (String requestKey : List.of("req1", "req2")) {
            assertEquals("failed", docs(null, "measurementRequests").get(requestKey).get("status"));
            assertEquals(false, docs("doc2", "measureRequestResult").get(requestKey).get("success"));
        }
        // Only req2's heart rate start reached the ring. req1 never connected, and no stop went
        // out after the ring was lost.
        assertEquals("[01 00 01]", ring.commands.toString());
    }
}
