/*
 * Shows how far local solar noon is from clock noon for one location and date. onCreateView reads
 * the location from the arguments, wires a date picker, previous and next buttons and an
 * advanced-mode switch, then calls updateLocation. Every date change also ends in updateLocation,
 * which turns the day into an equation of time and the longitude into a minute offset from the
 * zone meridian for LocalNoonView. With no location it prompts for one instead. Holding previous
 * or next sets a flag that a chain of LocalNoonRepeater posts reads every 10 ms until the touch
 * ends.
 */
package com.calvano.zsd.fragment;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.calvano.zsd.MainActivity;
import com.calvano.zsd.R;
import com.calvano.zsd.graphics.LocalNoonView;
import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import static java.lang.Math.PI;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.util.Calendar.DATE;
import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.YEAR;

/**
 * Display the local solar noon for a location passed in the 'latitude' and 'longitude' arguments.
 */
public class LocalNoonFragment extends Fragment  {
    DateFormat dateFormat;
    /**
     * Null until the arguments or updateLocation supply one; a null location makes updateLocation
     * prompt instead of drawing.
     */
    private LatLng location;
    View rootView;
    Button dateButton;
    Calendar selectedDate;
    private LocalNoonView localNoonView;
    /**
     * Set by long presses and cleared on touch up or cancel; the repeater keeps stepping while one
     * is set.
     */
    private boolean forwardHeld = false, backwardHeld = false;
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_local_noon, container, false);

        selectedDate = Calendar.getInstance();
        localNoonView = (LocalNoonView) rootView.findViewById(R.id.localNoonView);

        // Arguments must be present; without a latitude key the location stays null. Longitude is
        // read only when latitude exists, and Bundle.getDouble gives 0.0 if it is absent.
        Bundle args = getArguments();
        if (args.containsKey("latitude")) {
            double latitude = args.getDouble("latitude");
            double longitude = args.getDouble("longitude");
            this.location = new LatLng(latitude, longitude);
        }
        dateFormat = DateFormat.getDateInstance(DateFormat.LONG, getResources().getConfiguration().locale);
        dateButton = (Button) (rootView.findViewById(R.id.date));
        dateButton.setText(dateFormat.format(selectedDate.getTime()));

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at today, not at the selected date.
                Calendar now = Calendar.getInstance();
                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // A fresh calendar replaces the selection, so it keeps the current time of
                        // day with the picked date.
                        Calendar newDate = Calendar.getInstance();
                        newDate.set(YEAR, year);
                        newDate.set(MONTH, month);
                        newDate.set(DAY_OF_MONTH, day);
                        selectedDate = newDate;
                        updateLocation(location);
                    }
                };
                DatePickerDialog dpDialog = new DatePickerDialog(getActivity(), listener, now.get(YEAR), now.get(MONTH), now.get(DAY_OF_MONTH));
                dpDialog.show();
            }
        });

        Button previous = (Button) (rootView.findViewById(R.id.prev));
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stepBackOneDay();
            }
        });

        Button next = (Button) (rootView.findViewById(R.id.next));
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stepForwardOneDay();
            }
        });

        next.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Starts the repeat; the post runs a first step right away and the repeater keeps
                // rescheduling while forwardHeld stays true.
                forwardHeld = true;
                handler.post(new LocalNoonRepeater());
                return false;
            }
        });
        next.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Releasing or cancelling the touch clears the flag, which ends the repeat at its
                // next run; returning false leaves the button's own click and long-press handling
                // in place.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (forwardHeld) {
                        forwardHeld = false;
                    }
                }
                return false;
            }
        });

        previous.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                backwardHeld = true;
                handler.post(new LocalNoonRepeater());
                return false;
            }

        });
        previous.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (backwardHeld) {
                        backwardHeld = false;
                    }
                }
                return false;
            }
        });

        Switch simpleSwitch = (Switch) rootView.findViewById(R.id.switch2);
        simpleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only toggles the view's advanced mode; no values are recomputed.
                localNoonView.setAdvanced(isChecked);
            }
        });

        // First draw; with no location this opens the prompt right away.
        updateLocation(location);
        return rootView;
    }

    public void updateLocation(LatLng latLng) {
        // Stored before the view check so a call made before onCreateView still takes effect when
        // onCreateView calls this with the field.
        location = latLng;
        if (rootView == null) return; //Fragment not yet initialized properly

        if (latLng == null) {
            // The OK button hands over to the activity's location picker; the host activity must
            // be a MainActivity for the cast to succeed.
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.choose_location );
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    MainActivity main = (MainActivity) getActivity();
                    main.openLocationPicker();
                }
            });
            builder.create().show();
        } else {
            dateButton.setText(dateFormat.format(selectedDate.getTime()));

            // Zero-based day number, so the fractional year B is 0 on the first day of the year.
            final double day = selectedDate.get(Calendar.DAY_OF_YEAR) - 1;
            final double B = 2 * PI / 365 * day;
            // Equation of time in minutes from the same series as ZsdCalculator, but multiplied by
            // -229.18, so E has the opposite sign.
            final float E = (float) ((.0000750 + .001868 * cos(B) - .032077 * sin(B) - .014615 * cos(2 * B) - .040849 * sin(2 * B)) * -229.18);

            // A raw offset of 5.5 hours puts the meridian at 82.5 degrees.
            float timezoneOffset = 15 * (float) TimeZone.getDefault().getRawOffset() / (float) (3600 * 1000); //Timezone meridian in degrees East of GMT

            final double yLongitude = latLng.longitude;
            // With the meridian at 82.5 and longitude 77.2, (82.5 - 77.2) / 15 * 60 gives 21.2
            // minutes; locations west of the meridian come out positive.
            float deltaLongitude = (float) ((timezoneOffset - yLongitude) / 15 * 60); //Offset from the timezone meridian, in minutes
            // The view receives both offsets in minutes.
            localNoonView.setDeltas(deltaLongitude, E);
        }
    }

    /**
     * Both steppers change the date by one day and redraw, serving the buttons and the repeater
     * alike.
     */
    void stepBackOneDay() {
        selectedDate.add(DATE, -1);
        updateLocation(location);
    }

    void stepForwardOneDay() {
        selectedDate.add(DATE, 1);
        updateLocation(location);
    }

    /**
     * Each run posts a new instance 10 ms later while a flag is set; forward wins if both are set,
     * and the chain ends on the first run that finds neither.
     */
    private class LocalNoonRepeater implements Runnable {
        @Override
        public void run() {
            if (forwardHeld) {
                stepForwardOneDay();
                handler.postDelayed(new LocalNoonRepeater(), 10);
            }
            else if (backwardHeld) {
                stepBackOneDay();
                handler.postDelayed(new LocalNoonRepeater(), 10);
            }
        }
    }
}
