/*
 * Runs as a started Android service that plays a list of audio files (supplications or Quran ayas)
 * through the shared AudioPlayer and mirrors playback in a notification built from custom
 * RemoteViews. A FOREGROUND intent loads the list, its context and the saved repeat mode into
 * fields. startPlayback then asks the player to play and puts the service in the foreground with
 * either the player notification or an alert. Notification buttons send PLAY, NEXT, PREVIOUS,
 * REPEAT, STOP and DELETE intents back through onStartCommand, and these move currentIndex. The
 * PlaybackListener callbacks refresh the play/pause icon and push index, subtitle and repeat index
 * back to the player, and onCompleted uses the repeat mode to replay or advance. Every
 * notification here is posted under the same id, so the player, error and limit notifications
 * replace one another, and notificationState records which one is showing.
 */
package inc.com.youbo.invocationsquotidiennes.main.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.ayah.model.AyaLocation;
import app.ayah.model.AyaRange;
import app.settings.AppThemeOption;
import app.settings.SupplicationCategory;
import app.audio.player.AudioPlayer;
import app.util.LocaleManager;
import app.util.NotificationChannels;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.RangeAyaActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.SuratDetailActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.text.NumberFormat;

public class PlayerService extends Service implements AudioPlayer.PlaybackListener {
    /**
     * Repeat modes offered to ordinary rentavia and to the Quran. repeatIndex points into
     * whichever array is current, so it must stay below that array's length.
     */
    private static final RepeatMode[] repeatModesShort = new RepeatMode[]{
            RepeatMode.NONE,
            RepeatMode.TWICE,
            RepeatMode.THRICE,
            RepeatMode.INFINITE
    };
    /**
     * Adds DAILY to the short set; it is assigned to repeatModes only when the supplication
     * category is a daily completion.
     */
    private static final RepeatMode[] repeatModesAll = new RepeatMode[]{
            RepeatMode.NONE,
            RepeatMode.TWICE,
            RepeatMode.THRICE,
            RepeatMode.INFINITE,
            RepeatMode.DAILY
    };
    /**
     * Points at repeatModesShort or repeatModesAll; it is chosen on each FOREGROUND intent and
     * read by the repeat icon, onCompleted and the REPEAT cycling.
     */
    private RepeatMode[] repeatModes;
    /**
     * Read from the "QURAN_SECTION" int extra, default 1, and passed both to playAyaList and as
     * RANGE_PART_POS when the notification opens a range.
     */
    private int surahNumber;
    private String quranSection;
    /**
     * Ongoing player notification builder; it is rebuilt whenever notificationState is not 1, so
     * an alert never keeps it stale.
     */
    private NotificationCompat.Builder bigBuilder = null;
    private NotificationCompat.Builder alertBuilder = null;
    private NotificationManager notificationManager = null;
    private SharedPreferences preferences;
    private Resources resources;
    private RemoteViews bigRemoteViews;
    private RemoteViews smallRemoteViews;
    private String[] playerFiles;
    private int[] surahNumbers, ayaNumbers;
    /**
     * -1 before anything is shown, 1 for the player notification, 2 for the playback error alert,
     * 3 for the limit alert. Each show method rebuilds its builder only when the state differs
     * from its own value.
     */
    private int notificationState = -1;
    private boolean isArabicLocale;
    private String[] arabicSurahNames,
            transliteratedSurahNames;
    /**
     * 1 for supplications and 2 for the Quran; getListType maps 2 to AYA_LIST and every other
     * value to SUPPLICATION_LIST.
     */
    private int playerType;
    /**
     * currentIndex indexes playerFiles and, in parallel, surahNumbers, ayaNumbers and dailyCounts.
     * supplicationTitle holds a string resource id, and itemCount is the playerFiles length taken
     * at FOREGROUND time.
     */
    private int currentIndex = 0, supplicationTitle = 0, itemCount = 0;
    private int repeatIndex = 0;
    /**
     * Created lazily and cached. All use request code 0 but carry different actions, so each
     * resolves to its own PendingIntent and onStartCommand branch.
     */
    private PendingIntent previousIntent = null, nextIntent = null, playPauseIntent = null,
            stopIntent = null, repeatIntent = null, deleteIntent;
    /**
     * Resolved once in onCreate; zero means the attribute gave no resource and the button
     * backgrounds are left alone.
     */
    private int selectableBackgroundId = 0;
    private SupplicationCategory supplication;
    private int supplicationIndex = 0;
    /**
     * Per-item play counts for DAILY mode, loaded from an int array resource and indexed by
     * currentIndex.
     */
    private int[] dailyCounts = null;
    private int supplicationPlayerType = 0;
    private boolean isQuranCompletion = false;
    /**
     * Set only for a Quran completion whose intent carries COMPLETION_AYA_START; reset to null on
     * every FOREGROUND intent.
     */
    private CompletionRange completionRange = null;
    private boolean isDailyCompletion = false;
    /**
     * Plays left for the current item under TWICE, THRICE or DAILY; onCompleted decrements it and
     * replays until it reaches 1.
     */
    private int remainingRepeats = 0;
    /**
     * Text shown under the title and reported to AudioPlayer.updateState; onStopped sets it to
     * null.
     */
    private String subtitle = null;
    private NumberFormat numberFormat;

