package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

/** Stand-in for Google Mobile Ads (not on Maven Central); ads never fill. */
public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem reward);
}
