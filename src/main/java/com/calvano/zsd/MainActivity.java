/*
 * Hosts the navigation drawer and the fragment area, and keeps the current location that the
 * fragments are given. The location comes from saved preferences in onResume, from the device's
 * last known fix with reverse geocoding, or from LocationActivity's result. Each of these sources
 * either writes the latLng and locationName fields directly or goes through setLocation, which
 * also updates the toolbar subtitle and saves to preferences. Drawer selections replace the
 * fragment in content_frame and pass the location as arguments. The help button builds its text
 * from the fragment currently shown. The language menu stores a locale through LocaleHelper and
 * restarts the task.
 */
package com.calvano.zsd;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.calvano.zsd.fragment.AnimationFragment;
import com.calvano.zsd.fragment.HomeFragment;
import com.calvano.zsd.fragment.LocalNoonFragment;
import com.calvano.zsd.fragment.MapFragment;
import com.calvano.zsd.fragment.ShadowLengthFragment;
import com.calvano.zsd.fragment.SunControlFragment;
import com.calvano.zsd.fragment.SunViewFragment;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Null until a location is restored from preferences, fetched from the device, or picked;
     * navigation adds the latitude and longitude arguments only when it is set.
     */
    LatLng latLng;
    String locationName;
    /**
     * Assigned in onResume before requestLocation can run from there; requestLocation calls
     * getLastLocation on it.
     */
    private FusedLocationProviderClient locationClient;

    /**
     * Either permission being granted is enough to read the last known fix. Without permission,
     * coarse access is requested under code 522, and onRequestPermissionsResult calls back in here
     * once it is granted.
     */
    private void requestLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location result) {
                    // getLastLocation can succeed with a null Location when no fix is cached; then
                    // nothing changes.
                    if (result != null) {
                        // The field gets the new position at once, before any name is known; the
                        // final local copy is what the background thread reads.
                        final LatLng found = latLng = new LatLng(result.getLatitude(), result.getLongitude());

                        // reverse geo-coding
                        final Thread reverseGeoCodingThread = new Thread() {
                            @Override
                            public void run() {

                                // Geocoder.getFromLocation is a blocking call, so it runs on its
                                // own thread, and the result is posted back with runOnUiThread
                                // because setLocation updates the action bar.
                                Geocoder geocoder = new Geocoder(MainActivity.this,
                                        LocaleHelper.getLocale(MainActivity.this.getResources()));
                                try {
                                    List<Address> addresses = geocoder.getFromLocation(found.latitude, found.longitude, 1);
                                    // With no address, the method returns after latLng has already
                                    // changed, so the name, subtitle and saved preferences keep
                                    // their earlier values.
                                    if (addresses == null || addresses.size() <= 0) {
                                        return;
                                    }
                                    final String name = addresses.get(0).getLocality();
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setLocation(found, name);
                                        }
                                    });
                                } catch (IOException e) {
                                    Log.e("MainActivity", "Impossible to connect to Geocoder", e);
                                }
                            }
                        };

                        reverseGeoCodingThread.start();
                    }
                }
            });

        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Reached only when the system reports no rationale should be shown; otherwise the
            // request is skipped and nothing happens.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    522);
        }
    }

    public void showLatitude(float latitude) {
        // "##.##" keeps at most two decimals: 12.9716 prints as "12.97" and -33.8688 as "-33.87".
        DecimalFormat decimalFormat = new DecimalFormat("##.##");

        getSupportActionBar().setSubtitle(locationName + ", " + decimalFormat.format(latitude) + "° " + getString(R.string.latitude));
    }

    public void setLocation(LatLng latLng, String locationName) {
        // Updates both fields together so navigation arguments and preferences stay in step.
        this.locationName = locationName;
        this.latLng = latLng;

        getSupportActionBar().setSubtitle(locationName);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("LOCATION_NAME", locationName);
        // The doubles are stored as floats, so reading them back in onResume gives a slightly
        // rounded position.
        editor.putFloat("LATITUDE", (float)latLng.latitude);
        editor.putFloat("LONGITUDE", (float)latLng.longitude);
        // apply writes the preferences asynchronously; onResume later reads the same three keys.
        editor.apply();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Stays null for info, share and about, which open something else instead of replacing the
        // fragment.
        Fragment frag = null;

        if (id == R.id.nav_home) {
            frag = new HomeFragment();
            getSupportActionBar().setTitle(getString(R.string.app_name));
        }

        else if (id == R.id.nav_zsd) {
            // Each keyed value is added only when known, so a fragment opened before any location
            // is set gets a bundle without these keys. The same three keys are used for every
            // fragment that receives a location.
            Bundle bundle = new Bundle();
            if(latLng != null) {
                bundle.putDouble("latitude", latLng.latitude);
            }

            if(latLng != null) {
                bundle.putDouble("longitude", latLng.longitude);
            }

            if(locationName != null) {
                bundle.putString("name", locationName);
            }
            frag = new MapFragment();
            frag.setArguments(bundle);
            getSupportActionBar().setTitle(getString(R.string.zsd_finder));
        }

        else if (id == R.id.nav_local_noon) {
            frag = new LocalNoonFragment();
            Bundle bundle = new Bundle();
            if(latLng != null) {
                bundle.putDouble("latitude", latLng.latitude);
            }

            if(latLng != null) {
                bundle.putDouble("longitude", latLng.longitude);
            }

            if(locationName != null) {
                bundle.putString("name", locationName);
            }

            frag.setArguments(bundle);
            getSupportActionBar().setTitle(getString(R.string.local_noon));
        }

        else if (id == R.id.nav_shadow_lengths) {
            frag = new ShadowLengthFragment();
            Bundle bundle = new Bundle();
            if(latLng != null) {
                bundle.putDouble("latitude", latLng.latitude);
            }

            if(latLng != null) {
                bundle.putDouble("longitude", latLng.longitude);
            }

            if(locationName != null) {
                bundle.putString("name", locationName);
            }

            frag.setArguments(bundle);
            getSupportActionBar().setTitle(getString(R.string.shadow_lengths));
        }

        else if (id == R.id.nav_animations) {
            frag = new AnimationFragment();
            getSupportActionBar().setTitle(getString(R.string.animations));
        }

        else if (id == R.id.nav_visualizations) {
            frag = new SunViewFragment();
            Bundle bundle = new Bundle();
            if(latLng != null) {
                bundle.putDouble("latitude", latLng.latitude);
            }

            if(latLng != null) {
                bundle.putDouble("longitude", latLng.longitude);
            }

            if(locationName != null) {
                bundle.putString("name", locationName);
            }

            frag.setArguments(bundle);
            getSupportActionBar().setTitle(getString(R.string.visualisations));
        }

        else if (id == R.id.nav_zsm) {
            frag = new SunControlFragment();
            getSupportActionBar().setTitle(getString(R.string.zero_shadow_moment));
        }

        else if (id == R.id.nav_info) {
            // Returns before the drawer is closed, and false leaves the item unselected.
            Uri uri = Uri.parse("https://sunshadow.example/zsdinfo");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            return false;

        } else if (id == R.id.nav_share) {
            // A plain ACTION_SEND with text; no fragment is replaced, but the drawer is still
            // closed below.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
            sendIntent.setType("text/plain");
            startActivity(sendIntent);

        } else if (id == R.id.nav_about) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.app_name));
            builder.setIcon(R.mipmap.ic_launcher);

            // The two strings are joined before HTML parsing, then Linkify adds spans for web
            // URLs, and LinkMovementMethod makes those spans clickable inside the dialog.
            Spanned wholeText = Html.fromHtml(getString(R.string.about_string) +
                getString(R.string.translations));
            SpannableString ss = new SpannableString(wholeText);
            Linkify.addLinks(ss, Linkify.WEB_URLS);

            TextView myMsg = new TextView(this);
            myMsg.setText(ss);
            myMsg.setPadding(40, 40, 40, 40);
            myMsg.setMovementMethod(LinkMovementMethod.getInstance());
            builder.setView(myMsg);

            AlertDialog dialog = builder.create();

            dialog.show();
        }

        if(frag != null) {

            // Calling setLocation here resets the subtitle to the plain name, replacing any
            // latitude text from showLatitude, and saves the location again before the new
            // fragment starts.
            if (locationName != null && latLng != null) {
                setLocation(latLng, locationName);
            }
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, frag);
            transaction.commit();

        }

        // Runs for every item except info, which returned earlier.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;

    }

    @Override
    protected void attachBaseContext(Context newBase){
        // The base context is passed through LocaleHelper.wrap before the activity attaches it, so
        // later lookups through this activity's context go through the wrapped one.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    public void openLocationPicker() {
        Intent intent = new Intent(this, LocationActivity.class);
        // Request code 200 is the one onActivityResult handles.
        startActivityForResult(intent, 200);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 200 is handled, and only with RESULT_OK; a cancelled picker leaves everything
        // unchanged.
        switch(requestCode) {
            case 200:
                if(resultCode == RESULT_OK){
                    float latitude = data.getExtras().getFloat("latitude");
                    float longitude = data.getExtras().getFloat("longitude");
                    // The timezone is only shown in the toast and is not stored.
                    float timezone = data.getExtras().getFloat("timezone");
                    Toast.makeText(this, "Updating Location + " + latitude + " " + longitude + ", timezone: GMT"+timezone, Toast.LENGTH_SHORT).show();
                    String name = data.getExtras().getString("location_name");

                    latLng = new LatLng(latitude, longitude);
                    locationName = name;
                    // Sets both fields and then calls setLocation, which stores the same values
                    // and saves them to preferences.
                    setLocation(latLng, locationName);

                    // Only the fragment currently in content_frame is told about the new location,
                    // through the method each type offers. Home, animation and sun-control
                    // fragments are not updated.
                    Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    if(frag instanceof MapFragment) {
                        ((MapFragment) frag).showInfoAt(latLng, name);
                    } else if (frag instanceof SunViewFragment) {
                        ((SunViewFragment) frag).setLocation(latLng);
                    } else if (frag instanceof LocalNoonFragment) {
                        ((LocalNoonFragment) frag).updateLocation(latLng);
                    } else if (frag instanceof ShadowLengthFragment) {
                        ((ShadowLengthFragment) frag).updateDisplay(latLng);
                    }
                }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer takes the back press; the activity only handles back normally once the
        // drawer is closed.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.app_name));
        setSupportActionBar(toolbar);

        // Starts on HomeFragment; navigation later swaps this container's content.
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        Fragment frag = new HomeFragment();
        transaction.replace(R.id.content_frame, frag);
        transaction.commit();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer icon to the drawer; syncState sets the icon to
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        FloatingActionButton fab = findViewById(R.id.fab_help);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);

                WebView wv = new WebView(MainActivity.this);

                // The help template contains an "@BodyText" marker that is replaced with the text
                // for the fragment on screen. If no branch matches, the marker stays in the text.
                String htmlText =  MainActivity.this.getResources().getString(R.string.help_html);

                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);

                if(frag instanceof HomeFragment) {
                    htmlText = htmlText.replace("@BodyText", MainActivity.this.getString(R.string.help_home));
                }else if(frag instanceof MapFragment) {
                    htmlText = htmlText.replace("@BodyText", MainActivity.this.getString(R.string.help_map));
                }else if(frag instanceof LocalNoonFragment) {
                    htmlText = htmlText.replace("@BodyText", MainActivity.this.getString(R.string.help_local_noon));
                }else if(frag instanceof ShadowLengthFragment) {
                    htmlText = htmlText.replace("@BodyText", MainActivity.this.getString(R.string.help_shadow_length));
                }else if(frag instanceof AnimationFragment) {

                    // Tab positions 0, 1 and 2 pick their own help text; any other position leaves
                    // the marker unreplaced.
                    switch(((AnimationFragment) frag).getSelectedTabPosition()) {
                        case 0:
                            htmlText = htmlText.replace("@BodyText", MainActivity.this.getString(R.string.help_animation_zs_line));
                            break;
                        case 1:
                            htmlText = htmlText.replace("@BodyText", MainActivity.this.getString(R.string.help_animation_eq_time));
                            break;
                        case 2:
                            htmlText = htmlText.replace("@BodyText", MainActivity.this.getString(R.string.help_animation_analemma));
                            break;
                    }

                }else if(frag instanceof SunViewFragment) {
                    htmlText = htmlText.replace("@BodyText", MainActivity.this.getString(R.string.help_visualisation));
                } else if(frag instanceof SunControlFragment) {
                    htmlText = htmlText.replace("@BodyText", MainActivity.this.getString(R.string.help_zsm));
                }

                // The HTML is loaded straight from the string with an explicit UTF-8 charset, so
                // non-ASCII translations display correctly.
                wv.loadData(htmlText, "text/html; charset=utf-8", "UTF-8");

                // Returning true after loadUrl opens tapped links inside the same WebView in the
                // dialog, instead of handing them to another app.
                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });

                alertDialogBuilder.setView(wv);

                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialogBuilder.show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_language) {

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

            String[] languages = getResources().getStringArray(R.array.language_array);
            // Entry 0 is relabelled with the device language, which comes from the system
            // configuration rather than the app's own locale.
            languages[0] = "Device Default -  " +
                    Resources.getSystem().getConfiguration().locale.getDisplayLanguage();

            builder.setTitle(R.string.action_language);
            builder.setItems(languages, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                    String languageCode = Resources.getSystem().getConfiguration().locale.getLanguage();

                    // Indexes must follow the order of R.array.language_array: choosing index 3
                    // sets "ta", index 9 sets "pt".
                    switch (which) {
                        case 0:
                            break;
                        case 1:
                            languageCode = "en";
                            break;
                        case 2:
                            languageCode = "hi";
                            break;
                        case 3:
                            languageCode = "ta";
                            break;
                        case 4:
                            languageCode = "mr";
                            break;
                        case 5:
                            languageCode = "kn";
                            break;
                        case 6:
                            languageCode = "te";
                            break;
                        case 7:
                            languageCode = "ml";
                            break;
                        case 8:
                            languageCode = "gu";
                            break;
                        case 9:
                            languageCode = "pt";
                            break;
                    }

                    // The code is stored before the restart so the new process can read it through
                    // LocaleHelper.
                    LocaleHelper.setLocale(MainActivity.this, languageCode);

                    Intent restartIntent = new Intent(MainActivity.this, MainActivity.class);

                    //Add flags to the intent to clear all present activity's history
                    restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The restart intent is handed to the system first; System.exit then ends the
                    // current process.
                    MainActivity.this.startActivity(restartIntent);

                    //Kill the application using exit process
                    System.exit(0);
                }
            });

            // Create the dialog and show it
            androidx.appcompat.app.AlertDialog dialog = builder.create();
            dialog.show();

            return true;
        }

        else if (id == R.id.action_choose_location) {
            // Opens the picker, then falls through to the superclass handler like the other
            // non-language items.
            openLocationPicker();
        }

        else if (id == R.id.action_my_location) {
            // Same path as the automatic lookup; without permission this may only ask for it.
            requestLocation();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        switch(permsRequestCode){

            case 522:
                // An empty result array means the request was interrupted; only a grant of the
                // first permission retries the lookup.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocation();
                }
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // A new client is fetched on each resume, before requestLocation below may use it.
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if(sharedPreferences.contains("LOCATION_NAME")) {
            locationName = sharedPreferences.getString("LOCATION_NAME", "");
            float preferencesLatitude = sharedPreferences.getFloat("LATITUDE", 0f);
            float preferencesLongitude = sharedPreferences.getFloat("LONGITUDE", 0f);

            // A saved location is used only if the name is non-empty and both coordinates are
            // non-zero. A place saved at latitude exactly 0 fails this test and the device
            // location is requested instead.
            if(!locationName.equals("") && preferencesLatitude != 0 && preferencesLongitude != 0) {
                getSupportActionBar().setSubtitle(locationName);
                latLng = new LatLng(preferencesLatitude, preferencesLongitude);
                return;
            }
        }

        // Reached when nothing usable was saved; the return above skips this step.
        requestLocation();
    }
}
