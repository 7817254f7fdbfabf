/*
 * Robolectric tests that drive MainActivity the way a user would, through the Screens helpers.
 * Each test seeds the default shared preferences with savePlace or LocaleHelper.setLocale before
 * start builds the activity. It then acts through drawer items, menu items, result intents or the
 * help button, idling the main looper so that posted work runs before each assertion. The checks
 * cover the fragment in content_frame, the action bar title and subtitle, the saved LATITUDE, the
 * intents the activity starts and the dialogs it shows.
 */
package com.calvano.zsd;

import static com.calvano.zsd.Screens.idle;
import static com.calvano.zsd.Screens.inLatestDialog;
import static com.calvano.zsd.Screens.open;
import static com.calvano.zsd.Screens.savePlace;
import static com.calvano.zsd.Screens.start;
import static com.calvano.zsd.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvano.zsd.fragment.AnimationFragment;
import com.calvano.zsd.fragment.HomeFragment;
import com.calvano.zsd.fragment.LocalNoonFragment;
import com.calvano.zsd.fragment.MapFragment;
import com.calvano.zsd.fragment.ShadowLengthFragment;
import com.calvano.zsd.fragment.SunControlFragment;
import com.calvano.zsd.fragment.SunViewFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/**
 * PlaceGeocoder shadows every Geocoder that the app creates, so reverse lookups here answer with
 * its static locality. They answer at once unless a test swaps in an unreleased answers latch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.PlaceGeocoder.class)
public class MainActivityTest {

    @Test
    public void startsOnTheHomeTextWithTheSavedPlace() {
        // The place is saved before start so the activity reads it as it is built. At 13.08° north
        // the home text is expected to mention the Tropic of Cancer.
        savePlace("Chennai", 13.08f, 80.27f);
        MainActivity activity = start();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        TextView text = activity.findViewById(R.id.zsdInfo);
        assertTrue(text.getText().toString().contains("Tropic of Cancer"));
        assertEquals("Chennai", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void drawerOpensEachScreen() {
        MainActivity activity = start();
        // Each row holds a menu item id, the fragment class expected in content_frame and the
        // title resource. nav_home comes last, so the loop ends back on the home screen with the
        // app_name title.
        Object[][] screens = {
                {R.id.nav_zsd, MapFragment.class, R.string.zsd_finder},
                {R.id.nav_local_noon, LocalNoonFragment.class, R.string.local_noon},
                {R.id.nav_shadow_lengths, ShadowLengthFragment.class, R.string.shadow_lengths},
                {R.id.nav_animations, AnimationFragment.class, R.string.animations},
                {R.id.nav_visualizations, SunViewFragment.class, R.string.visualisations},
                {R.id.nav_zsm, SunControlFragment.class, R.string.zero_shadow_moment},
                {R.id.nav_home, HomeFragment.class, R.string.app_name},
        };
        for (Object[] screen : screens) {
            // open runs the drawer action, idles, then returns whatever fragment sits in
            // content_frame, so a transaction still pending would show the previous screen's
            // class.
            Fragment fragment = open(activity, (Integer) screen[0]);
            assertEquals(screen[1], fragment.getClass());
            assertEquals(activity.getString((Integer) screen[2]), activity.getSupportActionBar().getTitle());
        }

        // The info, share and about items put no fragment in content_frame. The first two are
        // checked through the next started activity's intent, and the last through the latest
        // dialog.
        open(activity, R.id.nav_info);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://sunshadow.example/zsdinfo", view.getDataString());
        open(activity, R.id.nav_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
        open(activity, R.id.nav_about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void choosingACityGivesItToTheAppAndTheScreenInFront() {
        // London is saved first, so the Chennai chosen later must replace a place well outside the
        // tropics.
        savePlace("London", 51.51f, -0.13f);
        MainActivity activity = start();
        // The shadow lengths screen is put in front so that its latitudeDisplay can show whether
        // the new place reaches it.
        open(activity, R.id.nav_shadow_lengths);
        shadowOf(activity).clickMenuItem(R.id.action_choose_location);
        // The picker is started for a result. request.intent is used both to build
        // LocationActivity and, later, to route its result back.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();

        LocationActivity picker = Robolectric.buildActivity(LocationActivity.class, request.intent).setup().get();
        AutoCompleteTextView city = picker.findViewById(R.id.autoCompleteTextView);
        city.setText("Che");
        // Idling lets the adapter's filtering of "Che", which runs through the main looper, finish
        // before the matches are counted.
        idle();
        assertEquals(1, city.getAdapter().getCount());
        assertEquals("Chennai, Tamil Nadu", city.getAdapter().getItem(0));
        city.showDropDown();
        idle();
        city.setListSelection(0);
        // Selecting row 0 and calling performCompletion acts like a tap on the entry. The picker
        // then finishes with coordinates finer than the two decimals that were saved.
        city.performCompletion();
        idle();
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(13.0827f, result.getFloatExtra("latitude", 0), 1e-4);
        assertEquals(80.2707f, result.getFloatExtra("longitude", 0), 1e-4);

        // receiveResult hands the picker's result to MainActivity, as the system would after the
        // picker finishes.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
        // Only the part before the first comma is compared, because the subtitle may carry the
        // state after the city, as in "Chennai, Tamil Nadu".
        assertEquals("Chennai", activity.getSupportActionBar().getSubtitle().toString().split(",")[0]);
        assertEquals(13.0827f, PreferenceManager.getDefaultSharedPreferences(activity).getFloat("LATITUDE", 0), 1e-4);
        assertTrue(((TextView) activity.findViewById(R.id.latitudeDisplay)).getText().toString().contains("13.08"));
    }

    @Test
    public void myLocationSetsThePlaceOrAsksForThePermission() throws Exception {
        savePlace("London", 51.51f, -0.13f);
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_my_location);
        // With no location permission, the first tap only asks for it, under request code 522.
        assertEquals(522, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(18.52);
        fix.setLongitude(73.86);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // After coarse location is granted, the second tap can read this last known GPS location,
        // and PlaceGeocoder names it Pune.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Screens.PlaceGeocoder.locality = "Pune";
        shadowOf(activity).clickMenuItem(R.id.action_my_location);
        // The name arrives from a background lookup, so waitFor keeps idling the looper, up to
        // 1000 times 10 ms apart, until the subtitle shows it.
        waitFor(() -> "Pune".equals(activity.getSupportActionBar().getSubtitle()));
        assertEquals(18.52f, PreferenceManager.getDefaultSharedPreferences(activity).getFloat("LATITUDE", 0), 1e-4);
    }

    @Test
    public void chosenLanguageAppliesOnTheNextStart() {
        // The default locale is restored in finally because LocaleHelper.wrap calls
        // Locale.setDefault, which would otherwise carry "ta" into later tests in the same JVM.
        Locale locale = Locale.getDefault();
        try {
            // setLocale commits the code before the activity is built, the same state the app is
            // in on its next start after the language dialog.
            LocaleHelper.setLocale(RuntimeEnvironment.getApplication(), "ta");
            MainActivity activity = start();
            assertEquals("ta", activity.getResources().getConfiguration().locale.getLanguage());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * Each click opens a new help dialog, so the latest dialog holds the page just shown. Its
     * WebView is found in the decor view and the HTML last loaded into it is returned.
     */
    private static String helpPage(MainActivity activity) {
        activity.findViewById(R.id.fab_help).performClick();
        idle();
        return shadowOf(inLatestDialog(WebView.class)).getLastLoadData().data;
    }

    @Test
    public void helpShowsTheScreensText() {
        MainActivity activity = start();
        assertTrue(helpPage(activity).contains(activity.getString(R.string.help_home)));
        open(activity, R.id.nav_animations);
        ((TabLayout) activity.findViewById(R.id.info_tabs)).getTabAt(2).select();
        assertTrue(helpPage(activity).contains(activity.getString(R.string.help_animation_analemma)));
    }
}
