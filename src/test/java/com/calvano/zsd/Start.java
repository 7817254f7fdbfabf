package com.calvano.zsd;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts MainActivity in Robolectric, as Android would, and prints the action bar's title and
 * subtitle: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        JUnitCore.main(Start.class.getName());
    }

    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        ActionBar bar = activity.getSupportActionBar();
        System.out.println(bar.getTitle() + " | " + bar.getSubtitle());
    }
}
