/*
 * Robolectric tests of QCWearableBridge and of the background service on a Qring, with a QringRing
 * placed in reach and every bridge callback recorded as a short string in events. They cover
 * connecting, battery and the seven manual measurements with their stop calls, error reports when
 * the bridge is uninitialized, the ring is out of reach or answers with an error code, and
 * reconnection when Bluetooth goes off and on. Two tests run BleBackgroundService through
 * startImmediateMeasurement and check both what it saves and the single retry when the ring cannot
 * be reached. The last serves a firmware image from a temporary folder and follows the update
 * through download, transfer, restart and factory reset.
 */
package com.jalvemex.ringmacplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.QuerySnapshot;
import com.lanriren.ble.base.QringRing;
import com.lanriren.ble.base.bluetooth.BleOperateManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** QCWearableBridge, the background run on a Qring and the Qring firmware update. */
public class QringTest extends PluginTest {
    /**
     * Used for the remote device name, the ring put in reach, setDeviceInfo and every expected
     * connection event.
     */
    private static final String MAC = "C4:7C:8D:6A:11:22";

    /**
     * A fresh folder per test; the firmware test points the Firebase storage directory at it.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by Recorder in callback order; tests compare it with the exact expected list.
     */
    private final List<String> events = new ArrayList<>();

