package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Stand-in for Google Mobile Ads (not on Maven Central); ads never fill. */
public class AdView extends View {
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Always fails, unlike the library, which requests an ad.
     */
    public void loadAd(AdRequest request) {
        post(() -> {
            if (listener != null) listener.onAdFailedToLoad(new LoadAdError());
        });
    }

    public void pause() {
    }

    public void resume() {
    }
}
