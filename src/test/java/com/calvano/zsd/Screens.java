package com.calvano.zsd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user does: starts MainActivity, opens screens from the drawer.
 */
public final class Screens {
    private Screens() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Saves a place in the preferences, as an earlier run of the app would have.
     */
    public static void savePlace(String name, float latitude, float longitude) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("LOCATION_NAME", name).putFloat("LATITUDE", latitude)
                .putFloat("LONGITUDE", longitude).commit();
    }

    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T open(MainActivity activity, int itemId) {
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        navigationView.getMenu().performIdentifierAction(itemId, 0);
        idle();
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The first view of the given type in the tree, such as the view that a dialog was given.
     */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The view that the latest dialog was given, of the given type.
     */
    public static <T extends View> T inLatestDialog(Class<T> type) {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type);
    }

    /**
     * Idles the main looper until the condition holds, for work that a background thread posts.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Answers each reverse lookup with one place named locality, as a geocoding service would,
     * once answers is down to zero; Robolectric's own ShadowGeocoder answers only the instance a
     * test holds.
     */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        public static String locality;
        public static CountDownLatch answers = new CountDownLatch(0);

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
                throws InterruptedException {
            answers.await();
            Address address = new Address(Locale.getDefault());
            address.setLocality(locality);
            return Collections.singletonList(address);
        }
    }
}
