package com.google.android.gms.ads.e0;

/** Stand-in for Google Mobile Ads' RewardItem under its shrunk name. */
public interface a_2 {
}
