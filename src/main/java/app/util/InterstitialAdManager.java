/*
 * Loads one interstitial ad at a time, retries failed loads through a Handler, and shows the
 * loaded ad only when at least AD_RELOAD_PERIOD has passed since the last show, whose time is
 * stored in SharedPreferences. setup must run before showAd, because it builds the two content
 * callbacks that showAd attaches and that load a new ad after dismissal. setup, scheduleReload and
 * showAd are gated by areAdsEnabled, which returns false here. As a result, showAd always returns
 * false and neither setup nor scheduleReload starts a load.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.Calendar;

/**
 * The InterstitialAdManager is a singleton class to take care of loading, reloading and showing
 * an interstitial ad.
 * <p>
 * To release the resources, call the release() method. To cancel loading the ad, call the
 * cancelReload() method. To load the ad again, call the scheduleReload.
 * <p>
 * To set an external callback to run it when the ad is closed, do not forget to call the
 * setup() function with a closeListener implementation.
 */


public class InterstitialAdManager {
    /**
     * Preference key holding the wall-clock time of the last shown ad, written in showAd.
     */
    private static final String PREF_INTERSTITIAL_AD_LAST_LOAD = "PREF_INTERSTITIAL_AD_LAST_LOAD";
    // Minimum time between two shown ads (25 minutes)
    private static final long AD_RELOAD_PERIOD = 1500000L;

    private static InterstitialAdManager instance;

    private InterstitialAd interstitialAd = null;

    private SharedPreferences prefs = null;
    /**
     * Bound to the Looper of the thread that first calls getInstance; retries and scheduled
     * reloads run there.
     */
    private final Handler handler = new Handler();
    private ReloadRunnable reloadTask;
    private FullScreenContentCallback callbackAdListener = null;
    private FullScreenContentCallback defaultAdListener = null;
    private OnAdClosedListener closeListener = null;


    private boolean isReloadDue() {
        // A missing preference reads as 0, so the first show is always due; a last show 10 minutes
        // ago gives 600000 < 1500000, not due.
        return prefs != null && (Calendar.getInstance().getTimeInMillis() - prefs.getLong(PREF_INTERSTITIAL_AD_LAST_LOAD, 0) >= AD_RELOAD_PERIOD);
    }

    private boolean isAdNotLoaded() {
        return interstitialAd == null;
    }

    /**
     * The prefs and reload task come from the first context passed; later contexts are ignored
     * until release clears the instance.
     */
    public static InterstitialAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new InterstitialAdManager();
            instance.prefs = PreferenceManager.getDefaultSharedPreferences(context);
            instance.reloadTask = instance.getReloadTask(context);
        }
        return instance;
    }

    private ReloadRunnable getReloadTask(Context context) {
        if (reloadTask == null)
            reloadTask = new ReloadRunnable(context);
        return reloadTask;
    }

    public void loadAd(Context context) {
        InterstitialAd.load(
                context,
                context.getString(R.string.support_interstitial_ad_unit_id),
                AdsUtils.buildAdRequest(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        interstitialAd = null;
                        // Retry after one minute
                        handler.removeCallbacks(reloadTask);
                        handler.postDelayed(reloadTask, 60000);
                    }

                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        InterstitialAdManager.this.interstitialAd = interstitialAd;
                        // A successful load cancels any queued retry so no second load starts.
                        handler.removeCallbacks(reloadTask);
                    }
                });
    }

    public void release() {
        closeListener = null;
        // instance will be reconstructed if needed
        handler.removeCallbacks(reloadTask);
        // The next getInstance builds a fresh manager; callbacks already queued on this instance's
        // handler were removed above.
        instance = null;
    }

    public void setup(Context context, OnAdClosedListener listener) {
        closeListener = listener;
        if (areAdsEnabled()) {
            // Used when the caller asks for the close listener; identical to defaultAdListener
            // except that it notifies closeListener before reloading.
            callbackAdListener = new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    if (closeListener != null)
                        closeListener.onAdClosed();
                    interstitialAd = null;
                    loadAd(context);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {

                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Clearing the ad once shown makes isAdNotLoaded true, so showAd cannot reuse
                    // it and scheduleReload may queue a new load.
                    interstitialAd = null;
                }
            };

            defaultAdListener = new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    interstitialAd = null;
                    loadAd(context);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {

                }

                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialAd = null;
                }
            };

            if (isAdNotLoaded())
                loadAd(context);
        }
    }

    public void cancelReload() {
        handler.removeCallbacks(reloadTask);
    }

    public void scheduleReload() {
        if (areAdsEnabled()) {
            if (isAdNotLoaded()) {
                handler.post(reloadTask);
            }
        }
    }

    /**
     * Returns true only when an ad is loaded and the reload period has elapsed; the flag picks the
     * callback and so decides whether closeListener runs on dismissal.
     */
    public boolean showAd(Activity activity, boolean callIsCloseListener) {
        if (areAdsEnabled()) {
            if (isAdNotLoaded()) {
                return false;
            } else if (isReloadDue()) {
                if (callIsCloseListener)
                    interstitialAd.setFullScreenContentCallback(callbackAdListener);
                else
                    interstitialAd.setFullScreenContentCallback(defaultAdListener);
                interstitialAd.show(activity);
                Calendar calendar = Calendar.getInstance();
                // The timestamp is taken right after show is requested, so the 25-minute spacing
                // counts from this call.
                prefs.edit().putLong(PREF_INTERSTITIAL_AD_LAST_LOAD, calendar.getTimeInMillis()).apply();
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    // Ads are disabled in this build
    private boolean areAdsEnabled() {
        return false;
    }


    public interface OnAdClosedListener {
        void onAdClosed();
    }

    /**
     * Holds the context given to getInstance so queued reloads can call loadAd without a caller.
     */
    private class ReloadRunnable implements Runnable {
        private final Context context;

        public ReloadRunnable(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            loadAd(context);
        }
    }
}
