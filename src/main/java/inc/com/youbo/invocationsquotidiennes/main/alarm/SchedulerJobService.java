/*
 * Runs each alarm's work off the main thread and turns it into one posted notification, sometimes
 * also scheduling the next alarm. onHandleWork reads ID_NOTIF and picks a handler by numeric
 * range: special negative values for fasting time, Islamic events and Quran completion, small
 * positive ids for supplication categories, 188 and 189 for reminders, 190 to 198 for prayer
 * times, and values above 199 for notes. Each handler builds the launch Intent and text, then
 * calls buildAndPostNotification. That method reads shared preferences for vibration, LED colour
 * and theme, and adds action buttons according to the NotificationType. The lazily cached
 * notificationManager is shared by every handler and must be set before any of them runs.
 */
package inc.com.youbo.invocationsquotidiennes.main.alarm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import app.ayah.model.AyaLocation;
import app.ayah.model.AyaRange;
import app.database.entity.Note;
import app.database.entity.QuranCompletion;
import app.database.entity.SupplicationEntry;
import app.settings.AppThemeOption;
import app.settings.SupplicationCategory;
import app.util.AppHelper;
import app.util.NotificationChannels;
import app.util.PrayerConstants;
import app.util.PrayerTimesCache;
import app.util.PrayerTimesCalculator;
import app.util.PrayerUtils;
import app.calendar.IslamicHolidays;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.QuranCompletionActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.RangeAyaActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.RangeMushafActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.SettingsActivity;
import inc.com.youbo.invocationsquotidiennes.main.preference.VibrationPref;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SchedulerJobService extends JobIntentService {
    
    /**
     * Filled by ensureNotificationManager at the start of every onHandleWork; handlers and
     * buildAndPostNotification use it without a null check.
     */
    private NotificationManager notificationManager;
    
    /**
     * Indexed by the prayer index from PrayerTimesCalculator.toPrayerIndex, so that index must lie
     * in 0..5; it names the per-prayer notification channel.
     */
    private static final int[] prayerNameIds = {
            R.string.prayer_fajr_name,
            R.string.prayer_shuruq_name,
            R.string.prayer_duhr_name,
            R.string.prayer_asr_name,
            R.string.prayer_maghrib_name,
            R.string.prayer_isha_name
    };

    /**
     * Chooses how buildAndPostNotification builds the content PendingIntent (plain or with a
     * parent back stack) and which action buttons it adds; NONE adds no actions.
     */
    private enum NotificationType {
        NONE, SURAT, DAILY_SUPP, DAILY_SUPP_DETAIL, PRAYER, QURAN_COMPLETION, EVENT
    }
    
    /**
     * Every enqueue uses the same job id, as JobIntentService expects one fixed id per service
     * class, so all alarm work runs serially through one queue.
     */
    static void enqueue(Context context, Intent workIntent) {
        enqueueWork(context, SchedulerJobService.class, 1501, workIntent);
    }
    
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Ids are checked from most specific to broadest. For example, -5554 is an event (index
        // 1), -9998 is completion session 1, 193 is a prayer with offset 3, and 205 is note 5. A
        // value of 199 matches no branch and posts nothing.
        int idReceived = intent.getIntExtra("ID_NOTIF", -1);
        ensureNotificationManager();
        if (idReceived != -1) {
            // Order matters here: -55558565 and -10000 are tested before the final else, which
            // takes every remaining negative id below -5555 as a completion position.
            if (idReceived < 0) { // Fasting time, Islamic event or Quran completion
                if (idReceived == -55558565) { // Fasting time
                    NotificationChannels.createOtherChannel(this, notificationManager);
                    showFastingTimeNotif(idReceived, NotificationChannels.getOtherChannelId());
                }
                else if (idReceived >= -5555) { // Islamic event
                    NotificationChannels.createEventChannel(this, notificationManager);
                    showEventNotif(idReceived, NotificationChannels.getEventChannelId());
                }
                else if (idReceived == -10000) { // Quran completion proposal
                    NotificationChannels.createQuranCompletionChannel(this, notificationManager);
                    showCompletionProposal(NotificationChannels.getQuranCompletionChannelId());
                }
                else { // Quran completion session
                    NotificationChannels.createQuranCompletionChannel(this, notificationManager);
                    showQuranCompletionNotif(idReceived, NotificationChannels.getQuranCompletionChannelId());
                }
            }
            else if (idReceived < 188) { // Supplication notification
                NotificationChannels.createSuppChannel(this, notificationManager);
                showSupplicationNotif(idReceived, NotificationChannels.getSuppChannelId());
            }
            else if (idReceived == 188) { // Salat reminder
                NotificationChannels.createSuppChannel(this, notificationManager);
                showSalatNotif(idReceived, NotificationChannels.getSuppChannelId());
            }
            else if (idReceived == 189) { // Praising reminder
                NotificationChannels.createSuppChannel(this, notificationManager);
                showPraisingNotif(idReceived, NotificationChannels.getSuppChannelId());
            }
            else if (idReceived < 199) { // Prayer time notifications
                // Prayer notifications create their channel inside showPrayerNotif, because the
                // channel depends on the chosen sound.
                showPrayerNotif(idReceived);
            }
            else if (idReceived > 199) { // Note
                NotificationChannels.createNoteChannel(this, notificationManager);
                showNoteNotif(idReceived, NotificationChannels.getNoteChannelId());
            }
        }
    }
    
    private void ensureNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
    }
    
    /**
     * Posted under id -9999, the same id used by completion session notifications, so a proposal
     * and a session replace each other.
     */
    private void showCompletionProposal(String channelId) {
        String title = getString(R.string.islamic_event_ramadan_title);
        String msg = getString(R.string.quran_completion_proposal);
        Intent intntAct = new Intent(this, QuranCompletionActivity.class);
        intntAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        postNotification(channelId, intntAct, -9999, title, msg, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), 86400000L);
    }
    
    private void showQuranCompletionNotif(int idReceived, String channelId) {
        // Maps the id back to a list position: -9999 gives 0 and -9997 gives 2. Ids below -9999
        // give a negative position and are dropped by the bounds check.
        int posUpdated = idReceived + 9999;
        List<QuranCompletion> quranCompletions = AppDatabase.getInstance(this).quranCompletionDao().getAll();
        if (posUpdated < 0 || posUpdated >= quranCompletions.size())
            return;
        QuranCompletion qc = quranCompletions.get(posUpdated);
        int suratBegin = qc.suratBegin, suratEnd = qc.suratEnd, ayaBegin = qc.ayaBegin, ayaEnd = qc.ayaEnd;
        Intent intntAct;
        String msg;
        String title = getString(R.string.quran_completion_activity);
        // Both aya bounds at -1 mark a page-based part; in that case the surat fields hold the
        // first and last page numbers.
        if (ayaBegin == -1 && ayaEnd == -1) { // Page range
            intntAct = new Intent(SchedulerJobService.this, RangeMushafActivity.class);
            intntAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intntAct.putExtra("RANGE_PAGE_BEGIN", suratBegin);
            intntAct.putExtra("RANGE_PAGE_END", suratEnd);
            intntAct.putExtra("RANGE_PART_POS", posUpdated);
            msg = String.format(getString(R.string.quran_completion_pages_placeholder), suratBegin, suratEnd);
        }
        else { // Aya range
            intntAct = new Intent(this, RangeAyaActivity.class);
            intntAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intntAct.putExtra("RANGE_AYA_BEGIN", ayaBegin);
            intntAct.putExtra("RANGE_SURAT_BEGIN", suratBegin);
            intntAct.putExtra("RANGE_AYA_END", ayaEnd);
            intntAct.putExtra("RANGE_SURAT_END", suratEnd);
            intntAct.putExtra("RANGE_PART_POS", posUpdated);
            String[] surats;
            // Surat numbers are 1-based, hence the -1 when indexing the name arrays below; Arabic
            // names are used only when the device language equals the app's Arabic code.
            if (TextUtils.equals(getString(R.string.language_default_ar), Locale.getDefault().getLanguage()))
                surats = getResources().getStringArray(R.array.surat_arabic_names);
            else
                surats = getResources().getStringArray(R.array.surat_transliterations);
            if (suratBegin == suratEnd) {
                msg = String.format(getString(R.string.quran_completion_notif_msg_one_surat), surats[suratBegin - 1], ayaBegin, ayaEnd);
            }
            else {
                msg = String.format(getString(R.string.quran_completion_notif_msg_two_surats), surats[suratBegin - 1], ayaBegin, surats[suratEnd - 1], ayaEnd);
            }
        }
        // Uses the fixed id -9999 rather than idReceived, so only one completion notification is
        // shown at a time, and a newer one replaces the older.
        buildAndPostNotification(channelId, intntAct, -9999, title, msg, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), false, NotificationType.QURAN_COMPLETION, 64800000L);
    }
    
    @SuppressWarnings("unchecked")
    private void showEventNotif(int idReceived, String channelId) {
        Resources resources = getResources();
        Intent intntAct = new Intent(this, MainActivity.class);
        intntAct.putExtra("EVENT_FROM_NOTIFICATION", idReceived);
        intntAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The event id was offset by -5555 when scheduled; for example, -5555 reads entry 0. Each
        // Pair holds string resource ids, with first used as the title and second as the message.
        Pair<Integer, Integer> event = IslamicHolidays.getIslamicEvents().get(idReceived + 5555);
        buildAndPostNotification(channelId, intntAct, idReceived, resources.getString(event.first), resources.getString(event.second), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), false, NotificationType.EVENT, 86400000L);
        // After posting, the Hijri-year alarms are scheduled again through AlarmReceiver.
        new AlarmReceiver().scheduleHijriYearAlarms(this);
    }
    
    private void showFastingTimeNotif(int idReceived, String channelId) {
        Resources resources = getResources();
        Intent intntAct = new Intent(this, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("PRAYER_FROM_NOTIF", true);
        intntAct.putExtras(bundle);
        // The same key is stored twice: the bundle puts a boolean, then putExtra overwrites it
        // with the int id, so the receiving activity sees the int.
        intntAct.putExtra("PRAYER_FROM_NOTIF", idReceived);
        String msg = resources.getString(R.string.iftar_notification_title);
        // Iftar is the fallback title; the imsak id that onHandleWork dispatches here switches it
        // to the imsak title.
        if (idReceived == -55558565) {
            msg = resources.getString(R.string.imsak_notification_title);
        }
        postNotification(channelId, intntAct, idReceived, resources.getString(R.string.app_name), msg, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), 3600000L);
    }
    
    private void showNoteNotif(int idReceived, String channelId) {
        Resources resources = getResources();
        // Note ids are offset by 200 when used as notification ids, so 205 loads note 5; a deleted
        // note yields null and nothing is posted.
        Note note = AppDatabase.getInstance(this).noteDao().getNoteById(idReceived - 200);
        if (note == null)
            return;
        String title = note.title;
        String msg = note.content;
        // Built-in notes store resource names rather than text, so title and content are resolved
        // through getIdentifier in the app's package.
        if (note.builtIn == 1) {
            String pkgName = resources.getString(R.string.package_name);
            title = resources.getString(resources.getIdentifier(title, "string", pkgName));
            msg = resources.getString(resources.getIdentifier(msg, "string", pkgName));
        }
        int suppIndex = note.supplicationId;
        int suratIndex = note.suratId;
        
        int noteType = note.noteType;
        
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent intntAct = new Intent(this, MainActivity.class);
        // Type 5 opens a supplication category; the index -1 is passed as the position in that
        // category.
        if (noteType == 5) {
            SupplicationCategory selectedZekr = SupplicationCategory.findByItemId(suppIndex);
            intntAct.putExtra("SUPPLICATION_NOTIF_NAME", selectedZekr);
            intntAct.putExtra("SUPPLICATION_NOTIF_INDEX", -1);
            intntAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        else if (noteType == 6) { // Surat notification
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // Only a downloaded Quran can be opened directly on a surat or mushaf page; otherwise
            // MainActivity receives QURAN_FROM_NOTIFICATION below.
            if (sp.getBoolean("PREF_QURAN_DOWNLOADED", false)) {
                if (note.customField == 0) { // Surat screen
                    Intent intent = AppHelper.createSuratIntent(this, suratIndex);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    buildAndPostNotification(channelId, intent, idReceived, title, msg, uri, false, NotificationType.SURAT, 72000000L);
                }
                else { // Mushaf screen
                    Intent intent = AppHelper.createMushafPageIntent(this, suratIndex);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    buildAndPostNotification(channelId, intent, idReceived, title, msg, uri, false, NotificationType.SURAT, 72000000L);
                }
                // Both direct-open cases post their own notification with a back stack, so the
                // generic post at the end must be skipped.
                return;
            }
            else {
                intntAct.putExtra("QURAN_FROM_NOTIFICATION", idReceived);
                intntAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        }
        else {
            intntAct.putExtra("NOTE_NOTIF_ID", idReceived);
            intntAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        postNotification(channelId, intntAct, idReceived, title, msg, uri, 72000000L);
    }
    
    @SuppressWarnings("deprecation")
    private void showSupplicationNotif(int idReceived, String channelId) {
        Resources resources = getResources();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SupplicationCategory suppType = SupplicationCategory.findByItemId(idReceived);
        String strUri;
        Uri ringtoneUri;
        AyaLocation content;
        Intent intntAct;
        if (suppType == null)
            return;
        // The category's getHourKeyRes(0) preference is read as the sound URI; when it is unset,
        // or parsing fails, the default notification sound is used.
        strUri = sp.getString(resources.getString(suppType.getHourKeyRes(0)), null);
        if (strUri == null) {
            ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        else {
            try {
                ringtoneUri = Uri.parse(strUri);
            }
            catch (Exception e) {
                ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        content = suppType.getItem(0);
        // Quranic categories all post under id 5000, so a new Quranic reminder replaces the
        // previous one, while other categories use their own item id.
        boolean isQuranic = content instanceof AyaRange;
        String title = SupplicationCategory.getTitle(suppType, resources);
        boolean notifyWithContent = sp.getBoolean(resources.getString(R.string.key_daily_show_detailed), true);
        int notifId = isQuranic ? 5000 : idReceived;
        if (notifyWithContent) {
            // A random stored entry of this category picks the text; with no entry, suppIndex
            // stays -1.
            SupplicationEntry suppEntry = AppDatabase.getInstance(this).supplicationDao2().getRandomByType(idReceived);
            int suppIndex = -1;
            if (suppEntry != null)
                suppIndex = suppEntry.supplicationId;
            int groupShowing = AppDatabase.getInstance(this).supplicationDao2().countByType(idReceived);
            // When the database has no entries for this type, 16 is passed as the group count to
            // getRandomSupplication.
            if (groupShowing == 0)
                groupShowing = 16;
            String msg = AppHelper.getRandomSupplication(this, content, suppIndex, groupShowing);
            intntAct = AppHelper.createSupplicationDetailIntent(this, false, isQuranic, suppIndex, content.getHizb(), idReceived, 0);
            intntAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // DAILY_SUPP_ID is read back from this intent in buildAndPostNotification to fill the
            // disable action's intent.
            intntAct.putExtra("DAILY_SUPP_ID", idReceived);
            buildAndPostNotification(channelId, intntAct, notifId, title, msg, ringtoneUri, false, NotificationType.DAILY_SUPP_DETAIL, 54000000L);
        }
        else {
            String msg = SupplicationCategory.getNotificationText(suppType, resources);
            // Without detailed content, the notification opens the category at position 0 with
            // generic category text.
            int suppPosition = 0;
            intntAct = new Intent(this, MainActivity.class);
            intntAct.putExtra("SUPPLICATION_NOTIF_NAME", suppType);
            intntAct.putExtra("SUPPLICATION_NOTIF_INDEX", suppPosition);
            intntAct.putExtra("DAILY_SUPP_ID", idReceived);
            intntAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            buildAndPostNotification(channelId, intntAct, notifId, title, msg, ringtoneUri, false, NotificationType.DAILY_SUPP, 54000000L);
        }
    }
    
    private void showSalatNotif(int idReceived, String channelId) {
        Resources resources = getResources();
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent intntAct = new Intent(this, MainActivity.class);
        intntAct.putExtra("SUPPLICATION_NOTIF_NAME", SupplicationCategory.PRAISING);
        intntAct.putExtra("SUPPLICATION_NOTIF_INDEX", 1);
        intntAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each reminder schedules its next occurrence only after posting; here it is the weekly
        // reminder.
        postNotification(channelId, intntAct, idReceived, resources.getString(R.string.salat_notification_title), resources.getString(R.string.salat_notification_msg), uri, 32400000L);
        new AlarmReceiver().scheduleWeeklyReminder(this, false);
    }
    
    private void showPraisingNotif(int idReceived, String channelId) {
        Resources resources = getResources();
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent intntAct = new Intent(this, MainActivity.class);
        intntAct.putExtra("SUPPLICATION_NOTIF_NAME", SupplicationCategory.PRAISING);
        intntAct.putExtra("SUPPLICATION_NOTIF_INDEX", 0);
        intntAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        postNotification(channelId, intntAct, idReceived, resources.getString(R.string.thanking_notification_title), resources.getString(R.string.thanking_notification_msg), uri, 72000000L);
        // Schedules the next random praising reminder after this one is posted.
        new AlarmReceiver().scheduleRandomReminder(this, false);
    }
    
    @SuppressWarnings("deprecation")
    private void showPrayerNotif(int idReceived) {
        Resources resources = getResources();
        int defaultIndex = resources.getInteger(R.integer.default_notification_index);
        int zeroIndex = resources.getInteger(R.integer.no_notification_index);
        // The received id minus 190 is the prayer offset (0 to 8); toPrayerIndex maps it to the
        // index used for preference keys, channel names and rescheduling.
        int prayerIndex = PrayerTimesCalculator.toPrayerIndex(idReceived - 190);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        Uri soundUri;
        // The stored sound index has a default that depends on the prayer, taken from
        // PrayerUtils.selectByDay. The silent index gives a null sound, the default index gives
        // the system notification sound, and any other index picks an adhan file by its entry in
        // prayer_notifications_strings.
        int soundIndex = sp.getInt(PrayerConstants.activationKeys[prayerIndex], PrayerUtils.selectByDay(prayerIndex, zeroIndex, defaultIndex));
        if (soundIndex != resources.getInteger(R.integer.silent_notification_index)) {
            if (soundIndex == defaultIndex) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            else {
                String[] messages = resources.getStringArray(R.array.prayer_notifications_strings);
                soundUri = AppHelper.getAdhanUri(messages[soundIndex], soundIndex, resources);
            }
        }
        else {
            soundUri = null;
        }
        // Channels are created per prayer with the chosen sound, since a channel's sound is fixed
        // once the channel exists.
        String channelId = NotificationChannels.createPrayerChannel(prayerIndex, resources.getString(prayerNameIds[prayerIndex]), soundUri, notificationManager, soundIndex);
        // When the stored choice is the "no notification" index, nothing is posted and this
        // prayer's next alarm is not rescheduled here.
        if (soundIndex != zeroIndex) {
            String chosenTown =
                    sp.getString(resources.getString(R.string.key_chosen_town_default_name), "0");
            int hijriDateCorrection =
                    Integer.parseInt(
                            sp.getString(resources.getString(R.string.key_hijri_correction), "0"));
            String title = PrayerUtils.getNotificationTitle(idReceived - 190, resources);
            String msg = PrayerUtils.getNotificationMessage(idReceived - 190, resources,
                                                            chosenTown);
            // Only offset 5 (id 195) during a Ramadan month, after the user's Hijri correction,
            // gets the extra line and the Ramadan supplication link.
            boolean isRamadan = idReceived == 195 && IslamicHolidays.isRamadanMonth(hijriDateCorrection);
            if (isRamadan) { // Maghrib time
                msg += ("\n" + resources.getString(R.string.maghrib_ramadan_complement));
            }
            
            boolean isSaveIdNotifs = sp.getBoolean(resources.getString(R.string.key_same_id_prayer_notif), true);
            // With the same-id option on (the default), every prayer posts under 190, so each
            // prayer notification replaces the previous one.
            int idToNotify = isSaveIdNotifs ?  190 : idReceived;
            Intent intntAct = new Intent(this, MainActivity.class);
            if (isRamadan) {
                SupplicationCategory selectedZekr = SupplicationCategory.RAMADAN;
                // In Ramadan the notification id switches to the Ramadan category's item id,
                // overriding the choice made just above.
                idToNotify = SupplicationCategory.RAMADAN.getItemId(1);
                intntAct.putExtra("SUPPLICATION_NOTIF_NAME", selectedZekr);
                intntAct.putExtra("SUPPLICATION_NOTIF_INDEX", 1);
            }
            else {
                Bundle bundle = new Bundle();
                bundle.putBoolean("PRAYER_FROM_NOTIF", true);
                intntAct.putExtras(bundle);
                intntAct.putExtra("PRAYER_FROM_NOTIF", idToNotify);
            }
            intntAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            buildAndPostNotification(channelId, intntAct, idToNotify, title, msg, soundUri, true, NotificationType.PRAYER, null);
            AlarmReceiver alarmReceiver = new AlarmReceiver();
            // Rescheduling needs the saved town coordinates, stored as a string and parsed into
            // latitude and longitude; without them no next alarm is set from here.
            double[] prayerCoordinates = PrayerUtils.parseDoubleArray(sp.getString(getResources().getString(R.string.key_choose_town), null));
            if (prayerCoordinates != null)
                alarmReceiver.schedulePrayerAndImsak(this, prayerCoordinates[0], prayerCoordinates[1], prayerIndex);
            // Only offset 3 records the date, in yyyy-MM-dd with Locale.US so the digits stay
            // ASCII regardless of device locale.
            if (idReceived - 190 == 3) {
                Date today = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                String dateString = sdf.format(today);
                sp.edit().putString(resources.getString(R.string.key_date_last_prayer_notif), dateString).apply();
            }
        }
    }
    
    /**
     * Shortcut for notifications with no prayer priority and no action buttons.
     */
    private void postNotification(String channelId, Intent intntAct, int id, String title, String msg, Uri soundUri, Long timeout) {
        buildAndPostNotification(channelId, intntAct, id, title, msg, soundUri, false, NotificationType.NONE, timeout);
    }
    
    private void buildAndPostNotification(String channelId, Intent intntAct, int id, String title, String msg, Uri soundUri, boolean isPrayerNotif, NotificationType notificationType, Long timeout) {
        Resources resources = getResources();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored vibration value is an index into VibrationPref.PATTERNS, and the LED value is
        // a colour string accepted by Color.parseColor; each has a default when unset.
        String vibration = sp.getString(resources.getString(R.string.key_notification_vibration), "1");
        String color = sp.getString(resources.getString(R.string.key_notification_led_color), resources.getString(R.string.led_color_white));
        int indexColor = Color.parseColor(color);
        long[] vibrationPattern = VibrationPref.PATTERNS[Integer.parseInt(vibration)];
        
        PendingIntent pendingIntent;
        // These types open screens deep in the app, so their PendingIntent carries the parent
        // stack and Back returns through the app, not to the launcher.
        if (NotificationType.DAILY_SUPP_DETAIL.equals(notificationType) || NotificationType.SURAT.equals(notificationType)
                || NotificationType.QURAN_COMPLETION.equals(notificationType)) {
            pendingIntent =
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(intntAct)
                            .getPendingIntent(id,
                                              PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
            pendingIntent =
                    PendingIntent.getActivity(this, id, intntAct,
                                              PendingIntent.FLAG_UPDATE_CURRENT);
        }
        
        final NotificationCompat.Builder builder =
            new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_icon_notif)
                .setContentTitle(title)
                .setStyle(
                    new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        
        // A null timeout, which prayer notifications pass, leaves the notification shown until
        // dismissed. Other timeouts are in milliseconds; for example, 86400000 is 24 hours.
        if (timeout != null) {
            builder.setTimeoutAfter(timeout);
        }

        // The accent colour follows the chosen app theme; with no saved theme, or an unknown name,
        // the builder's default colour stays.
        String currentTheme = sp.getString(resources.getString(R.string.key_themes_screen), null);
        if (!TextUtils.isEmpty(currentTheme)) {
            AppThemeOption option = AppThemeOption.fromName(currentTheme, resources);
            if (option != null) {
                builder.setColor(ContextCompat.getColor(this, option.getPrimaryColorRes()));
            }
        }
        
        if (soundUri != null) {
            builder.setSound(soundUri, AudioManager.STREAM_NOTIFICATION);
        }
        builder.setLights(indexColor, 300, 2000);
        builder.setVibrate(vibrationPattern);
        // Maximum priority is applied only to prayer notifications; the version check guards
        // setPriority on the oldest platforms.
        if (isPrayerNotif && Build.VERSION.SDK_INT >= 16) { // Prayer notification
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }
        
        /* Prepare the extra actions */
        if (NotificationType.DAILY_SUPP.equals(notificationType) || NotificationType.DAILY_SUPP_DETAIL.equals(notificationType)) { // Supplication notifications
            Intent intentSetting = new Intent(this, SettingsActivity.class);
            intentSetting.putExtra("FRAGMENT_KEY", resources.getString(R.string.key_notifications_screen));
            PendingIntent pendingIntentSetting = TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(intentSetting)
                    .getPendingIntent(id + 1000, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_settings_notif, resources.getString(R.string.title_settings_activity), pendingIntentSetting);

            Intent disableSupplicationNotificationIntent = new Intent(this, DisableNotificationReceiver.class);
            disableSupplicationNotificationIntent.setAction(PrayerConstants.disableAction);
            // The category item id comes from the content intent, and the posted id (5000 for
            // Quranic categories) is sent as well, so DisableNotificationReceiver can clear the
            // preference, cancel the alarm and dismiss this notification.
            disableSupplicationNotificationIntent.putExtra("DAILY_SUPP_ID", intntAct.getIntExtra("DAILY_SUPP_ID", -1));
            disableSupplicationNotificationIntent.putExtra("DAILY_SUPP_NOTIF_ID", id);
            disableSupplicationNotificationIntent.putExtra("DISABLE_SUPPLICATION_NOTIF", true);
            PendingIntent intentDisable = PendingIntent.getBroadcast(this, id + 2000, disableSupplicationNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(
                    R.drawable.ic_notifications_off,
                    getString(R.string.disable_notification_action),
                    intentDisable
            );
        }
        else if (NotificationType.PRAYER.equals(notificationType)) { // Prayer notifications
            Intent intentSetting = new Intent(this, SettingsActivity.class);
            intentSetting.putExtra("FRAGMENT_KEY", resources.getString(R.string.key_pray_time_screen));
            PendingIntent pendingIntentSetting = TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(intentSetting)
                    .getPendingIntent(id + 1000, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_settings_notif, resources.getString(R.string.title_settings_activity), pendingIntentSetting);

            String chosenTownName = sp.getString(resources.getString(R.string.key_chosen_town_default_name), "0");
            int calcMethod = Integer.parseInt(
                    sp.getString(resources.getString(R.string.key_calc_method), "0")
            );
            int juristicMethod = Integer.parseInt(
                    sp.getString(resources.getString(R.string.key_juristic_method), "0")
            );
            double[] coordinates = PrayerUtils.parseDoubleArray(sp.getString(resources.getString(R.string.key_choose_town), null));
            String manualPrayerChange = sp.getString(resources.getString(R.string.key_manual_change_prayer), resources.getString(R.string.manual_adjs_default_value));
            // Without saved coordinates the method returns here, before the share action is added
            // and before notify at the end is reached.
            if (coordinates == null) {
                return;
            }
            PrayerTimesCache cache = PrayerTimesCache.getInstance(this);
            // The share text is built from row 1 of the cached prayer times computed with the
            // current method, juristic setting and manual adjustments.
            String[][] prayTimes = cache.getTimes(coordinates[0], coordinates[1], calcMethod, juristicMethod, manualPrayerChange, false);
            Intent shareIntent = PrayerUtils.createShareIntent(this, prayTimes[1], chosenTownName, resources);
            PendingIntent sharePendingIntent;
            shareIntent = Intent.createChooser(shareIntent, resources.getString(R.string.rentavia_share_text));
            // FLAG_CANCEL_CURRENT replaces any earlier share PendingIntent with this request code,
            // so the chooser carries the newly built text.
            sharePendingIntent = PendingIntent.getActivity(this, id + 2000, shareIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(R.drawable.ic_share_notif, resources.getString(R.string.share_text), sharePendingIntent);
        }
        else if (NotificationType.QURAN_COMPLETION.equals(notificationType)) { // Quran notifications
            Intent disableCompletionIntent = new Intent(this, DisableNotificationReceiver.class);
            disableCompletionIntent.setAction(PrayerConstants.disableAction);
            disableCompletionIntent.putExtra("DISABLE_COMPLETION_NOTIF", true);
            disableCompletionIntent.putExtra("COMPLETION_NOTIF_ID", id);
            PendingIntent intentDisable = PendingIntent.getBroadcast(this, id + 2440, disableCompletionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(
                    R.drawable.ic_notifications_off,
                    getString(R.string.disable_notification_action),
                    intentDisable
            );
        }
        else if (NotificationType.EVENT.equals(notificationType)) { // Event notifications
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The shared text is the event message followed by the app's share link.
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg + "\n\n" + resources.getString(R.string.link_share));
            PendingIntent sharePendingIntent;
            shareIntent = Intent.createChooser(shareIntent, resources.getString(R.string.rentavia_share_text));
            sharePendingIntent = PendingIntent.getActivity(this, id + 400, shareIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(R.drawable.ic_share_notif, resources.getString(R.string.share_text), sharePendingIntent);
        }
        
        // Posting under an id that is already showing replaces that notification, which is how the
        // shared ids above (190, 5000, -9999) keep one notification per group.
        notificationManager.notify(id, builder.build());
    }
}
