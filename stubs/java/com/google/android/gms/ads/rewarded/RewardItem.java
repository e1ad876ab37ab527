package com.google.android.gms.ads.rewarded;

/** Stand-in for Google Mobile Ads (not on Maven Central); ads never fill. */
public interface RewardItem {
}
