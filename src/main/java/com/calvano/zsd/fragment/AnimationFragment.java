/*
 * Drives a day-by-day view of the sun's declination over the coming year. The user changes
 * selectedDate through a slider, a date picker, a today button or a play toggle, and each path
 * then calls refreshDisplay. refreshDisplay syncs the slider and date label, computes the
 * declination and passes it with the day number to AnimationView, and sets a half-year caption.
 * While playing, a Handler reposts one AnimationTicker every 20 ms to advance a day, until the
 * playing flag is cleared or the view is destroyed.
 */
package com.calvano.zsd.fragment;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.calvano.zsd.R;
import com.calvano.zsd.graphics.AnimationView;
import com.google.android.material.tabs.TabLayout;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.YEAR;

public class AnimationFragment extends Fragment implements DatePickerDialog.OnDateSetListener{

    Button dateButton;
    View rootView;
    /**
     * minDate is the moment the view was created and maxDate one year later; the slider's progress
     * counts whole days from minDate.
     */
    Calendar selectedDate, maxDate, minDate;
    DateFormat dateFormat;
    SeekBar slider;
    AnimationView animationView;

    @Override
    public void onDestroyView() {
        // Removes any pending tick so the ticker does not touch views after they are gone.
        handler.removeCallbacks(ticker);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_animation, container, false);
        slider = (SeekBar) rootView.findViewById(R.id.slider);
        dateButton = (Button) rootView.findViewById(R.id.button);

        maxDate = Calendar.getInstance();
        minDate = Calendar.getInstance();
        maxDate.add(YEAR, 1);

        selectedDate = Calendar.getInstance();
        // Long date format in the configured locale, used for the date button text.
        dateFormat = DateFormat.getDateInstance(DateFormat.LONG, getResources().getConfiguration().locale);

        ToggleButton playToggle = (ToggleButton) (rootView.findViewById(R.id.toggleButton));
        playToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Starting play posts the ticker at once; the slider is disabled so drags cannot
                // compete with the ticker's updates.
                if (isChecked) {
                    playing = true;
                    handler.post(ticker);
                    slider.setEnabled(false);
                } else {
                    // Clearing the flag is enough to stop play: the ticker's next run sees it and
                    // does not repost itself.
                    playing = false;
                    slider.setEnabled(true);
                }
            }
        });

        Button todayButton = (Button) (rootView.findViewById(R.id.todayButton));
        todayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedDate = Calendar.getInstance();
                refreshDisplay();
            }
        });

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // refreshDisplay sets the progress itself, which fires this listener with fromUser
                // false; the guard keeps that from resetting the date.
                if (fromUser) {
                    // Rebuilds the date as minDate plus the progress in days, e.g. progress 30 is
                    // thirty days after creation, keeping minDate's time of day.
                    selectedDate.setTime((minDate.getTime()));
                    selectedDate.add(Calendar.DATE, progressValue);
                    refreshDisplay();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int curYear = selectedDate.get(YEAR); // get current year
                int curMonth = selectedDate.get(MONTH); // get current month
                int curDay = selectedDate.get(DAY_OF_MONTH); // get current day
                // The fragment itself receives the chosen date in onDateSet.
                DatePickerDialog dpDialog = new DatePickerDialog(getActivity(), AnimationFragment.this, curYear, curMonth, curDay);
                // The picker is bounded to the same year-long window as the slider.
                dpDialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
                dpDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
                dpDialog.show();

            }
        });

        TabLayout infoTabs = (TabLayout) rootView.findViewById(R.id.info_tabs);
        animationView = (AnimationView) rootView.findViewById(R.id.infoView);

        infoTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only the tab index is passed on; reselection and unselection are ignored.
                animationView.setWidgetPosition(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });

        // Initial sync so the slider, label and view show today before any input.
        refreshDisplay();
        return rootView;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Only year, month and day change, so the time of day from the previous selection is kept.
        selectedDate.set(YEAR, year);
        selectedDate.set(MONTH, monthOfYear);
        selectedDate.set(DAY_OF_MONTH, dayOfMonth);
        refreshDisplay();
    }

    /**
     * Looks up the tab layout on each call, so it only works after onCreateView has set rootView.
     */
    public int getSelectedTabPosition() {
        TabLayout infoTabs = (TabLayout) rootView.findViewById(R.id.info_tabs);
        return infoTabs.getSelectedTabPosition();
    }

    void advanceOneDay() {
        selectedDate.add(Calendar.DATE, 1);
        refreshDisplay();
    }

    boolean playing = false;
    /**
     * No-argument Handler, bound to the looper of the thread that constructs the fragment; the
     * ticker runs there.
     */
    private Handler handler = new Handler();
    /**
     * A single ticker instance is reused so removeCallbacks in onDestroyView can cancel it.
     */
    AnimationTicker ticker = new AnimationTicker();
    private class AnimationTicker implements Runnable {
        @Override
        public void run() {
            if (playing) {
                advanceOneDay();
                // Reposts itself only while playing, so each run moves one day and schedules the
                // next 20 ms later.
                handler.postDelayed(ticker, 20);
            }
        }
    }

    public void refreshDisplay() {
        if (rootView == null) return; //May not have been created yet
        // When play or a picked date runs past maxDate, the selection resets to now, so playback
        // loops back to today.
        if (maxDate.before(selectedDate)) {
            selectedDate = Calendar.getInstance();
        }

        long diff = abs(selectedDate.getTimeInMillis() - minDate.getTimeInMillis());
        // Whole days between the selection and minDate; toDays truncates, so partial days round
        // down.
        int daysBetween = (int) TimeUnit.MILLISECONDS.toDays(diff);
        slider.setProgress(daysBetween);
        dateButton.setText(dateFormat.format(selectedDate.getTime()));

        //Solar declination in radians for the selected day
        float day = selectedDate.get(Calendar.DAY_OF_YEAR) - 1;
        // Zero-based day gives gamma 0 on the first day of the year; the series matches the one in
        // ZsdCalculator.
        double gamma = 2 * PI / 365 * day;
        double declination = .006918 - .399912 * cos(gamma) + .070257 * sin(gamma) - .006758 * cos(2 * gamma) + .000907 * sin(2 * gamma) - .002697 * cos(3 * gamma) + .00148 * sin(3 * gamma);
        // The view gets the one-based day number and the declination in radians.
        animationView.setDayProgress(selectedDate.get(Calendar.DAY_OF_YEAR), (float) declination);
        int dayOfYear =  selectedDate.get(Calendar.DAY_OF_YEAR);
        // True for days up to 172 and from 355 on, e.g. day 200 is false and shows the other
        // caption.
        boolean isUttarayan = !(dayOfYear > 172 && dayOfYear < 355);
        String halfYearText = getResources().getString(R.string.dakshinayan);
        if (isUttarayan) halfYearText = getResources().getString(R.string.uttarayan);
        TextView infoView = (TextView)(rootView.findViewById(R.id.info));
        // The caption strings are parsed as HTML.
        infoView.setText(Html.fromHtml(halfYearText));
    }

}
