/*
 * Drives a sun view for a chosen place and date, and lets the user scrub the time of day and the
 * latitude. onCreateView wires up the date button, the previous and next day buttons (holding one
 * repeats through a Handler) and two seek bars. Every date or latitude change funnels into
 * setLocation, which recomputes the sun's declination and a solar time correction and passes them,
 * with the latitude, to the surface view. The time bar sends the hour to the view directly. All
 * listeners share the mutable calendar and location fields, and setLocation touches widgets only
 * once rootView exists.
 */
package com.calvano.zsd.fragment;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calvano.zsd.MainActivity;
import com.calvano.zsd.R;
import com.calvano.zsd.TouchSurfaceView;
import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class SunViewFragment extends Fragment {
    /**
     * Receives the hour, the sun position and pause/resume calls from this fragment.
     */
    private TouchSurfaceView sunView;
    /**
     * Set by a long press on next or prev and cleared when the finger lifts or the touch is
     * cancelled; RepeatRunnable keeps stepping days while either one is true.
     */
    private boolean nextHeld = false, prevHeld = false;
    /**
     * Created on the thread that builds the fragment and bound to that thread's Looper; it
     * schedules the repeated day steps.
     */
    private Handler handler = new Handler();
    /**
     * Null until the arguments or setLocation supply a value; while it is null the controls are
     * disabled and the user is prompted for a location.
     */
    private LatLng location;
    /**
     * The date being shown; the date picker replaces it, while previousDay and nextDay shift it in
     * place.
     */
    Calendar calendar;
    Button dateButton;
    SeekBar timeSeekBar;
    SeekBar latitudeSeekBar;
    /**
     * True until the first non-null location positions the seek bars, so later updates leave the
     * user's chosen time and latitude alone.
     */
    boolean initialSetup = true;
    View rootView;

    /**
     * Returns the difference between local solar time and clock time, in hours: the equation of
     * time plus four minutes for each degree the longitude lies from the zone's meridian (15
     * degrees per hour of offset). For example, day 81 gives day = 0 and timeEquation = -7.53 min;
     * at longitude 75 with timeZone 5 the longitude term is 0, so the result is -7.53 / 60 ≈
     * -0.126 h.
     */
    private double timeCorrection(Calendar dateTime, double longitude, double timeZone) {
        // all angles in radians
        double day = (dateTime.get(Calendar.DAY_OF_YEAR) - 81) * (Math.PI * 2 / 365);
        // Equation of time in minutes, from a day angle that is zero on day 81.
        double timeEquation = 9.87 * Math.sin(2 * day) - 7.53 * Math.cos(day) - 1.5 * Math.sin(day);
        double timeCorrection = timeEquation + 4 * (longitude - 15 * timeZone);
        return timeCorrection / 60; // correction in hours
    }

    /**
     * Keeps the surface view's pause and resume in step with the fragment's lifecycle.
     */
    @Override
    public void onPause() {
        super.onPause();
        sunView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        sunView.onResume();
    }

    /**
     * Long date format in the configured locale, used for the date button's text.
     */
    DateFormat dateFormat;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visualization, container, false);
        this.rootView = view;
        Bundle args = getArguments();
        // The arguments bundle must exist; latitude and longitude are read only when the latitude
        // key is present, otherwise location keeps its current value.
        if (args.containsKey("latitude")) {
            double latitude = getArguments().getDouble("latitude");
            double longitude = getArguments().getDouble("longitude");
            location = new LatLng(latitude, longitude);
        }
        // Starts at the current date and time; the time part sets the first position of the time
        // bar.
        calendar = Calendar.getInstance();
        dateFormat = DateFormat.getDateInstance(DateFormat.LONG, getResources().getConfiguration().locale);
        DateFormat.getTimeInstance(DateFormat.SHORT, getResources().getConfiguration().locale);
        sunView = view.findViewById(R.id.glsurfaceview);
        // Made focusable in touch mode and given focus so it can take input at once.
        sunView.setFocusableInTouchMode(true);
        sunView.requestFocus();
        dateButton = view.findViewById(R.id.date);
        dateButton.setText(dateFormat.format(calendar.getTime()));
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date, not on the date currently shown.
                Calendar dateModel = Calendar.getInstance();
                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        // A fresh Calendar keeps the current time of day, and only the year, the
                        // 0-based month (the picker and Calendar use the same base) and the day
                        // are replaced; setLocation then redraws for the new date.
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, month);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        calendar = c;
                        setLocation(location);
                    }
                };
                new DatePickerDialog(getActivity(), listener,
                        dateModel.get(Calendar.YEAR), dateModel.get(Calendar.MONTH), dateModel.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        Button btnPrev = view.findViewById(R.id.prev);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SunViewFragment.this.previousDay();
            }
        });
        Button btnNext = view.findViewById(R.id.next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SunViewFragment.this.nextDay();
            }
        });

        // Holding next starts a RepeatRunnable that advances one day every 10 ms until the touch
        // listener below clears nextHeld.
        btnNext.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                nextHeld = true;
                handler.post(new RepeatRunnable());
                return true;
            }
        });


        // Returns false so the button's own click and long-click handling still sees every event;
        // this listener only watches for the finger lifting, to stop the repeat. The long click
        // is consumed, so no click follows it on release.
        btnNext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
                        motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (nextHeld) {
                        nextHeld = false;
                    }
                }
                return false;
            }
        });

        // Same hold-to-repeat scheme as next, stepping backwards.
        btnPrev.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                prevHeld = true;
                handler.post(new RepeatRunnable());
                return true;
            }
        });

        btnPrev.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
                        motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (prevHeld) {
                        prevHeld = false;
                    }
                }
                return false;
            }
        });


        timeSeekBar = view.findViewById(R.id.timeOfDay);
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Nothing is shown until a location exists.
                if (location == null) {
                    return;
                }
                // Maps progress 0..max onto 0..24 hours; with a max of 96, progress 50 gives 12.5
                // h, shown as 12:30.
                float hourOfDay = ((float) i) * 24.0f / seekBar.getMax();
                sunView.setHour(hourOfDay);
                String time = "<small>" + getString(R.string.time) + "</small><br>";
                int hour = (int) (hourOfDay);
                // Minutes come from the fractional part of the hour, and both parts are
                // zero-padded to two digits.
                int min = (int) (60 * (hourOfDay - hour));
                time += ((hour < 10) ? "0" : "") + String.valueOf(hour) + ":" + ((min < 10) ? "0" : "") + String.valueOf(min);
                ((TextView) view.findViewById(R.id.timeDisplay)).setText(Html.fromHtml(time));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        latitudeSeekBar = (SeekBar) view.findViewById(R.id.latitudeSeekBar);
        latitudeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private DecimalFormat decimalFormat = new DecimalFormat(".##");

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (location == null) {
                    return;
                }
                // Maps progress onto -90..+90 degrees around the middle of the bar; with a max of
                // 180, progress 135 gives 180 * 45 / 180 = 45°. Because max / 2 is integer
                // division, an odd max puts the zero point half a step low.
                float latitude = 180 * (float) (i - seekBar.getMax() / 2) / seekBar.getMax();
                String latitudeShown = "<small>" + getString(R.string.latitude) + "</small><br>" + decimalFormat.format(latitude) + "°";
                ((MainActivity) getActivity()).showLatitude(latitude);
                ((TextView) view.findViewById(R.id.latitudeDisplay)).setText(Html.fromHtml(latitudeShown));
                // Only the latitude changes; the existing longitude is kept, and setLocation
                // recomputes the sun for the new point.
                LatLng newLocation = new LatLng(latitude, location.longitude);
                setLocation(newLocation);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Applies any location set before the view existed, or raises the location prompt when
        // there is none.
        setLocation(location);
        return view;
    }

    /**
     * Stores the location first, so a call made before onCreateView takes effect once the view is
     * built; widgets are touched only after rootView is set.
     */
    public void setLocation(LatLng location) {
        this.location = location;
        if (rootView == null) {
            return;
        }

        // Without a location, the view is hidden, both bars are disabled and a dialog offers to
        // open the location picker.
        if (location == null) {
            sunView.setVisibility(View.INVISIBLE);
            timeSeekBar.setEnabled(false);
            latitudeSeekBar.setEnabled(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.choose_location);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ((MainActivity) getActivity()).openLocationPicker();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // Only the first location positions the bars: the time bar at the calendar's hour and
            // minute, and the latitude bar by inverting its listener's mapping (with max 180,
            // latitude 45 gives 90 + 45 = 135).
            if (initialSetup) {
                sunView.setVisibility(View.VISIBLE);
                timeSeekBar.setEnabled(true);
                latitudeSeekBar.setEnabled(true);

                // default time of day; current time
                float hourOfDay = calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) / 60f;
                // Setting progress fires each bar's listener when the value changes, so the time
                // display updates here and the latitude listener re-enters setLocation with the
                // bar's rounded latitude while initialSetup is still true.
                timeSeekBar.setProgress((int) (hourOfDay / 24f * timeSeekBar.getMax()));
                latitudeSeekBar.setProgress((int) (latitudeSeekBar.getMax() / 2 +
                        (location.latitude / 180) * latitudeSeekBar.getMax()));
                initialSetup = false;
            }
            dateButton.setText(dateFormat.format(calendar.getTime()));
            TimeZone currentTZ = TimeZone.getDefault();
            // Offset from UTC in hours on the shown date, daylight saving included; 19,800,000 ms
            // gives 5.5.
            float currentTimezone = currentTZ.getOffset(calendar.getTimeInMillis()) / (1000f * 3600f);
            float timeCorrection = (float) timeCorrection(calendar, location.longitude, currentTimezone);

            // Zero-based, so January 1 is n = 0.
            double n = calendar.get(Calendar.DAY_OF_YEAR) - 1; // day of the year
            double solarPosition = n * (Math.PI * 2 / 365); // angle of earth's orbit; radians
            // Fourier series giving declination in radians; at n = 0 the terms sum to about
            // -0.4024 rad, or about -23.06°.
            double declination =
                    0.006918 - 0.399912 * Math.cos(solarPosition) + 0.070257 * Math.sin(solarPosition)
                            - 0.006758 * Math.cos(2 * solarPosition) + 0.000907 * Math.sin(2 * solarPosition)
                            - 0.002697 * Math.cos(3 * solarPosition) + 0.00148 * Math.sin(3 * solarPosition);
            float deltaLatitude = (float) Math.toDegrees(declination);
            // The view gets the site latitude, the declination in degrees and the solar time
            // correction in hours.
            sunView.setSunPosition((float) location.latitude, deltaLatitude, timeCorrection);
        }
    }

    /**
     * Calendar.add rolls over month and year boundaries, and the view is then redrawn for the same
     * location.
     */
    void previousDay() {
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        setLocation(location);
    }

    void nextDay() {
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        setLocation(location);
    }

    /**
     * Each run steps one day in whichever direction is held (next wins if both are) and schedules
     * a new instance 10 ms later; once both flags are cleared it stops without reposting.
     */
    private class RepeatRunnable implements Runnable {
        @Override
        public void run() {
            boolean cont = false;
            if (nextHeld) {
                nextDay();
                cont = true;
            } else if (prevHeld) {
                previousDay();
                cont = true;
            }
            if (cont) {
                handler.postDelayed(new RepeatRunnable(), 10);
            }
        }
    }
}
