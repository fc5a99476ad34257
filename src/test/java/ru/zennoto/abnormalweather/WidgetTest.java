/*
 * Tests the home-screen widget under Robolectric. Widget instances are created through the shadow
 * AppWidgetManager, and WidgetConfigureActivity is driven by touching its colour slider and
 * pressing add. The widget's rendered view is then read back by id. Tests share the static
 * App.forecasts, the default preferences and the store's paid flag, so each test sets up the
 * inputs it needs before creating widgets. Native graphics mode makes Robolectric draw bitmaps and
 * drawables for real rather than faking them.
 */
package ru.zennoto.abnormalweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zennoto.abnormalweather.MainActivityTest.storeCity;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import ru.zennoto.abnormalweather.widget.Widget;
import ru.zennoto.abnormalweather.widget.WidgetConfigureActivity;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest extends AppTestBase {

    /**
     * Shadow of the application's widget manager: createWidget inflates the provider's layout, and
     * getViewFor gives the view as the widget's last RemoteViews left it.
     */
    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView, and
     * NullPointerException if the widget's view lacks that id.
     */
    static String text(int widgetId, int id) {
        return ((TextView) widgets().getViewFor(widgetId).findViewById(id)).getText().toString();
    }

    /**
     * Expects the body's background to be a ColorDrawable; 0 means transparent, which later tests
     * take to mean not yet drawn.
     */
    static int colour(int widgetId) {
        return ((ColorDrawable) widgets().getViewFor(widgetId).findViewById(R.id.widget_body).getBackground()).getColor();
    }

    /**
     * colourAt is a fraction of the slider's width: with a 500 px wide slider, 0.5 touches at x =
     * 250. setup() takes the activity through create, start and resume and makes it visible, so
     * the slider has a width to scale by. Only ACTION_DOWN is sent.
     */
    static Activity configure(int widgetId, float colourAt) {
        Activity activity = Robolectric.buildActivity(WidgetConfigureActivity.class, new Intent()
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        View slider = activity.findViewById(R.id.colorSlider);
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, slider.getWidth() * colourAt, 5, 0));
        return activity;
    }

    /** The billing client reads the purchases that the store answers in the background. */
    static void waitForPurchases() {
        // Passes once any preference key or value contains "pro_version", because the whole map's
        // text is searched.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app()).getAll().toString().contains("pro_version"));
    }

    @Test
    public void unpaidWidgetAsksForPurchase() {
        FakeStore store = new FakeStore();
        int widgetId = widgets().createWidget(Widget.class, R.layout.widget);
        Activity activity = configure(widgetId, 0.5f);
        // The colour previewed on the configure screen after the slider touch, read before add is
        // pressed.
        int picked = ((ColorDrawable) activity.findViewById(R.id.widget_layout).getBackground()).getColor();
        activity.findViewById(R.id.add_button).performClick();
        // Unpaid add starts the purchase of the pro product and leaves the activity cancelled, so
        // the widget is not confirmed.
        assertEquals("pro_version", store.purchasesAsked.get(0));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        storeCity("Атлантида"); // the service answers 404
        // The provider is called directly so the widget draws without a system update broadcast;
        // the cast fails if the id is not bound to Widget.
        Widget.class.cast(widgets().getAppWidgetProviderFor(widgetId)).onUpdate(app(), AppWidgetManager.getInstance(app()), new int[]{widgetId});
        waitFor(() -> true); // the failed load ends
        assertEquals("N/A", text(widgetId, R.id.widget_text_temp));
        // The chosen colour is drawn even though the purchase was never made, so the colour is
        // kept before the paid check.
        assertEquals(picked, colour(widgetId));
    }

    @Test
    public void paidWidgetWithoutCityOrGpsAsksForTheCityOnce() {
        new FakeStore().paid = true;
        setGps(false);
        int widgetId = widgets().createWidget(Widget.class, R.layout.widget);
        Activity activity = configure(widgetId, 0.2f);
        // Without this wait, add could run before the billing answer is stored, and the widget
        // would be treated as unpaid.
        waitForPurchases();
        activity.findViewById(R.id.add_button).performClick();
        // With no stored city and GPS off, the first add opens ActivitySetCity; the intent it
        // started is taken from the shadow.
        Intent request = shadowOf(activity).getNextStartedActivity();
        Activity setCity = Robolectric.buildActivity(ActivitySetCity.class, request).setup().get();
        assertEquals(app().getString(R.string.gps_down_set_city),
                ((TextView) setCity.findViewById(R.id.description_fuck_set_city_text)).getText().toString());
        ((EditText) setCity.findViewById(R.id.edit_text_city_set_city)).setText("Сочи");
        setCity.findViewById(R.id.button_ok_set_city).performClick();
        // Robolectric does not pass results between activities, so the city screen's result is
        // handed back to the configure activity by hand.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(setCity).getResultIntent());

        // The second add must finish with OK and the widget id; the default of -1 makes a missing
        // extra fail the check.
        activity.findViewById(R.id.add_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        waitFor(() -> App.forecasts != null);
        assertEquals("+26°", text(widgetId, R.id.widget_text_temp));
    }

    @Test
    public void updateDrawsTheForecastByGps() {
        setGps(true);
        // Both widgets must show the same forecast, so one update draws every widget id, not just
        // one of them.
        int[] ids = widgets().createWidgets(Widget.class, R.layout.widget, 2);
        int widgetId = ids[1];
        SettingsFragmentTest.giveFix(69.3, 88.2);
        waitFor(() -> text(ids[0], R.id.widget_text_temp).equals("-15°") && text(widgetId, R.id.widget_text_temp).equals("-15°"));
        assertEquals("5 м/с", text(widgetId, R.id.widget_text_wind_speed));
        assertEquals("небольшой снег", text(widgetId, R.id.widget_text_descriptiom));
        // The first forecast's first two phrases fill the two phrase views in order.
        assertEquals(App.forecasts.get(0).getPhrases().get(0), text(widgetId, R.id.widget_phrase_text));
        assertEquals(App.forecasts.get(0).getPhrases().get(1), text(widgetId, R.id.widget_second_phrase_text));
        assertNotNull(((ImageView) widgets().getViewFor(widgetId).findViewById(R.id.widget_icon)).getDrawable());
        assertTrue("tracking stops after the fix", shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void eachWidgetKeepsItsOwnColour() {
        new FakeStore().paid = true;
        storeCity("Москва");
        int[] ids = widgets().createWidgets(Widget.class, R.layout.widget, 2);
        waitFor(() -> App.forecasts != null);
        // Both activities are configured before either add is pressed, so a colour kept in one
        // shared place would show on both widgets.
        Activity first = configure(ids[0], 0.1f);
        Activity second = configure(ids[1], 0.6f);
        waitForPurchases();
        first.findViewById(R.id.add_button).performClick();
        second.findViewById(R.id.add_button).performClick();
        // Waits until both widgets have a non-transparent background, meaning each has been drawn.
        waitFor(() -> colour(ids[0]) != 0 && colour(ids[1]) != 0);
        assertEquals("+5°", text(ids[0], R.id.widget_text_temp));
        assertEquals(((ColorDrawable) first.findViewById(R.id.widget_layout).getBackground()).getColor(), colour(ids[0]));
        assertEquals(((ColorDrawable) second.findViewById(R.id.widget_layout).getBackground()).getColor(), colour(ids[1]));
        assertTrue(colour(ids[0]) != colour(ids[1]));
    }

    @Test
    public void alarmSetOnEnableAndCancelledOnDisable() {
        // Created directly, not through the widget manager, so only the enable and disable
        // callbacks run.
        Widget widget = new Widget();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        widget.onEnabled(app());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.interval);
        // A repeating alarm every half hour whose PendingIntent carries the update_all_widgets
        // action.
        assertEquals("update_all_widgets", shadowOf(alarm.operation).getSavedIntent().getAction());
        // A second onEnabled must not leave an extra alarm behind: a single onDisabled has to
        // clear every scheduled alarm.
        widget.onEnabled(app());
        widget.onDisabled(app());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
