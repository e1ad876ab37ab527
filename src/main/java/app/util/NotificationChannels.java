/*
 * Creates the app's notification channels on API 26 and above and exposes their ids for posting
 * notifications. Each public create method builds its channel only when no channel with that id
 * exists yet, because an existing channel keeps its sound, importance and vibration once created.
 * The public methods go through createQuietChannel, createRingtoneChannel or createUriChannel, or
 * call buildChannel directly, and buildChannel applies the settings to a new NotificationChannel.
 * Prayer channel ids embed a version number, so a different version yields a separate channel, and
 * deletePrayerChannels removes channels by id.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;

import inc.com.youbo.invocationsquotidiennes.pro.R;

public class NotificationChannels {
    /**
     * Preference keys holding a stored channel version per prayer; their order in channelPrefKeys
     * maps prayer ids 0 to 5.
     */
    private static final String PREF_FAJR_CHANNEL = "FAJR_CHANNEL_PREF";
    private static final String PREF_SHURUQ_CHANNEL = "SHURUQ_CHANNEL_PREF";
    private static final String PREF_DUHR_CHANNEL = "DUHR_CHANNEL_PREF";
    private static final String PREF_ASR_CHANNEL = "ASR_CHANNEL_PREF";
    private static final String PREF_MAGHRIB_CHANNEL = "MAGHRIB_CHANNEL_PREF";
    private static final String PREF_ISHA_CHANNEL = "ISHA_CHANNEL_PREF";

    /**
     * Fixed channel ids; changing one makes Android treat it as a new channel and leaves the old
     * one in place.
     */
    private static final String NOTIFICATION_CHANNEL_ID_DOWNLOAD = "dailysupps.DOOWNLOAD";
    private static final String NOTIFICATION_CHANNEL_ID_EVENT = "dailysupps.EVENT";
    private static final String NOTIFICATION_CHANNEL_ID_NOTE = "dailysupps.NOTE";
    private static final String NOTIFICATION_CHANNEL_ID_OTHER = "dailysupps.OTHER";
    private static final String NOTIFICATION_CHANNEL_ID_PLAYER = "dailysupps.PLAYER";
    private static final String NOTIFICATION_CHANNEL_ID_QURANCOMPLETION = "dailysupps.QURAN_COMPLETION";
    private static final String NOTIFICATION_CHANNEL_ID_SUPP = "dailysupps.SUPP";

    /**
     * Indexed by prayerId in getChannelPref, so prayer ids outside 0..5 throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] channelPrefKeys = new String[]
            {
                    PREF_FAJR_CHANNEL,
                    PREF_SHURUQ_CHANNEL,
                    PREF_DUHR_CHANNEL,
                    PREF_ASR_CHANNEL,
                    PREF_MAGHRIB_CHANNEL,
                    PREF_ISHA_CHANNEL
            };

    /**
     * The download channel is quiet: low importance, no sound, no vibration, lights on; its name
     * reuses the settings_others string, and it has no description.
     */
    public static void createDownloadChannel(Context context, NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Skipping an existing channel makes repeated calls cheap and leaves any user changes
            // in place.
            if (null == notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID_DOWNLOAD)) {
                Resources resources = context.getResources();
                NotificationChannel channel = createQuietChannel(NOTIFICATION_CHANNEL_ID_DOWNLOAD,
                        resources.getString(R.string.settings_others),
                        null);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public static void createEventChannel(Context context, NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (null == notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID_EVENT)) {
                Resources resources = context.getResources();
                // Default importance with the default notification sound, vibration and lights;
                // secret visibility hides it on a secure lock screen.
                NotificationChannel channel = createRingtoneChannel(NOTIFICATION_CHANNEL_ID_EVENT,
                        resources.getString(R.string.action_holidays),
                        resources.getString(R.string.category_events_notifications),
                        NotificationManager.IMPORTANCE_DEFAULT,
                        Notification.VISIBILITY_SECRET);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public static void createNoteChannel(Context context, NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (null == notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID_NOTE)) {
                Resources resources = context.getResources();
                NotificationChannel channel = createRingtoneChannel(NOTIFICATION_CHANNEL_ID_NOTE,
                        resources.getString(R.string.help_notes_title),
                        resources.getString(R.string.notes_reminder_notification_title),
                        NotificationManager.IMPORTANCE_DEFAULT,
                        Notification.VISIBILITY_SECRET);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @TargetApi(26)
    private static NotificationChannel createQuietChannel(
            @NonNull String channelID,
            @NonNull String channelName,
            String description) {
        // Low importance with a null sound URI, so buildChannel mutes it, and vibration off.
        return buildChannel(channelID, channelName, description, NotificationManager.IMPORTANCE_LOW, Color.WHITE, null, false, true);
    }

    @TargetApi(26)
    private static NotificationChannel createRingtoneChannel(
            @NonNull String channelID,
            @NonNull String channelName,
            String description,
            int importance,
            int lockScreenVisibility) {

        // Uses the system default notification sound as it is when the channel is built.
        return createUriChannel(channelID, channelName, description, importance, lockScreenVisibility,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    }

    @TargetApi(26)
    private static NotificationChannel createUriChannel(
            @NonNull String channelID,
            @NonNull String channelName,
            String description,
            int importance,
            int lockScreenVisibility,
            Uri mediaUri) {

        // Vibration and lights are both enabled; a null mediaUri leaves the channel silent.
        return buildChannel(channelID, channelName, description, importance, lockScreenVisibility, mediaUri, true, true);
    }

    @TargetApi(26)
    private static NotificationChannel buildChannel(
            @NonNull String channelID,
            @NonNull String channelName,
            String description,
            int importance,
            int lockScreenVisibility,
            Uri mediaUri,
            boolean enableVibration,
            boolean enableLights) {


        // Every channel gets a white light colour and a launcher badge regardless of the
        // arguments.
        NotificationChannel channel = new NotificationChannel(channelID, channelName, importance);
        if (null != description)
            channel.setDescription(description);
        channel.enableLights(enableLights);
        channel.enableVibration(enableVibration);
        channel.setLightColor(Color.WHITE);
        channel.setLockscreenVisibility(lockScreenVisibility);
        channel.setShowBadge(true);
        if (null != mediaUri) {
            // Sound plays with notification usage and sonification content type, so it follows the
            // notification volume.
            channel.setSound(mediaUri, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
        } else {
            // Clearing the sound explicitly is needed because a new channel otherwise gets the
            // default notification sound.
            channel.setSound(null, null);
        }
        return channel;
    }

    public static void createOtherChannel(Context context, NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (null == notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID_OTHER)) {
                Resources resources = context.getResources();
                // Same settings as the event channel but without a description.
                NotificationChannel channel = createRingtoneChannel(NOTIFICATION_CHANNEL_ID_OTHER,
                        resources.getString(R.string.settings_others),
                        null,
                        NotificationManager.IMPORTANCE_DEFAULT,
                        Notification.VISIBILITY_SECRET);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public static void createPlayerChannel(Context context, NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (null == notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID_PLAYER)) {
                Resources resources = context.getResources();
                // High importance and public lock-screen visibility, yet no sound, vibration or
                // lights, so it shows prominently without alerting.
                NotificationChannel channel = buildChannel(NOTIFICATION_CHANNEL_ID_PLAYER,
                        resources.getString(R.string.keep_screen_on_checkbox_title),
                        null,
                        NotificationManager.IMPORTANCE_HIGH,
                        Notification.VISIBILITY_PUBLIC,
                        null,
                        false,
                        false);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Returns the channel id to post prayer notifications to, or null below API 26. For example,
     * prayerId 2 with previousVersion 3 gives an id ending in _2_3. Calling again with the same
     * pair reuses the existing channel and its original sound even if soundUri changed.
     */
    public static String createPrayerChannel(int prayerId, @NonNull String channelName, Uri soundUri, NotificationManager notificationManager, int previousVersion) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "dailysupplicat.PRAYERS_" + prayerId + "_" + previousVersion;
            if (null == notificationManager.getNotificationChannel(channelId)) {
                // High importance and public visibility with the given sound, plus the vibration
                // and lights that createUriChannel enables.
                NotificationChannel channel = createUriChannel(channelId, channelName, null, NotificationManager.IMPORTANCE_HIGH, Notification.VISIBILITY_PUBLIC, soundUri);
                notificationManager.createNotificationChannel(channel);
            }
            return channelId;
        } else {
            return null;
        }
    }

    public static void createQuranCompletionChannel(Context context, NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (null == notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID_QURANCOMPLETION)) {
                Resources resources = context.getResources();
                // The same string serves as both name and description.
                NotificationChannel channel = createRingtoneChannel(NOTIFICATION_CHANNEL_ID_QURANCOMPLETION,
                        resources.getString(R.string.quran_completion_activity),
                        resources.getString(R.string.quran_completion_activity),
                        NotificationManager.IMPORTANCE_DEFAULT,
                        Notification.VISIBILITY_SECRET);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public static void createSuppChannel(Context context, NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (null == notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID_SUPP)) {
                Resources resources = context.getResources();
                NotificationChannel channel = createRingtoneChannel(NOTIFICATION_CHANNEL_ID_SUPP,
                        resources.getString(R.string.category_rentavia),
                        resources.getString(R.string.screen_notifications),
                        NotificationManager.IMPORTANCE_DEFAULT,
                        Notification.VISIBILITY_SECRET);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Deletes up to two channels for one prayer: one whose id uses the version stored in
     * preferences, and one with the id form createPrayerChannel builds for previousVersion.
     */
    public static void deletePrayerChannels(SharedPreferences preferences, int prayerId, NotificationManager notificationManager, int previousVersion) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Built from the stored per-prayer version; prayerId 0 with no stored value uses
            // version 1.
            String channelId = "dailysupps.PRAYER_" + prayerId + "_" + getChannelPref(preferences, prayerId);
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            if (null != channel) {
                notificationManager.deleteNotificationChannel(channelId);
            }
            channelId = "dailysupplicat.PRAYERS_" + prayerId + "_" + previousVersion;
            channel = notificationManager.getNotificationChannel(channelId);
            if (null != channel) {
                notificationManager.deleteNotificationChannel(channelId);
            }
        }
    }


    private static int getChannelPref(SharedPreferences prefs, int prayerId) {
        return prefs.getInt(channelPrefKeys[prayerId], 1);
    }

    /**
     * The getters return the fixed ids used above; on API 26+ the matching create method must have
     * run before a notification is posted to one.
     */
    public static String getEventChannelId() {
        return NOTIFICATION_CHANNEL_ID_EVENT;
    }

    public static String getNoteChannelId() {
        return NOTIFICATION_CHANNEL_ID_NOTE;
    }

    public static String getOtherChannelId() {
        return NOTIFICATION_CHANNEL_ID_OTHER;
    }

    public static String getPlayerChannelId() {
        return NOTIFICATION_CHANNEL_ID_PLAYER;
    }

    public static String getQuranCompletionChannelId() {
        return NOTIFICATION_CHANNEL_ID_QURANCOMPLETION;
    }

    public static String getDownloadChannelId() {
        return NOTIFICATION_CHANNEL_ID_DOWNLOAD;
    }

    public static String getSuppChannelId() {
        return NOTIFICATION_CHANNEL_ID_SUPP;
    }
}
