/*
 * A settings page where the user picks GPS or a chosen city as the location source, sends a
 * phrase, rates the app, or buys the pro version. The choice goes to the host activity through
 * CityCallback, and the city path goes through ActivitySetCity with request code 1, whose answer
 * arrives in onActivityResult. The pro state comes from the billing processor or from a stored
 * "purchased" flag, and updateProState switches the notice and the upgrade button text to match
 * it.
 */
package ru.zennoto.abnormalweather;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * A simple {@link Fragment} subclass.
 */
@SuppressWarnings("deprecation")
public class SettingsFragment extends Fragment implements View.OnClickListener {

    private BillingProcessor billingProcessor;
    private Button upgradeButton;
    /**
     * The host activity must implement CityCallback, or the cast in onAttach throws
     * ClassCastException.
     */
    private CityCallback cityCallback;
    private TextView proNotice;
    private RadioGroup radioGroup;
    private RadioButton gpsRadio, cityRadio;
    /**
     * Set by every press on the upgrade button; the next updateProState call starts the purchase
     * again and clears it.
     */
    private boolean pendingUpgrade = false;
    private com.google.android.gms.b.f tracker;

    public interface CityCallback {
        void setLocationSource(boolean isGpsState, String city);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.cityCallback = (CityCallback) activity;
    }

