package com.google.android.gms.ads.nativead;

/** Stand-in for Google Mobile Ads (not on Maven Central); ads never fill. */
public abstract class NativeAd {
}
