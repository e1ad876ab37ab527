package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads (not on Maven Central); ads never fill. */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }
}
