/*
 * Wraps a list of forecast items; the field is public and can also be reached through the getter
 * and setter.
 */
package ru.zennoto.abnormalweather.utils;

import java.util.List;

public class ForecastList {
    
    public List<ForecastItem> forecasts;

    public List<ForecastItem> getForecasts() {
        return forecasts;
    }

    public void setForecasts(List<ForecastItem> forecasts) {
        this.forecasts = forecasts;
    }
}
