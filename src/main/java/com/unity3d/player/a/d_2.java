/*
 * Registers a default-network callback at construction, unregisters it in a(), and reports a
 * stored int from b().
 */
package com.unity3d.player.a;

import android.content.Context;
import android.net.ConnectivityManager;

import com.unity3d.player.z;

public final class d_2 extends z {
  int b;

  private final ConnectivityManager.NetworkCallback c;

  public d_2(Context context) {
    super(context);
    b = 0;
    c = new c_2(this);
    // If the superclass manager is null, b stays 0 and no callback is registered.
    if (a == null) {
      return;
    }
    b = super.b();
    a.registerDefaultNetworkCallback(c);
  }

  @Override // com.unity3d.player.z
  public final void a() {
    if (a == null) {
      return;
    }
    a.unregisterNetworkCallback(c);
  }

  @Override // com.unity3d.player.z
  public final int b() {
    return b;
  }
}
