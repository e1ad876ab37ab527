package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' AdError under its shrunk name. */
public class a_2 {
}
