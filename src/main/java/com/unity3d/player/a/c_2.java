package com.unity3d.player.a;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Default-network callback of d_2: keeps d_2.b at 1 (mobile) or 2 (Wi-Fi) as the transport
 * changes, and at 0 once the network is lost.
 */
final class c_2 extends ConnectivityManager.NetworkCallback {
  private final d_2 a;

  c_2(d_2 d2) {
    a = d2;
  }

  @Override
  public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
    // Any network without cellular transport is set to 2, not only Wi-Fi.
    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
      a.b = 1;
    } else {
      a.b = 2;
    }
  }

  @Override
  public final void onLost(Network network) {
    // Only onLost sets 0.
    a.b = 0;
  }
}
