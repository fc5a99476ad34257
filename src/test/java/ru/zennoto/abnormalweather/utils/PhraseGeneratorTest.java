/*
 * Checks how PhraseGenerator.generatePhrase picks a two-string phrase from JSON pools keyed by
 * weather group, temperature band and a neutral pool. The first test uses the shipped asset and
 * accepts any phrase from the pools that should apply. The other tests fill exactly one pool, so
 * whether that pool's phrase comes back shows which pools take part for a given code and
 * temperature.
 */
package ru.zennoto.abnormalweather.utils;

import static org.junit.Assert.*;

import android.content.Context;
import java.util.*;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhraseGeneratorTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void picksFromShippedPhrasesByCodeAndTemperature() throws Exception {
        // The "\\A" delimiter makes the scanner return the whole asset as one token.
        JSONObject data = new JSONObject(new Scanner(ctx.getAssets().open("phrases.json"), "UTF-8").useDelimiter("\\A").next());
        // -5 degrees with code 600 should draw from the snow, cold and neutral pools only.
        List<String> phrase = PhraseGenerator.generatePhrase(ctx, -5, 600, data);
        Set<List<String>> expected = new HashSet<>();
        for (String key : new String[] {"snow", "cold", "neutral"})
            for (int i = 0; i < data.getJSONArray(key).length(); i++) {
                JSONArray p = data.getJSONArray(key).getJSONArray(i);
                expected.add(Arrays.asList(p.getString(0), p.getString(1)));
            }
        assertTrue(phrase.toString(), expected.contains(phrase));
    }

    @Test
    public void weatherCodeGroupsAndNeutralFallback() throws Exception {
        // Each case is a code followed by its expected group, or by nothing when only neutral
        // applies: 804 is clouds but 803 is not, and 521 is rain but 522 is not.
        String cases = "804clouds 803 500rain 521rain 522 300rain 321rain 201rain 232rain 200 600snow 622snow 623 "
                + "800sunny 900wind 906wind 907 956wind 962wind 955";
        for (String c : cases.split(" "))
            for (String key : "clouds rain snow sunny wind neutral".split(" "))
                assertEquals(c + " " + key, c.endsWith(key) || key.equals("neutral") ? key : "none",
                        pick(10, Integer.parseInt(c.substring(0, 3)), key));
    }

    @Test
    public void temperatureBandEdges() throws Exception {
        // Band edges: below 0 is cold, 0 up to 23 is normal, 23 up to 28 is good, and 28 or more
        // is hot. Code 100 is in no weather group.
        Object[][] cases = {{-0.1, "cold"}, {0d, "normal"}, {22.9, "normal"}, {23d, "good"}, {27.9, "good"}, {28d, "hot"}};
        for (Object[] c : cases)
            for (String key : "cold normal good hot".split(" "))
                assertEquals(c[0] + " " + key, key.equals(c[1]) ? key : "none", pick((Double) c[0], 100, key));
    }

    /** Only this key holds a phrase, so the pool is that phrase or empty ("none"). */
    String pick(double temp, int code, String only) throws JSONException {
        // All ten keys exist as empty arrays, and only one holds the phrase [key, "1"], so the
        // returned first string names the pool it came from.
        JSONObject data = new JSONObject();
        for (String key : "clouds rain snow sunny wind cold normal good hot neutral".split(" "))
            data.put(key, new JSONArray());
        data.put(only, new JSONArray().put(new JSONArray().put(only).put("1")));
        try {
            return PhraseGenerator.generatePhrase(ctx, temp, code, data).get(0);
        } catch (IllegalArgumentException emptyPool) {
            return "none";
        }
    }
}
