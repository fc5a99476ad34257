/*
 * Shows the current weather and a forecast list as one pager page. onCreateView inflates the
 * layout, stores every view in the fields and adds a header to the forecast list. It then fills
 * and styles the views in a fixed order: the date, the entry animations, the weather data from the
 * first element of App.forecasts, and finally the font. Every helper reads those fields, so none
 * of them can run before the lookups in onCreateView.
 */
package ru.zennoto.abnormalweather;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.github.pwittchen.weathericonview.WeatherIconView;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.zennoto.abnormalweather.utils.ForecastAdapter;

public class WeatherFragment extends Fragment {

    
    private WeatherIconView weatherIcon;
    private TextView dateText;
    private TextView tempText;
    private TextView windText;
    private TextView pressureText;
    private TextView timeText;
    private TextView phraseText;
    private TextView secondPhraseText;
    private TextView descriptionText;

    private ListView forecastList;
    
    public static WeatherFragment newInstance() {
        return new WeatherFragment();
    }

    /**
     * Loads the font from the assets each time the view is created and sets it on all eight text
     * views; the weather icon view is not included.
     */
    private void applyTypeface() {
        Typeface roboto = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto.ttf");
        phraseText.setTypeface(roboto);
        secondPhraseText.setTypeface(roboto);
        tempText.setTypeface(roboto);
        dateText.setTypeface(roboto);
        timeText.setTypeface(roboto);
        windText.setTypeface(roboto);
        descriptionText.setTypeface(roboto);
        pressureText.setTypeface(roboto);
    }

    /**
     * Treats the first forecast as the current weather, so App.forecasts must hold at least one
     * item and that item's phrase list at least two entries, or get throws. The whole list, first
     * item included, then goes to the adapter and is shown below the header.
     */
    private void bindWeather() {

        tempText.setText(App.forecasts.get(0).getTemperature());
        windText.setText(App.forecasts.get(0).getWind());
        pressureText.setText(App.forecasts.get(0).getPressure());
        weatherIcon.setIconResource(App.forecasts.get(0).getIcon());
        // Puts the literal text from the format string in front of the time, so a time of "15:00"
        // shows that text, a space and "15:00".
        timeText.setText(String.format("в %s", App.forecasts.get(0).getTime()));
        descriptionText.setText(App.forecasts.get(0).getDescription());
        phraseText.setText(App.forecasts.get(0).getPhrases().get(0));
        secondPhraseText.setText(App.forecasts.get(0).getPhrases().get(1));

        ForecastAdapter adapter = new ForecastAdapter(App.forecasts, getContext());
        forecastList.setAdapter(adapter);
    }



    /**
     * Slides each view in from the left (the true argument), each with its own duration so they
     * arrive staggered: the icon and info lines take 500 ms, the temperature 700 ms, and the two
     * phrases 900 and 1100 ms.
     */
    private void animateViews() {
        
        Animation iconAnimation = AnimationUtils.makeInAnimation(getContext(), true);
        iconAnimation.setDuration(500);
        weatherIcon.startAnimation(iconAnimation);

        Animation tempAnimation = AnimationUtils.makeInAnimation(getContext(), true);
        tempAnimation.setDuration(700);
        tempText.startAnimation(tempAnimation);
        
        // Each of the five views gets its own Animation: one shared object is cleared by the first
        // view to finish it and leaves the others drawing nothing.
        for (TextView infoText : new TextView[]{dateText, timeText, windText, pressureText, descriptionText}) {
            Animation infoAnimation = AnimationUtils.makeInAnimation(getContext(), true);
            infoAnimation.setDuration(500);
            infoText.startAnimation(infoAnimation);
        }
        
        Animation firstPhraseAnimation = AnimationUtils.makeInAnimation(getContext(), true);
        firstPhraseAnimation.setDuration(900);
        phraseText.startAnimation(firstPhraseAnimation);

        Animation secondPhraseAnimation = AnimationUtils.makeInAnimation(getContext(), true);
        secondPhraseAnimation.setDuration(1100);
        secondPhraseText.startAnimation(secondPhraseAnimation);
    }

    /**
     * Formats today's date in the default locale as the full weekday, a literal comma, a two-digit
     * day and the full month name, for example "Monday, 05 March" in an English locale.
     */
    private void bindDate() {
        String date = new SimpleDateFormat("EEEE',' dd MMMM").format(new Date());
        dateText.setText(date);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_weather, container, false);
        
        weatherIcon = view.findViewById(R.id.main_weather_icon);
        tempText = view.findViewById(R.id.main_temp_text);
        dateText = view.findViewById(R.id.main_date_text);
        timeText = view.findViewById(R.id.main_time_text);
        windText = view.findViewById(R.id.main_wind_text);
        pressureText = view.findViewById(R.id.main_pressure_text);
        phraseText = view.findViewById(R.id.main_phrase_text);
        secondPhraseText = view.findViewById(R.id.main_second_phrase_text);
        descriptionText = view.findViewById(R.id.main_description_text);

        // The header is added here, before bindWeather sets the adapter, so the list shows it
        // above all forecast rows.
        View header = inflater.inflate(R.layout.list_forecast_weather_header, null);
        forecastList = view.findViewById(R.id.forecast_list_view);
        forecastList.addHeaderView(header);

        bindDate();
        animateViews();
        bindWeather();
        applyTypeface();
        
        return view;
    }




}
