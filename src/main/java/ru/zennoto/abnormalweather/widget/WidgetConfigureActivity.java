/*
 * Lets the user pick a widget background colour and completes widget setup only for owners of the
 * pro purchase. The result is set to cancelled first, so leaving early drops the widget. The add
 * button saves the colour per widget id. It then either starts the purchase, finishes, or asks for
 * a city when GPS is off and no city is saved. A successful purchase also finishes. Finishing
 * draws the widget through Widget.updateWidget, which reads the colour back through
 * getWidgetColor.
 */
package ru.zennoto.abnormalweather.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.b.d;
import com.google.android.gms.b.f;
import com.rtugeek.android.colorseekbar.ColorSeekBar;

import ru.zennoto.abnormalweather.ActivitySetCity;
import ru.zennoto.abnormalweather.App;
import ru.zennoto.abnormalweather.R;

public class WidgetConfigureActivity extends Activity implements View.OnClickListener {
    /**
     * Stays invalid unless the launch intent carries the widget id; onCreate closes the activity
     * in that case.
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * 0 is fully transparent ARGB, so pressing add without moving the slider saves the same colour
     * getWidgetColor falls back to.
     */
    int selectedColor = 0;
    private BillingProcessor billingProcessor;
    private f tracker;

    /**
     * The key joins the prefix and the id; for example, id 12 reads "appwidget_12". Ids never
     * saved give Color.TRANSPARENT.
     */
    static int getWidgetColor(Context context, int appWidgetId) {
        return context
                .getSharedPreferences("ru.zennoto.fuckingweatherpro.Widget.Widget", Context.MODE_PRIVATE)
                .getInt("appwidget_" + appWidgetId, Color.TRANSPARENT);
    }

    private void setupBilling() {

        billingProcessor = new BillingProcessor(getApplicationContext(), getString(R.string.license), getString(R.string.merchant_id), new BillingProcessor.IBillingHandler() {
            @Override
            public void onPurchaseHistoryRestored() {

            }

            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                // Only validated transaction details finish the setup, and this path skips the GPS
                // and city check made in onClick.
                if (billingProcessor.isValidTransactionDetails(details))
                    finishWithResult();
            }

            @Override
            public void onBillingInitialized() {

            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    static void saveWidgetColor(Context context, int appWidgetId, int color) {
        SharedPreferences.Editor prefs = context
                .getSharedPreferences("ru.zennoto.fuckingweatherpro.Widget.Widget", Context.MODE_PRIVATE)
                .edit();

        prefs.putInt("appwidget_" + appWidgetId, color);
        // apply updates the in-memory preferences at once and writes to disk later, so the
        // updateWidget call in finishWithResult already sees the new colour.
        prefs.apply();
    }

    private void finishWithResult() {
        Widget.updateWidget(this, AppWidgetManager.getInstance(this), widgetId);

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // An OK result carrying the widget id tells the host to keep the widget.
        setResult(RESULT_OK, resultValue);

        tracker.a(new d.a().a("widget").b("create").a());

        finish();
    }

    private void openCitySelection() {
        Intent intent = new Intent(this, ActivitySetCity.class);
        intent.putExtra("text", getString(R.string.gps_down_set_city));
        // Request code 3 is matched in onActivityResult to store the chosen city.
        startActivityForResult(intent, 3);
    }

    private boolean isGpsEnabled() {
        return ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Billing results are offered to the billing processor first.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        // The chosen city is saved under the key that Widget reads, but the activity stays open,
        // so the user presses add again to finish.
        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                getApplicationContext()
                        .getSharedPreferences("city", Context.MODE_PRIVATE)
                        .edit()
                        .putString("city",
                                data.getStringExtra("city"))
                        .apply();
            }
        }

        Log.wtf("act", "" + widgetId);
    }

    @Override
    public void onClick(View v) {
        WidgetConfigureActivity.saveWidgetColor(WidgetConfigureActivity.this, widgetId, selectedColor);

        // Without the "pro_version" purchase, the button only starts the purchase flow; the colour
        // was already saved above.
        if (billingProcessor.isPurchased("pro_version"))
        {
            boolean gpsIsEnabled = isGpsEnabled();
            boolean cityIsSetted =
                    getApplicationContext()
                            .getSharedPreferences("city", Context.MODE_PRIVATE)
                            .getString("city", null) != null;

            // Both flags are computed beforehand, so the non-short-circuit | acts as plain or: GPS
            // on or a saved city is enough.
            if (gpsIsEnabled | cityIsSetted)
                finishWithResult();
            else openCitySelection();
        }
        else billingProcessor.purchase(WidgetConfigureActivity.this, "pro_version");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else, so any exit other than finishWithResult cancels the widget
        // placement.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.widget_configure);
        tracker = ((App)getApplication()).getTracker();
        tracker.a("Activity Widget settings");
        tracker.a(new d.c().a());
        findViewById(R.id.add_button).setOnClickListener(this);

        ((ColorSeekBar) findViewById(R.id.colorSlider)).setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color) {
                selectedColor = color;
                findViewById(R.id.widget_layout).setBackgroundColor(color);
            }
        });

        // Billing is set up before the id check, and a missing id then finishes the activity.
        setupBilling();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
    }
}
