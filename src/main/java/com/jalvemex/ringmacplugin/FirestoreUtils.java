/*
 * Sends one batch of ring measurements to Firestore under the matching user and records the
 * outcome on the device. saveMeasurementToFirestore turns the JSON measurements into maps and adds
 * a timestamp and an image index from calculateImageIndex. It then finds the user document by its
 * userId8 field and writes the batch into that user's measurements subcollection. A successful
 * write is followed by deleteOldestIfTooMany. Every failure path, and the success path, rewrites
 * the last_save_success and last_save_time preferences. initializeFirebase sets up the default
 * Firebase app that FirebaseFirestore.getInstance relies on.
 */
package com.jalvemex.ringmacplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirestoreUtils {
    private static final String TAG = "FirestoreUtils";
    /**
     * Preference file where every save outcome writes last_save_success and last_save_time.
     */
    private static final String PREFS_NAME = "BleSchedulerPrefs";

    /**
     * Errors are logged and swallowed, so callers get no signal that initialization failed.
     */
    public static void initializeFirebase(Context context) {
        try {
            FirebaseApp.initializeApp(context);
            Log.d(TAG, "Firebase 초기화 성공");
        } catch (Exception e) {
            Log.e(TAG, "Firebase 초기화 실패", e);
        }
    }

    public static void saveMeasurementToFirestore(Context context, String userId8, JSONObject jsonData) {
        // An empty ID returns before any preference write, so the last-save flags keep their
        // previous values.
        if (userId8.isEmpty()) {
            Log.e(TAG, "사용자 ID가 비어있습니다");
            return;
        }

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();

        try {
            Map<String, Object> measurementData = new HashMap<>();
            measurementData.put("timestamp", new Date());
            // The index is computed before the measurements are copied. If the array is missing,
            // calculateImageIndex returns 0, but the getJSONArray call below then throws and the
            // outer catch records a failed save.
            measurementData.put("imageIndex", calculateImageIndex(jsonData));

            List<Map<String, Object>> measurements = new ArrayList<>();
            JSONArray measurementArray = jsonData.getJSONArray("measurements");
            // Each entry must carry an integer type, data and extData and a boolean isRandom. A
            // missing or mistyped key throws JSONException, and nothing is sent.
            for (int i = 0; i < measurementArray.length(); i++) {
                JSONObject meas = measurementArray.getJSONObject(i);
                Map<String, Object> measItem = new HashMap<>();
                measItem.put("type", meas.getInt("type"));
                measItem.put("data", meas.getInt("data"));
                measItem.put("extData", meas.getInt("extData"));
                measItem.put("isRandom", meas.getBoolean("isRandom"));
                measurements.add(measItem);
            }

            measurementData.put("measurements", measurements);

            // The document ID is the current time to the second, so two saves in the same second
            // target the same document and the later set replaces the earlier one. Locale.US keeps
            // the digits ASCII whatever the device locale.
            String docId = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                    .format(new Date());

            // The lookup runs asynchronously. This method returns before the user is found or the
            // data is written, and the callbacks below do all the remaining work.
            firestore.collection("users")
                    .whereEqualTo("userId8", userId8)
                    .get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful() && !task.getResult().isEmpty()) {
                            // If several user documents share the same userId8, only the first one
                            // returned receives the measurement.
                            DocumentReference userDocRef = task.getResult().getDocuments().get(0).getReference();

                            userDocRef.collection("measurements")
                                    .document(docId)
                                    .set(measurementData)
                                    .addOnSuccessListener(unused -> {
                                        Log.d(TAG, "Firestore 데이터 저장 성공");

                                        // Trimming starts only after the write succeeds, so the
                                        // new document is counted among those checked.
                                        deleteOldestIfTooMany(userDocRef);

                                        // Set flags in SharedPreferences for processing when the app launches
                                        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                        prefs.edit()
                                                .putBoolean("last_save_success", true)
                                                .putLong("last_save_time", System.currentTimeMillis())
                                                .apply();
                                    })
                                    .addOnFailureListener(e -> {
                                        Log.e(TAG, "Firestore 데이터 저장 실패", e);

                                        // Set flags in SharedPreferences for processing when the app launches
                                        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                        prefs.edit()
                                                .putBoolean("last_save_success", false)
                                                .putLong("last_save_time", System.currentTimeMillis())
                                                .apply();
                                    });
                        } else {
                            // Separates an empty result, where no user has this ID, from a failed
                            // query, whose exception message is logged.
                            String errorMsg = "Firestore 사용자 찾기 실패: " +
                                    (task.isSuccessful() ? "사용자 없음" : task.getException().getMessage());
                            Log.e(TAG, errorMsg);

                            // Set flags in SharedPreferences for processing when the app launches
                            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                            prefs.edit()
                                    .putBoolean("last_save_success", false)
                                    .putLong("last_save_time", System.currentTimeMillis())
                                    .apply();
                        }
                    });

        } catch (Exception e) {
            // Reached when building the payload throws, for instance on malformed measurements
            // JSON. No query is started in that case, and the save is marked failed.
            Log.e(TAG, "Firestore 저장 예외", e);

            // Set flags in SharedPreferences for processing when the app launches
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit()
                    .putBoolean("last_save_success", false)
                    .putLong("last_save_time", System.currentTimeMillis())
                    .apply();
        }
    }

    /**
     * Orders the user's measurements by ascending timestamp and, when more than ten exist, deletes
     * only the first, which is the oldest. One deletion per save holds the count at ten when saves
     * run one at a time, while an existing backlog shrinks by just one per save. A failed query is
     * ignored without logging.
     */
    private static void deleteOldestIfTooMany(DocumentReference userDocRef) {
        userDocRef.collection("measurements")
                .orderBy("timestamp")
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        QuerySnapshot querySnapshot = task.getResult();
                        if (querySnapshot.size() > 10) {
                            DocumentSnapshot oldestDoc = querySnapshot.getDocuments().get(0);
                            oldestDoc.getReference().delete()
                                    .addOnSuccessListener(unused -> Log.d(TAG, "오래된 기록 삭제 완료"))
                                    .addOnFailureListener(e -> Log.e(TAG, "오래된 기록 삭제 실패", e));
                        }
                    }
                });
    }

    // Builds a six-digit band code from the measurements and folds its digit sum into an image index.
    private static int calculateImageIndex(JSONObject jsonData) {
        try {
            JSONArray measurements = jsonData.getJSONArray("measurements");
            int oxygen = 0, stress = 0, count = 0, body = 0, strain = 0;
            float temp = 0.0f;

            // Only types 0, 1, 2, 3 and 5 are read, and other types are skipped. If a type appears
            // twice, the later entry wins. A type that never appears leaves its value at 0.
            for (int i = 0; i < measurements.length(); i++) {
                JSONObject meas = measurements.getJSONObject(i);
                int type = meas.getInt("type");

                switch (type) {
                    case 0:
                        oxygen = meas.getInt("data");
                        break;
                    case 1:
                        strain = meas.getInt("data");
                        break;
                    case 2:
                        stress = meas.getInt("data");
                        // Type 2 feeds two bands: data goes to the stress band and extData to the
                        // count band.
                        count = meas.getInt("extData");
                        break;
                    case 3:
                        int rawTemp = meas.getInt("data");
                        // Data is divided by ten, so a raw 325 becomes 32.5 and lands in the third
                        // temperature band.
                        temp = rawTemp / 10.0f;
                        break;
                    case 5:
                        body = meas.getInt("data");
                        break;
                }
            }

            StringBuilder macpaCode = new StringBuilder();

            // The six bands each append one digit in fixed order: oxygen, stress, count, strain,
            // temperature, body. Values below every range fall to the final else, which gives 1
            // for the first four bands.
            if (oxygen >= 0 && oxygen <= 55) macpaCode.append("1");
            else if (oxygen >= 56 && oxygen <= 99) macpaCode.append("2");
            else if (oxygen >= 100) macpaCode.append("3");
            else macpaCode.append("1");

            if (stress >= 0 && stress <= 100) macpaCode.append("1");
            else if (stress >= 101 && stress <= 129) macpaCode.append("2");
            else if (stress >= 130 && stress <= 159) macpaCode.append("3");
            else if (stress >= 160) macpaCode.append("4");
            else macpaCode.append("1");

            if (count >= 0 && count <= 60) macpaCode.append("1");
            else if (count >= 61 && count <= 99) macpaCode.append("2");
            else if (count >= 100) macpaCode.append("3");
            else macpaCode.append("1");

            if (strain >= 0 && strain <= 90) macpaCode.append("1");
            else if (strain >= 91 && strain <= 94) macpaCode.append("2");
            else if (strain >= 95 && strain <= 97) macpaCode.append("3");
            else if (strain >= 98) macpaCode.append("4");
            else macpaCode.append("1");

            // Negative temperatures get 3 from the final else, not 1.
            if (temp >= 0.0f && temp <= 26.9f) macpaCode.append("1");
            else if (temp >= 27.0f && temp <= 29.9f) macpaCode.append("2");
            else if (temp >= 30.0f && temp <= 33.9f) macpaCode.append("3");
            else if (temp >= 34.0f) macpaCode.append("4");
            else macpaCode.append("3");

            // Negative body values get 2 from the final else.
            if (body >= 0 && body <= 30) macpaCode.append("1");
            else if (body >= 31 && body <= 60) macpaCode.append("2");
            else if (body >= 61) macpaCode.append("3");
            else macpaCode.append("2");


            String macpaCodeStr = macpaCode.toString();
            Log.d(TAG, "맥파 코드 생성: " + macpaCodeStr);

            // Example: oxygen 60, stress 120 and every other value 0 give the code 221111, a digit
            // sum of 8 and an index of 8.
            int sum = 0;
            for (int i = 0; i < macpaCodeStr.length(); i++) {
                sum += Character.getNumericValue(macpaCodeStr.charAt(i));
            }

            // Every digit lies between 1 and 4 and the maximum per band gives 3+4+3+4+4+3, so the
            // sum runs from 6 to 21 and the modulo leaves it unchanged.
            return sum % 27;

        } catch (JSONException e) {
            Log.e(TAG, "맥파 인덱스 계산 오류", e);
            // A malformed entry aborts the whole calculation and yields index 0.
            return 0;
        }
    }
}
