/*
 * Drives ActivityMain through each way of getting a forecast: a GPS fix, a stored city, a city
 * typed on first run, a failed download, and denied location or GPS switched off. It also checks
 * the one-time tutorial and the weather page's fields. The static helpers seed the city
 * preferences, launch the activity, read views and answer the set-city screen, and
 * SettingsFragmentTest, CameraTest and AppStart reuse them. Expected values such as +5° for Москва
 * depend on the forecasts the local weather server returns.
 */
package ru.zennoto.abnormalweather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.yonatankahana.xintro.IntroActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

public class MainActivityTest extends AppTestBase {

    static ActivityMain launch() {
        // setup runs the activity through create, start, resume and visible before returning it.
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    static void storeCity(String city) {
        // apply updates the in-memory preferences at once and writes to disk later, so a launch
        // right after this reads the city.
        app().getSharedPreferences("city", Context.MODE_PRIVATE).edit().putString("city", city).apply();
        // radio_gps false makes the city the location source, so a launch loads by the stored
        // name.
        app().getSharedPreferences("radios", Context.MODE_PRIVATE).edit().putBoolean("radio_gps", false).apply();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean errorShown(Activity activity) {
        return activity.findViewById(R.id.main_activity_text_error_download).getVisibility() == View.VISIBLE;
    }

    /** Answers the set-city screen that the activity started, typing the city as a user would. */
    static void typeCity(Activity caller, Intent request, String city) {
        // The request intent is passed in, so the set-city screen sees the same extras the
        // activity sent, such as its description text.
        Activity setCity = Robolectric.buildActivity(ActivitySetCity.class, request).setup().get();
        ((EditText) setCity.findViewById(R.id.edit_text_city_set_city)).setText(city);
        setCity.findViewById(R.id.button_ok_set_city).performClick();
        // The result is delivered through the caller's shadow against the original request, so
        // ActivityMain handles it the way it handles the result of a real set-city screen.
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, shadowOf(setCity).getResultIntent());
    }

    @Test
    public void forecastByLocation() {
        setGps(true);
        ActivityMain main = launch();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.6);
        fix.setLongitude(39.7);
        // The fix 43.6, 39.7 is expected to load Сочи, which becomes the stored city, and to leave
        // pager page 1 as the current page.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> App.forecasts != null);
        assertEquals("+26°", text(main, R.id.main_temp_text));
        assertEquals(1, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
        assertEquals("Сочи", app().getSharedPreferences("city", Context.MODE_PRIVATE).getString("city", null));
    }

    @Test
    public void forecastByStoredCity() {
        ActivityMain main = SettingsFragmentTest.loaded("Норильск");
        assertEquals("-15°", text(main, R.id.main_temp_text));
    }

    @Test
    public void firstRunWithoutCityOrGpsAsksForCity() {
        setGps(false);
        ActivityMain main = launch();
        shadowOf(main).getNextStartedActivity(); // the tutorial
        // The order is fixed: the tutorial starts first, then the set-city request, whose
        // description says GPS is down.
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(app().getString(R.string.gps_down_set_city), text(
                Robolectric.buildActivity(ActivitySetCity.class, request).setup().get(), R.id.description_fuck_set_city_text));
        // Typed in lowercase; the stored name is expected to be capitalised, unlike the input.
        typeCity(main, request, "санкт-петербург");
        waitFor(() -> App.forecasts != null);
        assertEquals("+3°", text(main, R.id.main_temp_text));
        assertEquals("Санкт-Петербург", app().getSharedPreferences("city", Context.MODE_PRIVATE).getString("city", null));
    }

    @Test
    public void downloadErrorOffersRetryAndCityChange() {
        // The download for this name is expected to fail, so the error panel shows.
        storeCity("Атлантида");
        ActivityMain main = launch();
        waitFor(() -> errorShown(main));
        main.findViewById(R.id.main_activity_button_try_again).performClick();
        // Retry hides the error before the new load runs, and the second failure shows it again.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.main_activity_text_error_download).getVisibility());
        waitFor(() -> errorShown(main));
        // Clearing drops the tutorial and earlier intents, so the next started activity is the one
        // from the change-city button.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.main_activity_button_change_city).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySetCity.class.getName(), request.getComponent().getClassName());
        typeCity(main, request, "Москва");
        waitFor(() -> App.forecasts != null);
        assertEquals("+5°", text(main, R.id.main_temp_text));
    }

    @Test
    public void tutorialShowsOnlyOnFirstOpen() {
        storeCity("Москва");
        // Only the first launch starts the intro, with the three screen texts in this order; a
        // second launch in the same test starts nothing.
        Intent tutorial = shadowOf(launch()).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), tutorial.getComponent().getClassName());
        assertArrayEquals(new String[]{app().getString(R.string.tutorial_screen_camera),
                        app().getString(R.string.tutorial_screen_forecast), app().getString(R.string.tutorial_screen_settings)},
                tutorial.getStringArrayExtra("texts"));
        assertNull(shadowOf(launch()).getNextStartedActivity());
    }

    @Test
    public void weatherPageShowsTheFirstForecastAndTheList() {
        ActivityMain main = SettingsFragmentTest.loaded("Москва");
        assertEquals("+5°", text(main, R.id.main_temp_text));
        assertEquals("3 м/с", text(main, R.id.main_wind_text));
        assertEquals("1013 гПа", text(main, R.id.main_pressure_text));
        assertEquals("пасмурно", text(main, R.id.main_description_text));
        // The time line is prefixed with в, while the date line shows today's date in the default
        // locale, not the forecast's own date.
        assertEquals("в " + App.forecasts.get(0).getTime(), text(main, R.id.main_time_text));
        assertEquals(new SimpleDateFormat("EEEE',' dd MMMM").format(new Date()), text(main, R.id.main_date_text));
        // The glyph is expected to be the one for code 804, looked up by the loader's icon method
        // from the first entry's weather id.
        assertEquals(app().getString(R.string.wi_owm_804),
                ((com.github.pwittchen.weathericonview.WeatherIconView) main.findViewById(R.id.main_weather_icon)).getText().toString());
        assertEquals(App.forecasts.get(0).getPhrases().get(0), text(main, R.id.main_phrase_text));
        assertEquals(App.forecasts.get(0).getPhrases().get(1), text(main, R.id.main_second_phrase_text));
        ListView list = (ListView) main.findViewById(R.id.forecast_list_view);
        assertEquals(6 + 1, list.getAdapter().getCount()); // the header, then every forecast
        // Advancing the clock a second lets the row animations end; any view that still has an
        // animation attached fails the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int row : new int[]{R.id.main_description_text, R.id.main_date_text, R.id.main_time_text, R.id.main_wind_text, R.id.main_pressure_text})
            assertNull("a row still animating draws nothing", main.findViewById(row).getAnimation());
    }

    @Test
    public void deniedLocationOrGpsOffFallsBackToTheCity() {
        storeCity("Сочи");
        // GPS is the chosen source and the provider is on, but location permission is denied, so
        // the stored Сочи has to load.
        app().getSharedPreferences("radios", Context.MODE_PRIVATE).edit().putBoolean("radio_gps", true).apply();
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        setGps(true);
        ActivityMain main = launch();
        main.onRequestPermissionsResult(124, new String[0], new int[0]); // the prompt was interrupted
        // A denial of both location permissions must make the activity fall back to the stored
        // city.
        main.onRequestPermissionsResult(124, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        waitFor(() -> App.forecasts != null);
        assertEquals("+26°", text(main, R.id.main_temp_text));

        // Cleared so the next wait ends only on the new activity's load.
        App.forecasts = null;
        storeCity("Норильск");
        app().getSharedPreferences("radios", Context.MODE_PRIVATE).edit().putBoolean("radio_gps", true).apply();
        // Permission is granted this time but the GPS provider is off, the second fallback path,
        // which must load Норильск.
        setGps(false);
        ActivityMain offline = launch();
        waitFor(() -> App.forecasts != null);
        assertEquals("-15°", text(offline, R.id.main_temp_text));
    }
}
