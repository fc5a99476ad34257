// Stand-in for the analytics library's tracker, which no registry serves: logs hits, sends nothing.
package com.google.android.gms.b;

import android.util.Log;

import java.util.Map;

public class f {
    private final String trackingId;
    private String screenName;

    f(String trackingId) {
        this.trackingId = trackingId;
    }

    public void a(String screenName) {
        this.screenName = screenName;
    }

    public void a(Map<String, String> hit) {
        Log.i("Analytics", trackingId + " [" + screenName + "] " + hit);
    }
}
