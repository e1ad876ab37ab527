/*
 * Plays the app's audio tracks through one shared MediaPlayer in several playback modes. Single
 * tracks go through playTrack, which picks a cached or downloaded file, a proxied or direct
 * stream, or a download prompt. List tracks go through playList, which uses the given URL as is.
 * Both only start an asynchronous prepare. onPrepared then applies speed, hooks up the seek bar
 * and calls startPlayback, which needs audio focus and, in test mode, charges the track against a
 * daily quota. Pause, resume and stop keep the pause point, audio focus and the headphone-unplug
 * receiver in step, and report to weakly held listeners. The is… and get… methods let list screens
 * find the row that is playing.
 */
package app.audio.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;

import app.ui.util.AppUiUtils;
import app.util.AppHelper;
import app.util.FileUtils;
import app.util.MediaSourceHelper;
import app.util.PlaybackSpeeds;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity2;
import inc.com.youbo.invocationsquotidiennes.main.app.App;
import inc.com.youbo.invocationsquotidiennes.main.service.DownloadAudioService;
import inc.com.youbo.invocationsquotidiennes.main.service.PlayerService;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Has one instance per process, created by getInstance, and is the prepared and completion
 * listener of every MediaPlayer it creates.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * Null whenever no track is loaded. createPlayer or playList set it, and releasePlayer clears
     * it after release.
     */
    private MediaPlayer player;
    // Reported to the listener when playback starts: 0 idle or failed, 1 streamed, 2 local file, 3 preparing
    private int playState = 0;
    /**
     * Read once from test mode at construction. When set, checkDailyLimit blocks playback over the
     * quota and startPlayback adds each started track's duration to it.
     */
    private boolean limitEnabled;
    private SharedPreferences prefs;
    private String serverHost;
    private String rewardedAdId;
    private NumberFormat numberFormat;
    private Handler handler;
    private IntentFilter noisyFilter;
    private NoisyAudioReceiver noisyReceiver;
    private AudioManager audioManager;
    /**
     * Held weakly so the player never keeps a destroyed activity alive. Dialogs, download service
     * starts and ads are shown through it.
     */
    private WeakReference<MainActivity2> activityRef;
    private SeekBar.OnSeekBarChangeListener seekListener;
    /**
     * Mirrors the result of the last focus request or abandon, so repeated calls skip the system
     * call.
     */
    private boolean hasAudioFocus;
    /**
     * Guards against registering the receiver twice and against unregistering it when not
     * registered, which Context rejects with an exception.
     */
    private boolean receiverRegistered;
    private static AudioPlayer instance;
    private WeakReference<PlaybackListener> listener;
    private WeakReference<ProgressListener> uiListener;

    private PlaybackPosition currentPosition;
    /**
     * The row of the supplication list being played, compared by isSupplicationListAt and
     * isSupplicationListIndex.
     */
    private Integer supplicationListIndex;
    private Integer ayaListIndex;
    private Integer currentIndex;
    /**
     * Paired with ayaListIndex. Both must match for isAyaAt and isAyaPlaying to answer true.
     */
    private Boolean ayaFlag;
    /**
     * Last track info passed to updateState. cycleSpeed replays it so the UI can redraw with the
     * new speed.
     */
    private String currentTitle;
    private int currentCount;
    private int currentExtra;
    private PlaybackMode currentMode;
    /**
     * Millisecond position saved at pause. A non-null value means a resume is possible. Resume,
     * release and resetState clear it.
     */
    private Integer resumePosition;
    /**
     * Set to null once shown or dismissed, so the next showAdOrLoad takes the loading path instead
     * of showing a spent ad.
     */
    private RewardedAd interstitialAd;
    private final FullScreenContentCallback adListener;
    /**
     * True from construction and after every release, false once a track is prepared. Most queries
     * treat a stopped player as not playing.
     */
    private boolean isStopped;
    /**
     * Index into PlaybackSpeeds.speedValues, persisted under PREF_SPEED_PLAYBACK with 2 as the
     * first-run default.
     */
    private int speedIndex;
    /**
     * True between prepareAsync and onPrepared, which lets isSupplicationPreparingAt show a
     * loading row.
     */
    private boolean isPreparing;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * The latest progress runnable. Older runnables compare themselves with it and stop posting.
     */
    private Runnable progressTask;
    /**
     * The context is used only to get the audio service, the preferences and two string resources.
     * Later calls use App.getInstance() instead.
     */
    private AudioPlayer(Context context) {
        interstitialAd = null;
        adListener = new FullScreenContentCallback() {
            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError error) {
            }

            @Override
            public void onAdShowedFullScreenContent() {
                interstitialAd = null;
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                interstitialAd = null;
            }
        };
        playState = 0;
        // The no-argument Handler binds to the looper of the calling thread, so the first
        // getInstance call must run on a looper thread such as the main thread.
        handler = new Handler();
        noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        noisyReceiver = new NoisyAudioReceiver();
        interstitialAd = null;
        seekListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. The progress task's own setProgress calls arrive with
                // fromUser false, so they never feed back into seekTo.
                if (player != null && fromUser) {
                    // The bar counts seconds while the player counts milliseconds: progress 42
                    // seeks to 42000 ms.
                    int seekPos = progress * 1000;
                    try {
                        // While paused mid-track, the dragged point also becomes the resume point,
                        // so resuming does not jump back to where the pause happened. isPlaying
                        // can throw in an invalid player state, and that is swallowed.
                        if (!isStopped && !player.isPlaying() && player.getCurrentPosition() > 1) {
                            resumePosition = seekPos;
                        }
                    } catch (Exception ex) {
                    }
                    player.seekTo(seekPos);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        hasAudioFocus = false;
        receiverRegistered = false;
        currentPosition = null;
        supplicationListIndex = null;
        ayaListIndex = null;
        currentIndex = null;
        ayaFlag = null;
        currentTitle = null;
        currentCount = 0;
        currentExtra = 0;
        // Routes focus changes into onAudioFocusChange, and the same listener object is passed to
        // requestAudioFocus and abandonAudioFocus.
        focusListener = (int focusChange) -> onAudioFocusChange(focusChange);
        audioManager = ((AudioManager) (context.getSystemService(Context.AUDIO_SERVICE)));
        limitEnabled = AppUiUtils.isTestMode();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        serverHost = context.getResources().getString(R.string.server_host);
        rewardedAdId = context.getResources().getString(R.string.rewarded_video_id);
        // Unplugging headphones stops and releases the track rather than pausing it.
        noisyReceiver.setOnNoisyListener(() -> stopPlayback());
        numberFormat = NumberFormat.getInstance();
        resumePosition = null;
        isStopped = true;
        isPreparing = false;
        speedIndex = prefs.getInt("PREF_SPEED_PLAYBACK", 2);
    }

    /**
     * Used only by playTrack. A full wake lock is taken only when the keep-screen-on preference is
     * checked, and both callbacks come back to this object.
     */
    private void createPlayer() {
        player = new MediaPlayer();
        if (prefs.getBoolean(App.getInstance().getResources().getString(R.string.key_keep_screen_on_checkbox), false)) {
            player.setWakeMode(App.getInstance(), PowerManager.FULL_WAKE_LOCK);
        }
        player.setOnCompletionListener(this);
        player.setOnPreparedListener(this);
    }

    /**
     * Runs only once a track is prepared, because getDuration is meaningful only then. The max is
     * in seconds to match the progress task.
     */
    private void attachSeekBar(SeekBar progressBar) {
        if (!isStopped && (player != null)) {
            progressBar.setMax(player.getDuration() / 1000);
            progressBar.setOnSeekBarChangeListener(seekListener);
        }
    }

    /**
     * Only the two list modes use the chosen speed. Every other mode plays at normal speed.
     */
    private boolean isListMode() {
        return (currentMode == PlaybackMode.SUPPLICATION_LIST) || (currentMode == PlaybackMode.AYA_LIST);
    }

    /**
     * Wraps player.isPlaying in a try because the call throws in some player states. Any failure
     * counts as not playing.
     */
    private boolean isPlaying() {
        boolean playing = false;
        try {
            playing = (!isStopped && (player != null)) && player.isPlaying();
        } catch (Exception ignored) {
        }
        return playing;
    }

    private void onLimitDialogOk(DialogInterface d, int w) {
        d.dismiss();
        showAdOrLoad();
    }

    /**
     * A transient loss pauses, a regain resumes from the saved point and a permanent loss stops.
     * Other codes, such as ducking, are ignored.
     */
    private void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pausePlayback();
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            resumePlayback();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            stopPlayback();
        }
    }

    /**
     * Queues the whole URL list with the download service. The single-file flag is set when the
     * list has exactly one entry, and the empty-subdirectory flag is set when the mode shows no
     * title.
     */
    private void startDownload(boolean withCheckBox, String[] audioUrls, DialogInterface d, int w) {
        d.dismiss();
        if (withCheckBox) {
            activityRef.get().saveAlertPreference();
        }
        Intent downloadIntent = new Intent(activityRef.get(), DownloadAudioService.class);
        downloadIntent.putExtra("INTENT_DOWNLOAD_ONLY_ONE_FILE", audioUrls.length == 1);
        downloadIntent.putExtra("INTENT_DOWNLOAD_EMPTY_SUB_DIRECTORY", !currentMode.showsTitle);
        downloadIntent.putExtra("INTENT_DOWNLOAD_FORCE_DOWNLOAD", false);
        downloadIntent.putExtra("INTENT_DOWNLOAD_LIST_FILES", audioUrls);
        activityRef.get().startService(downloadIntent);
    }

    /**
     * Plays with the prompt turned off so the same download dialog does not open again.
     */
    private void skipDownload(int index, String[] audioUrls, DialogInterface d, int w) {
        d.dismiss();
        playTrack(false, index, audioUrls);
    }

    /**
     * Reward callback of the rewarded ad. It resets today's counter to zero whatever the reward
     * amount, which frees the full quota again.
     */
    private void updateDailyLimit(RewardItem rewarded) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String defaultValue = PlaybackSpeeds.buildKey(today, 0.0);
        PreferenceManager.getDefaultSharedPreferences(activityRef.get()).edit().putString("LIMIT_PLAYBACK_MINUTES", defaultValue).apply();
    }

    /**
     * Non-pausable modes, such as TASBIH, are stopped instead. A real pause saves the position,
     * tells the listener and gives up both the receiver and audio focus.
     */
    private void pausePlayback() {
        if (isPlaying()) {
            if ((currentMode != null) && currentMode.pausable) {
                resumePosition = player.getCurrentPosition();
                player.pause();
                if ((listener != null) && (listener.get() != null)) {
                    listener.get().onPausedAt(resumePosition);
                }
                unregisterNoisyReceiver();
                abandonFocus();
            } else
                stopPlayback();
        }
    }

    /**
     * The flag stays true only if the system refused the abandon, so a later call tries again.
     */
    private void abandonFocus() {
        if (hasAudioFocus) {
            hasAudioFocus = audioManager.abandonAudioFocus(focusListener) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    private void loadAdPlaceholder() {
    }

    private void registerNoisyReceiver() {
        if (!receiverRegistered) {
            App.getInstance().registerReceiver(noisyReceiver, noisyFilter);
            receiverRegistered = true;
        }
    }

    /**
     * Clears resumePosition and sets isStopped even when no player exists, so an old pause point
     * never carries over to the next track. onReleased fires only when a player was actually
     * released.
     */
    private void releasePlayer() {
        if (player != null) {
            isStopped = true;
            player.release();
            player = null;
            if ((listener != null) && (listener.get() != null)) {
                listener.get().onReleased();
            }
        }
        isStopped = true;
        resumePosition = null;
    }

    /**
     * Releases any previous player first, then checks the quota, then builds a fresh player. The
     * returned true means only that preparing began; playback starts in onPrepared. The source is
     * chosen in this order: when the mode is seekable or nothing is downloaded, a cached file,
     * then a downloaded file, then the network. A non-seekable mode with a downloaded file plays
     * that file directly.
     */
    private boolean playTrack(boolean withPromptForDownload, int index, String[] urls) {
        App app = App.getInstance();
        try {
            releasePlayer();
            if (!checkDailyLimit()) {
                return false;
            }
            // Marks preparing until a source branch below replaces it with 2 for a file or 1 for a
            // stream.
            playState = 3;
            boolean isConnected = AppHelper.isNetworkConnected(App.getInstance());
            boolean cacheEnabled = prefs.getBoolean(App.getInstance().getResources().getString(R.string.key_use_cache_checkbox), true);
            createPlayer();
            File localFile = FileUtils.getAudioFile(app, urls[index]);
            if (currentMode.seekable || (localFile == null)) {
                File file = FileUtils.getCachedFile(app, urls[index]);
                if ((file != null) || (localFile != null)) {
                    if (file != null) {
                        MediaSourceHelper.setPlayerSource(player, file);
                        player.prepareAsync();
                        isPreparing = true;
                        playState = 2;
                    } else {
                        MediaSourceHelper.setPlayerSource(player, localFile);
                        player.prepareAsync();
                        isPreparing = true;
                        playState = 2;
                    }
                } else {
                    // With nothing on disk and no network there is nothing to play, so the call
                    // fails with a toast.
                    if (!isConnected) {
                        Toast.makeText(app, R.string.error_message_no_connection, Toast.LENGTH_SHORT).show();
                        playState = 0;
                        return false;
                    }
                    // The prompt appears when the alert preference is on or the mode is
                    // non-seekable, but only if the caller asked for it and the activity still
                    // exists. The dialog then owns what happens next, and false makes playWithMode
                    // report onStopped.
                    if ((prefs.getBoolean("SHOW_DOWNLOAD_ALERT", true) || (!currentMode.seekable)) && withPromptForDownload) {
                        if ((activityRef != null) && (activityRef.get() != null)) {
                            showDownloadDialog(index, urls, currentMode.downloadable, currentMode.resumable);
                            playState = 0;
                            return false;
                        }
                    }
                    if (cacheEnabled) {
                        // Passing the server URL through the app proxy lets the stream be cached
                        // as it plays.
                        String uri_encoded = App.getProxy().getProxyUrl(serverHost + urls[index]);
                        player.setDataSource(uri_encoded);
                        player.prepareAsync();
                        isPreparing = true;
                        playState = 1;
                    } else {
                        // With the cache setting off, the track is streamed directly from the
                        // server host, reported as state 1.
                        player.setDataSource(serverHost + urls[index]);
                        player.prepareAsync();
                        isPreparing = true;
                        playState = 1;
                    }
                }
            } else {
                // This branch leaves playState at 3, since it sets no source state.
                MediaSourceHelper.setPlayerSource(player, localFile);
                player.prepareAsync();
                isPreparing = true;
            }
            return true;
        } catch (Exception e) {
            Toast.makeText(app, R.string.error_message_playback, Toast.LENGTH_LONG).show();
            playState = 0;
        }
        return false;
    }

    /**
     * Returns null when there is no URL table or the source cannot be set, FALSE when the daily
     * quota blocks playback, and TRUE once preparing has started. URLs are used exactly as given,
     * with no server prefix or cache.
     */
    private Boolean playList(PlaybackMode mode, String[] audioUrlTable, int index, PlaybackListener listener) {
        if (audioUrlTable == null) {
            return null;
        }
        // Switching modes during playback releases the old player. Otherwise an existing player is
        // reset to idle so it accepts a new data source.
        if ((this.currentMode != mode) && isPlaying()) {
            stopPlayback();
            setListener(listener);
        } else if (player != null) {
            player.reset();
            setListener(listener);
        }
        this.currentMode = mode;
        if (player == null) {
            setListener(listener);
            player = new MediaPlayer();
            // List playback always holds a partial wake lock, unlike createPlayer, which depends
            // on a preference.
            player.setWakeMode(App.getInstance(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnCompletionListener(this);
            player.setOnPreparedListener(this);
        }
        if (!checkDailyLimit()) {
            // Blanks the track info shown in the UI, since nothing will play.
            updateState(null, 0, null, 0);
            return Boolean.FALSE;
        }
        try {
            // index must be a valid position in audioUrlTable. Only IOException is caught here.
            player.setDataSource(audioUrlTable[index]);
            player.prepareAsync();
            isPreparing = true;
        } catch (IOException ex) {
            Context context = App.getInstance();
            Toast.makeText(context, context.getString(R.string.error_message_playback), Toast.LENGTH_SHORT).show();
            updateState(null, 0, null, 0);
            return null;
        }
        return true;
    }

    /**
     * Asks for lasting focus on the music stream. startPlayback will not start the player unless
     * this is granted.
     */
    private void requestFocus() {
        if (!hasAudioFocus) {
            hasAudioFocus = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    /**
     * List mode forgets its row and track info, and single-supplication mode forgets its group and
     * item. The other modes keep their fields. Every mode drops the pause point.
     */
    private void resetState() {
        if (PlaybackMode.SUPPLICATION_LIST.equals(currentMode)) {
            currentTitle = null;
            currentCount = 0;
            currentExtra = 0;
            supplicationListIndex = null;
            ayaListIndex = null;
            currentIndex = null;
            ayaFlag = null;
        } else if (PlaybackMode.SUPPLICATION.equals(currentMode)) {
            currentPosition = null;
        }
        resumePosition = null;
    }

    /**
     * After reporting, playState returns to 3, so a later report without a fresh source choice
     * reads as preparing. Without a listener nothing is reported or reset.
     */
    private void notifyStateChanged() {
        if ((listener != null) && (listener.get() != null)) {
            listener.get().onStateChanged(playState);
            playState = 3;
        }
    }

    /**
     * Does nothing without a saved pause point, so regaining focus after a fresh start does not
     * restart anything. The listener hears onResumed only when focus was actually granted.
     */
    private void resumePlayback() {
        if ((currentMode != null) && currentMode.pausable) {
            requestFocus();
            if ((player != null) && (resumePosition != null)) {
                player.seekTo(resumePosition);
                player.start();
                resumePosition = null;
                if (hasAudioFocus && ((listener != null) && (listener.get() != null))) {
                    listener.get().onResumed();
                }
                registerNoisyReceiver();
            }
        }
    }

    /**
     * The preference holds the date, an underscore and the milliseconds used so far. On a new day
     * the value is rewritten as today with zero. On the same day, a total of 7,250,000 rounds to
     * 7250000, which reaches the limit, so the dialog is shown and false is returned.
     */
    private boolean checkDailyLimit() {
        if (limitEnabled) {
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            String defaultValue = PlaybackSpeeds.buildKey(today, 0.0);
            String prefMinutes = prefs.getString("LIMIT_PLAYBACK_MINUTES", defaultValue);
            String[] parts = prefMinutes.split("_");
            if (TextUtils.equals(today, parts[0])) {
                Double lastDuration = Double.valueOf(parts[1]);
                Long rounded = Math.round(lastDuration);
                // 120 minutes in milliseconds
                if (rounded >= 7200000L) {
                    if ((activityRef != null) && (activityRef.get() != null)) {
                        // Shows 120 formatted for the locale. OK leads to the rewarded ad and
                        // Cancel just closes the dialog.
                        new AlertDialog.Builder(activityRef.get()).setMessage(String.format(App.getInstance().getString(R.string.error_message_limit_playback_reached), numberFormat.format(120l))).setPositiveButton(R.string.dialog_preference_ok, (DialogInterface d, int w) -> onLimitDialogOk(d, w)).setNegativeButton(R.string.dialog_preference_cancel, (DialogInterface d,int w) -> d.dismiss()).show();
                    }
                    return false;
                }
            } else {
                prefs.edit().putString("LIMIT_PLAYBACK_MINUTES", defaultValue).apply();
            }
        }
        return true;
    }

    /**
     * Storing the new runnable in progressTask makes any earlier runnable fail its identity check
     * on its next tick, so only one keeps updating the bar.
     */
    private Runnable createProgressTask(SeekBar progressBar) {
        progressTask = new Runnable() {
            @Override
            public void run() {
                // The task posts itself again every second only while it is the latest task and
                // the player runs; a stop or a newer task ends it.
                if ((this == progressTask) && (player != null) && !isStopped) {
                    // Milliseconds become whole seconds to match the bar's max. 65400 ms shows as
                    // 65.
                    int position = player.getCurrentPosition() / 1000;
                    progressBar.setProgress(position);
                    handler.postDelayed(this, 1000);
                }
            }
        };
        return progressTask;
    }

    /**
     * Needs API 23 for PlaybackParams. Callers check the version or carry the same annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void applySpeed() {
        PlaybackParams params = player.getPlaybackParams();
        // With speedIndex 2 in a list mode the speed is speedValues[2]. Any other mode always gets
        // 1.
        float speed = isListMode() ? PlaybackSpeeds.speedValues[speedIndex] : 1;
        player.setPlaybackParams(params.setSpeed(speed));
    }

    /**
     * playTrack passes the mode's downloadable flag as withCheckBox and its resumable flag as
     * onlyOne. When onlyOne is true the dialog offers all, one or cancel, and otherwise it offers
     * yes or no.
     */
    private void showDownloadDialog(int currentIndex, String[] audioUrls, boolean withCheckBox, boolean onlyOne) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activityRef.get());
        if (withCheckBox) {
            activityRef.get().applyCheckBox(alert);
        }
        alert.setMessage(R.string.dialog_download_message);
        if (onlyOne) {
            // Starts the service with the single-file flag off and without a file list extra.
            alert.setPositiveButton(R.string.dialog_download_all, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            if (withCheckBox) {
                                activityRef.get().saveAlertPreference();
                            }
                            Intent downloadIntent = new Intent(activityRef.get(), DownloadAudioService.class);
                            downloadIntent.putExtra("INTENT_DOWNLOAD_ONLY_ONE_FILE", false);
                            downloadIntent.putExtra("INTENT_DOWNLOAD_FORCE_DOWNLOAD", false);
                            activityRef.get().startService(downloadIntent);
                        }
                    }).setNegativeButton(R.string.dialog_download_one, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // Saves the alert preference whatever withCheckBox is, then queues
                            // only the current track's URL.
                            activityRef.get().saveAlertPreference();
                            Intent downloadIntent = new Intent(activityRef.get(), DownloadAudioService.class);
                            downloadIntent.putExtra("INTENT_DOWNLOAD_ONLY_ONE_FILE", true);
                            downloadIntent.putExtra("INTENT_DOWNLOAD_FORCE_DOWNLOAD", false);
                            downloadIntent.putExtra("INTENT_DOWNLOAD_LIST_FILES", new String[]{ audioUrls[currentIndex] });
                            activityRef.get().startService(downloadIntent);
                        }
                    }).setNeutralButton(R.string.dialog_preference_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // Cancel plays the track without asking again. The listener gets
                            // onTrackReady only if preparing actually started.
                            if (playTrack(false, currentIndex, audioUrls) && (listener != null) && (listener.get() != null)) {
                                listener.get().onTrackReady();
                            }
                        }
                    });
        } else {
            alert.setPositiveButton(R.string.dialog_preference_yes, (DialogInterface d, int w) -> startDownload(withCheckBox, audioUrls, d, w)).setNegativeButton(R.string.dialog_preference_no, (DialogInterface d, int w) -> skipDownload(currentIndex, audioUrls, d, w));
        }
        alert.show();
    }

    /**
     * Synchronized so two threads cannot build two instances. Later calls ignore their context.
     */
    public static synchronized AudioPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new AudioPlayer(context);
        }
        return instance;
    }



    /**
     * Callers must make sure the ad and the activity exist. showAdOrLoad checks both.
     */
    private void showInterstitial() {
        interstitialAd.show(activityRef.get(), (RewardItem rewarded) -> updateDailyLimit(rewarded));
    }

    private void showAdOrLoad() {
        if ((activityRef != null) && (activityRef.get() != null)) {
            if (interstitialAd != null) {
                showInterstitial();
            } else {
                // With no ad ready, a loading dialog is shown through the activity.
                activityRef.get().showDialogSafely(App.getInstance().getResources().getString(R.string.ad_interstitial_loading_title), App.getInstance().getResources().getString(R.string.appwidget_loading), false);
                loadAdPlaceholder();
            }
        }
    }

    /**
     * Starts only with audio focus. Without focus the prepared player stays idle, even though
     * onPrepared already set isStopped to false. In test mode the full track duration is charged
     * up front: 0 used plus a 180000 ms track stores 180000. The date part is not checked here,
     * because checkDailyLimit in playTrack or playList has already rewritten a stale day.
     */
    private void startPlayback() {
        requestFocus();
        if ((player != null) && hasAudioFocus) {
            if (limitEnabled) {
                String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                String defaultValue = PlaybackSpeeds.buildKey(today, 0.0);
                String prefMinutes = prefs.getString("LIMIT_PLAYBACK_MINUTES", defaultValue);
                String[] parts = prefMinutes.split("_");
                Double lastDuration = Double.valueOf(parts[1]);
                lastDuration += player.getDuration();
                prefs.edit().putString("LIMIT_PLAYBACK_MINUTES", PlaybackSpeeds.buildKey(today, lastDuration)).apply();
            }
            player.start();
            isStopped = false;
            registerNoisyReceiver();
            // The listener is told only after start, so it sees the state chosen by playTrack.
            notifyStateChanged();
        }
    }

    /**
     * Stops before releasing so the player goes through its stopped state. resetState runs again
     * at the end so the mode's fields are cleared even when no player existed.
     */
    private void stopPlayback() {
        if (player != null) {
            player.stop();
            resetState();
            releasePlayer();
            if ((listener != null) && (listener.get() != null)) {
                listener.get().onStopped();
            }
            unregisterNoisyReceiver();
            abandonFocus();
        }
        resetState();
    }

    private void unregisterNoisyReceiver() {
        if (receiverRegistered) {
            App.getInstance().unregisterReceiver(noisyReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Uses isPlayingMode, so a paused track still matches, unlike isSupplicationPlayingAt, which
     * needs real playback.
     */
    public boolean isSupplicationAt(int groupPosition, int itemPosition) {
        boolean positionsEqual = false;
        if (isPlayingMode(PlaybackMode.SUPPLICATION) && (currentPosition != null)) {
            positionsEqual = (currentPosition.group == groupPosition) && (currentPosition.item == itemPosition);
        }
        return positionsEqual;
    }

    public boolean isSupplicationGroupAt(int groupPosition) {
        boolean positionsEqual = false;
        if (isPlayingMode(PlaybackMode.SUPPLICATION) && (currentPosition != null)) {
            positionsEqual = currentPosition.group == groupPosition;
        }
        return positionsEqual;
    }

    /**
     * Called from onPrepared, and callable again by a recreated screen to rebind the bar and
     * restart the ticking task.
     */
    public void attachProgressBar() {
        if ((uiListener != null) && (uiListener.get() != null)) {
            attachSeekBar(uiListener.get().getSeekBar());
            uiListener.get().postProgressTask(createProgressTask(uiListener.get().getSeekBar()));
        }
    }

    /**
     * Unboxes the Integer only after the null check, so a missing row never throws.
     */
    public boolean isSupplicationListAt(int listPosition) {
        return isPlaying() && (currentMode == PlaybackMode.SUPPLICATION_LIST) && ((supplicationListIndex != null) && (supplicationListIndex == listPosition));
    }

    public boolean isModeActive(PlaybackMode mode) {
        return mode == currentMode && isPlaying();
    }

    public boolean isAyaAt(boolean completionMode, int listPosition) {
        return isPlaying() && (currentMode == PlaybackMode.AYA_LIST) && ((ayaListIndex != null) && (ayaListIndex == listPosition)) && ((ayaFlag != null) && (ayaFlag == completionMode));
    }

    public boolean isSupplicationPlayingAt(int groupPosition, int itemPosition) {
        boolean isSupplicationPlayingAt = false;
        if (isPlaying() && (currentMode == PlaybackMode.SUPPLICATION)) {
            isSupplicationPlayingAt = (currentPosition != null) && (currentPosition.group == groupPosition) && (currentPosition.item == itemPosition);
        }
        return isSupplicationPlayingAt;
    }

    /**
     * Matches only during the asynchronous prepare, so the row can show a loading state.
     */
    public boolean isSupplicationPreparingAt(int groupPosition, int itemPosition) {
        return isPreparing && (currentMode == PlaybackMode.SUPPLICATION) && ((currentPosition != null) && (currentPosition.group == groupPosition)) && (currentPosition.item == itemPosition);
    }

    /**
     * Unlike pausePlayback, this ignores the pausable flag and keeps audio focus and the noisy
     * receiver.
     */
    public void pauseIfMode(PlaybackMode s) {
        if (isModeActive(s)) {
            resumePosition = player.getCurrentPosition();
            player.pause();
            if ((listener != null) && (listener.get() != null)) {
                listener.get().onPausedAt(resumePosition);
            }
        }
    }

    /**
     * Stops another mode's track first. The new listener is set only after playTrack, so a release
     * inside playTrack still reports to the previous listener. The listener then hears
     * onTrackReady when preparing began, or onStopped otherwise.
     */
    public boolean playWithMode(int index, String[] urls, PlaybackMode mode, PlaybackListener callback) {
        if ((currentMode != mode) && (currentMode != null) && isPlayingMode(currentMode)) {
            stopPlayback();
        }
        currentMode = mode;
        boolean started = playTrack(true, index, urls);
        setListener(callback);
        if ((listener != null) && (listener.get() != null)) {
            if (started) {
                listener.get().onTrackReady();
            } else {
                listener.get().onStopped();
            }
        }
        return started;
    }

    /**
     * The aya flags are set after playList returns, even when it failed.
     */
    public Boolean playAyaList(boolean completionMode, int listPosition, String[] urls, int index, PlaybackListener listener) {
        Boolean result = playList(PlaybackMode.AYA_LIST, urls, index, listener);
        ayaFlag = completionMode;
        ayaListIndex = listPosition;
        return result;
    }

    public Boolean playSupplicationList(int listPosition, String[] urls, int index, PlaybackListener listener) {
        supplicationListIndex = listPosition;
        return playList(PlaybackMode.SUPPLICATION_LIST, urls, index, listener);
    }

    /**
     * itemPosition doubles as the index into urls.
     */
    public boolean playSupplication(int itemPosition, int groupPosition, String[] urls, PlaybackListener callback) {
        currentPosition = new PlaybackPosition();
        // itemPosition goes to item and groupPosition to group, and itemPosition is also the
        // url index.
        currentPosition.item = itemPosition;
        currentPosition.group = groupPosition;
        return playWithMode(itemPosition, urls, PlaybackMode.SUPPLICATION, callback);
    }

    public boolean isSupplicationPlaying(int groupPosition) {
        return isPlaying() && (currentMode == PlaybackMode.SUPPLICATION) && ((currentPosition != null) && (currentPosition.group == groupPosition));
    }

    public void setActivity(MainActivity2 activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Wraps to the first speed after the last: with five speeds, index 4 becomes 0. The stored
     * track info is replayed so the UI redraws with the new speed.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void cycleSpeed() {
        speedIndex = speedIndex == (PlaybackSpeeds.speedValues.length - 1) ? 0 : speedIndex + 1;
        prefs.edit().putInt("PREF_SPEED_PLAYBACK", speedIndex).apply();
        if (player != null) {
            applySpeed();
        }
        updateState(currentIndex, currentCount, currentTitle, currentExtra);
    }

    /**
     * Asks for focus even when nothing is resumed. Returns true only when this mode had a pause
     * point and playback restarted.
     */
    public boolean resumeIfMode(PlaybackMode m) {
        requestFocus();
        if ((currentMode == m) && (player != null) && (resumePosition != null)) {
            player.seekTo(resumePosition);
            player.start();
            resumePosition = null;
            if (hasAudioFocus && ((listener != null) && (listener.get() != null))) {
                listener.get().onResumed();
            }
            registerNoisyReceiver();
            return true;
        }
        return false;
    }

    public Integer getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Held weakly, so a listener that nothing else references stops getting callbacks.
     */
    public void setListener(PlaybackListener l) {
        listener = new WeakReference<>(l);
    }

    /**
     * With a listener present, that listener decides what plays next. Without one, the track is
     * stopped and released.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if ((listener != null) && (listener.get() != null)) {
            listener.get().onCompleted();
        } else {
            stopPlayback();
        }
    }

    /**
     * isStopped is cleared before attachProgressBar because both the seek bar setup and the
     * progress task check it. Speed is applied before startPlayback so playback begins at the
     * chosen speed.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if ((listener != null) && (listener.get() != null)) {
            listener.get().onPreparedReady();
        }
        isStopped = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            applySpeed();
        }
        attachProgressBar();
        startPlayback();
        isPreparing = false;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    /**
     * The UI is told first, then the values are stored for cycleSpeed and the getters.
     */
    public void updateState(Integer index, int count, String title, int ayaNumber) {
        if ((uiListener != null) && (uiListener.get() != null)) {
            uiListener.get().onTrackChanged(index, count, title, ayaNumber, speedIndex);
        }
        currentIndex = index;
        currentTitle = title;
        currentCount = count;
        currentExtra = ayaNumber;
    }

    public String getCurrentTitle() {
        return currentTitle;
    }

    public void setUiListener(ProgressListener l) {
        uiListener = new WeakReference<>(l);
    }

    /**
     * Must only be called while a player exists. It reads the player directly.
     */
    public int getPosition() {
        return player.getCurrentPosition();
    }

    public int getCurrentExtra() {
        return currentExtra;
    }

    public int getSpeedIndex() {
        return speedIndex;
    }

    public int getSupplicationPosition(int groupPosition) {
        if (isPlaying() && (currentMode == PlaybackMode.SUPPLICATION) && ((currentPosition != null) && (currentPosition.group == groupPosition))) {
            return currentPosition.item;
        }
        return -1;
    }

    /**
     * Like getSupplicationPosition but ignores whether anything plays, so a paused or stopped row
     * can still be found.
     */
    public int getSupplicationPositionIdle(int groupPosition) {
        if ((currentMode == PlaybackMode.SUPPLICATION) && ((currentPosition != null) && (currentPosition.group == groupPosition))) {
            return currentPosition.item;
        }
        return -1;
    }

    public boolean isSupplicationListIndex(int completedIndex) {
        return isPlayingMode(PlaybackMode.SUPPLICATION_LIST) && (supplicationListIndex != null) && (supplicationListIndex == completedIndex);
    }

    /**
     * A mode that is not active still has its player released, its listener told onStopped and its
     * fields reset. The result says only whether an active track was stopped.
     */
    public boolean stopIfMode(PlaybackMode s) {
        if (isModeActive(s)) {
            stopPlayback();
            return true;
        } else {
            releasePlayer();
            if ((listener != null) && (listener.get() != null)) {
                listener.get().onStopped();
            }
            resetState();
            return false;
        }
    }

    public boolean isPlayingMode(PlaybackMode mode) {
        return !isStopped && (player != null) && (mode == currentMode);
    }

    /**
     * A supplication list at row -1 is handed to the player service as a delete action, and a
     * single supplication in group -1 is stopped here.
     */
    public void deleteFromPlayer(Context context) {
        if (isSupplicationListIndex(-1)) {
            Intent intent = new Intent(context, PlayerService.class);
            intent.setAction("inc.youbo.playerservice.DELETE");
            context.startService(intent);
        } else if (isSupplicationGroupAt(-1)) {
            stopPlayback();
        }
    }

    public boolean isAyaPlaying(boolean completionMode, int listPosition) {
        return isPlayingMode(PlaybackMode.AYA_LIST) && (currentMode == PlaybackMode.AYA_LIST) && ((ayaListIndex != null) && (ayaListIndex == listPosition)) && ((ayaFlag != null) && (ayaFlag == completionMode));
    }

    /**
     * Each constant passes, in order: pausable, seekable, listed, showsTitle, downloadable and
     * resumable. SUPPLICATION sets all of them except listed and showsTitle.
     */
    public enum PlaybackMode {
        SUPPLICATION(true, true, false, false, true, true), SUPPLICATION_LIST(true, true, true, false, true, false), NAMES(true, false, true, false, false, false), TASBIH(false, true, false, false, true, false), AYA_LIST(true, true, true, true, true, false);
        boolean pausable;
        boolean seekable;
        boolean listed;
        boolean showsTitle;
        boolean downloadable;

        PlaybackMode(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f) {
            pausable = a;
            seekable = b;
            listed = c;
            showsTitle = d;
            downloadable = e;
            resumable = f;
        }

        boolean resumable;
    }

    /**
     * Group and item of the single supplication being played, compared by the position queries.
     */
    class PlaybackPosition {
        int group;
        int item;
    }

    /**
     * Implemented by the screen that shows the seek bar, the track info and the speed label.
     */
    public interface ProgressListener {
        void onTrackChanged(Integer index, int count, String title, int position, int speedIndex);
        void postProgressTask(Runnable task);

        SeekBar getSeekBar();
    }

    /**
     * Receives playback events for the screen that started the current track.
     */
    public interface PlaybackListener {
        void onPausedAt(int pausedAtPosition);
        void onTrackReady();
        void onResumed();
        void onPreparedReady();
        void onStateChanged(int playState);
        void onReleased();
        void onCompleted();
        void onStopped();
    }

    /**
     * Runs its listener when the audio output is about to become noisy (headphones unplugged).
     */
    static class NoisyAudioReceiver extends BroadcastReceiver {
        private Runnable onNoisyListener;

        void setOnNoisyListener(Runnable listener) {
            onNoisyListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the action so other broadcasts sent to this receiver are ignored.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && onNoisyListener != null) {
                onNoisyListener.run();
            }
        }
    }
}