    /**
     * Posts a dismissible error alert under the player's notification id, which replaces the
     * player notification. With removeForeground it first stops the player for this list and
     * leaves the foreground, as when a skip fails mid-session. The alert is rebuilt only when it
     * is not already showing (state 2), so repeated failures do not post it again.
     */
    private void showPlaybackErrorNotification(boolean removeForeground) {
        if (removeForeground) {
            ensurePlaybackListHolded();
            stopForeground(true);
        }
        if (alertBuilder == null || notificationState != 2) {
            if (resources == null)
                resources = getResources();
            String contentText = getString(R.string.error_message_playback);
            alertBuilder = new NotificationCompat.Builder(this, NotificationChannels.getPlayerChannelId())
                    .setOnlyAlertOnce(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_icon_notif)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                    .setDeleteIntent(deleteIntent)
                    .setContentText(contentText);
            Intent closeIntent = new Intent(this, CancelServiceReceiver.class);
            closeIntent.putExtra("NOTIF_PLAYER_NAME",
                    12821);
            // Uses a request code distinct from the limit alert's, so the two close actions never
            // share one PendingIntent.
            PendingIntent deleteAlertIntent = PendingIntent.getBroadcast(this,
                    13046, closeIntent, 0);
            alertBuilder.addAction(R.drawable.ic_close_notif,
                    getString(R.string.dialog_preference_ok), deleteAlertIntent);
            initNotificationManager();
            notificationManager.notify(12821, alertBuilder.build());
            notificationState = 2;
        }
    }

