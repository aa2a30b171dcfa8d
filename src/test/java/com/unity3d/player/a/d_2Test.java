/*
 * Checks what b() of d_2 reads as a registered network callback reports Wi-Fi, then cellular, then
 * loss: 2, 1 and 0 in turn. It also checks that a() leaves no callback registered.
 */
package com.unity3d.player.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.jalvemex.ringmacplugin.PluginTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The reachability that Unity reads follows the default network. */
public class d_2Test extends PluginTest {
    @Test
    public void followsWifiThenMobileThenNoneAndStopsWatching() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        d_2 reachability = new d_2(context);
        // This relies on the constructor having registered a callback, since nothing else here
        // registers one.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivityManager).getNetworkCallbacks().iterator().next();
        // The same Network object is passed to all three calls, so onLost concerns the network
        // whose capabilities were reported.
        Network network = ShadowNetwork.newInstance(1);

        // The callback is invoked directly, so each assertion sees its effect at once, with no
        // looper to idle.
        callback.onCapabilitiesChanged(network, capabilities(NetworkCapabilities.TRANSPORT_WIFI));
        assertEquals(2, reachability.b());
        callback.onCapabilitiesChanged(network, capabilities(NetworkCapabilities.TRANSPORT_CELLULAR));
        assertEquals(1, reachability.b());
        callback.onLost(network);
        assertEquals(0, reachability.b());

        reachability.a();
        assertTrue(shadowOf(connectivityManager).getNetworkCallbacks().isEmpty());
    }

    /**
     * The capabilities carry only the given transport, so each call tests one transport type
     * alone.
     */
    private static NetworkCapabilities capabilities(int transport) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        return capabilities;
    }
}
