/*
 * Lets the user type a city name. The OK button returns it as the "city" extra with RESULT_OK and
 * sets "radio_gps" in the "radios" preferences to false, so ActivityMain switches to the city
 * source. Back finishes with no result. The description shown above the field comes from the
 * caller's "text" extra.
 */
package ru.zennoto.abnormalweather;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.b.f;

public class ActivitySetCity extends AppCompatActivity implements View.OnClickListener {
    private EditText cityInput;
    private TextView descriptionText;
    private f tracker;

    /**
     * Parameters are label then action, but the builder receives the action first.
     */
    private void trackEvent(String label, String action) {
        tracker.a(new com.google.android.gms.b.d
                .a()
                .a(action)
                .b(label)
                .a());
    }

    @Override
    public void onBackPressed() {
        trackEvent("on back", "city");
        // No setResult call here, so the caller sees RESULT_CANCELED and ignores the return.
        finish();
    }

    @Override
    public void onClick(View view) {
        trackEvent("save", "city");
        // The input is not checked, so an empty string is returned and saved as the city.
        setResult(RESULT_OK, new Intent().putExtra("city", cityInput.getText().toString()));
        // Same file and key that ActivityMain.start reads to choose between location and city.
        getApplicationContext().getSharedPreferences("radios", MODE_PRIVATE)
                .edit().putBoolean("radio_gps", false).apply();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activiy_set_city);

        Button ok = (Button) findViewById(R.id.button_ok_set_city);
        cityInput = (EditText) findViewById(R.id.edit_text_city_set_city);
        descriptionText = (TextView) findViewById(R.id.description_fuck_set_city_text);
        descriptionText.setText(getIntent().getStringExtra("text"));
        ok.setOnClickListener(this);

        tracker = ((App) getApplication()).getTracker();
        tracker.a("Activity Set City");
        tracker.a(new com.google.android.gms.b.d.c().a());
    }
}
