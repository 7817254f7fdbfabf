/*
 * Stand-in for Google Maps' OnMapReadyCallback (play-services-maps), which needs Google Play
 * services on a device; see SupportMapFragment.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
