package com.google.android.gms.ads;

import com.google.android.gms.ads.e0.a_2;

/** Stand-in for Google Mobile Ads (not on Maven Central); ads never fill. */
public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(a_2 reward);
}
