/*
 * Reports whether a package is installed by asking the package manager for its application info. A
 * missing package is logged and reported as false.
 */
package com.coloros.ocs.base.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageInstallChecker {
    private static final String TAG = "d";

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // The app counts as installed only when its uid is non-zero.
            if (context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).uid != 0) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.d(TAG, "OCS not found");
        }
        // Also reached when the lookup succeeds but reports uid 0.
        return false;
    }
}
