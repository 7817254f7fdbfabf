/*
 * Robolectric tests of ZsdCalculator.getZsdDescription, which turns a latitude and longitude into
 * HTML text. The tests read that text back with regular expressions, taking "label : n km"
 * distances and bold "dd Month" dates. They compare these with values worked from 111 km per
 * degree and a tropic at 23.44°. Labels come from the Robolectric application's resources, so they
 * match the app's strings in the default locale.
 */
package com.calvano.zsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ZsdCalculatorTest {
    private final Resources resources = RuntimeEnvironment.getApplication().getResources();

    /**
     * Finds the label followed by " : number km", fails with the whole description as the message
     * when absent, and drops thousands commas before parsing; for example "-1,838.16 km" becomes
     * -1838.16.
     */
    private static double distance(String description, String label) {
        Matcher matcher = Pattern.compile(label + " : ([-\\d.,]+) km").matcher(description);
        assertTrue(description, matcher.find());
        return Double.parseDouble(matcher.group(1).replace(",", ""));
    }

    @Test
    public void beyondTheTropicsThereIsNoZeroShadowDay() {
        // 40° north and 30° south both lie outside ±23.44°, so each text must open with the
        // matching no-day message.
        String north = new ZsdCalculator().getZsdDescription(40, 0, resources);
        assertTrue(north.startsWith(resources.getString(R.string.no_zsd_north)));
        // 40° lies 16.56° beyond the tropic: the distance to it is negative.
        assertEquals((23.44 - 40) * 111, distance(north, resources.getString(R.string.from_cancer)), 5);

        String south = new ZsdCalculator().getZsdDescription(-30, 151, resources);
        assertTrue(south.startsWith(resources.getString(R.string.no_zsd_south)));
        // A southern latitude gives a negative distance from the equator: -30 × 111 = -3330 km.
        // The 0.01 tolerance holds the text to exactly 111 km per degree.
        assertEquals(-30 * 111, distance(south, resources.getString(R.string.from_equator)), 0.01);
    }

    @Test
    public void inTheTropicsTheTwoDaysLieEitherSideOfTheJuneSolstice() throws Exception {
        String description = new ZsdCalculator().getZsdDescription(13.08, 80.27, resources);
        // Only bold two-digit day and month-name pairs are matched. The text carries no year, so
        // the current year is added for parsing.
        Matcher dates = Pattern.compile("<b>(\\d\\d)\\s+(\\w+)</b>").matcher(description);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        Calendar solstice = Calendar.getInstance();
        solstice.set(year, Calendar.JUNE, 21);
        Calendar[] days = new Calendar[2];
        for (int i = 0; i < 2; i++) {
            assertTrue(description, dates.find());
            days[i] = Calendar.getInstance();
            // Parsing uses the default locale, so the month names in the text must be in that
            // locale's language.
            days[i].setTime(new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).parse(dates.group(1) + " " + dates.group(2) + " " + year));
        }
        // At Chennai the sun stands overhead late in April and in mid-August.
        assertEquals(Calendar.APRIL, days[0].get(Calendar.MONTH));
        assertEquals(Calendar.AUGUST, days[1].get(Calendar.MONTH));
        assertTrue(days[0].before(solstice) && days[1].after(solstice));

        assertEquals(13.08 * 111, distance(description, resources.getString(R.string.from_equator)), 0.01);
        // 10.36° × 111 = 1149.96 km. The 5 km tolerance lets the tropic used in the text lie
        // within about 0.045° of 23.44°.
        assertEquals((23.44 - 13.08) * 111, distance(description, resources.getString(R.string.from_cancer)), 5);
    }
}
