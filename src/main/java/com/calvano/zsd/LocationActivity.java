/*
 * Lets the user pick a city from a bundled CSV asset and hands its coordinates back to the
 * activity that started it. onCreate calls loadCities once to turn every row into a "column 0,
 * column 7" suggestion for the autocomplete field. When a suggestion is tapped, loadLocation
 * rereads the asset and stops at the row whose label matches, which fills the coordinate, timezone
 * and name fields. The click handler then either returns those fields as result extras and
 * finishes, or shows a toast when both coordinates are still near zero.
 */
package com.calvano.zsd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.calvano.zsd.csv.CsvReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;

public class LocationActivity extends Activity {

    /**
     * Both loadCities and loadLocation open this asset anew, so the CSV is parsed once to build
     * the suggestions and again for each pick.
     */
    String citiesFileName = "cities.csv";
    /**
     * Fixed capacity; loadCities writes one entry per CSV row with no bound check, so more rows
     * than this throws ArrayIndexOutOfBoundsException; after loading, only the rows read are kept.
     */
    String[] cityNames = new String[3412];
    private String locationName;

    private float longitude;
    private float latitude;
    private float timezone;
    private String timezoneName;

    /**
     * The loop treats null from readNext as end of input, so the row count is only known when
     * reading ends; the array is trimmed to it afterwards.
     */
    private void loadCities() {

        InputStream ims = null;
        try {
            ims = getAssets().open(citiesFileName);
            Reader rd = new InputStreamReader(ims);

            CsvReader reader = new CsvReader(rd);
            String[] nextLine;
            int index = 0;
            while (true) {
                nextLine = reader.readNext();
                if (nextLine != null) {
                    // This label format must match the one built in loadLocation exactly, because
                    // a tapped suggestion is found again by string equality. A row whose first
                    // column is "A" and eighth column is "B" becomes "A, B".
                    cityNames[index] = nextLine[0]+", "+nextLine[7];
                    index++;
                }

                if (nextLine == null) break;
            }
            // Drops the unused tail of the fixed-size array: if 3000 rows were read, the result
            // has length 3000, so the adapter gets no null entries.
            cityNames = Arrays.copyOf(cityNames, index);
            reader.close();

        } catch (IOException e) {

            e.printStackTrace();
        }

    }

    /**
     * Rows are scanned in file order and the loop stops at the first matching label, so when two
     * rows give the same label, the earlier row wins.
     */
    private void loadLocation(String location) {

        InputStream ims = null;
        try {
            ims = getAssets().open(citiesFileName);
            Reader rd = new InputStreamReader(ims);

            CsvReader reader = new CsvReader(rd);
            String[] nextLine;
            while (true) {
                nextLine = reader.readNext();

                String cLocation = nextLine[0]+", "+nextLine[7];
                if (location.equals(cLocation) || nextLine == null) {
                    break;
                }
            }

            if(nextLine != null) {
                // Columns 1, 2 and 6 go through Float.parseFloat; non-numeric text there throws
                // NumberFormatException, which the IOException handler below does not catch.
                latitude = Float.parseFloat(nextLine[1]);
                longitude = Float.parseFloat(nextLine[2]);
                timezone = Float.parseFloat(nextLine[6]);
                locationName = nextLine[0];
                timezoneName = nextLine[4];
            }

            reader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location);

        loadCities();

        // The adapter is built over the trimmed array, so loadCities must run first.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, cityNames);
        final AutoCompleteTextView autoCompleteTextView = findViewById(R.id.autoCompleteTextView);

        autoCompleteTextView.setAdapter(adapter);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(autoCompleteTextView, InputMethodManager.SHOW_IMPLICIT);
        autoCompleteTextView.requestFocus();

        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                String location = (String) parent.getItemAtPosition(position);
                loadLocation(location);

                // The keyboard is hidden 200 ms later on the view's message queue rather than at
                // once.
                autoCompleteTextView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(autoCompleteTextView.getWindowToken(),0);
                    }
                }, 200);

                Intent i = new Intent();

                // Uses the typed text as the name when the matched row's name column is empty.
                if(locationName == null || locationName.equals("")) {
                    locationName = autoCompleteTextView.getText().toString();
                }

                // Both coordinates within 0.01 of zero count as "nothing loaded", since the fields
                // start at 0. A real place at latitude 0.005, longitude 0.003 would also be
                // refused here.
                if(Math.abs(latitude) < 0.01 && Math.abs(longitude) < 0.01) {
                    Toast.makeText(LocationActivity.this, "Remember to select from the dropdown of suggestions!! Or enter the latitude and longitude values!", Toast.LENGTH_LONG).show();
                } else {

                    i.putExtra("latitude", latitude);
                    i.putExtra("longitude", longitude);
                    i.putExtra("timezone", timezone);
                    i.putExtra("timezone_name", timezoneName);
                    i.putExtra("location_name", locationName);
                    // These extra keys are the ones MainActivity.onActivityResult reads back.
                    LocationActivity.this.setResult(RESULT_OK, i);
                    LocationActivity.this.finish();
                }
            }
        });


    }

    /**
     * Any configuration change that reaches this method ends the picker without calling setResult,
     * so the caller gets a cancelled result, which MainActivity's result handler ignores.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // finish the activity
        finish();
    }
}
