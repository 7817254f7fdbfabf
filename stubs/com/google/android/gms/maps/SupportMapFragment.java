/*
 * Stand-in for Google Maps' SupportMapFragment (play-services-maps), whose renderer lives in
 * Google Play services on a device. Its view is a plain map surface: a solid area with no tiles,
 * on which GoogleMap turns taps into places and drags into camera moves.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout surface = new FrameLayout(inflater.getContext()) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                // An info window stands above its marker, which the camera centres.
                for (int i = 0; i < getChildCount(); i++) {
                    getChildAt(i).offsetTopAndBottom(getHeight() / 2 - getChildAt(i).getBottom());
                }
            }
        };
        surface.setBackgroundColor(0xFF2B4F6E);
        map = new GoogleMap(surface);
        surface.setOnTouchListener((view, event) -> map.onTouch(event));
        for (OnMapReadyCallback callback : waiting) {
            getMapAsync(callback);
        }
        waiting.clear();
        return surface;
    }

    /**
     * Hands the callback the map on the main thread, once the view exists.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            waiting.add(callback);
        } else {
            map.surface.post(() -> callback.onMapReady(map));
        }
    }
}
