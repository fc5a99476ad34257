/*
 * Supplies ForecastItem entries to a ListView, one item_forecast row per entry. The list is kept
 * as passed in, so the count and the rows follow whatever that list holds when the ListView asks
 * for them. getView reuses a recycled row when it gets one and rebinds every field, so no value
 * from the row's previous entry is left over.
 */
package ru.zennoto.abnormalweather.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.github.pwittchen.weathericonview.WeatherIconView;

import java.util.List;

import ru.zennoto.abnormalweather.R;

public class ForecastAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<ForecastItem> forecasts;
    private Context context;
            
    public ForecastAdapter(List<ForecastItem> list, Context ctx) {
        inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        forecasts = list;
        context = ctx;
    }
    
    private ForecastItem getForecast(int position) {
        return (ForecastItem)getItem(position);
    }


    @Override
    public int getCount() {
        return forecasts.size();
    }

    @Override
    public Object getItem(int position) {
        return forecasts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so an item's ID changes if its place in the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflated with the parent's layout params but not attached to it; the ListView attaches
        // the row itself.
        if (view == null) {
            view = inflater.inflate(R.layout.item_forecast, parent, false);
        }
        
        ForecastItem forecast = getForecast(position);
        
        ((TextView) view.findViewById(R.id.forecast_item_temp_text)).setText(forecast.getTemperature());
        ((TextView) view.findViewById(R.id.forecast_item_time_text)).setText(forecast.getTime());
        ((TextView) view.findViewById(R.id.forecast_item_date_text)).setText(forecast.getDate());
        ((TextView) view.findViewById(R.id.forecast_item_description_text)).setText(forecast.getDescription());
        ((TextView) view.findViewById(R.id.forecast_item_wind_text)).setText(forecast.getWind());
        ((WeatherIconView) view.findViewById(R.id.forecast_item_icon)).setIconResource(forecast.getIcon());
        
        return view;
    }
}
