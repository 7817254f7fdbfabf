package com.calvano.zsd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
     * Idles the main looper until the condition holds, for work that a background thread posts.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
