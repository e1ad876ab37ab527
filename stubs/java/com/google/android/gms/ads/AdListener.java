package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads (not on Maven Central); ads never fill. */
public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }
}
