/*
 * Runs the local-noon, shadow-length, animation and sun-path screens under Robolectric in the
 * Asia/Kolkata zone, with some tests switching to Europe/Berlin, and puts the previous default
 * zone back after each test. Most tests save a place with savePlace before start so the screen has
 * coordinates, then open the screen from the drawer and work it through its buttons, dialogs and
 * seek-bar listeners. The GL tests draw through a proxy GL10 that keeps each glDrawArrays call's
 * mode and vertices. This lets the sun and shadow be checked as numbers, found by their place at
 * the end of the draw list.
 */
package com.calvano.zsd.graphics;

import static com.calvano.zsd.Screens.idle;
import static com.calvano.zsd.Screens.inLatestDialog;
import static com.calvano.zsd.Screens.open;
import static com.calvano.zsd.Screens.savePlace;
import static com.calvano.zsd.Screens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calvano.zsd.MainActivity;
import com.calvano.zsd.R;
import com.calvano.zsd.TouchSurfaceView;
import com.calvano.zsd.fragment.AnimationFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import javax.microedition.khronos.opengles.GL10;

/**
 * The screens that draw the sun with the app's own views: local noon, shadow lengths, animations.
 */
@RunWith(RobolectricTestRunner.class)
public class SunScreensTest {
    private final TimeZone timeZone = TimeZone.getDefault();

