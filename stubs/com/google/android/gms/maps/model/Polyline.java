/*
 * Stand-in for Google Maps' Polyline (play-services-maps): a line on the stand-in GoogleMap, which
 * draws no shapes, so its colour and width change nothing.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private List<LatLng> points;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.getPoints());
    }

    /**
     * A copy of the points, as the real one gives.
     */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void setColor(int color) {
    }

    public void setWidth(float width) {
    }
}
