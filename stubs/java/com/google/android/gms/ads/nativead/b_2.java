package com.google.android.gms.ads.nativead;

/** Stand-in for Google Mobile Ads' NativeAd under its shrunk name. */
public abstract class b_2 {
}