    /**
     * Binds button intents into both remote views, makes sure an ongoing builder exists and picks
     * the activity a tap opens, then refreshes subtitle, icons and repeat count. It does not post
     * anything itself; startPlayback hands bigBuilder to startForeground. Because it ends with
     * updateRemainingRepeats, each call resets the repeat count of the current item.
     */
    private void showPlayerNotification() {
        if (selectableBackgroundId != 0) {
            bigRemoteViews.setInt(R.id.player_close, "setBackgroundResource", selectableBackgroundId);
            smallRemoteViews.setInt(R.id.player_close, "setBackgroundResource", selectableBackgroundId);
            bigRemoteViews.setInt(R.id.play_pause, "setBackgroundResource", selectableBackgroundId);
            smallRemoteViews.setInt(R.id.play_pause, "setBackgroundResource", selectableBackgroundId);
            bigRemoteViews.setInt(R.id.previous_track, "setBackgroundResource", selectableBackgroundId);
            bigRemoteViews.setInt(R.id.next_track, "setBackgroundResource", selectableBackgroundId);
            bigRemoteViews.setInt(R.id.repeat_track, "setBackgroundResource", selectableBackgroundId);
        }
        // Each intent targets this service with its own action, so a button press comes back
        // through onStartCommand.
        if (repeatIntent == null) {
            Intent notifIntent = new Intent(this, PlayerService.class);
            notifIntent.setAction("inc.youbo.playerservice.REPEAT");
            repeatIntent = PendingIntent.getService(this, 0, notifIntent, 0);
        }
        bigRemoteViews.setOnClickPendingIntent(R.id.repeat_track, repeatIntent);
        if (previousIntent == null) {
            Intent notifIntent = new Intent(this, PlayerService.class);
            notifIntent.setAction("inc.youbo.playerservice.PREVIOUS");
            previousIntent = PendingIntent.getService(this, 0, notifIntent, 0);
        }
        bigRemoteViews.setOnClickPendingIntent(R.id.previous_track, previousIntent);
        if (playPauseIntent == null) {
            Intent notifIntent = new Intent(this, PlayerService.class);
            notifIntent.setAction("inc.youbo.playerservice.PLAY");
            playPauseIntent = PendingIntent.getService(this, 0, notifIntent, 0);
        }
        bigRemoteViews.setOnClickPendingIntent(R.id.play_pause, playPauseIntent);
        smallRemoteViews.setOnClickPendingIntent(R.id.play_pause, playPauseIntent);
        if (nextIntent == null) {
            Intent notifIntent = new Intent(this, PlayerService.class);
            notifIntent.setAction("inc.youbo.playerservice.NEXT");
            nextIntent = PendingIntent.getService(this, 0, notifIntent, 0);
        }
        bigRemoteViews.setOnClickPendingIntent(R.id.next_track, nextIntent);
        if (stopIntent == null) {
            Intent notifIntent = new Intent(this, PlayerService.class);
            notifIntent.setAction("inc.youbo.playerservice.STOP");
            stopIntent = PendingIntent.getService(this, 0, notifIntent, 0);
        }
        bigRemoteViews.setOnClickPendingIntent(R.id.player_close, stopIntent);
        smallRemoteViews.setOnClickPendingIntent(R.id.player_close, stopIntent);
        initNotificationManager();
        NotificationChannels.createPlayerChannel(this, notificationManager);
        // When an alert is showing (state 2 or 3), a fresh ongoing builder replaces it instead of
        // reusing the old one.
        if (bigBuilder == null || notificationState != 1) {
            bigBuilder = new NotificationCompat.Builder(this, NotificationChannels.getPlayerChannelId())
                    .setOnlyAlertOnce(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_icon_notif)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setCustomBigContentView(bigRemoteViews);
            notificationState = 1;
        }
        Intent activityIntent;
        // Supplications open MainActivity, with either the category and index or a favorites flag
        // when no category was passed.
        if (playerType == 1) {
            // suplication
            activityIntent = new Intent(this, MainActivity.class);
            if (supplication != null) {
                // communs
                activityIntent.putExtra(
                        "SUPPLICATION_NOTIF_NAME", supplication);
                activityIntent.putExtra(
                        "SUPPLICATION_NOTIF_INDEX", supplicationIndex);
            } else {
                // favorites
                activityIntent.putExtra("FAV_SUPPLICATION_NOTIF_NAME", true);
            }
        } else {
            // coran
            if (isQuranCompletion) {
                // reprise le terminé
                if (completionRange != null) {
                    activityIntent = new Intent(this, RangeAyaActivity.class);
                    // on passe les infos une par une
                    activityIntent.putExtra("RANGE_AYA_BEGIN", completionRange.ayaStart);
                    activityIntent.putExtra("RANGE_SURAT_BEGIN", completionRange.surahStart);
                    activityIntent.putExtra("RANGE_AYA_END", completionRange.ayaEnd);
                    activityIntent.putExtra("RANGE_SURAT_END", completionRange.surahEnd);
                    activityIntent.putExtra("RANGE_PART_POS", surahNumber);
                    // essaie de se souvenir de la dernier aya lut
                    String lastReadString = preferences.getString(getString(R.string.key_quran_completion_last_aya), null);
                    if (lastReadString != null) {
                        String[] components = lastReadString.split("_");
                        activityIntent.putExtra("RANGE_LAST_READ_AYA", Integer.parseInt(components[0]));
                    }
                } else {
                    // retour
                    activityIntent = new Intent(this, MainActivity.class);
                }
            } else {
                // sourate
                activityIntent = new Intent(this, SuratDetailActivity.class);
                activityIntent.putExtra("DETAIL_SURAT_NUMBER",
                        surahNumber);
            }
        }
        // A service is not an activity, so starting one needs NEW_TASK; CLEAR_TOP brings back an
        // existing instance instead of stacking a new one.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier list that used the same request
        // code.
        PendingIntent pendingActivityIntent = PendingIntent.getActivity(this,
                554210,
                activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        bigRemoteViews.setOnClickPendingIntent(R.id.player_container, pendingActivityIntent);
        smallRemoteViews.setOnClickPendingIntent(R.id.player_container, pendingActivityIntent);
        // The subtitle text must be computed before it is pushed into the views.
        updateSubtitleText();
        updateSubtitleView(false);
        updatePlayPauseButton(false);
        updateNotificationViews();
        updateRepeatButton(false);
        updateRemainingRepeats();
    }

    /**
     * Stops the shared player through stopIfMode with this service's list type.
     */
    private void ensurePlaybackListHolded() {
        AudioPlayer.getInstance(this).stopIfMode(getListType());
    }

    /**
     * Reattaches the current remote views, because initRemoteViews may have replaced the objects
     * the builder was holding.
     */
    private void updateNotificationViews() {
        if (bigBuilder != null) {
            bigBuilder.setCustomBigContentView(bigRemoteViews)
                    .setCustomContentView(smallRemoteViews)
                    .setContent(bigRemoteViews);
        }
    }

    /**
     * Resets the plays left for the item at currentIndex. For example, DAILY with dailyCounts {3,
     * 1} at index 0 gives 3. NONE and INFINITE give 0 because onCompleted handles them without
     * counting.
     */
    private void updateRemainingRepeats() {
        if (RepeatMode.DAILY.equals(repeatModes[repeatIndex])) {
            setRemainingRepeats(dailyCounts != null ? dailyCounts[currentIndex] : 0);
        } else if (RepeatMode.TWICE.equals(repeatModes[repeatIndex])) {
            setRemainingRepeats(2);
        } else if (RepeatMode.THRICE.equals(repeatModes[repeatIndex])) {
            setRemainingRepeats(3);
        } else {
            setRemainingRepeats(0);
        }
    }

    /**
     * Posts the player builder under the shared id; ensureNotificationBuilder covers callbacks
     * that arrive before showPlayerNotification has built one.
     */
    private void refreshNotification() {
        initNotificationManager();
        ensureNotificationBuilder();
        notificationManager.notify(12821, bigBuilder.build());
    }

    /**
     * Asks the player whether this list is active and shows pause while playing and play
     * otherwise. Missing views are recreated with the theme applied first.
     */
    private void updatePlayPauseButton(boolean needRefresh) {
        if (bigRemoteViews == null)
            initRemoteViews();
        boolean isPlaying = isPlaying();
        bigRemoteViews.setImageViewResource(R.id.play_pause,
                isPlaying ? R.drawable.ic_pause : R.drawable.ic_play_arrow);
        smallRemoteViews.setImageViewResource(R.id.play_pause,
                !isPlaying ? R.drawable.ic_play_arrow : R.drawable.ic_pause);
        if (needRefresh) {
            updateNotificationViews();
            refreshNotification();
        }
    }

    /**
     * Maps the current repeat mode to its icon; the last branch is a fallback that no listed mode
     * reaches.
     */
    private void updateRepeatButton(boolean needRefresh) {
        RepeatMode repeatMode = repeatModes[repeatIndex];
        bigRemoteViews.setImageViewResource(R.id.repeat_track,
                repeatMode.equals(RepeatMode.NONE) ? R.drawable.baseline_repeat_disabled :
                repeatMode.equals(RepeatMode.INFINITE) ? R.drawable.ic_repeat_inifinite_white_24 :
                repeatMode.equals(RepeatMode.DAILY)? R.drawable.ic_repeat_counter_white_24 :
                repeatMode.equals(RepeatMode.TWICE)? R.drawable.ic_repeat_two_white_24 :
                repeatMode.equals(RepeatMode.THRICE)? R.drawable.ic_repeat_three_white_24 :
                        R.drawable.baseline_repeat_white_24);
        if (needRefresh) {
            updateNotificationViews();
            refreshNotification();
        }
    }

    private void updateSubtitleView(boolean needRefresh) {
        bigRemoteViews.setTextViewText(R.id.player_subtitle, subtitle);
        smallRemoteViews.setTextViewText(R.id.player_subtitle, subtitle);
        if (needRefresh) {
            updateNotificationViews();
            refreshNotification();
        }
    }

    /**
     * Supplication subtitles are the title alone for one item, or the title with a 1-based
     * position, so index 1 of 3 shows "2" and "3". surahNumbers are 1-based, hence the minus one
     * to index the name arrays. An aya number of 0 shows the surah name only. The subtitle stays
     * empty when itemCount is 0.
     */
    private void updateSubtitleText() {
        subtitle = "";
        if (itemCount != 0)
            if (playerType == 1) {
                subtitle = itemCount == 1
                        ? resources.getString(supplicationTitle)
                        : String.format(resources.getString(R.string.detail_supplication_title_format),
                        resources.getString(supplicationTitle), numberFormat.format(currentIndex + 1),
                        numberFormat.format(itemCount));

            } else {
                int index = surahNumbers[currentIndex] - 1;
                int ayaNumber = ayaNumbers[currentIndex];
                String suratName = isArabicLocale ? arabicSurahNames[index] : transliteratedSurahNames[index];
                subtitle = ayaNumber == 0 ? suratName
                        : String.format(resources.getString(R.string.surat_aya_placeholder),
                        suratName, numberFormat.format(ayaNumber));
            }
    }

    private AudioPlayer.PlaybackMode getListType() {
        return playerType == 2
                ? AudioPlayer.PlaybackMode.AYA_LIST : AudioPlayer.PlaybackMode.SUPPLICATION_LIST;
    }

    /**
     * Creates the builder only when none exists and leaves notificationState untouched, unlike
     * showPlayerNotification.
     */
    private void ensureNotificationBuilder() {
        if (bigBuilder == null) {
            bigBuilder = new NotificationCompat.Builder(
                    this, NotificationChannels.getPlayerChannelId())
                    .setOnlyAlertOnce(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_icon_notif)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setCustomBigContentView(bigRemoteViews);
        }
    }

    /**
     * Creates views only when missing and keeps existing ones with their click bindings, whereas
     * initRemoteViews always starts fresh.
     */
    private void ensureRemoteViews() {
        if (bigRemoteViews == null) {
            bigRemoteViews = new RemoteViews(getPackageName(),
                    R.layout.player_notification_layout);
            smallRemoteViews = new RemoteViews(getPackageName(),
                    R.layout.player_notification_small_layout);
        }
    }

    /**
     * getPlaybackStatus returns null on error, false when the limit is reached and true when
     * playing. In both failure cases the alert is made the foreground notification, the player is
     * stopped, and stopForeground(false) leaves the alert on screen.
     */
    private void startPlayback() {
        initRemoteViews();
        Boolean playState = getPlaybackStatus();
        if (playState == null) {
            showPlaybackErrorNotification(false);
            startForeground(12821, alertBuilder.build());
            ensurePlaybackListHolded();
            stopForeground(false);
        } else if (playState){
            showPlayerNotification();
            startForeground(12821, bigBuilder.build());
        } else {
            showLimitNotification(false);
            startForeground(12821, alertBuilder.build());
            ensurePlaybackListHolded();
            stopForeground(false);
        }
    }

    /**
     * Always replaces both views and drops earlier click bindings, so showPlayerNotification must
     * rebind them. It also loads the preferences and resources that applyTheme needs.
     */
    private void initRemoteViews() {
        bigRemoteViews = new RemoteViews(getPackageName(),
                R.layout.player_notification_layout);
        smallRemoteViews = new RemoteViews(getPackageName(),
                R.layout.player_notification_small_layout);
        if (preferences == null)
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (resources == null)
            resources = getResources();
        applyTheme();
    }

    private void initNotificationManager() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Does one-time setup: a locale number format for digits, the Arabic check that picks the
     * surah name set, both name arrays, and the DELETE intent attached to alerts. The borderless
     * ripple background is used from API 21 and the plain one below it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        numberFormat = NumberFormat.getInstance();
        isArabicLocale = TextUtils.equals(LocaleManager.getInstance(this).getSystemLanguage(),
                "ar");
        arabicSurahNames = getResources().getStringArray(R.array.surat_arabic_names);
        transliteratedSurahNames = getResources().getStringArray(R.array.surat_transliterations);
        Intent deleteServiceIntent = new Intent(this, PlayerService.class);
        deleteServiceIntent.setAction("inc.youbo.playerservice.DELETE");
        deleteIntent = PendingIntent.getService(this, 0,
                deleteServiceIntent, 0);
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(Build.VERSION.SDK_INT >= 21 ?
                        android.R.attr.selectableItemBackgroundBorderless :
                        android.R.attr.selectableItemBackground,
                outValue, true);
        selectableBackgroundId = outValue.resourceId;
    }

