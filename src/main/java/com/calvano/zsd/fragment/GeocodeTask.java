/*
 * Looks up the place name for a map position on its own thread. It asks the Geocoder for at most
 * one address and stores that address's locality in the fragment's locationName. It then posts a
 * ShowInfoRunnable on the UI thread, which hands the position and name to the activity.
 */
package com.calvano.zsd.fragment;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

class GeocodeTask extends Thread {
    final MapFragment fragment;
    final LatLng position;

    GeocodeTask(MapFragment fragment, LatLng latLng) {
        this.fragment = fragment;
        this.position = latLng;
    }

    @Override
    public void run() {
        Geocoder geocoder = new Geocoder(this.fragment.getActivity(), Locale.getDefault());
        try {
            // getFromLocation blocks, which is why this runs off the UI thread. An IOException is
            // only logged, so nothing is posted and locationName keeps its last value.
            List<Address> addresses = geocoder.getFromLocation(this.position.latitude, this.position.longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                this.fragment.locationName = addresses.get(0).getLocality();
                // Null once the user has left the map; the name then goes nowhere.
                Activity activity = this.fragment.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new ShowInfoRunnable(this));
                }
            }
        } catch (IOException ex) {
            Log.e("MapFragment", "Impossible to connect to Geocoder", ex);
        }
    }
}