    /**
     * With no stored value, the "radio_gps" default of true checks GPS. The listener is installed
     * after the first check is set, so that setting it does not fire the listener.
     */
    private void setupRadios() {
        if (getContext().getSharedPreferences("radios", Context.MODE_PRIVATE)
                .getBoolean("radio_gps", true)) {
            gpsRadio.setChecked(true);
        } else {
            cityRadio.setChecked(true);
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int idOfCheckedItem) {
                switch (idOfCheckedItem) {
                    case R.id.radio_gps:
                        if (isGpsEnabled()) {
                            cityCallback.setLocationSource(true, null);
                            trackEvent("radio_gps", "settings");
                        } else {
                            // Checking cityRadio fires this listener again with radio_city, and
                            // that opens the city picker when the stored choice is still GPS.
                            gpsRadio.setChecked(false);
                            cityRadio.setChecked(true);
                            Toast.makeText(getContext(), "Gps в отключке", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.radio_city:
                        // The picker opens only when the stored choice is GPS or nothing is
                        // stored, so choosing city again while city is stored does nothing.
                        if (getContext().getSharedPreferences("radios", Context.MODE_PRIVATE)
                                .getBoolean("radio_gps", true)) {
                            trackEvent("radio_city", "settings");
                            openCitySetter();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Request code 1 must match the check in onActivityResult, which reads the "city" extra from
     * the answer.
     */
    private void openCitySetter() {
        startActivityForResult(new Intent(getActivity(), ActivitySetCity.class)
                .putExtra("text", getString(R.string.set_city)), 1);
    }

    /**
     * Like the camera page, a validated purchase sets the local "purchased" flag, and the
     * initialized and restored callbacks refresh the page; an error only shows a toast.
     */
    private void initBilling() {
        billingProcessor = new BillingProcessor(getContext(), getString(R.string.license),
                new BillingProcessor.IBillingHandler() {
                    @Override
                    public void onProductPurchased(String productId, TransactionDetails details) {
                        if (billingProcessor.isValidTransactionDetails(details)) {
                            getContext().getSharedPreferences("billing",
                                    Context.MODE_PRIVATE).edit().putBoolean("purchased", true)
                                    .apply();
                            updateProState();
                        }
                    }

                    @Override
                    public void onBillingError(int errorCode, Throwable error) {
                        Toast.makeText(getContext(), "Ошибка", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onBillingInitialized() {
                        updateProState();
                    }

                    @Override
                    public void onPurchaseHistoryRestored() {
                        updateProState();
                    }
                });
    }

    public SettingsFragment() {
        // Required empty public constructor
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * The radio views are bound before setupRadios uses them, and initBilling runs before
     * updateProState reads billingProcessor. tracker is set last, which works because trackEvent
     * is only called from user actions after this method returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        Button offerButton = rootView.findViewById(R.id.button_offer_own_phrase);
        upgradeButton = rootView.findViewById(R.id.buttonUpgrade);

        offerButton.setOnClickListener(this);
        upgradeButton.setOnClickListener(this);

        Typeface roboto = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto.ttf");

        TextView textSaying = rootView.findViewById(R.id.text_saying);
        textSaying.setTypeface(roboto);

        TextView textOr = rootView.findViewById(R.id.text_or);
        textOr.setTypeface(roboto);

        TextView textRate = rootView.findViewById(R.id.text_rate);
        textRate.setTypeface(roboto);
        textRate.setOnClickListener(this);

        radioGroup = rootView.findViewById(R.id.radio_group);
        gpsRadio = rootView.findViewById(R.id.radio_gps);
        cityRadio = rootView.findViewById(R.id.radio_city);

        setupRadios();

        proNotice = rootView.findViewById(R.id.settings_pro_desc);

        initBilling();

        offerButton.setTypeface(roboto);
        upgradeButton.setTypeface(roboto);

        updateProState();

        tracker = ((App) getActivity().getApplication()).getTracker();

        tracker.a("Fragment settings");
        tracker.a(new com.google.android.gms.b.d.c().a());

        return rootView;
    }

    private void trackEvent(String eventName, String category) {
        tracker.a(new com.google.android.gms.b.d.a()
                .a(category)
                .b(eventName)
                .a());
    }

    /**
     * When pro is known, the notice is hidden and the upgrade button gets a different label;
     * onClick then opens the developer page instead of a purchase.
     */
    private void updateProState() {
        if (pendingUpgrade) {
            pendingUpgrade = false;
            billingProcessor.purchase(getActivity(), "pro_version");
        }
        if (billingProcessor.isPurchased("pro_version") |
                getContext().getSharedPreferences("billing", Context.MODE_PRIVATE)
                        .getBoolean("purchased", false)) {
            proNotice.setVisibility(View.INVISIBLE);
            upgradeButton.setText(getContext().getString(R.string.zennoto_ru));
        } else {
            proNotice.setVisibility(View.VISIBLE);
            upgradeButton.setText(getContext().getString(R.string.textUpgradeToPro));
        }
    }

    private boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so network location alone counts as off.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checked on each resume so that a purchase finished while the page was hidden is
        // shown.
        updateProState();
    }

    @Override
    public void onDestroy() {
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_offer_own_phrase:
                trackEvent("offer_own_phrase", "settings");
                AlertDialog.Builder aBuilder = new AlertDialog.Builder(getContext());
                aBuilder.setTitle("Ну давай");
                aBuilder.setMessage(R.string.say_somethings);

                final EditText editText = new EditText(getContext());
                // The class and the variation flags are ORed into one input type for a free-text
                // message.
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);

                aBuilder.setView(editText);
                aBuilder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sent only from the positive button: the first call gets the current time
                        // in milliseconds as a string, and the last gets the typed text joined by
                        // a space to a value from FirebaseInstanceId.
                        com.google.firebase.database.f.a().a(Long.toString(System.currentTimeMillis()))
                                .a(editText.getText().toString() + " " + FirebaseInstanceId.a().d());
                    }
                });
                aBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                aBuilder.show();
                break;
            case R.id.buttonUpgrade:
                // This flag makes the next updateProState call, for example from onResume, start a
                // purchase.
                pendingUpgrade = true;
                if(billingProcessor.isPurchased("pro_version") |
                        getContext().getSharedPreferences("billing", Context.MODE_PRIVATE)
                                .getBoolean("purchased", false)){
                    Intent goToMaxon = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/developer?id=SampleStudio"));
                    // Pinning the intent to one package skips the app chooser; startActivity
                    // throws ActivityNotFoundException when that package is not installed.
                    goToMaxon.setPackage("com.android.vending");
                    startActivity(goToMaxon);
                }else{
                    billingProcessor.purchase(getActivity(), "pro_version");
                }
                break;
            case R.id.text_rate:
                // Opens the app's own store page in the same pinned package as the upgrade path.
                Intent goToMarket = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.example.abnormalweather"));
                goToMarket.setPackage("com.android.vending");
                startActivity(goToMarket);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the request code and an OK result are needed before the "city" extra is read.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Log.wtf("settings", "result");
            // Only an OK result carries a city; a cancelled picker leaves the source as it was.
            cityCallback.setLocationSource(false, data.getStringExtra("city"));
        }
        // The billing processor is still consulted for every result, including the city picker's
        // answer.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
