package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' FullScreenContentCallback (dismissed a(), shown d()). */
public abstract class FullScreenContentCallback {
    public void a() {
    }

    public void d() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }
}
