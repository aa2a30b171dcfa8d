/*
 * Tests FirestoreUtils.saveMeasurementToFirestore against a Firestore seeded with one user
 * document whose userId8 is AB12CD34. A save for that id must add a record to the user's
 * measurements subcollection, trim the subcollection to ten by dropping the oldest timestamp, and
 * report success through BleUnityPlugin.getLastSaveStatus. An empty id records nothing, while an
 * unknown id writes nothing but records a failure and its time in BleSchedulerPrefs.
 */
package com.jalvemex.ringmacplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** FirestoreUtils saves under the user whose userId8 matches and keeps ten records. */
public class FirestoreUtilsTest extends PluginTest {
    /**
     * Five measurements of types 0, 1, 2, 3 and 5; type 2 carries a second value in extData, and
     * only the last is marked random.
     */
    private static final String MEASUREMENTS = "{\"measurements\":["
            + "{\"type\":0,\"data\":72,\"extData\":0,\"isRandom\":false},"
            + "{\"type\":1,\"data\":97,\"extData\":0,\"isRandom\":false},"
            + "{\"type\":2,\"data\":120,\"extData\":80,\"isRandom\":false},"
            + "{\"type\":3,\"data\":365,\"extData\":0,\"isRandom\":false},"
            + "{\"type\":5,\"data\":25,\"extData\":0,\"isRandom\":true}]}";

    private Activity activity;
    private CollectionReference measurements;

    @Before
    public void seedUser() {
        // The plug-in is initialized with this activity because the tests read the save status
        // back through BleUnityPlugin.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BleUnityPlugin.initialize(activity);
        Map<String, Object> user = new HashMap<>();
        user.put("userId8", "AB12CD34");
        FirebaseFirestore.getInstance().collection("users").document("doc-1").set(user);
        // The subcollection under the seeded user where saves for AB12CD34 land.
        measurements = FirebaseFirestore.getInstance().collection("users").document("doc-1").collection("measurements");
    }

    @Test
    public void savesUnderMatchingUserAndDropsTheOldestBeyondTen() throws Exception {
        // Ten old records with timestamps day × 86,400,000 ms, so old-1 has the earliest time and
        // old-10 the latest (864,000,000 ms).
        for (int day = 1; day <= 10; day++) {
            Map<String, Object> old = new HashMap<>();
            old.put("timestamp", new Date(day * 86_400_000L));
            measurements.document("old-" + day).set(old);
        }

        // The save adds an eleventh record, so the oldest, old-1, must be removed to get back to
        // ten.
        FirestoreUtils.saveMeasurementToFirestore(activity, "AB12CD34", new JSONObject(MEASUREMENTS));
        idle();

        // Sorted by ascending timestamp, the surviving oldest is old-2 and the new record, whose
        // time is later than every seeded one, is at index 9.
        List<DocumentSnapshot> docs = measurements.orderBy("timestamp").get().getResult().getDocuments();
        assertEquals(10, docs.size());
        assertEquals("old-2", docs.get(0).getId());
        DocumentSnapshot saved = docs.get(9);
        // Bands 2,2,2,3,4,1 of the measurements sum to 14.
        assertEquals(14, saved.get("imageIndex"));
        List<?> items = (List<?>) saved.get("measurements");
        assertEquals(5, items.size());
        // Each measurement is stored as a map with the same fields and values as the input JSON.
        assertEquals(72, ((Map<?, ?>) items.get(0)).get("data"));
        assertEquals(true, ((Map<?, ?>) items.get(4)).get("isRandom"));
        assertTrue(BleUnityPlugin.getLastSaveStatus().startsWith("{\"success\":true,\"message\":\"성공\",\"time\":"));
    }

    @Test
    public void emptyOrUnknownUserSavesNothing() throws Exception {
        // The preferences where the save outcome and its time are recorded.
        SharedPreferences prefs = activity.getSharedPreferences("BleSchedulerPrefs", Context.MODE_PRIVATE);

        FirestoreUtils.saveMeasurementToFirestore(activity, "", new JSONObject(MEASUREMENTS));
        idle();
        // An empty user id ends the save before any outcome is recorded, so the time is still the
        // default 0.
        assertEquals(0, prefs.getLong("last_save_time", 0));

        // An id that matches no user writes no record but stores failure, a nonzero time and a
        // failed status.
        FirestoreUtils.saveMeasurementToFirestore(activity, "NOBODY00", new JSONObject(MEASUREMENTS));
        idle();
        assertTrue(measurements.get().getResult().isEmpty());
        assertFalse(prefs.getBoolean("last_save_success", true));
        assertTrue(prefs.getLong("last_save_time", 0) > 0);
        assertTrue(BleUnityPlugin.getLastSaveStatus().startsWith("{\"success\":false,\"message\":\"실패\""));
    }
}
