/*
 * Drives the sun-control screen under Robolectric by handing progress values straight to the seek
 * bars' listeners, then reading the values label, the fragment's fields and its map shapes. The
 * first test opens the screen from the navigation drawer and clears before anything is drawn. It
 * then sets a solstice noon, checks the printed latitude and longitude against the circle centre
 * and the path, and clears again. The second test sets the end of the last day, starts the clock
 * with the switch and lets 200 ms of main-looper time pass to see both wraps.
 */
package com.calvano.zsd.fragment;

import static com.calvano.zsd.Screens.idle;
import static com.calvano.zsd.Screens.open;
import static com.calvano.zsd.Screens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvano.zsd.MainActivity;
import com.calvano.zsd.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SunControlFragmentTest {

    /**
     * Calls the listener directly with fromUser true instead of moving the bar, so the bar's own
     * progress is not changed and the fragment sees only the value passed.
     */
    private static void drag(MainActivity activity, int seekBarId, int progress) {
        SeekBar seekBar = activity.findViewById(seekBarId);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
    }

    @Test
    public void barsMoveTheSubSolarPointAndClearEmptiesThePath() {
        MainActivity activity = start();
        // Clear, tapped before the map is ready, has no path to empty yet.
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_zsm, 0);
        // Runs the fragment transaction at once, so the clear button and the content frame exist
        // before the click and the lookup.
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.findViewById(R.id.clearButton).performClick();
        idle();
        SunControlFragment fragment = (SunControlFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Noon UTC on day 172, the June solstice.
        drag(activity, R.id.seekBarDate, 171);
        drag(activity, R.id.seekBarTime, 24);
        String values = ((TextView) activity.findViewById(R.id.values)).getText().toString();
        Matcher matcher = Pattern.compile("Latitude: (-?[\\d.]+),  Longitude: (-?[\\d.]+)").matcher(values);
        assertTrue(values, matcher.matches());
        // 23.44 is the sun's declination at the June solstice, the tilt of the earth's axis; the
        // label's latitude must be within 0.05 of it.
        assertEquals(23.44, Double.parseDouble(matcher.group(1)), 0.05);
        // At noon UTC the sub-solar point lies near the Greenwich meridian; one degree of slack
        // covers the equation of time, at four minutes of clock time per degree.
        assertEquals(0, Double.parseDouble(matcher.group(2)), 1);
        // The circle must sit at the latitude the label shows, to within 0.01.
        assertEquals(Double.parseDouble(matcher.group(1)), fragment.sunCircle.getCenter().latitude, 0.01);
        assertTrue(fragment.sunPath.getPoints().size() >= 2);

        activity.findViewById(R.id.clearButton).performClick();
        assertTrue(fragment.sunPath.getPoints().isEmpty());
    }

    @Test
    public void clockWrapsTheHourIntoTheNextDayAndTheYearToItsFirstDay() {
        MainActivity activity = start();
        SunControlFragment fragment = open(activity, R.id.nav_zsm);
        // By the scale of the first test, where 171 gave day 172 and 24 gave noon, these are day
        // 365 and hour 24, the very end of the year.
        drag(activity, R.id.seekBarDate, 364);
        drag(activity, R.id.seekBarTime, 48);
        activity.findViewById(R.id.switch1).performClick();
        // Runs the main-thread tasks due within the next 200 ms, letting the running clock step
        // past the end of the year.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, fragment.dayOfYear, 0);
        assertEquals(0, fragment.hourOfDay, 0);
    }
}