    /**
     * Returns null, so the service can only be started and never bound.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();

    }

    /**
     * Dispatches on the intent action. START_STICKY lets the system restart the service with a
     * null intent, which the null check turns into a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A new list resets completion state and the repeat index. Playback only starts when
            // PLAYER_FILES is present and the type is 1 or 2.
            if ("inc.youbo.playerservice.FOREGROUND".equals(intent.getAction())) {
                completionRange = null;
                isDailyCompletion = false;
                if (preferences == null)
                    preferences = PreferenceManager.getDefaultSharedPreferences(this);
                repeatIndex = 0;
                if (intent.hasExtra("PLAYER_FILES")) {
                    playerFiles = intent.getStringArrayExtra("PLAYER_FILES");
                    itemCount = playerFiles == null ? 0 : playerFiles.length;
                    playerType = intent.getIntExtra("PLAYER_TYPE",
                            1);
                    if (playerType == 1) {
                        // suplication
                        supplicationPlayerType = intent.getIntExtra("SUPP_PLAYER_TYPE", 0);
                        supplicationTitle = intent.getIntExtra("SUPP_PLAYER_TITLE", 0);
                        supplication = (SupplicationCategory) intent.getSerializableExtra("SUPP_PLAYER_SUPPLICATION");
                        repeatModes = repeatModesShort;
                        // Without a category the repeat index stays 0 and the short mode set is
                        // used.
                        if (supplication != null) {
                            // Only the first item decides whether the whole category is a daily
                            // completion. For an AyaRange, its aya end is a resource id of the
                            // daily count array.
                            AyaLocation location = supplication.getItem(0);
                            if (location instanceof AyaRange) {
                                isDailyCompletion = true;
                                // Three preference keys keep separate repeat choices for daily
                                // completions, ordinary supplications and the Quran; the REPEAT
                                // branch writes back to the same key.
                                repeatIndex = preferences.getInt("PREF_REPEAT_DAILY_RENTAVIA", 0);
                                int pageArrayRes = ((AyaRange) location).getAyaEnd();
                                if (resources == null)
                                    resources = getResources();
                                dailyCounts = resources.getIntArray(pageArrayRes);
                                repeatModes = repeatModesAll;
                            } else {
                                // courant
                                repeatIndex = preferences.getInt("PREF_REPEAT_RENTAVIA", 0);
                            }
                        }
                        supplicationIndex = intent.getIntExtra("SUPP_PLAYER_INDEX", 0);
                        // Supplication lists always start at the first item, while Quran lists
                        // start at QURAN_INDEX.
                        currentIndex = 0;
                        startPlayback();
                    } else if (playerType == 2) {
                        // coran
                        repeatIndex = preferences.getInt("PREF_REPEAT_QURAN", 0);
                        isQuranCompletion = intent.getBooleanExtra("QURAN_COMPLETION", false);
                        surahNumber = intent.getIntExtra("QURAN_SECTION", 1);
                        quranSection = intent.getStringExtra("QURAN_SECTION");
                        currentIndex = intent.getIntExtra("QURAN_INDEX", 0);
                        surahNumbers = intent.getIntArrayExtra("QURAN_SURAHS");
                        ayaNumbers = intent.getIntArrayExtra("QURAN_AYAS");
                        if (isQuranCompletion && intent.hasExtra("COMPLETION_AYA_START")) {
                            completionRange = new CompletionRange();
                            completionRange.surahStart = intent.getIntExtra("COMPLETION_SURAH_START", 1);
                            completionRange.surahEnd = intent.getIntExtra("COMPLETION_SURAH_END", 1);
                            completionRange.ayaStart = intent.getIntExtra("COMPLETION_AYA_START", 1);
                            completionRange.ayaEnd = intent.getIntExtra("COMPLETION_AYA_END", 1);
                        }
                        repeatModes = repeatModesShort;
                        startPlayback();
                    }
                }
            } else if ("inc.youbo.playerservice.STOP".equals(intent.getAction())) {
                // Stops the player, removes the notification and ends the service.
                ensurePlaybackListHolded();
                stopForeground(true);
                stopSelf();
            } else if ("inc.youbo.playerservice.PLAY".equals(intent.getAction())) {
                // If the player is no longer in this list's mode, the current item is started
                // again through checkPlaybackState; otherwise play and pause toggle.
                if (!AudioPlayer.getInstance(this).isPlayingMode(getListType()))
                    checkPlaybackState();
                else if (isPlaying())
                    pausePlayback();
                else
                    resumeOrPlay();
            } else if ("inc.youbo.playerservice.NEXT".equals(intent.getAction())) {
                // Passing true wraps from the last item to the first; the repeat count is then
                // reset for the new item.
                playNext(true);
                updateRemainingRepeats();
            } else if ("inc.youbo.playerservice.PREVIOUS".equals(intent.getAction())) {
                // Wraps from the first item to the last, then resets the repeat count for the new
                // item.
                playPrevious();
                updateRemainingRepeats();
            } else if ("inc.youbo.playerservice.DELETE".equals(intent.getAction())) {
                // Reached when an alert carrying deleteIntent is swiped away.
                ensurePlaybackListHolded();
                stopSelf();
            } else if ("inc.youbo.playerservice.REPEAT".equals(intent.getAction())) {
                // Cycles through the current mode array, for example 3 → 4 (DAILY) → 0 with all
                // five modes, or 3 → 0 with the short four.
                repeatIndex = repeatIndex == repeatModes.length - 1 ? 0 : repeatIndex + 1;
                String pref = playerType == 1
                        ? isDailyCompletion
                        ? "PREF_REPEAT_DAILY_RENTAVIA"
                        : "PREF_REPEAT_RENTAVIA"
                        : "PREF_REPEAT_QURAN";
                preferences.edit().putInt(pref, repeatIndex).apply();
                updateRepeatButton(true);
                updateRemainingRepeats();
                // Reports the new repeat index to the player together with the current position
                // and subtitle.
                AudioPlayer.getInstance(this).updateState(currentIndex,
                        playerFiles != null ? playerFiles.length : 0, subtitle, repeatIndex);
            }
        }
        return START_STICKY;
    }

    /**
     * Intentionally empty; this service only reacts to the pause, state, resume, stop and
     * completion callbacks.
     */
    @Override
    public void onTrackReady() {

    }

