/*
 * Stand-in for Google Maps' UiSettings (play-services-maps): the stand-in map has no controls,
 * so the settings change nothing.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
