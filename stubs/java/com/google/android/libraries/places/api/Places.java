package com.google.android.libraries.places.api;

import android.content.Context;

/** Stand-in for Google Places' Places (not served by Maven Central): there is no client to set up. */
public final class Places {

    /**
     * Does nothing here, unlike Places.
     */
    public static void initialize(Context context, String apiKey) {
    }
}
