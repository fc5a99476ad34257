/*
 * Keeps home-screen weather widgets up to date. Each update first shows placeholder text on the
 * widget's saved background colour. It then loads weather either from one GPS fix or from the
 * saved city, and redraws the widget once a non-empty forecast arrives. onEnabled schedules a
 * repeating half-hour broadcast, onReceive turns that broadcast into an update of every instance
 * of this provider, and onDisabled cancels it with an identical intent. GPS loaders wait in a
 * static map keyed by widget id until the location listener passes the fix on to them.
 */
package ru.zennoto.abnormalweather.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.widget.RemoteViews;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;

import java.util.List;

import ru.zennoto.abnormalweather.App;
import ru.zennoto.abnormalweather.R;
import ru.zennoto.abnormalweather.utils.ForecastItem;
import ru.zennoto.abnormalweather.utils.WeatherLoader;

public class Widget extends AppWidgetProvider {
    /**
     * onEnabled, onDisabled and onReceive must all use this same action, because cancelling only
     * matches a pending intent built with the same action and component.
     */
    final String updateAction = "update_all_widgets";
    /** The loader of each widget on GPS, by widget id; the one location listener feeds them all. */
    static final SparseArray<WeatherLoader> weatherLoaders = new SparseArray<>();

    /**
     * Scales by screen density and truncates to whole pixels; for example, 37 dp at density 2.0
     * gives 74 px.
     */
    private static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics());
    }

    // Draws the text with the weather icon font into a bitmap
    private static Bitmap createTextBitmap(Context context, String text, int color, float sizeDp) {
        int sizePx = dpToPx(context, sizeDp);
        // Integer division gives a ninth of the text size as padding on each side; for 74 px that
        // is 8, so the bitmap is the measured text width plus 16.
        int padding = sizePx / 9;
        Paint textPaint = new Paint();
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/weather.ttf");
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(typeface);
        textPaint.setColor(color);
        textPaint.setTextSize(sizePx);

        // The height is a third larger than the text size (74 / 0.75 = 98.67, truncated to 98),
        // which leaves room below a baseline placed at sizePx.
        Bitmap myBitmap = Bitmap.createBitmap((int) (textPaint.measureText(text) + padding * 2),
                (int) (sizePx / 0.75), Bitmap.Config.ARGB_4444);
        Canvas myCanvas = new Canvas(myBitmap);

        // Drawing at y = sizePx puts the glyph's baseline one text size down, so the extra height
        // holds descenders.
        myCanvas.drawText(text, padding, sizePx, textPaint);
        return myBitmap;
    }

    static void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int widgetId) {
        Log.wtf("Widget", "update app widget");
        // This one views object is captured by the listener below, so the later redraw reuses it
        // and keeps the background colour set here.
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setInt(R.id.widget_body, "setBackgroundColor", WidgetConfigureActivity.getWidgetColor(context, widgetId));
        views.setTextViewText(R.id.widget_text_temp, "N/A");
        views.setTextViewText(R.id.widget_text_wind_speed, "N/A");
        views.setTextViewText(R.id.widget_text_descriptiom, "N/A");
        // Placeholders are pushed at once, so the widget shows its colour and "N/A" while the load
        // runs.
        appWidgetManager.updateAppWidget(widgetId, views);

        WeatherLoader weatherLoader = new WeatherLoader(context, new WeatherLoader.WeatherListener() {
            @Override
            public void onWeatherLoaded(List<ForecastItem> forecasts) {
                // A null list is only logged, and an empty list leaves the placeholders in place.
                if (forecasts != null) {
                    if (forecasts.size() > 0) {
                        Log.wtf("Widget", "update app widget on post not null");
                        // Draws into this update's own views, so each widget keeps its colour.
                        applyWeatherData(views, context, appWidgetManager, widgetId);
                    }
                }
                else Log.wtf("Widget", "update app widget on post is null");
            }
        });

        // The GPS choice defaults to true, so GPS is used until the "radio_gps" flag is saved as
        // false.
        if (context.getSharedPreferences("radios", Context.MODE_PRIVATE)
                .getBoolean("radio_gps", true)) {
            // put replaces any earlier loader stored for the same id, so repeated updates keep one
            // loader per widget.
            weatherLoaders.put(widgetId, weatherLoader);
            SmartLocation.with(context).location().oneFix().start(new GpsLocationListener());
        } else {
            // Reads the "city" key, which the app and the configure activity both write.
            String city = context
                    .getSharedPreferences("city", Context.MODE_PRIVATE)
                    .getString("city", null);
            // city is null when none has been saved, and it is passed to loadByCity unchanged.
            weatherLoader.loadByCity(city);
        }
    }

    /**
     * Fills the views from the first entry of the app-wide App.forecasts list. That entry must
     * exist and must have at least two phrases, or get throws.
     */
    private static void applyWeatherData(RemoteViews views, Context context, AppWidgetManager appWidgetManager, int widgetId) {
        views.setImageViewBitmap(R.id.widget_icon,
                createTextBitmap(context,
                        App.forecasts.get(0).getIcon(),
                        context.getResources().getColor(R.color.white),
                        37f));
        views.setTextViewText(R.id.widget_text_temp, App.forecasts.get(0).getTemperature());
        views.setTextViewText(R.id.widget_text_wind_speed, App.forecasts.get(0).getWind());
        views.setTextViewText(R.id.widget_text_descriptiom, App.forecasts.get(0).getDescription());
        views.setTextViewText(R.id.widget_phrase_text, App.forecasts.get(0).getPhrases().get(0));
        views.setTextViewText(R.id.widget_second_phrase_text, App.forecasts.get(0).getPhrases().get(1));


        // Sends the whole views object again, including the background colour and any text not
        // overwritten here.
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Request code 0 and flags 0 with the same action and component produce a matching pending
        // intent, so cancel stops the alarm set in onEnabled.
        Intent alarmIntent = new Intent(context, Widget.class);
        alarmIntent.setAction(updateAction);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0 , alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Intent alarmIntent = new Intent(context, Widget.class);
        alarmIntent.setAction(updateAction);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0 , alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake a sleeping device; the first broadcast is due immediately and the rest
        // follow every half hour.
        alarmManager.setRepeating(AlarmManager.RTC,
                System.currentTimeMillis(),
                AlarmManager.INTERVAL_HALF_HOUR,
                pendingIntent);
    }

    static class GpsLocationListener implements OnLocationUpdatedListener {
        @Override
        public void onLocationUpdated(Location location) {
            // The location provider keeps only the latest listener, so it loads for every widget.
            for (int i = 0; i < weatherLoaders.size(); i++)
                weatherLoaders.valueAt(i).loadByLocation(location.getLatitude(), location.getLongitude());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // Other broadcasts, such as the system's widget updates, are left to super.onReceive,
        // which dispatches them to onUpdate and the other callbacks.
        if (intent.getAction().equalsIgnoreCase(updateAction)) {
            ComponentName thisAppWidget = new ComponentName(context.getPackageName(),
                    getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Collects every placed instance of this provider, so a single alarm refreshes them
            // all.
            int[] ids = appWidgetManager.getAppWidgetIds(thisAppWidget);
            for (int widgetId : ids) {
                updateWidget(context, appWidgetManager, widgetId);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        final int N = appWidgetIds.length;

        // Each id gets its own placeholder push and its own loader.
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
