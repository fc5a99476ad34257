/*
 * Application object that creates the tracker on first request and caches it. Each of the three
 * activities gets it through getTracker. It also holds a static forecasts list that starts out
 * null.
 */
package ru.zennoto.abnormalweather;

import android.app.Application;

import com.google.android.gms.b.c;
import com.google.android.gms.b.f;

import java.util.List;

import ru.zennoto.abnormalweather.utils.ForecastItem;

public class App extends Application {
    private f tracker;
    public static List<ForecastItem> forecasts = null;

    /**
     * Synchronized so that concurrent first calls create only one tracker; later calls return the
     * cached instance.
     */
    synchronized public f getTracker() {
        if (tracker == null) {
            c analytics = c.a(this);
            tracker = analytics.a("UA-XXXXXXXX-X");
        }
        return this.tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
