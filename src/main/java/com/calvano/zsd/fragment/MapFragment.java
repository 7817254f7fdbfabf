/*
 * Shows a map with a single marker whose info window text comes from ZsdCalculator for the
 * marker's position, with the place name put in front when one is known. The marker moves when the
 * user taps the map, when a camera drag ends, or when the first my-location fix arrives. Each of
 * these starts a GeocodeTask, whose name comes back later through ShowInfoRunnable, while
 * showInfoAt places the marker at once with no name. All map work waits for onMapReady, since map
 * is null before it. That callback also draws faint red lines of constant solar declination, one
 * for every fifth day.
 */
package com.calvano.zsd.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calvano.zsd.R;
import com.calvano.zsd.ZsdCalculator;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.TimeZone;

public class MapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener,
        GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener {
    /**
     * Starting position taken from the fragment arguments. It is null when none was given.
     */
    LatLng location;
    /**
     * Written by showInfoAt on the UI thread and by GeocodeTask from its own thread, and read when
     * the info window is built.
     */
    String locationName;
    /**
     * Set only by a gesture and cleared on cancel or idle, so that only a drag made by the user
     * leads to a new lookup.
     */
    boolean cameraMovedByUser = false;
    /**
     * The text last shown in the info window. The long-click share sends this text, not a freshly
     * computed one.
     */
    private String infoText;
    /**
     * Null until onMapReady, so showInfoAt must not run earlier.
     */
    GoogleMap map;
    Marker marker;
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map, container, false);
        // getArguments() must be non-null here. Only the latitude key is tested, so longitude and
        // name are expected alongside it; a missing name reads as null.
        if (getArguments().containsKey("latitude")) {
            double lat = getArguments().getDouble("latitude");
            double lng = getArguments().getDouble("longitude");
            locationName = getArguments().getString("name");
            location = new LatLng(lat, lng);
        }

        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        TextView dateTime = (TextView) rootView.findViewById(R.id.date_time);
        TextView values = (TextView) rootView.findViewById(R.id.values);
        return rootView;
    }

    private void lookupLocation(LatLng latlng) {
        // The thread is started first, and the marker is then shown at once with no name. The name
        // only arrives once the geocoder answers.
        new GeocodeTask(this, latlng).start();
        showInfoAt(latlng, null);
    }

    public void showInfoAt(LatLng pos, String name) {
        // A null name clears the previous place's name, so the new marker doesn't show it.
        this.locationName = name;
        Log.d("Map", "Showing Info for " + pos);
        BitmapDescriptor iconDesc = BitmapDescriptorFactory.fromResource(R.drawable.marker);
        // Only one marker exists at a time; the old one is taken off before the new one is added.
        Marker oldMarker = this.marker;
        if (oldMarker != null) {
            oldMarker.remove();
        }
        this.marker = this.map.addMarker(new MarkerOptions().icon(iconDesc).position(pos));
        // Opening the window makes the adapter's getInfoContents build the text for this position.
        this.marker.showInfoWindow();
        // Keeps the current zoom and only recentres. This is an API animation, so
        // onCameraMoveStarted does not mark it as a user move and no second lookup follows.
        CameraPosition cameraPosition = new CameraPosition.Builder().target(pos).zoom(this.map.getCameraPosition().zoom).build();
        this.map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    @Override
    public void onMapReady(GoogleMap mapProvider) {
        this.map = mapProvider;
        mapProvider.setMapStyle(new MapStyleOptions(getResources().getString(R.string.style_json)));
        mapProvider.setOnCameraIdleListener(this);
        mapProvider.setOnCameraMoveStartedListener(this);
        mapProvider.setOnCameraMoveCanceledListener(this);
        mapProvider.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the default window frame and fills it from getInfoContents.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View rootView = MapFragment.this.getLayoutInflater().inflate(R.layout.zsdinfo, null);
                ZsdCalculator calc = new ZsdCalculator();
                // The text is recomputed on every render and saved in infoText for the share
                // action.
                MapFragment.this.infoText = calc.getZsdDescription(marker.getPosition().latitude, marker.getPosition().longitude, MapFragment.this.getResources());
                // With a name such as "Pune", the text becomes "Pune, " followed by the
                // description.
                if (MapFragment.this.locationName != null) {
                    MapFragment.this.infoText = MapFragment.this.locationName + ", " + MapFragment.this.infoText;
                }
                ((TextView) rootView.findViewById(R.id.textView)).setText(Html.fromHtml(MapFragment.this.infoText));
                return rootView;
            }
        });
        mapProvider.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Tapping the window removes the marker; a new tap on the map creates another one.
                marker.hideInfoWindow();
                marker.remove();
            }
        });
        mapProvider.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                // Only the first fix starts a geocode thread and moves the marker to the user's
                // position, so later fixes leave the point that the user chose.
                mapProvider.setOnMyLocationChangeListener(null);
                MapFragment.this.lookupLocation(new LatLng(location.getLatitude(), location.getLongitude()));
            }
        });
        mapProvider.setOnInfoWindowLongClickListener(new GoogleMap.OnInfoWindowLongClickListener() {
            @Override
            public void onInfoWindowLongClick(Marker marker) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // fromHtml(...).toString() removes the markup, so plain text is shared.
                sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(MapFragment.this.infoText).toString());
                sendIntent.setType("text/plain");
                MapFragment.this.startActivity(sendIntent);
            }
        });
        mapProvider.setOnMapClickListener(this);
        mapProvider.getUiSettings().setZoomControlsEnabled(true);
        mapProvider.getUiSettings().setMapToolbarEnabled(false);
        LatLng latLng = this.location;
        if (latLng != null) {
            // A start position opens at zoom 4 with its marker and any name passed in the
            // arguments.
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 4.0f));
            showInfoAt(this.location, this.locationName);
        } else {
            // Without arguments the camera opens on a fixed point at zoom 4 and no marker is
            // placed.
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(22.0d, 82.5d), 4.0f));
        }
        // Either fine or coarse location is enough for the my-location layer.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mapProvider.setMyLocationEnabled(true);
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // The request code 522 must match the check in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 522);
        }
        // One line of constant solar declination every five days
        for (float day = -10.0f + (12.0f - TimeZone.getDefault().getRawOffset() / 3600000.0f) / 24.0f; day < 172.0f; day += 5.0f) {
            // The fractional day of the year in radians. For example, day 90 gives about 1.549 rad.
            float angle = (float) (day * (2 * Math.PI / 365));
            // Declination in radians as a sum of cosines and sines of the day angle. At angle 0 it
            // gives .006918 - .399912 - .006758 - .002697 = -0.402449.
            double declination = .006918 - .399912 * Math.cos(angle) + .070257 * Math.sin(angle) - .006758 * Math.cos(2 * angle) + .000907 * Math.sin(2 * angle) - .002697 * Math.cos(3 * angle) + .00148 * Math.sin(3 * angle);
            // Radians to degrees: -0.402449 rad becomes about -23.06°.
            float latitude = (float) (declination * (180 / Math.PI));
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.geodesic(false);
            // -180 and 180 are the same meridian, so the points at 0 and 90 are needed for the
            // line to span every longitude. geodesic(false) keeps it on one parallel.
            polylineOptions.add(new LatLng(latitude, -180.0d), new LatLng(latitude, 0.0d), new LatLng(latitude, 90.0d), new LatLng(latitude, 180.0d));
            Polyline line = mapProvider.addPolyline(polylineOptions);
            // ARGB colour: red with an alpha of 0x44, so the lines stay faint.
            line.setColor(0x44FF0000);
            line.setWidth(2.0f);
        }
    }

    @Override
    public void onMapClick(LatLng pos) {
        lookupLocation(pos);
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only gestures count. The animation started by showInfoAt has another reason, so it
        // cannot cause a loop of lookups.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            this.cameraMovedByUser = true;
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array means the request was cancelled.
        if (requestCode == 522 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // setMyLocationEnabled is only reached after the grant, so the missing-permission
            // warning is suppressed.
            this.map.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onCameraMoveCanceled() {
        // A cancelled move must not start a lookup when the camera next goes idle.
        this.cameraMovedByUser = false;
    }

    @Override
    public void onCameraIdle() {
        if (this.cameraMovedByUser) {
            // Uses the camera centre where the user's drag stopped. The recentring that follows in
            // showInfoAt is not a gesture, so it does not come back here.
            lookupLocation(this.map.getCameraPosition().target);
            this.cameraMovedByUser = false;
        }
    }
}
