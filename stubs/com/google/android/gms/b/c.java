// Stand-in for the analytics library's entry point, which no registry serves: hands out trackers.
package com.google.android.gms.b;

import android.content.Context;

public class c {
    public static c a(Context context) {
        // A new instance on each call; the real entry point returns one shared instance.
        return new c();
    }

    public f a(String trackingId) {
        return new f(trackingId);
    }
}