    /** A Qring named like a ring, in reach, measuring normal values. */
    private QringRing ringInReach() {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter.getRemoteDevice(MAC)).setName("Q_Ring R02");
        // The readings come back as heart 72 with interval 830, SpO2 97, pressure 135/85,
        // temperature 365, HRV 45 and stress 30, and the battery as 87.
        return QringRing.putInReach(MAC).setReadings(72, 830, 97, 135, 85, 365, 45, 30).setBattery(87);
    }

    /**
     * getInstance returns the shared bridge, which the base class clears after each test, so each
     * test initializes it with the application first.
     */
    private QCWearableBridge bridge() {
        QCWearableBridge bridge = QCWearableBridge.getInstance();
        bridge.initialize(app);
        listen(bridge);
        return bridge;
    }

    /** Every callback of the bridge appends a line to events; the stop calls clear them. */
    private void listen(QCWearableBridge bridge) {
        // A single Recorder implements all ten callback interfaces, so one object is registered
        // for each.
        Recorder recorder = new Recorder();
        bridge.setConnectionCallback(recorder);
        bridge.setBatteryCallback(recorder);
        bridge.setHeartRateCallback(recorder);
        bridge.setBloodOxygenCallback(recorder);
        bridge.setBloodPressureCallback(recorder);
        bridge.setBodyTempCallback(recorder);
        bridge.setHRVCallback(recorder);
        bridge.setPressureCallback(recorder);
        bridge.setOneclickCallback(recorder);
        bridge.setFirmwareCallback(recorder);
    }

    private void startAll(QCWearableBridge bridge) {
        // Seven measurements started together; with normal readings each reports once and the
        // one-click result combines the values.
        bridge.startManualHeartRate();
        bridge.startManualBloodOxygen();
        bridge.startManualBloodPressure();
        bridge.startManualBodyTemp();
        bridge.startManualHRV();
        bridge.startManualPressure();
        bridge.startOneClick();
    }

    @Test
    public void bridgeConnectsReadsBatteryAndMeasures() {
        ringInReach();
        QCWearableBridge bridge = bridge();
        bridge.connectToDevice(MAC);
        idle();
        // Connecting reports connected and then discovered for the same address.
        assertEquals(Arrays.asList("connected " + MAC, "discovered " + MAC), events);

        events.clear();
        bridge.requestBatteryLevel();
        startAll(bridge);
        idle();
        assertEquals(Arrays.asList("battery 87", "heart 72 830", "spo2 97", "bp 135/85", "temp 365", "hrv 45",
                "pressure 30", "oneclick 135/85 830 72 45 30 365"), events);

        // The ring keeps reporting until each measurement is stopped.
        bridge.stopManualHeartRate();
        bridge.stopManualBloodOxygen();
        bridge.stopManualBloodPressure();
        bridge.stopManualBodyTemp();
        bridge.stopManualHRV();
        bridge.stopManualPressure();
        bridge.stopOneClick();
        events.clear();
        // Registered again after the stops, so a report arriving during the next 3 s would still
        // be recorded.
        listen(bridge);
        idleFor(3000);
        assertEquals(new ArrayList<>(), events);
    }

    @Test
    public void bridgeReportsErrorsAndRefusals() {
        // Not initialized: the battery request and heart-rate start report errors at once, each
        // with its own message text.
        QCWearableBridge bridge = QCWearableBridge.getInstance();
        listen(bridge);
        bridge.requestBatteryLevel();
        bridge.startManualHeartRate();
        assertEquals(Arrays.asList("batteryError QCWearableBridge is not initialized",
                "heartError Bridge is not initialized"), events);

        // A ring out of reach: the link never comes up and sends no event; nothing can be asked of it.
        events.clear();
        // Initialized, but no ring has been put in reach for this address.
        bridge.initialize(app);
        bridge.connectToDevice(MAC);
        idle();
        bridge.requestBatteryLevel();
        startAll(bridge);
        idle();
        // Only the battery request reports; the seven measurement starts produce no event while
        // disconnected.
        assertEquals(Arrays.asList("batteryError Device is not connected"), events);

        // The ring answers every measurement with its error code.
        ringInReach().setErrorCode(5);
        bridge.connectToDevice(MAC);
        idle();
        events.clear();
        startAll(bridge);
        idleFor(3000);
        // The heart-rate error has its own wording; the other six use "errCode=5".
        assertEquals(Arrays.asList("heartError Error Code: 5", "spo2Error errCode=5", "bpError errCode=5",
                "tempError errCode=5", "hrvError errCode=5", "pressureError errCode=5", "oneclickError errCode=5"), events);
    }

    @Test
    public void bluetoothOffAndOnReconnectsToTheStoredRing() {
        ringInReach();
        QCWearableBridge bridge = bridge();
        bridge.connectToDevice(MAC);
        idle();
        events.clear();

        // Off drops the link and on brings it back, giving disconnected, connected and discovered
        // in that order.
        bluetooth(BluetoothAdapter.STATE_OFF);
        assertFalse(BleOperateManager.getInstance().isConnected());
        bluetooth(BluetoothAdapter.STATE_ON);
        assertTrue(BleOperateManager.getInstance().isConnected());
        assertEquals(Arrays.asList("disconnected " + MAC, "connected " + MAC, "discovered " + MAC), events);

        // After an unbind there is no stored ring to come back to.
        bridge.disconnectDevice();
        bluetooth(BluetoothAdapter.STATE_OFF);
        bluetooth(BluetoothAdapter.STATE_ON);
        assertFalse(BleOperateManager.getInstance().isConnected());
    }

    private void bluetooth(int state) {
        // Sends the same state-change broadcast the system would, and idle() delivers it before
        // the caller checks the connection.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void backgroundRunOnQringSavesTheRingsValues() throws Exception {
        ringInReach();
        // userId8 matches the id given to setDeviceInfo, so the Firestore save finds this user.
        FirebaseFirestore.getInstance().collection("users").document("doc1").set(Map.of("userId8", "user1234"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BleUnityPlugin.initialize(activity);
        BleUnityPlugin.setDeviceInfo(MAC, "user1234", "Qring");
        // Starting reports success to Unity and asks for the service; Robolectric only records
        // that request, so the test builds the service from the recorded intent.
        BleUnityPlugin.startImmediateMeasurement();
        assertTrue(UnityPlayer.messages.contains("UnitySendMessage BleController.OnImmediateMeasurementStarted \"success\""));

        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(BleBackgroundService.class, intent).create().startCommand(0, 1);
        idle();           // connect, services discovered
        idleFor(3000);    // one-click
        idleFor(6000);    // SpO2, save
        idleFor(80000);   // the remaining timers find the run done
        // The run disconnects the ring once it is done.
        assertFalse(BleOperateManager.getInstance().isConnected());

        // Triples of type, data and extData from the ring's values: heart 72, SpO2 97, pressure
        // 135/85, temperature 365 and HRV 45; the interval and stress values are not saved.
        String expected = "[[0,72,0],[1,97,0],[2,135,85],[3,365,0],[5,45,0]]";
        JSONArray saved = new JSONObject(BleUnityPlugin.getLastMeasurementData()).getJSONArray("measurements");
        List<List<Object>> fromPrefs = new ArrayList<>();
        for (int i = 0; i < saved.length(); i++) {
            JSONObject m = saved.getJSONObject(i);
            assertFalse(m.getBoolean("isRandom"));
            fromPrefs.add(Arrays.asList(m.get("type"), m.get("data"), m.get("extData")));
        }
        // List.toString puts a space after each comma, so spaces are removed before comparing with
        // expected.
        assertEquals(expected, fromPrefs.toString().replace(" ", ""));

        // The query's task completes only once the main looper is idled.
        Task<QuerySnapshot> query = FirebaseFirestore.getInstance().collection("users").document("doc1")
                .collection("measurements").get();
        idle();
        List<DocumentSnapshot> docs = query.getResult().getDocuments();
        assertEquals(1, docs.size());
        List<List<Object>> fromFirestore = new ArrayList<>();
        // Firestore returns each measurement as a map with the same fields as the JSON saved in
        // preferences.
        for (Object o : (List<?>) docs.get(0).get("measurements")) {
            Map<?, ?> m = (Map<?, ?>) o;
            assertEquals(false, m.get("isRandom"));
            fromFirestore.add(Arrays.asList(m.get("type"), m.get("data"), m.get("extData")));
        }
        assertEquals(expected, fromFirestore.toString().replace(" ", ""));
    }

    @Test
    public void backgroundRunOnQringOutOfReachIsRetriedOnceThenEnds() throws Exception {
        FirebaseFirestore.getInstance().collection("users").document("doc1").set(Map.of("userId8", "user1234"));
        BleUnityPlugin.initialize(Robolectric.buildActivity(Activity.class).setup().get());
        BleUnityPlugin.setDeviceInfo(MAC, "user1234", "Qring");
        BleUnityPlugin.startImmediateMeasurement();
        BleBackgroundService service = Robolectric.buildService(BleBackgroundService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        idleFor(70000);   // 30 s timeout, a retry 3 s later, its own 30 s timeout

        // Exactly two connection attempts are logged: the first and its one retry.
        assertEquals(2, ShadowLog.getLogsForTag("BleBackgroundService").stream()
                .filter(item -> item.msg.equals("Qring 기기 연결 시도: " + MAC)).count());
        assertTrue(logged("작업 완료: 디바이스 연결 실패"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // A failed run leaves no measurement data and writes nothing to Firestore.
        assertEquals("", BleUnityPlugin.getLastMeasurementData());
        Task<QuerySnapshot> query = FirebaseFirestore.getInstance().collection("users").document("doc1")
                .collection("measurements").get();
        idle();
        assertTrue(query.getResult().isEmpty());
    }

    @Test
    public void firmwareUpdateInstallsTheNewVersion() throws Exception {
        // The storage lookup reads from this system property, so the info file and image are
        // written under the temporary folder.
        System.setProperty("firebase.storage.dir", storage.getRoot().getPath());
        File info = new File(storage.getRoot(), "firmware/qring/firmware_info_ring.json");
        info.getParentFile().mkdirs();
        Files.writeString(info.toPath(),
                "{\"version\":\"R02_1.0.6\",\"path\":\"firmware/qring/R02_1.0.6.bin\",\"changelog\":\"수면 개선\"}");
        // 1,400 bytes sent in 512-byte packets give progress 512/1400 = 36 %, 1024/1400 = 73 % and
        // then 100 %.
        byte[] image = new byte[1400];
        byte[] header = "R02_1.0.6\n".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(header, 0, image, 0, header.length);
        Files.write(new File(info.getParentFile(), "R02_1.0.6.bin").toPath(), image);

        // The ring reports version R02_1.0.2, older than the R02_1.0.6 in the info file.
        ringInReach().setFirmwareRevision("R02_1.0.2");
        QCWearableBridge bridge = bridge();
        bridge.connectToDevice(MAC);
        idle();
        events.clear();

        // Called before any version check, so it fails with no path or version;
        // checkAndUpdateFirmware must run first to set them.
        bridge.downloadAndUpdateFirmware();
        bridge.checkAndUpdateFirmware();
        idle();
        bridge.downloadAndUpdateFirmware();
        idle();
        // The download reports 100 once, the three packets follow, and the ring then disconnects
        // to restart.
        assertEquals(Arrays.asList("complete false Firmware path or version not set",
                "version R02_1.0.2 R02_1.0.6 수면 개선",
                "progress 100",                          // download
                "progress 36", "progress 73", "progress 100", // 512-byte packets to the ring
                "disconnected " + MAC), events);

        events.clear();
        idleFor(3000);    // the ring restarts and the link comes back
        idleFor(5000);    // then the factory reset
        assertEquals(Arrays.asList("connected " + MAC, "discovered " + MAC,
                "complete true Firmware update and factory reset completed successfully"), events);

        events.clear();
        // The ring now reports the installed version, so current and latest are the same.
        bridge.checkAndUpdateFirmware();
        idle();
        assertEquals(Arrays.asList("version R02_1.0.6 R02_1.0.6 수면 개선"), events);
    }

    /**
     * Turns each callback into one line of events; a connection failure records only its reason.
     */
    private class Recorder implements QCWearableBridge.IConnectionCallback, QCWearableBridge.IBatteryCallback,
            QCWearableBridge.IHeartRateCallback, QCWearableBridge.IBloodOxygenCallback,
            QCWearableBridge.IBloodPressureCallback, QCWearableBridge.IBodyTempCallback, QCWearableBridge.IHRVCallback,
            QCWearableBridge.IPressureCallback, QCWearableBridge.IOneclickCallback, QCWearableBridge.IFirmwareCallback {
        public void onServiceDiscovered(String address) { events.add("discovered " + address); }
        public void onConnected(String address) { events.add("connected " + address); }
        public void onDisconnected(String address) { events.add("disconnected " + address); }
        public void onConnectionFailed(String address, String reason) { events.add("failed " + reason); }
        public void onBatteryReceived(int level) { events.add("battery " + level); }
        public void onBatteryError(String message) { events.add("batteryError " + message); }
        public void onHeartRateReceived(int bpm, int rri) { events.add("heart " + bpm + " " + rri); }
        public void onHeartRateError(String message) { events.add("heartError " + message); }
        public void onBloodOxygenReceived(int spo2) { events.add("spo2 " + spo2); }
        public void onBloodOxygenError(String message) { events.add("spo2Error " + message); }
        public void onBloodPressureReceived(int sbp, int dbp) { events.add("bp " + sbp + "/" + dbp); }
        public void onBloodPressureError(String message) { events.add("bpError " + message); }
        public void onBodyTempReceived(int temperature) { events.add("temp " + temperature); }
        public void onBodyTempError(String message) { events.add("tempError " + message); }
        public void onHRVReceived(int hrv) { events.add("hrv " + hrv); }
        public void onHRVError(String message) { events.add("hrvError " + message); }
        public void onPressureReceived(int value) { events.add("pressure " + value); }
        public void onPressureError(String message) { events.add("pressureError " + message); }
        public void onOneclickReceived(int sbp, int dbp, int rri, int heart, int hrv, int stress, int temperature) {
            events.add("oneclick " + sbp + "/" + dbp + " " + rri + " " + heart + " " + hrv + " " + stress + " " + temperature);
        }
        public void onOneclickError(String message) { events.add("oneclickError " + message); }
        public void onFirmwareVersionReceived(String current, String latest, String changeLog) {
            events.add("version " + current + " " + latest + " " + changeLog);
        }
        public void onFirmwareUpdateProgress(int progress) { events.add("progress " + progress); }
        public void onFirmwareUpdateComplete(boolean success, String message) {
            events.add("complete " + success + " " + message);
        }
    }
}
