/*
 * Reads twosmacpa.json from the app's external files directory and parses its Twosmacpa array into
 * ResultMacpaEntity objects kept in memory. Call loadJson first. getItemList returns the same live
 * list, so later loads change what earlier callers hold.
 */
package com.jalvemex.ringmacplugin;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwosmacpaLoader {

    private static final String TAG = "TwosmacpaLoader";

    private List<ResultMacpaEntity> itemList = new ArrayList<>();

    public void loadJson(Context context) {
        File dir = context.getExternalFilesDir(null);
        File file = new File(dir, "twosmacpa.json");

        // A missing file leaves any previously loaded items in place.
        if (!file.exists()) {
            Log.e(TAG, "twosmacpa.json 파일이 존재하지 않습니다: " + file.getAbsolutePath());
            return;
        }

        try {
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            Log.d(TAG, "JSON 로드 성공:\n" + json);

            JSONObject root = new JSONObject(json);
            JSONArray jsonArray = root.getJSONArray("Twosmacpa");

            // Clearing happens only after the file is read and the root is parsed, so those errors
            // keep the old list. An error inside the loop leaves the list partly filled.
            itemList.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                ResultMacpaEntity item = new ResultMacpaEntity();
                // Absent keys default to 0 or an empty string instead of failing.
                item.RingNo = obj.optInt("RingNo", 0);
                item.RingPoint = obj.optInt("RingPoint", 0);
                item.Point1 = obj.optInt("Point1", 0);
                item.Point2 = obj.optInt("Point2", 0);
                item.Point3 = obj.optInt("Point3", 0);
                item.Macpa1 = obj.optString("Macpa1", "");
                item.Macpa2 = obj.optString("Macpa2", "");
                item.Macpa3 = obj.optString("Macpa3", "");
                itemList.add(item);
            }

            Log.d(TAG, "파싱 완료! itemList.size=" + itemList.size());

        } catch (IOException | JSONException e) {
            // Errors are printed, not rethrown, so a failed load looks like an unchanged or short
            // list.
            e.printStackTrace();
        }
    }

    public List<ResultMacpaEntity> getItemList() {
        return itemList;
    }
}
