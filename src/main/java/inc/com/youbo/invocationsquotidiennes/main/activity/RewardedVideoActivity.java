/*
 * Loads a rewarded ad on demand and shows it, saving a preference value when the user earns the
 * reward. When no ad is held, a loading dialog stays up while the ad loads, and the ad is shown
 * only if that dialog is still up when loading succeeds; a failed load shows a connection toast
 * instead. The full-screen callback drops the ad once it is shown or dismissed, so each request
 * after that loads a new one.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import app.util.AdsUtils;
import app.util.PlaybackSpeeds;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Activité affichant une vidéo récompensée
 */
@SuppressLint("Registered")
public class RewardedVideoActivity extends MainActivity2 {
    /**
     * Holds a loaded ad that has not yet been shown; null means the next request must load one.
     */
    private RewardedAd rewardedAd = null;
    private String rewardedVideoId;

    /**
     * Formats today's date with Locale.US so the digits do not depend on the device language,
     * combines it with 0.0 through PlaybackSpeeds.buildKey and saves the result under
     * LIMIT_PLAYBACK_MINUTES.
     */
    private void saveDailyLimit(RewardItem reward) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String currentDate = dateFormat.format(new Date());
        String limitPlaybackPrefKey = PlaybackSpeeds.buildKey(currentDate, 0.0);
        preferences.edit().putString("LIMIT_PLAYBACK_MINUTES", limitPlaybackPrefKey).apply();
    }

    private void showRewardedAd(Activity context) {
        rewardedAd.show(context, this::saveDailyLimit);
    }

    public void showRewardedVideo() {
        // Does nothing when shouldShowAds returns false.
        if (shouldShowAds()) {
            if (rewardedAd == null) {
                showDialogSafely(
                        getResources().getString(R.string.ad_interstitial_loading_title),
                        getResources().getString(R.string.appwidget_loading),
                        false
                );
                RewardedAd.load(
                        this,
                        rewardedVideoId,
                        AdsUtils.buildAdRequest(),
                        new RewardedAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                rewardedAd = null;
                                // Only reacts if the loading dialog is still up, so a user who
                                // closed it gets neither the toast nor the ad.
                                if (isProgressShowing()) {
                                    dismissProgressDialog();
                                    showToast(getResources().getString(R.string.error_message_no_connection), Toast.LENGTH_SHORT);
                                }
                            }

                            @Override
                            public void onAdLoaded(@NonNull RewardedAd rewardedInterstitialAd) {
                                rewardedAd = rewardedInterstitialAd;
                                rewardedAd.setFullScreenContentCallback(fullScreenCallback);
                                if (isProgressShowing()) {
                                    dismissProgressDialog();
                                    showRewardedAd(RewardedVideoActivity.this);
                                }
                            }
                        }
                );
            } else {
                showRewardedAd(this);
            }
        }
    }

    /**
     * Callback de la publicité plein écran.
     */
    private final FullScreenContentCallback fullScreenCallback =
            new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    // No need to do anything if the ad fails to show.
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // A rewarded ad can be shown only once, so the reference is cleared and the
                    // next request loads a new ad.
                    rewardedAd = null;
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    rewardedAd = null;
                }
            };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here, so showRewardedVideo must not run before onCreate.
        rewardedVideoId = getResources().getString(R.string.rewarded_video_id);
    }

}
