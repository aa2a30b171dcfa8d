/*
 * Passes a debug message unchanged to Android's Log.d under the caller's tag.
 */
package com.coloros.ocs.base.util;

import android.util.Log;

public final class LogUtil {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
