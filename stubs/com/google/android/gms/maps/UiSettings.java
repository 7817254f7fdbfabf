/*
 * Stand-in for Google Maps' UiSettings (play-services-maps): the stand-in map has no controls,
 * so the settings are only kept.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    boolean zoomControlsEnabled;
    boolean mapToolbarEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
