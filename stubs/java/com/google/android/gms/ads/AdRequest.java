package com.google.android.gms.ads;

import android.location.Location;

/** Stand-in for Google Mobile Ads (not on Maven Central); ads never fill. */
public class AdRequest {
    public static class Builder {
        /**
         * Ignores location, unlike the library's builder.
         */
        public Builder setLocation(Location location) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
