package com.google.android.gms.common;

import android.content.Context;

/** Stand-in for Play services' GoogleApiAvailability under its shrunk name; hands on to basement's GoogleApiAvailabilityLight. */
public class e_2 {
    private static final e_2 INSTANCE = new e_2();

    public static e_2 l() {
        return INSTANCE;
    }

    public int g(Context context) {
        return GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context);
    }
}