    @Override
    public void onPreparedReady() {

    }

    @Override
    public void onReleased() {

    }

    /**
     * Each of these callbacks refreshes the play/pause icon and reports position, count, subtitle
     * and repeat index to the player.
     */
    @Override
    public void onPausedAt(int progress) {
        updatePlayPauseButton(true);
        AudioPlayer.getInstance(this)
                .updateState(currentIndex, playerFiles != null ? playerFiles.length : 0,
                        subtitle, repeatIndex);
    }

    @Override
    public void onStateChanged(int position) {
        updatePlayPauseButton(true);
        AudioPlayer.getInstance(this)
                .updateState(currentIndex, playerFiles != null ? playerFiles.length : 0,
                        subtitle, repeatIndex);
    }

    @Override
    public void onResumed() {
        updatePlayPauseButton(true);
        AudioPlayer.getInstance(this)
                .updateState(currentIndex, playerFiles != null ? playerFiles.length : 0,
                        subtitle, repeatIndex);
    }

    @Override
    public void onStopped() {
        // Clears the subtitle and reports a null index, so the player keeps no position for this
        // list.
        updatePlayPauseButton(true);
        subtitle = null;
        AudioPlayer.getInstance(this)
                .updateState(null, 0, subtitle, repeatIndex);
    }

