/*
 * Picks a random pair of phrases to match the weather. generatePhrase stores the JSON phrase table
 * and sets weather and temperature flags in a shared static map. pickRandomPhrase then pools the
 * pairs under every true key plus "neutral" and returns one of them. All state is static and is
 * overwritten on each call, so both update calls must run before the pick reads the map.
 */
package ru.zennoto.abnormalweather.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PhraseGenerator {
    
    private static HashMap<String, Boolean> conditions = new HashMap<String, Boolean>();
    
    private static JSONObject phrases;

    
    /**
     * Example: code 500 and 25 degrees set rain and good, so the pool holds the rain, good and
     * neutral pairs.
     */
    public static List<String> generatePhrase(Context ctx, double temp, int weatherCode, JSONObject ph) {
        phrases = ph;
        
        updateWeatherConditions(weatherCode);
        updateTemperatureConditions(temp);
        
        return pickRandomPhrase(ctx);
    }
    
    private static List<String> pickRandomPhrase(Context ctx) {
        List<List<String>> phrasesList = new ArrayList<List<String>>();
        
        if(conditions.get("clouds")) 
            phrasesList.addAll(readPhrases(ctx, "clouds"));
        
        if(conditions.get("rain")) 
            phrasesList.addAll(readPhrases(ctx, "rain"));
        
        if(conditions.get("snow")) 
            phrasesList.addAll(readPhrases(ctx, "snow"));
        
        if(conditions.get("sunny")) 
            phrasesList.addAll(readPhrases(ctx, "sunny"));
        
        if(conditions.get("wind")) 
            phrasesList.addAll(readPhrases(ctx, "wind"));

        if(conditions.get("cold"))
            phrasesList.addAll(readPhrases(ctx, "cold"));
        
        if(conditions.get("hot"))
            phrasesList.addAll(readPhrases(ctx, "hot"));
        
        if(conditions.get("normal"))
            phrasesList.addAll(readPhrases(ctx, "normal"));
        
        if(conditions.get("good"))
            phrasesList.addAll(readPhrases(ctx, "good"));
        
        phrasesList.addAll(readPhrases(ctx, "neutral"));
        
        // Every pair is equally likely, so a key with more entries takes a larger share of the
        // draw. An empty pool makes nextInt throw.
        Random rnd = new Random(System.currentTimeMillis());
        return phrasesList.get(rnd.nextInt(phrasesList.size()));
    }
    
    
    /**
     * Each entry under the key must be an array whose first two strings form a pair. For a missing
     * key or a short entry, the stack trace is printed and the pairs read so far are returned.
     */
    private static List<List<String>> readPhrases(Context ctx, String key) {
        List<List<String>> result = new ArrayList<List<String>>();

        try
        {
            for (int i = 0; i < phrases.getJSONArray(key).length(); i++) {
                List<String> phrase = new ArrayList<String>();
                phrase.add(phrases.getJSONArray(key).getJSONArray(i).getString(0));
                phrase.add(phrases.getJSONArray(key).getJSONArray(i).getString(1));

                result.add(phrase);
            }
        }
        catch (JSONException e)
        {
           e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Exactly one flag is true for any temperature except NaN: cold below 0, normal from 0 up to
     * 23, good from 23 up to 28, and hot at 28 and above.
     */
    private static void updateTemperatureConditions(double temp) {
        conditions.put("cold", temp < 0);
        conditions.put("normal", temp < 23 & temp >= 0);
        conditions.put("good", temp < 28 & temp >= 23);
        conditions.put("hot", temp >= 28);
    }
    
    private static void updateWeatherConditions(int w) {
        conditions.put("clouds", (w == 804));
        conditions.put("rain", ((w >= 500 & w <= 521)|(w >= 300 & w <= 321)|(w >= 201 & w <= 232)));
        conditions.put("snow", (w >= 600 & w <= 622));
        conditions.put("sunny", (w == 800));
        conditions.put("wind", ((w >= 900 & w <= 906)|(w >= 956 & w <= 962)));
    }
    
    
}
