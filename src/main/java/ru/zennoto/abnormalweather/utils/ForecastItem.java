/*
 * Holds one forecast entry: display-ready strings for date, time, description, icon, temperature,
 * wind, pressure, humidity and city, a numeric timestamp, and a list of phrases. Each field stays
 * null or zero until its setter runs. The getters return the stored values as they are, the phrase
 * list included, so changes made to that list show through the item.
 */
package ru.zennoto.abnormalweather.utils;

import java.util.List;

public class ForecastItem {
    
    private long timestamp;
    private String date;
    private String time;
    private String description;
    /**
     * The views pass this value directly to WeatherIconView.setIconResource.
     */
    private String icon;
    private String temperature;
    private String wind;
    private String pressure;
    private String humidity;
    private String city;
    /**
     * WeatherFragment reads the first two entries of the first forecast's list, so that item needs
     * at least two.
     */
    private List<String> phrases;

    public List<String> getPhrases() {
        return phrases;
    }

    public void setTimestamp(long _timestamp) { 
        this.timestamp = _timestamp;
    }
    
    public void setIcon(String ico){
        icon = ico;
    }
    
    public void setPhrases(List<String> p) {
        phrases = p;
    }

    public String getCity() {
        return city;
    }

    public void setTime(String _time) {
        this.time = _time;
    }

    public String getHumidity() {
        return humidity;
    }

    public void setDate(String _date) {
        this.date = _date;
    }

    public String getPressure() {
        return pressure;
    }

    public void setDescription(String desc) {
        description = desc;
    }

    public String getIcon() {
        return icon;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }
    

    public String getTime() {
        return time;
    }

    public void setWind(String wind) {
        this.wind = wind;
    }


    public String getDate()
    {
        return date;
    }

    public void setHumidity(String _humidity) {
        this.humidity = _humidity;
    }

    public String getDescription() {
        return description;
    }

    public void setPressure(String pressure) {
        this.pressure = pressure;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getWind() {
        return wind;
    }

    public long getTimestamp() {
        return timestamp;
    }
    
    
}