    @Before
    public void inIndia() {
        // India Standard Time is UTC+5:30, so its zone meridian is 5.5 × 15° = 82.5°E; the
        // local-noon figures below depend on it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    private static String longDate(MainActivity activity, Calendar date) {
        // Formats with the activity's own locale, so the expected text matches what the date
        // button shows.
        return DateFormat.getDateInstance(DateFormat.LONG, activity.getResources().getConfiguration().locale).format(date.getTime());
    }

    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work the OK click starts run before the test reads the result.
        idle();
    }

    @Test
    public void localNoonShowsItsPartsForTheChosenDate() {
        savePlace("Chennai", 13.08f, 80.27f);
        MainActivity activity = start();
        open(activity, R.id.nav_local_noon);
        LocalNoonView view = activity.findViewById(R.id.localNoonView);
        // The zone meridian 82.5°E lies 2.23° east of Chennai: 8.92 minutes.
        assertEquals(8.92, view.longitudeDelta, 0.01);

        pickDate(activity, 2026, Calendar.NOVEMBER, 3);
        // Early in November the sun is about 16 minutes ahead of the clock.
        assertEquals(-16.37, view.equationDelta, 0.01);
        activity.findViewById(R.id.next).performClick();
        // The equation of time peaks early in November, so a day later it has barely changed:
        // -16.34, 0.03 minutes less.
        assertEquals(-16.34, view.equationDelta, 0.01);
        // Next moves the date one day on, and the date button shows the new date in the long
        // format.
        assertEquals(longDate(activity, new GregorianCalendar(2026, Calendar.NOVEMBER, 4)),
                ((Button) activity.findViewById(R.id.date)).getText().toString());

        ((Switch) activity.findViewById(R.id.switch2)).performClick();
        assertTrue(view.advanced);
    }

    @Test
    public void localNoonWithoutAPlaceAsksForOne() {
        MainActivity activity = start();
        open(activity, R.id.nav_local_noon);
        // With no saved place, a dialog shows on opening; its OK leads to LocationActivity,
        // started for a result.
        clickOk();
        assertEquals("com.calvano.zsd.LocationActivity",
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void shadowLengthsPlotTheDayAndTakeALatitude() {
        savePlace("Chennai", 13.08f, 80.27f);
        MainActivity activity = start();
        open(activity, R.id.nav_shadow_lengths);
        ShadowLengthView view = activity.findViewById(R.id.shadowLengthView);
        // One altitude per quarter hour: 24 × 4 = 96.
        assertEquals(96, view.altitudes.length);
        int highest = highestQuarterHour(view);
        // Local noon at Chennai is near 12:10, the 49th quarter hour.
        assertTrue(highest >= 47 && highest <= 50);

        String[] entries = {"abc", "95"};
        String[] toasts = {"Invalid Latitude", "Latitude out of range"};
        // Each round opens the latitude dialog again: abc is not a number and 95 is beyond 90°,
        // and each must give its own toast.
        for (int i = 0; i < entries.length; i++) {
            activity.findViewById(R.id.latitudeDisplay).performClick();
            inLatestDialog(EditText.class).setText(entries[i]);
            clickOk();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        activity.findViewById(R.id.latitudeDisplay).performClick();
        inLatestDialog(EditText.class).setText("10");
        clickOk();
        // The label may show 10 or 10.0, so both forms match.
        assertTrue(((Button) activity.findViewById(R.id.latitudeDisplay)).getText().toString().matches("Latitude 10(\\.0)?°"));
        // The subtitle pairs the saved place's name with the latitude just entered.
        assertEquals("Chennai, 10° Latitude", activity.getSupportActionBar().getSubtitle());
    }

    private static int highestQuarterHour(ShadowLengthView view) {
        int highest = 0;
        for (int i = 0; i < view.altitudes.length; i++) {
            // The strict comparison keeps the earliest index when altitudes tie.
            highest = view.altitudes[i] > view.altitudes[highest] ? i : highest;
        }
        return highest;
    }

    private static void pickDate(MainActivity activity, int year, int month, int day) {
        activity.findViewById(R.id.date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based Calendar constants; the positive button then hands the date to the
        // dialog's date-set listener.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void shadowLengthsKeepToSummerTime() {
        // Set after @Before, so this test runs in Berlin time while @After still restores the
        // original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        savePlace("Berlin", 52.52f, 13.40f);
        MainActivity activity = start();
        open(activity, R.id.nav_shadow_lengths);
        // Berlin lies 1.6° west of the 15°E meridian of its standard time, which is 6.4 minutes,
        // and early in July the sun runs about four minutes behind the clock. That puts local noon
        // near 12:10 standard time, 13:10 summer time, quarter index 13 × 4 = 52.
        pickDate(activity, 2026, Calendar.JULY, 1);
        // Local noon in Berlin on 1 July is near 13:10 summer time, the 53rd quarter hour.
        int highest = highestQuarterHour(activity.findViewById(R.id.shadowLengthView));
        // The index is the failure message, so a miss shows where the peak fell.
        assertTrue(String.valueOf(highest), highest >= 51 && highest <= 54);
    }

    @Test
    public void shadowLengthsWithoutAPlaceAskForOneWhenGivenALatitude() {
        MainActivity activity = start();
        open(activity, R.id.nav_shadow_lengths);
        // Dismisses the no-place dialog shown on opening, so the latitude button can be clicked.
        ShadowDialog.getLatestDialog().dismiss();
        activity.findViewById(R.id.latitudeDisplay).performClick();
        inLatestDialog(EditText.class).setText("10");
        // This OK accepts latitude 10; the place dialog that follows is accepted by the next
        // click, which leads to LocationActivity.
        clickOk();
        clickOk();
        assertEquals("com.calvano.zsd.LocationActivity",
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void animationsFollowTabsSliderAndDates() {
        MainActivity activity = start();
        AnimationFragment fragment = open(activity, R.id.nav_animations);
        AnimationView view = activity.findViewById(R.id.infoView);
        TabLayout tabs = activity.findViewById(R.id.info_tabs);
        // The order 1, 2, then 0 means tab 0 is also reached by a change of tab.
        for (int tab : new int[]{1, 2, 0}) {
            tabs.getTabAt(tab).select();
            assertEquals(tab, view.mode);
        }

        SeekBar slider = activity.findViewById(R.id.slider);
        Button dateButton = activity.findViewById(R.id.button);
        TextView info = activity.findViewById(R.id.info);
        // One day in each half-year: the sun moves south from day 173 to day 354.
        for (boolean south : new boolean[]{true, false}) {
            int days = 0;
            Calendar date = Calendar.getInstance();
            // Counts days from today until the date falls inside days 173 to 354 (south) or
            // outside them (north); from day 100, for example, the south round runs 73 times and
            // stops at day 173. Calendar.add carries the date over into the next year.
            while ((date.get(Calendar.DAY_OF_YEAR) > 172 && date.get(Calendar.DAY_OF_YEAR) < 355) != south) {
                date.add(Calendar.DATE, 1);
                days++;
            }
            // The slider's progress is a count of days from today, so the button must show today
            // plus days.
            shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, days, true);
            assertEquals(longDate(activity, date), dateButton.getText().toString());
            assertEquals(date.get(Calendar.DAY_OF_YEAR), view.selectedDay);
            assertTrue(info.getText().toString().contains(south ? "moving south" : "moving north"));
        }

        activity.findViewById(R.id.todayButton).performClick();
        // The today button brings the date back to today.
        assertEquals(longDate(activity, Calendar.getInstance()), dateButton.getText().toString());
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 30, true);
        Calendar later = Calendar.getInstance();
        // A date two years ahead, set after the slider moved 30 days on, must leave the button at
        // today's date; the picker view is passed as null.
        fragment.onDateSet(null, later.get(Calendar.YEAR) + 2, later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        assertEquals(longDate(activity, Calendar.getInstance()), dateButton.getText().toString());
    }

    @Test
    public void sunPathShowsForAPlace() {
        savePlace("Chennai", 13.08f, 80.27f);
        MainActivity activity = start();
        open(activity, R.id.nav_visualizations);
        // With a saved place, the GL surface is shown and both of its seek bars take input.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.glsurfaceview).getVisibility());
        assertTrue(activity.findViewById(R.id.timeOfDay).isEnabled());
        assertTrue(activity.findViewById(R.id.latitudeSeekBar).isEnabled());
    }

    @Test
    public void sunPathKeepsToSummerTime() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        savePlace("Berlin", 52.52f, 13.40f);
        MainActivity activity = start();
        open(activity, R.id.nav_visualizations);
        pickDate(activity, 2026, Calendar.JULY, 1);
        // 13:00 summer time is ten minutes before local noon, so the sun stands almost due south.
        SeekBar time = activity.findViewById(R.id.timeOfDay);
        // 52 quarter hours after midnight is 13:00.
        shadowOf(time).getOnSeekBarChangeListener().onProgressChanged(time, 52, true);
        // The renderer is a private field of TouchSurfaceView, so it is read by reflection to draw
        // one frame on the recording GL.
        Field renderer = TouchSurfaceView.class.getDeclaredField("renderer");
        renderer.setAccessible(true);
        List<float[]> draws = new ArrayList<>();
        GL10 gl = recordingGl(draws);
        GLSurfaceView.Renderer scene = (GLSurfaceView.Renderer) renderer.get(activity.findViewById(R.id.glsurfaceview));
        // The size is set before drawing, as a GLSurfaceView does before its first frame, so the
        // frame is drawn for a 100 × 100 view.
        scene.onSurfaceChanged(gl, 100, 100);
        scene.onDrawFrame(gl);
        // The sun point is the second-to-last draw; slot 1 is its x, which points east, so a value
        // near 0 puts the sun close to the north–south line.
        float[] sun = draws.get(draws.size() - 2);
        assertEquals(GL10.GL_POINTS, (int) sun[0]);
        assertEquals(0, sun[1], 0.06);
    }

    /**
     * A GL10 that records, for each glDrawArrays, its mode and vertices.
     */
    private static GL10 recordingGl(List<float[]> draws) {
        // A one-slot array, because the lambda cannot reassign a local, holds the buffer from the
        // latest glVertexPointer call.
        FloatBuffer[] vertices = new FloatBuffer[1];
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("glVertexPointer")) {
                vertices[0] = (FloatBuffer) args[3];
            } else if (method.getName().equals("glDrawArrays")) {
                // Slot 0 holds the draw mode, followed by three floats, x, y and z, for each of
                // the count vertices.
                float[] drawn = new float[1 + 3 * (Integer) args[2]];
                drawn[0] = (Integer) args[0];
                // A duplicate is read, so the model's own buffer position stays where it was.
                vertices[0].duplicate().get(drawn, 1, drawn.length - 1);
                draws.add(drawn);
            }
            // Every GL call returns null; calls not named above are simply accepted.
            return null;
        });
    }

    /**
     * Draws the model at the given hour on a recording GL10.
     */
    private static List<float[]> drawAt(SunPathModel model, float hour) {
        List<float[]> draws = new ArrayList<>();
        GL10 gl = recordingGl(draws);
        // Each call gets a fresh recording and runs init, setTime and draw in that order.
        model.init(gl, RuntimeEnvironment.getApplication());
        model.setTime(hour);
        model.draw(gl);
        return draws;
    }

    @Test
    public void sunPathModelCastsNoShadowAtNoonOnAZeroShadowDay() {
        SunPathModel model = new SunPathModel();
        model.setLocation(13, 13, 0);
        List<float[]> noon = drawAt(model, 12);
        // At noon the last draw is the sun point, with no shadow line after it.
        assertEquals(GL10.GL_POINTS, (int) noon.get(noon.size() - 1)[0]);

        List<float[]> afternoon = drawAt(model, 15);
        // At 15:00 exactly one more draw follows the sun: the shadow line.
        assertEquals(noon.size() + 1, afternoon.size());
        float[] sun = afternoon.get(afternoon.size() - 2);
        float[] shadow = afternoon.get(afternoon.size() - 1);
        assertEquals(GL10.GL_LINES, (int) shadow[0]);
        // The shadow runs from the stick's foot on the ground, away from the sun (x east, z south).
        assertEquals(0, shadow[5], 1e-6);
        // A negative dot product of that end's (x, z) with the sun's (x, z) means the end lies on
        // the side away from the sun.
        assertTrue(shadow[4] * sun[1] + shadow[6] * sun[3] < 0);
        // A zero cross product means the end lies on the line of the sun's ground direction, so
        // the shadow points straight away from the sun.
        assertEquals(0, shadow[4] * sun[3] - shadow[6] * sun[1], 1e-6);
    }
}
