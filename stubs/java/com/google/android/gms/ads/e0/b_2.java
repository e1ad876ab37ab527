package com.google.android.gms.ads.e0;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.k;
import com.google.android.gms.ads.l;

/** Stand-in for Google Mobile Ads' RewardedAd under its shrunk name; ads never fill. */
public abstract class b_2 {
    public static void a(Context context, String unitId, AdRequest request, c_2 callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.a(new l()));
    }

    public abstract void b(k callback);

    public abstract void c(Activity activity, OnUserEarnedRewardListener listener);
}
