// Stand-in for Unity's network reachability base class (part of the Unity host, not rebuilt
// here): a is the ConnectivityManager, b() the current reachability (0 none, 1 mobile, 2 Wi-Fi),
// a() stops watching.
package com.unity3d.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public class z {
    protected final ConnectivityManager a;

    public z(Context context) {
        a = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void a() {
    }

    public int b() {
        NetworkCapabilities capabilities = a == null ? null : a.getNetworkCapabilities(a.getActiveNetwork());
        if (capabilities == null) {
            return 0;
        }
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 1 : 2;
    }
}
