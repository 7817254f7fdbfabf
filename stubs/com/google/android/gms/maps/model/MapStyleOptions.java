/*
 * Stand-in for Google Maps' MapStyleOptions (play-services-maps): a map style in JSON.
 */
package com.google.android.gms.maps.model;

public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    /**
     * The style's JSON, for the stand-in GoogleMap.
     */
    public String getJson() {
        return json;
    }
}
