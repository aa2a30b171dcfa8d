// Stand-in for Google Play services' LocationServices (Play services are absent here): hands out
// a FusedLocationProviderClient that asks Android's own LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context.getApplicationContext());
    }
}
