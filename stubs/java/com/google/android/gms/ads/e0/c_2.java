package com.google.android.gms.ads.e0;

import com.google.android.gms.ads.l;

/** Stand-in for Google Mobile Ads' RewardedAdLoadCallback under its shrunk name. */
public abstract class c_2 {
    public void a(l error) {
    }

    public void b(b_2 ad) {
    }
}
