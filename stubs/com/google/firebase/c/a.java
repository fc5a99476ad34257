// Stand-in for the remote config library, which no registry serves: no config server can be
// reached, so values come from the app's XML defaults.
package com.google.firebase.c;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.e.e;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class a {
    private static final a INSTANCE = new a();
    private final Map<String, String> defaults = new HashMap<>();

    public static a a() {
        return INSTANCE;
    }

    /** Reads defaults: defaultsMap of entry (key, value). */
    public void a(int xmlDefaults) {
        XmlResourceParser parser = ContextProvider.context.getResources().getXml(xmlDefaults);
        try {
            String key = null;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                String tag = event == XmlPullParser.START_TAG ? parser.getName() : "";
                if (tag.equals("key")) {
                    key = parser.nextText();
                } else if (tag.equals("value")) {
                    defaults.put(key, parser.nextText());
                }
            }
        } catch (Exception ex) {
            Log.w("RemoteConfig", "Bad defaults", ex);
        } finally {
            parser.close();
        }
    }

    /** Fetches: fails at once, since no config server can be reached. */
    public e<Void> a(long cacheSeconds) {
        // cacheSeconds is ignored; the real fetch uses it as the cache expiry.
        return new e<>(false);
    }

    /** Activates fetched values: there are none. */
    public boolean b() {
        return false;
    }

    /** The value for the key, or "". */
    public String a(String key) {
        String value = defaults.get(key);
        return value == null ? "" : value;
    }
}
