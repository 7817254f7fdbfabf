/*
 * Stand-in for Google Maps' GoogleMap (play-services-maps), whose renderer lives in Google Play
 * services on a device. It holds the listeners and camera of the plain map surface that
 * SupportMapFragment shows. The surface maps pixels to places by an equirectangular projection
 * around the camera target, at 256 * 2^zoom pixels for 360 degrees: a tap gives a place, a drag
 * moves the camera. Shapes are not drawn; an info window is shown as a view on the surface.
 */
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

public class GoogleMap {
    /** A drag shorter than this many pixels is a tap. */
    private static final float TOUCH_SLOP = 10;

    final FrameLayout surface;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
    private OnMapClickListener mapClickListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraMoveCanceledListener cameraMoveCanceledListener;
    private OnCameraIdleListener cameraIdleListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnInfoWindowLongClickListener infoWindowLongClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private final LocationListener locationListener = location -> {
        if (myLocationChangeListener != null) {
            myLocationChangeListener.onMyLocationChange(location);
        }
    };
    private View infoWindow;
    private Marker infoWindowMarker;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    GoogleMap(FrameLayout surface) {
        this.surface = surface;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    /**
     * True when the style is a JSON array, as map styles are.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        // Only checks that the text parses as a JSON array, unlike the real map, which also
        // returns false for styles holding features or rules it does not recognise.
        try {
            new JSONArray(style.getJson());
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        cameraMoveCanceledListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        infoWindowLongClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * Moves at once; the listeners hear of it afterwards on the main thread, as from the real map.
     */
    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
        surface.post(() -> {
            startCameraMove(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            cameraIdle();
        });
    }

    /**
     * Moves at once, with no animation and no chance to cancel, unlike the real map, which eases
     * the camera there over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        // Only the position is passed on from the options; title, snippet, icon and other settings
        // are dropped, unlike the real map, whose marker keeps them.
        return new Marker(this, options.getPosition());
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options);
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(options);
    }

    /**
     * Hands each fix of the enabled location providers to the my-location listener; the caller
     * has checked the permission.
     */
    @SuppressLint("MissingPermission")
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager manager = (LocationManager) surface.getContext().getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(locationListener);
        if (enabled) {
            for (String provider : manager.getProviders(true)) {
                manager.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
            }
        }
    }

    /**
     * Shows the marker's info window on the surface, from the adapter's window or contents.
     * Called by Marker.showInfoWindow.
     */
    public void showInfoWindow(final Marker marker) {
        hideInfoWindow(infoWindowMarker);
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null && infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        // With no adapter, or when both adapter methods give null, nothing shows, unlike the real
        // map, which falls back to its default window with the marker's title and snippet.
        if (window == null) {
            return;
        }
        window.setOnClickListener(view -> {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        window.setOnLongClickListener(view -> {
            if (infoWindowLongClickListener != null) {
                infoWindowLongClickListener.onInfoWindowLongClick(marker);
            }
            return true;
        });
        surface.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        infoWindow = window;
        infoWindowMarker = marker;
    }

    /**
     * Takes the marker's info window off the surface, if it shows. Called by Marker.
     */
    public void hideInfoWindow(Marker marker) {
        if (marker != null && marker == infoWindowMarker) {
            surface.removeView(infoWindow);
            infoWindow = null;
            infoWindowMarker = null;
        }
    }

    /**
     * Takes the marker off the map. Called by Marker.remove.
     */
    public void removeMarker(Marker marker) {
        hideInfoWindow(marker);
    }

    boolean onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > TOUCH_SLOP) {
                    dragging = true;
                    startCameraMove(OnCameraMoveStartedListener.REASON_GESTURE);
                }
                if (dragging) {
                    float scale = degreesPerPixel();
                    LatLng target = cameraPosition.target;
                    // Nothing here keeps the latitude within the map's range, unlike the real map,
                    // which stops the camera near the poles.
                    cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(target.latitude + (event.getY() - lastY) * scale,
                                    target.longitude - (event.getX() - lastX) * scale))
                            .zoom(cameraPosition.zoom).build();
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    cameraIdle();
                } else if (mapClickListener != null) {
                    float scale = degreesPerPixel();
                    LatLng target = cameraPosition.target;
                    mapClickListener.onMapClick(new LatLng(
                            target.latitude - (event.getY() - surface.getHeight() / 2f) * scale,
                            target.longitude + (event.getX() - surface.getWidth() / 2f) * scale));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging && cameraMoveCanceledListener != null) {
                    cameraMoveCanceledListener.onCameraMoveCanceled();
                }
                dragging = false;
                break;
        }
        return true;
    }

    private float degreesPerPixel() {
        return (float) (360 / (256 * Math.pow(2, cameraPosition.zoom)));
    }

    private void startCameraMove(int reason) {
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(reason);
        }
    }

    private void cameraIdle() {
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }
}
