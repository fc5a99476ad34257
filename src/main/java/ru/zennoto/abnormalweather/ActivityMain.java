/*
 * Main screen: it fetches a forecast and shows it in a ViewPager. It loads either by device
 * location or by a saved city name. start() picks location only when the GPS provider is on, the
 * "radio_gps" flag in the "radios" preferences is true and location permission has not been
 * refused. Otherwise it goes by city and opens ActivitySetCity when none is saved. Location fixes
 * and chosen cities feed WeatherLoader, whose callback onWeatherLoaded fills the pager or shows an
 * error block with retry and change-city buttons. On API 23+ the first start() waits for the
 * camera permission check, and onRequestPermissionsResult calls start() after every permission
 * prompt.
 */
package ru.zennoto.abnormalweather;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.github.pwittchen.weathericonview.WeatherIconView;
import com.github.yonatankahana.xintro.b_2;
import com.github.yonatankahana.xintro.c_2;
import com.google.android.gms.b.f;

import java.util.ArrayList;
import java.util.List;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationParams;
import ru.zennoto.abnormalweather.utils.ForecastItem;
import ru.zennoto.abnormalweather.utils.WeatherLoader;
import ru.zennoto.abnormalweather.utils.WeatherPagerAdapter;

public class ActivityMain extends AppCompatActivity implements View.OnClickListener, OnLocationUpdatedListener,
        WeatherLoader.WeatherListener, SettingsFragment.CityCallback {
    /**
     * Obtained from App.getTracker in onCreate, so it is null until then, and trackEvent must not
     * run earlier.
     */
    private f tracker;
    private final String title = "Activity Main";
    private ViewPager viewPager;
    private SharedPreferences preferences;
    private WeatherLoader weatherLoader;

    private TextView errorText;
    private Button tryAgainButton;
    private Button changeCityButton;

    private WeatherIconView weatherIconView;
    private TextView progressText;
    /**
     * Starts true and is only ever lowered, in onRequestPermissionsResult. Once location
     * permission is refused, every later start() in this activity instance goes by city.
     */
    boolean locationAllowed = true;

    /**
     * Parameters come in as label then action, but the action is handed to the builder first. For
     * example, trackEvent("error", "download") records "download" as the action and "error" as the
     * label.
     */
    private void trackEvent(String label, String action) {
        tracker.a(new com.google.android.gms.b.d
                .a()
                .a(action)
                .b(label)
                .a());
    }

    /**
     * The flag is a View visibility constant applied to the error text and both buttons. Only the
     * VISIBLE case also records an error event.
     */
    private void showErrorState(int flag) {
        errorText.setVisibility(flag);
        tryAgainButton.setVisibility(flag);
        changeCityButton.setVisibility(flag);
        if (flag == View.VISIBLE) trackEvent("error", "download");
    }

    private void setProgressVisibility(int visibility) {
        // The icon view itself keeps its visibility. INVISIBLE clears its icon, and any other
        // value sets the sunny icon, while the progress text follows the argument directly.
        if (visibility == View.INVISIBLE) {
            weatherIconView.setIconResource(null);
        } else weatherIconView.setIconResource(getString(R.string.wi_day_sunny));
        progressText.setVisibility(visibility);
    }

    private void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(ActivityMain.this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 123 reaches onRequestPermissionsResult, which calls start() whatever
            // the outcome, so loading goes ahead even if the camera is refused.
            requestPermissions(new String[]{Manifest.permission.CAMERA},
                    123);
        }
        else {
            start();
        }
    }

    private void start() {
        Log.wtf(title, "start");
        boolean isLocationSource = getSharedPreferences("radios", MODE_PRIVATE)
                .getBoolean("radio_gps", true);
        // The non-short-circuit & evaluates all three operands. Example: GPS on and radio_gps true
        // but locationAllowed false gives startByCity.
        if (isGpsEnabled() & isLocationSource & locationAllowed) startByLocation();
        else startByCity();
    }

    private void startByCity() {
        Log.wtf(title, "startByCity");
        // Writes false so that later start() calls stay on the city path until a location fix in
        // onLocationUpdated sets the flag back to true.
        getSharedPreferences("radios", MODE_PRIVATE)
                .edit().putBoolean("radio_gps", false).apply();
        if (preferences.getString("city", null) != null) {
            progressText.setText(R.string.download_weather);
            setProgressVisibility(View.VISIBLE);
            weatherLoader.loadByCity(preferences.getString("city", null));
            trackEvent("by city", "download");
        } else {
            // The chosen city comes back through onActivityResult with request code 1.
            openSetCityScreen();
        }
    }

    private void startByLocation() {
        Log.wtf(title, "startByLocation");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request is made only when both fine and coarse location are denied; either one
            // alone is enough to go on.
            if ((ContextCompat.checkSelfPermission(ActivityMain.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) && ContextCompat.checkSelfPermission(ActivityMain.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request code 124 is handled in onRequestPermissionsResult, which updates
                // locationAllowed and calls start() again, so the retry may end on the city path.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        124);
            } else {
                setProgressVisibility(View.VISIBLE);
                progressText.setText(R.string.search_location);
                // This activity is the listener, so each fix arrives in onLocationUpdated.
                SmartLocation.with(getApplicationContext())
                        .location()
                        .config(LocationParams.LAZY)
                        .start(this);
            }
        } else {
            // Below API 23 location permissions are granted at install time, so the request is
            // started without a check.
            setProgressVisibility(View.VISIBLE);
            progressText.setText(R.string.search_location);
            SmartLocation.with(getApplicationContext())
                    .location()
                    .config(LocationParams.LAZY)
                    .start(this);
        }
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.container);
        tryAgainButton = (Button) findViewById(R.id.main_activity_button_try_again);
        changeCityButton = (Button) findViewById(R.id.main_activity_button_change_city);
        errorText = (TextView) findViewById(R.id.main_activity_text_error_download);
        tryAgainButton.setOnClickListener(this);
        changeCityButton.setOnClickListener(this);
        progressText = (TextView) findViewById(R.id.main_text_in_progress);
        weatherIconView = (WeatherIconView) findViewById(R.id.main_progress_bar);
        // The rotating icon is the loading indicator; with reverse mode and infinite repeats it
        // swings back and forth until the activity ends.
        Animation rotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
        rotate.setRepeatMode(Animation.REVERSE);
        rotate.setRepeatCount(Animation.INFINITE);
        weatherIconView.startAnimation(rotate);
        // The error block starts hidden and is shown only by a failed load.
        showErrorState(View.INVISIBLE);
    }

    private void openSetCityScreen() {
        // Request code 1 matches the check in onActivityResult; ActivitySetCity shows the "text"
        // extra as its description.
        startActivityForResult(new Intent(this, ActivitySetCity.class)
                .putExtra("text", getString(R.string.gps_down_set_city)), 1);
    }

    private boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so a device with network location alone counts as GPS
        // off and goes by city.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void applyFontScale() {
        Configuration configuration = getResources().getConfiguration();
        // The user's system font scale is replaced, not multiplied.
        configuration.fontScale = 0.85f; // 85% of the normal text size

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Scaled density is rebuilt from the raw density. For example, density 2.0 gives
        // scaledDensity 1.7, so sp-sized text renders at 85%.
        metrics.scaledDensity = configuration.fontScale * metrics.density;

        getResources().updateConfiguration(configuration, metrics);
    }

    /**
     * Three tutorial pages in order: camera, forecast, settings, each pairing a drawable with a
     * string.
     */
    private List<com.github.yonatankahana.xintro.b.a.a> createTutorialScreens() {
        List<com.github.yonatankahana.xintro.b.a.a> screens = new ArrayList<>();
        screens.add(c_2.a()
                .a(R.drawable.screen_camera)
                .a(getString(R.string.tutorial_screen_camera))
                .b());
        screens.add(c_2.a()
                .a(getString(R.string.tutorial_screen_forecast))
                .a(R.drawable.screen_forecast)
                .b());
        screens.add(c_2.a()
                .a(getString(R.string.tutorial_screen_settings))
                .a(R.drawable.screen_settings)
                .b());
        return screens;
    }

    @Override
    public void onLocationUpdated(Location location) {
        // Marks location as the working source so the next start() tries location again.
        getSharedPreferences("radios", MODE_PRIVATE)
                .edit().putBoolean("radio_gps", true).apply();
        // The result arrives in onWeatherLoaded; the progress indicator stays up until then and
        // only its text changes here.
        weatherLoader.loadByLocation(location.getLatitude(), location.getLongitude());
        trackEvent("by location", "download");
        progressText.setText(R.string.download_weather);
    }

    @Override
    public void onWeatherLoaded(List<ForecastItem> forecastItems) {
        // Progress is cleared before the result is checked, so a null list and an empty list both
        // end in the error block with no spinner.
        setProgressVisibility(View.INVISIBLE);
        if (forecastItems != null) {
            if (forecastItems.size() > 0) {
                WeatherPagerAdapter pagerAdapter = new WeatherPagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(pagerAdapter);
                // The pager opens on index 1 rather than the first page.
                viewPager.setCurrentItem(1);
                // Stores the first item's city, so a location-based load also updates the city
                // used by later startByCity calls.
                preferences.edit().putString("city", forecastItems.get(0).getCity()).apply();
                trackEvent("success", "download");
            } else {
                showErrorState(View.VISIBLE);
            }
        } else {
            showErrorState(View.VISIBLE);
        }
    }

    @Override
    public void setLocationSource(boolean byLocation, String city) {
        Log.wtf(title, "change");
        viewPager.removeAllViews();
        if (byLocation) {
            startByLocation();
        } else {

            preferences.edit().putString("city", city).apply();
            startByCity();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from ActivitySetCity counts; its back button finishes without a
        // result, so nothing reloads. The city is stored and loaded as typed, even if empty,
        // without going through startByCity.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String cityName = data.getStringExtra("city");
            preferences.edit().putString("city", cityName).apply();
            weatherLoader.loadByCity(cityName);
            trackEvent("by city", "download");
            progressText.setText(R.string.download_weather);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View view) {
        // Hides the error block before either retrying the full source choice or opening the
        // set-city screen.
        showErrorState(View.INVISIBLE);
        switch (view.getId()) {
            case R.id.main_activity_button_try_again:
                start();
                break;
            case R.id.main_activity_button_change_city:
                openSetCityScreen();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tracker = ((App) getApplication()).getTracker();
        tracker.a(title);
        tracker.a(new com.google.android.gms.b.d.c().a());

        applyFontScale();
        // Locked to portrait, so rotation never recreates the activity and restarts loading.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        initViews();
        // The "city" file holds the saved city, while the separate "radios" file holds the source
        // flag.
        preferences = getSharedPreferences("city", Context.MODE_PRIVATE);
        // This activity serves both as the context and as the listener for onWeatherLoaded.
        weatherLoader = new WeatherLoader(this, this);
        // On API 23+ the first load runs from checkCameraPermission: at once if the camera is
        // already granted, otherwise after the prompt returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkCameraPermission();
        }
        else {
            start();
        }
        // Shown only on the first launch. The flag is cleared before launching, and the tutorial
        // opens on top while loading goes on underneath.
        if (getSharedPreferences("tutorial", MODE_PRIVATE)
                .getBoolean("first_open", true)) {
            Intent tutorial = b_2.a(this)
                    .a(createTutorialScreens())
                    .a();
            getSharedPreferences("tutorial", MODE_PRIVATE)
                    .edit().putBoolean("first_open", false).apply();
            startActivity(tutorial);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 124) {
            // Fine or coarse alone is enough. With neither granted, or no results from an
            // interrupted prompt, locationAllowed is cleared for good.
            boolean granted = false;
            for (int result : grantResults) {
                granted = granted | (result == PackageManager.PERMISSION_GRANTED);
            }
            locationAllowed = locationAllowed & granted;
        }
        // Runs for every request code, including camera code 123, so this is where the first load
        // happens after a camera prompt.
        start();
    }
}
