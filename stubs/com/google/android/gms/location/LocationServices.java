/*
 * Stand-in for LocationServices (play-services-location), whose fused location provider lives
 * in Google Play services on a device; see FusedLocationProviderClient.
 */
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
