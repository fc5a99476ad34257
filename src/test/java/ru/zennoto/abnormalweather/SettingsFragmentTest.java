/*
 * Covers the settings page. It switches the location source between GPS and city, checks that
 * leaving the set-city screen keeps the source, and stores a user's own phrase. It also tests the
 * upgrade and rate buttons for unpaid and paid users. Its static helpers load a city and wait for
 * its forecast, find a pager page by class, and give a GPS fix; MainActivityTest, CameraTest and
 * AppStart call them. The stored city is read back from the city preferences to see which source
 * was used.
 */
package ru.zennoto.abnormalweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zennoto.abnormalweather.MainActivityTest.launch;
import static ru.zennoto.abnormalweather.MainActivityTest.storeCity;
import static ru.zennoto.abnormalweather.MainActivityTest.text;
import static ru.zennoto.abnormalweather.MainActivityTest.typeCity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class SettingsFragmentTest extends AppTestBase {

    static ActivityMain loaded(String city) {
        storeCity(city);
        ActivityMain main = launch();
        // A launch may start the tutorial, so the queue of started activities is cleared after the
        // load and tests see only the activities their own clicks start.
        waitFor(() -> App.forecasts != null);
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** The pager's page of that class. */
    static <T extends Fragment> T page(ActivityMain main, Class<T> type) {
        // Only fragments already added to the manager are seen, and the first one of the type is
        // returned; a page not yet created ends in the AssertionError.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    static View settings(ActivityMain main) {
        return page(main, SettingsFragment.class).getView();
    }

    static void giveFix(double latitude, double longitude) {
        // Cleared first so the wait below ends on the load this fix leads to, not an earlier one.
        App.forecasts = null;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // simulateLocation hands the fix to the location listeners registered with the manager;
        // the wait below times out if no load follows.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> App.forecasts != null);
    }

    static String storedCity() {
        return app().getSharedPreferences("city", Context.MODE_PRIVATE).getString("city", null);
    }

    @Test
    public void locationSourceRadios() {
        setGps(true);
        ActivityMain main = loaded("Москва");
        View page = settings(main);
        // A stored city with radio_gps false leaves the city radio checked.
        assertTrue(((RadioButton) page.findViewById(R.id.radio_city)).isChecked());
        page.findViewById(R.id.radio_gps).performClick();
        // The fix 69.3, 88.2 is expected to store Норильск as the city.
        giveFix(69.3, 88.2);
        assertEquals("Норильск", storedCity());

        settings(main).findViewById(R.id.radio_city).performClick();
        // Choosing city again starts the set-city screen with the set_city string as its text
        // extra.
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(app().getString(R.string.set_city), request.getStringExtra("text"));
        // Cleared so the wait covers the load for Сочи.
        App.forecasts = null;
        typeCity(main, request, "Сочи");
        waitFor(() -> App.forecasts != null);
        assertEquals("Сочи", storedCity());
    }

    @Test
    public void gpsRadioWithGpsOffKeepsTheCity() {
        setGps(false);
        View page = settings(loaded("Москва"));
        page.findViewById(R.id.radio_gps).performClick();
        // The toast text is compared as a literal; the city radio stays checked and the stored
        // city is left as it was.
        assertEquals("Gps в отключке", ShadowToast.getTextOfLatestToast());
        assertTrue(((RadioButton) page.findViewById(R.id.radio_city)).isChecked());
        assertEquals("Москва", storedCity());
    }

    @Test
    public void leavingTheSetCityScreenKeepsTheSource() {
        setGps(true);
        ActivityMain main = launch();
        // Starts from a GPS fix at 55.7, 37.6, which is expected to store Москва.
        giveFix(55.7, 37.6);
        shadowOf(main).clearNextStartedActivities();
        settings(main).findViewById(R.id.radio_city).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySetCity.class.getName(), request.getComponent().getClassName());
        App.forecasts = null;
        // A cancelled result with no data must leave both the stored city and the cleared
        // forecasts alone, so no reload starts.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("Москва", storedCity());
        assertEquals(null, App.forecasts);
    }

    @Test
    public void offerOwnPhraseStoresItUnderTheTime() {
        View page = settings(loaded("Москва"));
        // before and the time read after the click bound the key written for the phrase.
        long before = System.currentTimeMillis();
        page.findViewById(R.id.button_offer_own_phrase).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("Дождь идёт");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The stored phrase is observed through the Database log line, shaped as the time in
        // milliseconds, " = ", the text and one more token; the part before " = " is parsed as the
        // time.
        String stored = ShadowLog.getLogsForTag("Database").get(0).msg;
        long time = Long.parseLong(stored.substring(0, stored.indexOf(" = ")));
        assertTrue(time >= before && time <= System.currentTimeMillis());
        assertTrue(stored.matches("\\d+ = Дождь идёт \\S+"));
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        // Depth-first search of the dialog's view tree; the first EditText found is returned, and
        // null means there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void unpaidUpgradeAsksBillingAndRateOpensTheStore() {
        // The store is created before launch and left unpaid, so the pro description shows and the
        // upgrade button asks billing for pro_version.
        FakeStore store = new FakeStore();
        ActivityMain main = loaded("Москва");
        View page = settings(main);
        assertEquals(View.VISIBLE, page.findViewById(R.id.settings_pro_desc).getVisibility());
        assertEquals(app().getString(R.string.textUpgradeToPro), text(main, R.id.buttonUpgrade));
        page.findViewById(R.id.buttonUpgrade).performClick();
        assertEquals("pro_version", store.purchasesAsked.get(0));
        // Rate must open the store app's details page.
        page.findViewById(R.id.text_rate).performClick();
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals("com.android.vending", rate.getPackage());
        assertTrue(rate.getDataString().contains("details?id="));
    }

    @Test
    public void paidUpgradeOpensTheDeveloperPage() {
        FakeStore store = new FakeStore();
        store.paid = true;
        ActivityMain main = loaded("Москва");
        View page = settings(main);
        // Paid state is known only after the purchases load, so the test waits for the description
        // to hide.
        waitFor(() -> page.findViewById(R.id.settings_pro_desc).getVisibility() == View.INVISIBLE);
        assertEquals(app().getString(R.string.zennoto_ru), text(main, R.id.buttonUpgrade));
        page.findViewById(R.id.buttonUpgrade).performClick();
        Intent developer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, developer.getAction());
        assertTrue(developer.getDataString().contains("developer?id="));
        // A paid user's click must never reach getBuyIntent.
        assertTrue(store.purchasesAsked.isEmpty());
    }
}
