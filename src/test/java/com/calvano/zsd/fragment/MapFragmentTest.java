/*
 * Robolectric tests of MapFragment, reached through the drawer and driven by raw touch events sent
 * to the map fragment's view. They read the fragment's marker and map fields and the info window,
 * found as the first TextView under that view. They also read the subtitle and saved preferences
 * that a background GeocodeTask thread updates. Screens.PlaceGeocoder replaces Geocoder, and its
 * static answers latch holds each lookup until a test counts it down. This lets a test order the
 * tap, the lookup's answer and leaving the screen.
 */
package com.calvano.zsd.fragment;

import static com.calvano.zsd.Screens.find;
import static com.calvano.zsd.Screens.idle;
import static com.calvano.zsd.Screens.open;
import static com.calvano.zsd.Screens.savePlace;
import static com.calvano.zsd.Screens.start;
import static com.calvano.zsd.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvano.zsd.MainActivity;
import com.calvano.zsd.R;
import com.calvano.zsd.Screens;
import com.calvano.zsd.ZsdCalculator;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.PlaceGeocoder.class)
public class MapFragmentTest {

    /**
     * Both event times are now and there is no meta state. DOWN then UP at one point reads as a
     * tap, and DOWN, MOVE, UP as a drag.
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void tapMarksAPlaceWithItsZeroShadowDaysAndDragLooksUpTheNewCentre() throws Exception {
        savePlace("Chennai", 13.08f, 80.27f);
        MainActivity activity = start();
        MapFragment fragment = open(activity, R.id.nav_zsd);
        assertEquals(new LatLng(13.08f, 80.27f), fragment.marker.getPosition());
        ViewGroup surface = (ViewGroup) fragment.getChildFragmentManager().findFragmentById(R.id.map).getView();

        Screens.PlaceGeocoder.locality = "Madurai";
        // The lookup answers after the tap is handled, as over a network.
        Screens.PlaceGeocoder.answers = new CountDownLatch(1);
        // The tap lands 50 pixels below the centre. The test expects that to lie south of Chennai
        // but still north of the equator.
        touch(surface, MotionEvent.ACTION_DOWN, surface.getWidth() / 2f, surface.getHeight() / 2f + 50);
        touch(surface, MotionEvent.ACTION_UP, surface.getWidth() / 2f, surface.getHeight() / 2f + 50);
        idle();
        Screens.PlaceGeocoder.answers.countDown();
        LatLng tapped = fragment.marker.getPosition();
        assertTrue(tapped.latitude < 13.08 && tapped.latitude > 0);
        TextView window = find(surface, TextView.class);
        // The expected text comes from the same calculator at the tapped position, stripped of
        // HTML. It is compared as a suffix because the looked-up name may lead it.
        String description = new ZsdCalculator().getZsdDescription(tapped.latitude, tapped.longitude, activity.getResources());
        // The name comes from a background lookup, so it may or may not lead the text yet.
        assertTrue(window.getText().toString().endsWith(Html.fromHtml(description).toString()));
        waitFor(() -> "Madurai".equals(activity.getSupportActionBar().getSubtitle()));
        assertEquals("Madurai", PreferenceManager.getDefaultSharedPreferences(activity).getString("LOCATION_NAME", null));

        float below = surface.getHeight() / 2f + 100;
        // Dragging 60 pixels sideways on a row 100 below the centre moves the camera. The marker
        // must then follow the new camera target, leaving the tapped point.
        touch(surface, MotionEvent.ACTION_DOWN, 100, below);
        touch(surface, MotionEvent.ACTION_MOVE, 160, below);
        touch(surface, MotionEvent.ACTION_UP, 160, below);
        idle();
        assertNotEquals(tapped, fragment.marker.getPosition());
        assertEquals(fragment.map.getCameraPosition().target, fragment.marker.getPosition());

        // Clicking the info window closes it, after which find returns null since no TextView is
        // left in the map view.
        find(surface, TextView.class).performClick();
        assertNull(find(surface, TextView.class));
    }

    @Test
    public void grantedLocationMarksWhereTheDeviceIs() {
        savePlace("Chennai", 13.08f, 80.27f);
        MainActivity activity = start();
        MapFragment fragment = open(activity, R.id.nav_zsd);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Opening the map asked for location. The recorded request is granted and then answered by
        // calling onRequestPermissionsResult directly with its code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(18.52);
        fix.setLongitude(73.86);
        shadowOf(locationManager).simulateLocation(fix);
        idle();
        assertEquals(new LatLng(18.52, 73.86), fragment.marker.getPosition());

        // A later fix leaves the point that the user tapped.
        ViewGroup surface = (ViewGroup) fragment.getChildFragmentManager().findFragmentById(R.id.map).getView();
        touch(surface, MotionEvent.ACTION_DOWN, surface.getWidth() / 2f, surface.getHeight() / 2f + 50);
        touch(surface, MotionEvent.ACTION_UP, surface.getWidth() / 2f, surface.getHeight() / 2f + 50);
        idle();
        LatLng tapped = fragment.marker.getPosition();
        // The map asks for fixes at least a second apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        fix.setLatitude(18.53);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        idle();
        assertEquals(tapped, fragment.marker.getPosition());
    }

    /**
     * Searches all live threads for the GeocodeTask that holds this fragment, returning null when
     * none is alive.
     */
    private static GeocodeTask lookupOf(MapFragment fragment) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof GeocodeTask && ((GeocodeTask) thread).fragment == fragment) {
                return (GeocodeTask) thread;
            }
        }
        return null;
    }

    @Test
    public void leavingTheMapWhileALookupRunsIsNoFault() throws Exception {
        MainActivity activity = start();
        List<Throwable> thrown = new ArrayList<>();
        // The user leaves before the lookup answers, then after it answers but before its
        // result reaches the screen.
        for (boolean answered : new boolean[]{false, true}) {
            MapFragment fragment = open(activity, R.id.nav_zsd);
            ViewGroup surface = (ViewGroup) fragment.getChildFragmentManager().findFragmentById(R.id.map).getView();
            // A fresh latch per round keeps the lookup started by the tap at 100, 100 blocked
            // until the test releases it.
            Screens.PlaceGeocoder.answers = new CountDownLatch(1);
            touch(surface, MotionEvent.ACTION_DOWN, 100, 100);
            touch(surface, MotionEvent.ACTION_UP, 100, 100);
            GeocodeTask lookup = lookupOf(fragment);
            // Exceptions thrown on the lookup thread are collected here, so they can be asserted
            // on the test thread.
            lookup.setUncaughtExceptionHandler((thread, e) -> thrown.add(e));
            // In the answered round the lookup ends before the user leaves. Its result is then
            // posted to the main looper but not run, because the looper is not idled.
            if (answered) {
                Screens.PlaceGeocoder.answers.countDown();
                lookup.join();
            }
            ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_home, 0);
            // Executing pending transactions removes the map fragment at once, before the lookup
            // is released or its posted result runs.
            activity.getSupportFragmentManager().executePendingTransactions();
            // In the unanswered round this releases the lookup only after the fragment is gone; in
            // the answered round the latch is already at zero. idle then runs whatever the lookup
            // posted.
            Screens.PlaceGeocoder.answers.countDown();
            lookup.join();
            idle();
        }
        // An empty list means that no lookup thread threw in either round.
        assertEquals(new ArrayList<>(), thrown);
    }
}
