/*
 * Runs the app end to end under Robolectric and prints what its weather page shows, reaching the
 * forecast through either the set-city screen or a simulated GPS fix, chosen by system property.
 * Nothing is asserted, so a run fails only on an exception or when the 20-second wait runs out.
 */
package ru.zennoto.abnormalweather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import ru.zennoto.abnormalweather.utils.ForecastItem;

/**
 * The app's start (README): launches ActivityMain as the launcher does, types -Dcity=... into the
 * set-city screen, or gives the fix -Dlocation=lat,lon, and prints the weather page.
 * Run with: mvn -B test -Dtest=AppStart -Dcity=Москва
 */
public class AppStart extends AppTestBase {
    @Test
    public void start() {
        String location = System.getProperty("location");
        // GPS is on only when a fix will be given; with it off, the first launch starts the
        // set-city screen, as MainActivityTest also checks.
        setGps(location != null);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        if (location == null) {
            shadowOf(main).getNextStartedActivity(); // the tutorial, started last on a first open
            // The first pop above discards the tutorial, so this intent is the set-city request
            // that typeCity answers.
            MainActivityTest.typeCity(main, shadowOf(main).getNextStartedActivity(), System.getProperty("city", "Москва"));
        } else {
            // The property is split on the comma into latitude and longitude: "43.6,39.7" gives
            // 43.6 and 39.7.
            SettingsFragmentTest.giveFix(Double.parseDouble(location.split(",")[0]), Double.parseDouble(location.split(",")[1]));
        }
        // Either outcome ends the wait, so a failed download is still printed instead of timing
        // out.
        waitFor(() -> App.forecasts != null || main.findViewById(R.id.main_activity_text_error_download).getVisibility() == View.VISIBLE);
        print(main, R.id.main_activity_text_error_download, R.id.main_temp_text, R.id.main_description_text,
                R.id.main_date_text, R.id.main_time_text, R.id.main_wind_text, R.id.main_pressure_text,
                R.id.main_phrase_text, R.id.main_second_phrase_text);
        ListView list = (ListView) main.findViewById(R.id.forecast_list_view);
        // The null check covers a layout without the list; rows that are not ForecastItem, such as
        // the header, are skipped.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof ForecastItem) {
                ForecastItem item = (ForecastItem) list.getAdapter().getItem(i);
                System.out.println(item.getDate() + " " + item.getTime() + "  " + item.getTemperature() + "  "
                        + item.getDescription() + "  " + item.getWind());
            }
        }
    }

    private static void print(Activity activity, int... ids) {
        for (int id : ids) {
            View view = activity.findViewById(id);
            // Hidden views are skipped, so the error text is printed only when it is on screen.
            if (view != null && view.getVisibility() == View.VISIBLE) System.out.println(((TextView) view).getText());
        }
    }
}
