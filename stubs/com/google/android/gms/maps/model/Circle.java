/*
 * Stand-in for Google Maps' Circle (play-services-maps): a circle on the stand-in GoogleMap.
 */
package com.google.android.gms.maps.model;

public final class Circle {
    private LatLng center;

    public Circle(CircleOptions options) {
        center = options.getCenter();
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }
}
