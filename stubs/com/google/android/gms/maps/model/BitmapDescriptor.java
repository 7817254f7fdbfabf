/*
 * Stand-in for Google Maps' BitmapDescriptor (play-services-maps): the image of a marker, here
 * the id of a drawable resource.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
