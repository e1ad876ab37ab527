package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads (not on Maven Central); ads never fill. */
public class LoadAdError extends AdError {
}
