// Stand-in for the Play services check, which no registry serves: Play services are missing.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    /** 1, service missing: smart location falls back to LocationManager. */
    public static int isGooglePlayServicesAvailable(Context context) {
        // Fixed whatever the device; the real check reports the device's actual state.
        return 1;
    }
}