    /**
     * Quran entries with aya number 0 skip the repeat logic and advance. Under THRICE the count
     * starts at 3: plays end with 3 > 1 and 2 > 1 (replay twice), then at 1 it advances, giving
     * three plays in total. A DAILY count of 0 or 1 advances at once.
     */
    @Override
    public void onCompleted() {
        if (!isAyaAvailable()) {
            playNext(false);
            updateRemainingRepeats();
            return;
        }
        RepeatMode repeatMode = repeatModes[repeatIndex];
        if (RepeatMode.INFINITE.equals(repeatMode)) {
            replayCurrent();
            setRemainingRepeats(0);
        } else if (RepeatMode.NONE.equals(repeatMode)) {
            // Advancing with false stops the player at the end of the list instead of wrapping.
            playNext(false);
            setRemainingRepeats(0);
        } else if (remainingRepeats > 1) {
            setRemainingRepeats(remainingRepeats - 1);
            replayCurrent();
        } else {
            playNext(false);
            updateRemainingRepeats();
        }
    }

    /**
     * Mirrors the error alert but uses state 3 and formats 120 into the message. Cancel broadcasts
     * to CancelServiceReceiver; OK opens MainActivity with the REWARDED_VID_FROM_NOTIFICATION
     * extra.
     */
    private void showLimitNotification(boolean removeForeground) {
        if (removeForeground) {
            ensurePlaybackListHolded();
            stopForeground(true);
        }
        if (alertBuilder == null || notificationState != 3) {
            if (resources == null)
                resources = getResources();
            String contentText = String.format(
                    getString(R.string.error_message_limit_playback_reached),
                    numberFormat.format(120L));
            alertBuilder = new NotificationCompat.Builder(this, NotificationChannels.getPlayerChannelId())
                    .setOnlyAlertOnce(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_icon_notif)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                    .setDeleteIntent(deleteIntent)
                    .setContentText(contentText);
            Intent closeIntent = new Intent(this, CancelServiceReceiver.class);
            closeIntent.putExtra("NOTIF_PLAYER_NAME",
                    12821);
            PendingIntent deleteAlertIntent = PendingIntent.getBroadcast(this,
                    13146, closeIntent, 0);
            alertBuilder.addAction(R.drawable.ic_close_notif,
                    getString(R.string.dialog_preference_cancel), deleteAlertIntent);
            Intent watchAdIntent = new Intent(this, MainActivity.class);
            watchAdIntent.putExtra("REWARDED_VID_FROM_NOTIFICATION", true);
            PendingIntent actionIntent = PendingIntent.getActivity(this,
                    13246,
                    watchAdIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alertBuilder.addAction(R.drawable.ic_done_notif,
                    getString(R.string.dialog_preference_ok), actionIntent);
            initNotificationManager();
            notificationManager.notify(12821, alertBuilder.build());
            notificationState = 3;
        }
    }

    // utilitaires génériques

    private boolean isAyaAvailable() {
        // Always true for supplications; for the Quran it is false when the current aya number is
        // 0.
        return playerType != 2 || (ayaNumbers[currentIndex] != 0);
    }

    private boolean isPlaying() {
        return AudioPlayer
                .getInstance(this)
                .isModeActive(getListType());
    }

    private void pausePlayback() {
        AudioPlayer.getInstance(this).pauseIfMode(getListType());
    }

    /**
     * The flag decides what happens at the last item: true wraps to index 0, false stops the
     * player and returns false. currentIndex stays moved even when playback then fails. A null
     * playerFiles does nothing and returns true.
     */
    private boolean playNext(boolean removeForeground) {
        if (playerFiles != null) {
            if (currentIndex == (playerFiles.length - 1))
                if (removeForeground)
                    currentIndex = 0;
                else {
                    ensurePlaybackListHolded();
                    return false;
                }
            else currentIndex += 1;
            updateSubtitleText();
            Boolean playState = checkPlaybackState();
            if (playState == null || !playState) {
                // A null result means an error, so the player is stopped; checkPlaybackState has
                // already shown the matching alert.
                if (playState == null)
                    ensurePlaybackListHolded();
                return false;
            }
            updateSubtitleView(true);
        }
        return true;
    }

    /**
     * Plays the item at currentIndex in the mode matching playerType, with this service as the
     * listener, and returns the player's three-state result.
     */
    private Boolean getPlaybackStatus() {
        if (getListType().equals(AudioPlayer.PlaybackMode.SUPPLICATION_LIST)) {
            return AudioPlayer.getInstance(this)
                    .playSupplicationList(
                            supplicationPlayerType,
                            playerFiles,
                            currentIndex,
                            this);
        } else {
            return AudioPlayer.getInstance(this)
                    .playAyaList(
                            isQuranCompletion,
                            surahNumber,
                            playerFiles,
                            currentIndex,
                            this);
        }
    }

    /**
     * Turns a failed start into the matching alert and leaves the foreground; the result is passed
     * on for callers that branch on it.
     */
    private Boolean checkPlaybackState() {
        Boolean playState = getPlaybackStatus();
        if (playState == null)
            showPlaybackErrorNotification(true);
        else if (!playState)
            showLimitNotification(true);
        return playState;
    }

    /**
     * Wraps backwards, so index 0 of a 4-item list goes to 3. A failed start returns false, with
     * the alert already shown.
     */
    private boolean playPrevious() {
        if (playerFiles != null) {
            if (currentIndex == 0)
                currentIndex = playerFiles.length - 1;
            else currentIndex -= 1;
            updateSubtitleText();
            Boolean playState = checkPlaybackState();
            if (playState == null || !playState)
                return false;
            updateSubtitleView(true);
        }
        return true;
    }

    /**
     * Starts the item at the unchanged currentIndex again; a failure only shows up as an alert.
     */
    private void replayCurrent() {
        if (playerFiles != null) {
            checkPlaybackState();
        }
    }

    /**
     * Uses the stored theme name, or the default theme name, which it also saves. Night mode
     * always takes the dark primary color, and an unknown theme falls back to THEME_3. The remote
     * views must already exist.
     */
    private void applyTheme() {
        if (preferences == null)
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (resources == null)
            resources = getResources();
        String currentThemeName = preferences.getString(getString(R.string.key_themes_screen), null);
        if (TextUtils.isEmpty(currentThemeName)) {
            currentThemeName = resources.getString(R.string.value_default_theme);
            preferences.edit().putString(resources.getString(R.string.key_themes_screen), currentThemeName)
                    .apply();
        }
        // Masking keeps only the night bits, so other uiMode flags do not affect the comparison.
        int mode = resources.getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        int primaryColor;
        if (mode == Configuration.UI_MODE_NIGHT_YES) {
            primaryColor = ContextCompat.getColor(this, R.color.primaryColorD);
        } else {
            AppThemeOption appTheme = AppThemeOption.fromName(currentThemeName, resources);
            primaryColor = ContextCompat.getColor(this,
                    appTheme != null ? appTheme.getPrimaryColorRes() : AppThemeOption.THEME_3.getPrimaryColorRes());
        }
        bigRemoteViews.setTextViewText(R.id.player_title, resources.getString(R.string.app_name));
        bigRemoteViews.setInt(R.id.notification_container, "setBackgroundColor", primaryColor);
        smallRemoteViews.setTextViewText(R.id.player_title, resources.getString(R.string.app_name));
        smallRemoteViews.setInt(R.id.notification_container, "setBackgroundColor", primaryColor);
    }

    /**
     * When there is nothing paused to resume in this mode, the item at currentIndex is started
     * from the beginning.
     */
    private void resumeOrPlay() {
        if (!AudioPlayer.getInstance(this).resumeIfMode(getListType()))
            checkPlaybackState();
    }

    private void setRemainingRepeats(int repeatCount) {
        this.remainingRepeats = repeatCount;
    }

    /**
     * Keeps the existing views and their bindings, reapplies the theme color, and reposts with a
     * recomputed subtitle.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (preferences == null)
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ensureRemoteViews();
        applyTheme();
        updateSubtitleText();
        updateSubtitleView(true);
    }

    /**
     * Bounds of a Quran completion range, sent one by one as RANGE_* extras when the notification
     * opens RangeAyaActivity.
     */
    static class CompletionRange {
        int surahStart,
                surahEnd,
                ayaStart,
                ayaEnd;
    }

    /**
     * Preferences store an index into the mode arrays, not this enum's ordinal, so reordering
     * those arrays changes what a saved index means.
     */
    enum RepeatMode {
        NONE,
        TWICE,
        THRICE,
        INFINITE,
        DAILY
    }
}
