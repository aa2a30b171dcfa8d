package com.coloros.ocs.base.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageInstallChecker {
    private static final String TAG = "d";

    public static boolean isAppInstalled(Context context, String str) {
        try {
            // The app counts as installed only when its uid is non-zero; flag 128 asks for the
            // manifest meta-data.
            if (context.getPackageManager().getApplicationInfo(str, 128).uid != 0) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException unused) {
            // A missing package is logged and reported as not installed; it is not an error.
            LogUtil.d(TAG, "OCS not found");
        }
        return false;
    }
}
