package ru.zennoto.abnormalweather.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zennoto.abnormalweather.App;
import ru.zennoto.abnormalweather.R;

/**
 * Loads the OpenWeatherMap 5-day / 3-hour forecast in the background and turns every entry into a
 * display-ready ForecastItem. The listener gets the list, also stored in App.forecasts, or null on
 * any failure.
 */
public class WeatherLoader {

    private static final String TAG = "WeatherLoader";
    private static final String FORECAST_URL = "http://api.openweathermap.org/data/2.5/forecast";
    private static final int TIMEOUT_MS = 15000;

    private final Context context;
    private final WeatherListener listener;

    /**
     * Called on the main thread with the parsed list, or with null when the load failed; a
     * forecast with no entries comes as an empty list, not null.
     */
    public interface WeatherListener {
        void onWeatherLoaded(List<ForecastItem> forecastItems);
    }

    /**
     * Keeps the application context, so a running load does not hold on to an activity.
     */
    public WeatherLoader(Context context, WeatherListener listener) {
        Context app = context.getApplicationContext();
        // Falls back to the given context when it has no application context.
        this.context = app != null ? app : context;
        this.listener = listener;
    }

    public void loadByCity(String city) {
        // A new task for every call, since an AsyncTask can run only once.
        new LoadTask().execute("q", city);
    }

    public void loadByLocation(double latitude, double longitude) {
        // Coordinates go through String.valueOf: 43.6 and 39.7 give "lat=43.6&lon=39.7&".
        new LoadTask().execute("lat", String.valueOf(latitude), "lon", String.valueOf(longitude));
    }

    /**
     * Takes name/value pairs for the query; values are URL-encoded here, off the main thread.
     */
    private class LoadTask extends AsyncTask<String, Void, List<ForecastItem>> {

        @Override
        protected List<ForecastItem> doInBackground(String... params) {
            try {
                StringBuilder url = new StringBuilder(FORECAST_URL).append('?');
                // Params are read in name/value pairs; a trailing name without a value is dropped.
                for (int i = 0; i + 1 < params.length; i += 2) {
                    url.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
                }
                // The fixed parameters follow the '&' the loop leaves. Metric units give degrees
                // Celsius and metres per second, which match the "°" and "м/с" suffixes below.
                url.append("units=metric&lang=ru&appid=")
                        .append(URLEncoder.encode(context.getString(R.string.weather_api_key), "UTF-8"));
                // The phrase asset is read again on every load.
                JSONObject phrases = new JSONObject(readAll(context.getAssets().open("phrases.json")));
                return parseForecast(new JSONObject(download(url.toString())), phrases);
            } catch (Exception e) {
                // Network, HTTP status, JSON, a missing asset or a null city all end up here.
                Log.w(TAG, "forecast not loaded", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<ForecastItem> forecastItems) {
            // A failed load leaves the previous list in App.forecasts, but the listener still
            // hears of it with null.
            if (forecastItems != null) App.forecasts = forecastItems;
            listener.onWeatherLoaded(forecastItems);
        }
    }

    /**
     * Any status but 200 (404 for an unknown city) is an error.
     */
    private static String download(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            // Both timeouts must be set before getResponseCode, which opens the connection.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            return readAll(connection.getInputStream());
        } finally {
            // Runs on success and on failure, including after a non-200 status.
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The bytes are decoded once at the end, so a UTF-8 character split across two reads
            // stays whole.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
    }

    private List<ForecastItem> parseForecast(JSONObject json, JSONObject phrases) throws Exception {
        JSONArray list = json.getJSONArray("list");
        // Read once and repeated on every item.
        String city = json.getJSONObject("city").getString("name");
        // Default locale and time zone, so dates read the way the device shows them.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        List<ForecastItem> items = new ArrayList<>();
        // An empty list gives an empty result. Any missing field throws and fails the whole load.
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            JSONObject main = entry.getJSONObject("main");
            // Only the first weather condition of each entry is used.
            JSONObject weather = entry.getJSONArray("weather").getJSONObject(0);
            long dt = entry.getLong("dt");
            double temp = main.getDouble("temp");
            int code = weather.getInt("id");
            // dt is in Unix seconds; the long product keeps the milliseconds from overflowing.
            Date date = new Date(dt * 1000);

            ForecastItem item = new ForecastItem();
            item.setTimestamp(dt);
            item.setDate(dateFormat.format(date));
            item.setTime(timeFormat.format(date));
            item.setDescription(weather.getString("description"));
            item.setIcon(icon(code));
            item.setTemperature(formatTemperature(temp));
            // Rounded to whole units: 3.4 m/s gives "3 м/с", and 1013.25 hPa gives "1013 гПа".
            item.setWind(Math.round(entry.getJSONObject("wind").getDouble("speed")) + " м/с");
            item.setPressure(Math.round(main.getDouble("pressure")) + " гПа");
            item.setHumidity(Math.round(main.getDouble("humidity")) + "%");
            item.setCity(city);
            item.setPhrases(PhraseGenerator.generatePhrase(context, temp, code, phrases));
            items.add(item);
        }
        return items;
    }

    /**
     * The weathericonview glyph for an OpenWeatherMap code; codes without a glyph get "n/a".
     */
    private String icon(int code) {
        // getIdentifier answers 0 when no resource has that name; code 804 looks up "wi_owm_804".
        int id = context.getResources().getIdentifier("wi_owm_" + code, "string", context.getPackageName());
        return context.getString(id != 0 ? id : R.string.wi_na);
    }

    /**
     * Rounded, with a plus sign above zero: "+12°", "-3°", "0°".
     */
    private static String formatTemperature(double temp) {
        // Math.round rounds halves up: -0.5 gives "0°", 0.5 gives "+1°" and -3.6 gives "-4°".
        long rounded = Math.round(temp);
        return (rounded > 0 ? "+" : "") + rounded + "°";
    }
}
