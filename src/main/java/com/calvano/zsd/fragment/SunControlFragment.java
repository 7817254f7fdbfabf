/*
 * Animates the point where the sun is overhead on a map. refreshValues turns a day of the year and
 * a UTC hour into that point's latitude (the declination) and longitude, moves a circle there,
 * optionally recentres the camera and appends the point to a path. clockTask reposts itself every
 * 150 ms and, while the animating switch is on, advances time by half an hour or by a day before
 * refreshing. The date and time seek bars set the same dayOfYear, hourOfDay and calendar fields
 * directly. Map work waits for onMapReady, since addPosition does nothing before then, and
 * onDestroyView removes the repeating task.
 */
package com.calvano.zsd.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvano.zsd.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SunControlFragment extends Fragment  implements OnMapReadyCallback {

    @Override
    public void onDestroyView() {
        // Removes the self-reposting clock task so it stops touching views once they are
        // destroyed.
        handler.removeCallbacks(clockTask);
        super.onDestroyView();
    }
    Runnable clockTask;
    TextView dateTimeView;
    TextView valuesView;
    View rootView;
    /**
     * Built in onMapReady and given the points that addPosition collects.
     */
    Polyline sunPath;
    /**
     * Created in onMapReady; addPosition moves it to each new point.
     */
    Circle sunCircle;
    double dayValue;
    /**
     * Day of the year in 1..365; it is a float but only ever holds whole values.
     */
    float dayOfYear = 1;
    /**
     * UTC hour in 0..24, starting at 6.5.
     */
    float hourOfDay = 6.5f;
    boolean optionsHidden = false;
    boolean animating = false;
    /**
     * True steps time by half an hour per tick, false by a whole day.
     */
    boolean stepByHour = true;
    Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zsm, container, false);
        rootView = view;
        setHasOptionsMenu(true);
        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        dateTimeView = view.findViewById(R.id.date_time);
        valuesView = view.findViewById(R.id.values);
        // Toggles the more_options panel and flips the arrow icon to match.
        view.findViewById(R.id.minimize_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optionsHidden) {
                    optionsHidden = false;
                    rootView.findViewById(R.id.more_options).setVisibility(View.VISIBLE);
                    ((ImageButton)v.findViewById(R.id.minimize_button)).setImageResource(android.R.drawable.arrow_up_float);
                } else {
                    optionsHidden = true;
                    rootView.findViewById(R.id.more_options).setVisibility(View.GONE);
                    ((ImageButton)v.findViewById(R.id.minimize_button)).setImageResource(android.R.drawable.arrow_down_float);
                }
            }
        });
        ((RadioButton) rootView.findViewById(R.id.radioButton2)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The checked state of radioButton2 alone decides how the animation steps.
                stepByHour = b;
            }
        });
        ((Switch) rootView.findViewById(R.id.switch1)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                animating = b;
            }
        });
        ((CheckBox) rootView.findViewById(R.id.drawSunPath)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                drawPath = b;
            }
        });
        ((CheckBox) rootView.findViewById(R.id.moveWithSun)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                cameraFollowsSun = b;
            }
        });
        // Hands sunPath an empty list, the same call addPosition uses to store its updated point
        // list; before the map is ready there is no path to clear.
        rootView.findViewById(R.id.clearButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sunPath != null) {
                    sunPath.setPoints(new ArrayList());
                }
            }
        });
        ((SeekBar)rootView.findViewById(R.id.seekBarTime)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user drags are handled here; refreshValues sets the progress itself, and
                // those changes arrive with fromUser false, so this guard stops a loop.
                if (b) {
                    // With a max of 48, progress 13 gives 6.5 h.
                    hourOfDay = 24f*i/seekBar.getMax();
                    refreshValues();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        ((SeekBar)rootView.findViewById(R.id.seekBarDate)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b) {
                    // Progress 0 is day 1, and the calendar moves to the same day so the date text
                    // matches.
                    dayOfYear = i + 1;
                    calendar.set(Calendar.DAY_OF_YEAR, ((int) dayOfYear));
                    refreshValues();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Reposts itself every 150 ms whether or not it is animating, so onDestroyView must remove
        // it.
        clockTask = new Runnable() {
            @Override
            public void run() {
                if (animating) {
                    if (stepByHour) {
                        // Half-hour step; past 24 the hour wraps to 0 and the day advances, and
                        // day 366 wraps to 1, so every year counts as 365 days.
                        hourOfDay += 0.5;
                        if (hourOfDay > 24) {
                            hourOfDay = 0;
                            dayOfYear += 1;
                            if (dayOfYear > 365) {
                                dayOfYear = 1;
                            }
                        }
                    } else {
                        dayOfYear += 1;
                        if (dayOfYear > 365) {
                            dayOfYear = 1;
                        }
                        dayValue = dayOfYear;
                    }
                    // The calendar follows only dayOfYear; the hour is kept in hourOfDay.
                    calendar.set(Calendar.DAY_OF_YEAR, ((int) dayOfYear));
                    refreshValues();
                }
                handler.postDelayed(this, 150);
            }
        };
        handler.postDelayed(clockTask, 200);
        return view;
    }

    /**
     * Both default to on and are toggled by the checkboxes; addPosition reads them.
     */
    public boolean cameraFollowsSun = true;
    public boolean drawPath = true;

    DecimalFormat hourFormat = new DecimalFormat("#0.0");
    /**
     * Gives the date text; the hour is appended separately and labelled UTC.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
    final DecimalFormat valueFormat = new DecimalFormat("#0.00");
    GoogleMap map;
    /**
     * Supplies the year for the date text; only its day of the year changes here.
     */
    final Calendar calendar = Calendar.getInstance();
    /**
     * Recomputes and shows the point where the sun is overhead for dayOfYear and hourOfDay, and
     * syncs both seek bars to those values.
     */
    private void refreshValues() {
        dateTimeView.setText(dateFormat.format(calendar.getTime()) + ", "+
                hourFormat.format(hourOfDay) + " UTC");

        SeekBar s = (SeekBar) rootView.findViewById(R.id.seekBarTime);
        // Progress is twice the hour, so 6.5 h sets progress 13.
        s.setProgress((int) (hourOfDay * 2));

        s = (SeekBar) rootView.findViewById(R.id.seekBarDate);
        s.setProgress(((int)dayOfYear) - 1);

        // The hour is added as a fraction of a day, so the declination also drifts within a day;
        // day 1 at 12:00 gives n = 1.5.
        double n = dayOfYear + hourOfDay/24.0; // day of the year, 365 days, no leap years
        double solarPosition = n * (Math.PI * 2 / 365); // angle of earth's orbit; radians
        double declination =
                0.006918 - 0.399912 * Math.cos(solarPosition) + 0.070257 * Math.sin(solarPosition)
                        - 0.006758 * Math.cos(2 * solarPosition) + 0.000907 * Math.sin(2 * solarPosition)
                        - 0.002697 * Math.cos(3 * solarPosition) + 0.00148 * Math.sin(3 * solarPosition);


        // The equation of time uses whole days, with no fraction for the hour.
        double angle = dayOfYear * (Math.PI * 2 / 365); // angle of earth's orbit; radians
        double equationOfTime =
                0.000075 + 0.001868 * Math.cos(angle) - 0.032077 * Math.sin(angle)
                        - 0.014615 * Math.cos(2 * angle) - 0.040849 * Math.sin(2 * angle);
        // 229.18 is 1440 / (2π), which turns the radian result into minutes of time.
        double equationOfTimeMin = 229.18 * equationOfTime; // minutes
        // The sun is overhead at longitude 0 at 12:00 UTC and moves 15° west each hour, shifted by
        // the equation of time; 6.5 h with no correction gives (12 - 6.5) * 15 = 82.5°E.
        double longitude = (12 - hourOfDay - equationOfTimeMin / 60) * 15;

        // In degrees, the declination is the latitude of the point.
        declination = declination * (180 / Math.PI);
        addPosition(declination, longitude);

        String positionString = getString(R.string.latitude)+": "+ valueFormat.format(declination) +
                ",  "+getString(R.string.longitude)+": "+valueFormat.format(longitude);
        valuesView.setText(positionString);
    }

    /**
     * Does nothing until the map is ready; the circle always moves to the new point, while the
     * camera and path change only when their flags are set.
     */
    public void addPosition(double latitude, double longitude) {
        if (map == null) {
            return;
        }
        LatLng newPos = new LatLng(latitude, longitude);
        if (cameraFollowsSun) {
            CameraPosition.Builder b = new CameraPosition.Builder();
            b.target(newPos);
            b.build();
            // A camera update centred on the point at zoom 3 is passed to the map.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(newPos, 3));
        }
        if (drawPath) {
            List<LatLng> points = sunPath.getPoints();
            points.add(newPos);
            // Keeps at most 24*366 = 8784 points by dropping the oldest.
            if (points.size() > 24*366) {
                points.remove(0);
            }
            sunPath.setPoints(points);
        }
        sunCircle.setCenter(newPos);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(new LatLng(0, 0));
        // The radius is in metres, so the marker spans 100 km.
        circleOptions.radius(100000);
        circleOptions.strokeColor(Color.argb(255, 255, 128, 0));
        circleOptions.fillColor(Color.argb(128, 255, 128, 0));
        sunCircle = map.addCircle(circleOptions);
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.color(Color.argb(204, 255, 112, 0));
        polylineOptions.width(2f);
        polylineOptions.geodesic(true);
        sunPath = map.addPolyline(polylineOptions);
        // The camera starts on a fixed point at zoom 3, before the first position is added.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(23.178704, 75.783659), 3));
        // Starts at today's day of the year with the default hourOfDay, then draws the first
        // point.
        dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        refreshValues();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the location chooser while this fragment's menu is shown.
        MenuItem item = menu.findItem(R.id.action_choose_location);
        item.setVisible(false);
    }
}
