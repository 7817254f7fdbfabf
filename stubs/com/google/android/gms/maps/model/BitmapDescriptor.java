/*
 * Stand-in for Google Maps' BitmapDescriptor (play-services-maps): the image of a marker. The
 * stand-in map draws no markers, so it holds nothing.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
