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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.PlaceGeocoder.class)
public class MapFragmentTest {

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
        touch(surface, MotionEvent.ACTION_DOWN, surface.getWidth() / 2f, surface.getHeight() / 2f + 50);
        touch(surface, MotionEvent.ACTION_UP, surface.getWidth() / 2f, surface.getHeight() / 2f + 50);
        idle();
        LatLng tapped = fragment.marker.getPosition();
        assertTrue(tapped.latitude < 13.08 && tapped.latitude > 0);
        TextView window = find(surface, TextView.class);
        String description = new ZsdCalculator().getZsdDescription(tapped.latitude, tapped.longitude, activity.getResources());
        // The name comes from a background lookup, so it may or may not lead the text yet.
        assertTrue(window.getText().toString().endsWith(Html.fromHtml(description).toString()));
        waitFor(() -> "Madurai".equals(activity.getSupportActionBar().getSubtitle()));
        assertEquals("Madurai", PreferenceManager.getDefaultSharedPreferences(activity).getString("LOCATION_NAME", null));

        float below = surface.getHeight() / 2f + 100;
        touch(surface, MotionEvent.ACTION_DOWN, 100, below);
        touch(surface, MotionEvent.ACTION_MOVE, 160, below);
        touch(surface, MotionEvent.ACTION_UP, 160, below);
        idle();
        assertNotEquals(tapped, fragment.marker.getPosition());
        assertEquals(fragment.map.getCameraPosition().target, fragment.marker.getPosition());

        find(surface, TextView.class).performClick();
        assertNull(find(surface, TextView.class));
    }
}
