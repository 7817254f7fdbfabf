/*
 * Stand-in for Google Maps' CircleOptions (play-services-maps). Shapes are not drawn, so only the
 * centre is kept.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private LatLng center;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public LatLng getCenter() {
        return center;
    }
}
