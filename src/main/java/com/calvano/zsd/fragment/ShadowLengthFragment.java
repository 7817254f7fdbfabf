/*
 * Lets the user choose a date, a time of day and a latitude, and draws in ShadowLengthView how
 * high the sun stands across that day, with its position at the chosen time. Changes from the
 * controls end in updateDisplay. It reads the shared fields date, timeOfDay and location,
 * refreshes the seek bars and labels, and computes 96 altitudes at 15-minute steps. These come
 * from a declination for the day and a solar-time offset for the longitude and time zone. With a
 * null location, updateDisplay asks the user to pick one through MainActivity instead of drawing.
 * Holding the previous or next button steps the date again and again through RepeatRunnable on the
 * handler.
 */
package com.calvano.zsd.fragment;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calvano.zsd.MainActivity;
import com.calvano.zsd.R;
import com.calvano.zsd.graphics.ShadowLengthView;
import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class ShadowLengthFragment extends Fragment {
    Button dateButton;
    DateFormat dateFormat;
    SeekBar latitudeSeekBar;
    SeekBar timeSeekBar;
    Calendar date;
    /**
     * Set by a long click and cleared on touch up or cancel. RepeatRunnable keeps posting itself
     * only while one of these flags is set.
     */
    private boolean nextHeld = false;
    private boolean prevHeld = false;
    /**
     * Local clock time in hours, from 0 up to 24, so 7.5 means 07:30.
     */
    private float timeOfDay = 12.0f;
    private ShadowLengthView shadowView;
    /**
     * Null until the arguments or the user supply one. setLatitude reads its longitude, so it must
     * not be called while this is null.
     */
    private LatLng location;
    private View rootView;
    /**
     * No minimum integer digits, so 12.3456 prints as "12.35" and 0.5 as ".5".
     */
    private DecimalFormat latitudeFormat = new DecimalFormat(".##");
    /**
     * Handler() binds to the looper of the thread that creates the fragment, and RepeatRunnable
     * and the date steps run on that thread.
     */
    private Handler handler = new Handler();

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_shadow_length, container, false);
        // As in the map fragment, only the latitude key is tested and longitude is read alongside
        // it.
        if (getArguments().containsKey("latitude")) {
            double latitude = getArguments().getDouble("latitude");
            this.location = new LatLng(latitude, getArguments().getDouble("longitude"));
        }
        // The date starts at the current moment, so its time fields hold the current clock time.
        this.date = Calendar.getInstance();
        this.shadowView = (ShadowLengthView) this.rootView.findViewById(R.id.shadowLengthView);
        this.dateFormat = DateFormat.getDateInstance(DateFormat.LONG, getResources().getConfiguration().locale);
        this.dateButton = (Button) this.rootView.findViewById(R.id.date);
        this.dateButton.setText(this.dateFormat.format(this.date.getTime()));
        this.dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on today's date, not on the date currently shown.
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar newDate = Calendar.getInstance();
                        // A fresh instance keeps the current time of day.
                        newDate.set(Calendar.YEAR, year);
                        newDate.set(Calendar.MONTH, monthOfYear);
                        newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        ShadowLengthFragment.this.date = newDate;
                        // With no location yet, this shows the choose-location prompt instead of
                        // drawing.
                        ShadowLengthFragment.this.updateDisplay(ShadowLengthFragment.this.location);
                    }
                };
                new DatePickerDialog(ShadowLengthFragment.this.getActivity(), onDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        ((Button) this.rootView.findViewById(R.id.prev)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShadowLengthFragment.this.previousDay();
            }
        });
        Button nextButton = (Button) this.rootView.findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShadowLengthFragment.this.nextDay();
            }
        });
        nextButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ShadowLengthFragment.this.nextHeld = true;
                // Starts the repeat loop, which then runs once per post for as long as nextHeld
                // stays true.
                ShadowLengthFragment.this.handler.post(new RepeatRunnable());
                // Consumed, so no click fires when the button is released.
                return true;
            }
        });
        nextButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Either one stops the repeat loop.
                if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && ShadowLengthFragment.this.nextHeld) {
                    ShadowLengthFragment.this.nextHeld = false;
                }
                // Returning false lets the button still process the touch itself, so click and
                // long click keep working.
                return false;
            }
        });
        Button prevButton = (Button) this.rootView.findViewById(R.id.prev);
        prevButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ShadowLengthFragment.this.prevHeld = true;
                // Both buttons post the same runnable; it checks nextHeld before prevHeld.
                ShadowLengthFragment.this.handler.post(new RepeatRunnable());
                return true;
            }
        });
        prevButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && ShadowLengthFragment.this.prevHeld) {
                    ShadowLengthFragment.this.prevHeld = false;
                }
                return false;
            }
        });
        this.timeSeekBar = (SeekBar) this.rootView.findViewById(R.id.timeOfDay);
        this.timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (ShadowLengthFragment.this.location != null && fromUser) {
                    // Progress scales linearly to 24 hours; with a max of 96, progress 30 gives
                    // 7.5.
                    ShadowLengthFragment.this.timeOfDay = (((float) progress) * 24.0f) / ((float) seekBar.getMax());
                    ShadowLengthFragment.this.updateDisplay(ShadowLengthFragment.this.location);
                    String str = "<small>" + ShadowLengthFragment.this.getString(R.string.time) + "</small> ";
                    // 7.5 gives hour 7 and minute 30, shown as "07:30". The cast truncates, so a
                    // value just under 8 shows as 07:59.
                    int hour = (int) ShadowLengthFragment.this.timeOfDay;
                    int minute = (int) ((ShadowLengthFragment.this.timeOfDay - ((float) hour)) * 60.0f);
                    if (hour < 10) {
                        str = str + "0";
                    }
                    String str2 = str + String.valueOf(hour) + ":";
                    if (minute < 10) {
                        str2 = str2 + "0";
                    }
                    ((Button) ShadowLengthFragment.this.rootView.findViewById(R.id.timeDisplay)).setText(Html.fromHtml(str2 + String.valueOf(minute)));
                }
            }
        });
        final Calendar calendar = Calendar.getInstance();
        this.rootView.findViewById(R.id.timeDisplay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // 14:45 becomes 14.75 hours.
                        ShadowLengthFragment.this.timeOfDay = ((float) hourOfDay) + (((float) minute) / 60.0f);
                        // Moves the time bar and label first; updateDisplay then redraws with the
                        // new time, or prompts if there is no location.
                        ShadowLengthFragment.this.setTimeOfDay(ShadowLengthFragment.this.timeOfDay);
                        ShadowLengthFragment.this.updateDisplay(ShadowLengthFragment.this.location);
                    }
                };
                // The hour and minute are taken from when the view was created.
                new TimePickerDialog(ShadowLengthFragment.this.getActivity(), onTimeSetListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(ShadowLengthFragment.this.getActivity())).show();
            }
        });
        this.rootView.findViewById(R.id.latitudeDisplay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ShadowLengthFragment.this.getActivity());
                builder.setTitle(ShadowLengthFragment.this.getString(R.string.latitude));
                final EditText latitudeText = new EditText(ShadowLengthFragment.this.getActivity());
                // The phone keypad allows a minus sign.
                latitudeText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                latitudeText.setRawInputType(InputType.TYPE_CLASS_PHONE);
                // The padding is in pixels, not dp.
                latitudeText.setPadding(100, 40, 40, 40);
                builder.setView(latitudeText);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // Text that is not a float throws NumberFormatException, which the
                            // catch below reports as "Invalid Latitude".
                            float latitude = Float.valueOf(latitudeText.getText().toString()).floatValue();
                            // Both bounds are accepted, so exactly 90 or -90 passes.
                            if (latitude < -90.0f || latitude > 90.0f) {
                                Toast.makeText(ShadowLengthFragment.this.getContext(), "Latitude out of range", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Without a location, updateDisplay asks for one instead.
                            if (ShadowLengthFragment.this.location != null) {
                                // setLatitude reads location.longitude, so it may only run when a
                                // location exists.
                                ShadowLengthFragment.this.setLatitude((double) latitude);
                            }
                            ShadowLengthFragment.this.updateDisplay(ShadowLengthFragment.this.location);
                        } catch (NumberFormatException ex) {
                            Toast.makeText(ShadowLengthFragment.this.getContext(), "Invalid Latitude", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                builder.show();
            }
        });
        this.latitudeSeekBar = (SeekBar) this.rootView.findViewById(R.id.latitudeSeekBar);
        this.latitudeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (ShadowLengthFragment.this.location != null && fromUser) {
                    // Maps the bar to -90 up to 90 degrees. With a max of 180, progress 135 gives
                    // (135 - 90) * 180 / 180 = 45. max / 2 is integer division.
                    float latitude = (((float) (progress - (seekBar.getMax() / 2))) * 180.0f) / ((float) seekBar.getMax());
                    String str = "<small>" + ShadowLengthFragment.this.getString(R.string.latitude) + "</small> " + ShadowLengthFragment.this.latitudeFormat.format((double) latitude) + "°";
                    ((MainActivity) ShadowLengthFragment.this.getActivity()).showLatitude(latitude);
                    ((Button) ShadowLengthFragment.this.rootView.findViewById(R.id.latitudeDisplay)).setText(Html.fromHtml(str));
                    // updateDisplay calls setLatitude, which sets the same progress again; that
                    // change is not from the user, so this listener does not act on it.
                    ShadowLengthFragment.this.updateDisplay(new LatLng((double) latitude, ShadowLengthFragment.this.location.longitude));
                    // Puts the time bar back at the position for timeOfDay.
                    ShadowLengthFragment.this.timeSeekBar.setProgress((int) ((ShadowLengthFragment.this.timeOfDay / 24.0f) * ((float) ShadowLengthFragment.this.timeSeekBar.getMax())));
                }
            }
        });
        updateDisplay(this.location);
        return this.rootView;
    }

    /**
     * Keeps the longitude and replaces only the latitude. Progress is the inverse of the bar's
     * listener: with a max of 180, latitude -30 gives 90 + (-30 / 180) * 180 = 60.
     */
    void setLatitude(double latitude) {
        this.location = new LatLng(latitude, this.location.longitude);
        this.latitudeSeekBar.setProgress((int) (((double) (this.latitudeSeekBar.getMax() / 2)) + ((latitude / 180.0d) * ((double) this.latitudeSeekBar.getMax()))));
        String str = "<small>" + getString(R.string.latitude) + "</small> " + this.latitudeFormat.format(latitude) + "°";
        ((MainActivity) getActivity()).showLatitude((float) latitude);
        ((Button) this.rootView.findViewById(R.id.latitudeDisplay)).setText(Html.fromHtml(str));
    }

    /**
     * Puts the bar and label at the given hour; with a bar max of 96, 12.0 gives progress 48. The
     * label is built as in the time bar listener, so 9.25 shows as "09:15".
     */
    void setTimeOfDay(float time) {
        this.timeSeekBar.setProgress((int) ((time / 24.0f) * ((float) this.timeSeekBar.getMax())));
        String str = "<small>" + getString(R.string.time) + "</small> ";
        int hour = (int) time;
        int minute = (int) ((time - ((float) hour)) * 60.0f);
        if (hour < 10) {
            str = str + "0";
        }
        String str2 = str + String.valueOf(hour) + ":";
        if (minute < 10) {
            str2 = str2 + "0";
        }
        ((Button) this.rootView.findViewById(R.id.timeDisplay)).setText(Html.fromHtml(str2 + String.valueOf(minute)));
    }

    /**
     * The location is stored even when it is null or when no view exists yet. The call at the end
     * of onCreateView then draws whatever was stored.
     */
    public void updateDisplay(LatLng location) {
        this.location = location;
        if (this.rootView != null) {
            if (location == null) {
                // The prompt hands over to the activity's location picker and returns without
                // drawing.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.choose_location);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ((MainActivity) ShadowLengthFragment.this.getActivity()).openLocationPicker();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return;
            }
            // This comes after the null check because setLatitude reads location.longitude.
            setLatitude(location.latitude);
            setTimeOfDay(this.timeOfDay);
            this.dateButton.setText(this.dateFormat.format(this.date.getTime()));
            // Solar declination in radians for the selected day
            double dayAngle = (this.date.get(Calendar.DAY_OF_YEAR) - 1) * (2 * Math.PI / 365);
            float declination = (float) (.006918 - .399912 * Math.cos(dayAngle) + .070257 * Math.sin(dayAngle) - .006758 * Math.cos(2 * dayAngle) + .000907 * Math.sin(2 * dayAngle) - .002697 * Math.cos(3 * dayAngle) + .00148 * Math.sin(3 * dayAngle));
            // Zone offset in hours on the chosen date, daylight saving included: UTC+5:30 gives 5.5.
            float solarTimeOffset = (float) solarTimeOffset(this.date, this.location.longitude, ((float) TimeZone.getDefault().getOffset(this.date.getTimeInMillis())) / 3600000.0f);
            // Sun altitude in 15-minute steps over the day
            float[] altitudes = new float[96];
            for (int i = 0; i < 96; i++) {
                // This reduces to 15 * offset - 180 + 3.75 * i degrees, 15° per hour. With an
                // offset of 0, i = 48 (12:00) gives 0°, when the sun is highest, and i = 0
                // (midnight) gives -180°.
                float hourAngle = solarTimeOffset / 24.0f * 360.0f + -270.0f + i * 0.25f / 24.0f * 360.0f + 90.0f;
                // The sun's altitude in radians.
                altitudes[i] = (float) Math.asin((Math.sin(declination) * Math.sin(Math.toRadians(this.location.latitude))) + (Math.cos(declination) * Math.cos(Math.toRadians(this.location.latitude)) * Math.cos(Math.toRadians((double) hourAngle))));
                // Below the horizon the altitude is negative and is stored as 0. For example, at
                // latitude 0 with declination 0, an hour angle of 180° gives asin(-1).
                if (altitudes[i] < 0.0f) {
                    altitudes[i] = 0.0f;
                }
            }
            float sunsetAngle = solarTimeOffset / 24.0f * 360.0f + -270.0f;
            // Adds up to the same hour angle as in the loop, with timeOfDay in place of i / 4. At
            // 12.0 with an offset of 0 it is 0°.
            float timeAngle = sunsetAngle + ((this.timeOfDay / 24.0f) * 360.0f) + 90.0f;
            // Unlike the array values, this altitude is not clamped, so it is negative when the
            // chosen time falls at night.
            float angle = (float) Math.asin((Math.sin(declination) * Math.sin(Math.toRadians(this.location.latitude))) + (Math.cos(declination) * Math.cos(Math.toRadians(this.location.latitude)) * Math.cos(Math.toRadians((double) timeAngle))));
            this.shadowView.setSunPosition(this.timeOfDay, angle);
            this.shadowView.setShadowLengths(altitudes);
        }
    }

    /**
     * Returns hours, which the hour angles above turn into degrees at 15° per hour. It adds the
     * longitude's distance from the zone's central meridian, at 4 minutes per degree, to a
     * seasonal correction in minutes. Longitude 75 in zone 5.5 on day 81 gives ((75 - 82.5) * 4 -
     * 7.53) / 60 ≈ -0.626 h.
     */
    private double solarTimeOffset(Calendar calendar, double longitude, double gmt) {
        // Day 81 gives angle 0. The seasonal term is then 0 - 7.53 - 0 minutes.
        double dayAngle = (calendar.get(Calendar.DAY_OF_YEAR) - 81) * (2 * Math.PI / 365);
        return ((longitude - gmt * 15.0d) * 4.0d + (Math.sin(2.0d * dayAngle) * 9.87d - Math.cos(dayAngle) * 7.53d - Math.sin(dayAngle) * 1.5d)) / 60.0d;
    }

    void previousDay() {
        // add() rolls over into the next month and year.
        this.date.add(Calendar.DAY_OF_MONTH, -1);
        // Every step redraws in full, and with no location it shows the prompt again.
        updateDisplay(this.location);
    }

    void nextDay() {
        this.date.add(Calendar.DAY_OF_MONTH, 1);
        updateDisplay(this.location);
    }

    /**
     * Each run moves one day and posts a fresh copy of itself while its flag is set. When the
     * touch listener clears the flag, the next run posts nothing and the chain ends. If both flags
     * were set, next wins.
     */
    private class RepeatRunnable implements Runnable {
        @Override
        public void run() {
            if (ShadowLengthFragment.this.nextHeld) {
                ShadowLengthFragment.this.nextDay();
                // The 10 ms delay is the gap between steps; each step also waits for a full
                // updateDisplay before the next is posted.
                ShadowLengthFragment.this.handler.postDelayed(new RepeatRunnable(), 10);
            } else if (ShadowLengthFragment.this.prevHeld) {
                ShadowLengthFragment.this.previousDay();
                ShadowLengthFragment.this.handler.postDelayed(new RepeatRunnable(), 10);
            }
        }
    }
}
