/*
 * Collects stateless helpers used across the app. They cover text normalising, number list parsing
 * and joining, date and time strings, device and network checks, font and sound resources,
 * building item lists from resource arrays, intents for detail screens, sharing and store links,
 * and re-arming every alarm from preferences. Each method reads only its arguments, resources,
 * preferences or system services, so they can be called in any order.
 */
package app.util;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import app.ayah.model.AyaLists;
import app.ayah.model.AyaLocation;
import app.ayah.model.AyaRange;
import app.calendar.IslamicHolidays;
import app.settings.SupplicationCategory;
import inc.com.youbo.invocationsquotidiennes.main.activity.MushafSuratActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.NoteDetailActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.SupplicationDetailActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.SuratDetailActivity;
import inc.com.youbo.invocationsquotidiennes.main.alarm.AlarmReceiver;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Static helpers shared by every part of the app: texts, lists, dates, intents, fonts, sounds.
 */
public class AppHelper {

    // ---- Texts ----

    /** Lower case without accents or Arabic diacritics, for searching. */
    public static String normalizeText(String text) {
        // NFD splits letters from their combining marks, and \p{M} removes those marks, so "Été"
        // becomes "ete". Locale.ROOT keeps the lower-casing the same on every device.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
    }

    public static String normalizeSearchText(CharSequence text) {
        // Surrounding spaces are trimmed before normalising. A null text throws.
        return normalizeText(text.toString().trim());
    }

    public static boolean isBlank(CharSequence text) {
        // Text made only of whitespace counts as blank, just like null.
        return text == null || text.toString().trim().isEmpty();
    }

    public static String identity(String text) {
        return text;
    }

    // ---- Number lists ----

    private static ArrayList<Integer> parseInts(String text, String separator) {
        // Each part is trimmed and parsed. An empty text or a non-numeric part throws
        // NumberFormatException.
        ArrayList<Integer> values = new ArrayList<>();
        for (String part : text.split(separator)) {
            values.add(Integer.parseInt(part.trim()));
        }
        return values;
    }

    /** "0:2:0:0:-1:0" (minutes per prayer, as CountryWeekend writes them) to a list. */
    public static ArrayList<Integer> parseTimeList(String text) {
        // Either ':' or ',' separates values, so "1,2:3" gives [1, 2, 3].
        return parseInts(text, "[:,]");
    }

    /** Underscore-joined list (as joinIntegerListUnderscore writes it), commas accepted too. */
    public static ArrayList<Integer> parseIntegerList(String text) {
        // "3_5,7" gives [3, 5, 7].
        return parseInts(text, "[_,]");
    }

    public static String joinTimeList(List<Integer> values) {
        // Inverse of parseTimeList. An empty list gives "", which parseTimeList cannot read back.
        return TextUtils.join(":", values);
    }

    public static String joinIntegerListUnderscore(List<Integer> values) {
        return TextUtils.join("_", values);
    }

    // ---- Dates and times ----

    public static double getTimezoneOffsetHours(Date date) {
        // The offset is in milliseconds and includes daylight saving at that instant. Dividing by
        // 3600000.0 keeps fractions, so 5400000 becomes 1.5.
        return TimeZone.getDefault().getOffset(date.getTime()) / 3600000.0;
    }

    /** True when a's time of day (hour, minute) is strictly before b's. */
    public static boolean isTimeBefore(Calendar a, Calendar b) {
        // Compares minutes since midnight, so 9:05 (545) is before 9:30 (570). Seconds and the
        // date are ignored, and equal times give false.
        return a.get(Calendar.HOUR_OF_DAY) * 60 + a.get(Calendar.MINUTE)
                < b.get(Calendar.HOUR_OF_DAY) * 60 + b.get(Calendar.MINUTE);
    }

    public static String getStartOfTodayString() {
        // Locale.US keeps the digits ASCII. The date uses the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + " 00:00:00";
    }

    public static String getTodayDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** "H:mm" as DateTimeFormatter.getHour/getMinute read it. */
    public static String formatTime(int hour, int minute) {
        // Values are zero-padded to two digits, so (7, 5) gives "07:05".
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    /** Day, zero-based month and year, read back by parseDateParts. */
    public static String formatDateKey(int day, int month, int year) {
        // For example, (9, 0, 10) gives "9/0/10".
        return day + "/" + month + "/" + year;
    }

    public static int[] parseDateParts(String dateKey) {
        // The key needs at least three slash-separated numbers. Fewer throws, and extra parts are
        // ignored.
        String[] parts = dateKey.split("/");
        return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
    }

    // ---- Device ----

    public static boolean isApiAbove15() {
        // Strictly greater than ICE_CREAM_SANDWICH_MR1 (API 15), so this is true from API 16.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isGpsEnabled(LocationManager locationManager) {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkProviderEnabled(LocationManager locationManager) {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isLocationAvailable(LocationManager locationManager) {
        return isGpsEnabled(locationManager) || isNetworkProviderEnabled(locationManager);
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name against every running service the call returns.
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) return true;
        }
        return false;
    }

    public static void applyNightModePreference(String key, SharedPreferences preferences) {
        // The mode is stored as a string holding the AppCompatDelegate int, and defaults to
        // following the system.
        AppCompatDelegate.setDefaultNightMode(Integer.parseInt(preferences.getString(key,
                String.valueOf(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM))));
    }

    // ---- Resources ----

    private static Typeface loadFont(Context context, String name) {
        // A missing or unreadable asset makes createFromAsset throw, which becomes null here, so
        // callers must check for null.
        try {
            return Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Quran font of index in fonts_quran. */
    public static Typeface getBundledFont(Context context, int index) {
        // For example, index 2 loads fonts/quran_2.ttf.
        return loadFont(context, "quran_" + index);
    }

    /** Supplication font of index in fonts_supplication. */
    public static Typeface getFontByIndex(Context context, int index) {
        return loadFont(context, "supplication_" + index);
    }

    public static List<String> getPrayerNames(Resources res) {
        // The order is fajr, shuruq, duhr, asr, maghrib, isha. Wrapping in ArrayList gives the
        // caller a list that can grow, unlike Arrays.asList.
        return new ArrayList<>(Arrays.asList(res.getString(R.string.prayer_fajr_name),
                res.getString(R.string.prayer_shuruq_name), res.getString(R.string.prayer_duhr_name),
                res.getString(R.string.prayer_asr_name), res.getString(R.string.prayer_maghrib_name),
                res.getString(R.string.prayer_isha_name)));
    }

    /** Sound in res/raw named by an entry of prayer_notifications_strings. */
    public static Uri getAdhanUriByName(String name, Resources res) {
        // Builds an android.resource URI from the app's resource package and raw/<name>.
        return Uri.parse("android.resource://"
                + res.getResourcePackageName(R.array.prayer_notifications_strings) + "/raw/" + name);
    }

    public static Uri getAdhanUri(String name, int index, Resources res) {
        return getAdhanUriByName(name, res);
    }

    /**
     * The lists of one supplication item, filled as SupplicationPagerAdapter reads them: texts,
     * translations, audio files, transliterations, the item title and the references.
     */
    public static AyaLists loadSupplicationList(Context context, AyaLocation location) {
        Resources res = context.getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultLanguage = res.getString(R.string.language_default_ar);
        String language = prefs.getString(res.getString(R.string.key_language_rentavia), defaultLanguage);
        // The Arabic texts and audio names are read right after switching to the default language.
        // The same aya array is read again after switching to the chosen language, so the two
        // reads differ only in the language set between them.
        LocaleManager.setLanguage(context, defaultLanguage);
        ArrayList<String> texts = readArray(res, location.getAya());
        ArrayList<String> audios = readArray(res, location.getPage());
        ArrayList<String> translations = new ArrayList<>();
        // When the chosen language is the default, translations stay empty and the cards hide
        // them.
        if (!TextUtils.equals(defaultLanguage, language)) {
            LocaleManager.setLanguage(context, language);
            translations = readArray(res, location.getAya());
        }
        // The system locale is restored before any other array is read.
        LocaleManager.applySystemLocale(context);
        // Transliterations are read only while the preference checkbox is on, which is the
        // default.
        ArrayList<String> transliterations = prefs.getBoolean(res.getString(R.string.key_language_transl_checkbox), true)
                ? readArray(res, location.getJuz()) : new ArrayList<>();
        ArrayList<Integer> indexes = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        // One entry per text: index i, the item's surat id and its title, so these lists match the
        // texts in length.
        for (int i = 0; i < texts.size(); i++) {
            indexes.add(i);
            ids.add(location.getSurat());
            titles.add(res.getString(location.getHizb()));
        }
        // A sequence of -1 means the item has no references.
        ArrayList<String> references = location.getSequence() != -1
                ? readArray(res, location.getSequence()) : new ArrayList<>();
        // The argument order is what AyaLists expects, and readers such as
        // AbstractSelectionAdapter fetch each list back by its getter.
        return new AyaLists(texts, translations, audios, transliterations, indexes, ids, titles, references);
    }

    /** The lists of the category's item at the given slot. */
    public static AyaLists loadRentaviaForSlot(Context context, SupplicationCategory category, int slot) {
        return loadSupplicationList(context, category.getItem(slot));
    }

    private static ArrayList<String> readArray(Resources res, int arrayId) {
        // A TypedArray must be recycled after use, so recycle is called once all values are
        // copied. getString gives null for an item that is not text.
        TypedArray array = res.obtainTypedArray(arrayId);
        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            values.add(array.getString(i));
        }
        array.recycle();
        return values;
    }

    /** Text of the item's supplication suppIndex, or a random one of its first groupShowing. */
    public static String getRandomSupplication(Context context, AyaLocation content, int suppIndex, int groupShowing) {
        String[] texts = context.getResources().getStringArray(content.getAya());
        // An index in range is used as is. Otherwise a random index below min(groupShowing,
        // length) is chosen, so suppIndex -1 with groupShowing 5 and 3 texts picks 0 to 2. nextInt
        // needs a positive bound, so groupShowing and the array must both be non-empty in that
        // case.
        int index = suppIndex >= 0 && suppIndex < texts.length ? suppIndex
                : new Random().nextInt(Math.min(groupShowing, texts.length));
        return texts[index];
    }

    // ---- Intents ----

    public static Intent createSuratIntent(Context context, int suratNumber) {
        return new Intent(context, SuratDetailActivity.class).putExtra("DETAIL_SURAT_NUMBER", suratNumber);
    }

    public static Intent createSuratAyaIntent(Context context, int suratNumber, int ayaNumber) {
        // Same surat screen, with the chosen aya added.
        return createSuratIntent(context, suratNumber).putExtra("DETAIL_CHOSEN_AYA", ayaNumber);
    }

    /** The mushaf at the first page of the surat. */
    public static Intent createMushafPageIntent(Context context, int suratNumber) {
        // The start page comes from MushafPages.breakpoints, looked up by surat number.
        return new Intent(context, MushafSuratActivity.class)
                .putExtra("MUSHAF_PAGE_INTENT", MushafPages.breakpoints.get(suratNumber));
    }

    /** The note (type 5) of the entry, with its category chosen and its note text. */
    public static Intent createSupplicationNoteIntent(Context context, int supplicationId, int type, String note) {
        // The category extra is the first item id of the category that findByItemId finds for
        // type.
        return new Intent(context, NoteDetailActivity.class)
                .putExtra("NOTES_ACTIVITY_TITLE", context.getString(R.string.notes_add_note))
                .putExtra("NOTES_TYPE", 5)
                .putExtra("DETAIL_NOTES_ID", supplicationId)
                .putExtra("DETAIL_NOTES_SUPPLICATION", SupplicationCategory.findByItemId(type).getItemId(0))
                .putExtra("DETAIL_NOTES_CONTENT", note);
    }

    public static Intent createSupplicationDetailIntent(Context context, boolean isFavourite, boolean isDaily,
                                                        int position, int titleRes, int itemId, int sectionId) {
        // The item id travels under "RENTAVIA_TYPE" and the position under "RENTAVIA_POS".
        return new Intent(context, SupplicationDetailActivity.class)
                .putExtra("SUPP_IS_FAV", isFavourite)
                .putExtra("SUPP_IS_DAILY", isDaily)
                .putExtra("RENTAVIA_POS", position)
                .putExtra("RENTAVIA_TITLE_ID", titleRes)
                .putExtra("RENTAVIA_TYPE", itemId)
                .putExtra("SUPP_SECTION_ID", sectionId);
    }

    // ---- Store and sharing ----

    public static void openPlayStoreListing(Context context) {
        String id = context.getPackageName();
        try {
            // Tries the store app first and falls back to the web listing when nothing handles the
            // market scheme.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }

    private static Intent shareAppIntent(Context context) {
        // Plain-text share of the app name and the share link string.
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                context.getString(R.string.app_name) + "\n" + context.getString(R.string.link_share));
    }

    public static void shareApp(Context context) {
        context.startActivity(Intent.createChooser(shareAppIntent(context), context.getString(R.string.share_app_title)));
    }

    /** 2: WhatsApp, else the system chooser. */
    public static void shareByType(Context context, int shareType) {
        // Type 2 first tries the package set below. If that app is missing, the
        // ActivityNotFoundException is swallowed and the system chooser opens instead.
        if (shareType == 2) {
            try {
                context.startActivity(shareAppIntent(context).setPackage("com.whatsapp"));
                return;
            } catch (ActivityNotFoundException ignored) {
            }
        }
        shareApp(context);
    }

    // ---- Alarms ----

    /**
     * Arms again every alarm the settings ask for: reminders, daily supplications, events,
     * Ramadan proposal and countdown, and the prayers when withPrayers.
     */
    public static void refreshNotifications(Context context, boolean withPrayers, boolean skipIfScheduled,
                                            boolean isRestored) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Resources res = context.getResources();
        // A single receiver instance arms every alarm.
        AlarmReceiver receiver = new AlarmReceiver();
        // Every switch defaults to on except quran completion, which defaults to off.
        if (prefs.getBoolean(res.getString(R.string.key_notification_thank_checkbox), true))
            receiver.scheduleRandomReminder(context, isRestored);
        if (prefs.getBoolean(res.getString(R.string.key_notification_salat_checkbox), true))
            receiver.scheduleWeeklyReminder(context, isRestored);
        for (SupplicationCategory c : SupplicationCategory.getCategoryMap().keySet()) {
            // Each category's switch key is the string resource at getPageEnd of its first item.
            // That item must be an AyaRange, or the cast throws.
            if (prefs.getBoolean(res.getString(((AyaRange) c.getItem(0)).getPageEnd()), true))
                receiver.scheduleDailyPrayer(context, c, skipIfScheduled);
        }
        if (prefs.getBoolean(res.getString(R.string.key_notification_events_checkbox), true))
            receiver.scheduleHijriYearAlarms(context);
        // The countdown is armed only when the switch is on, a saved program exists, and the
        // program has not expired as of today's corrected Hijri date. && skips the expiry check
        // when an earlier condition fails.
        if (prefs.getBoolean(res.getString(R.string.key_quran_completion_notify), false)
                && QuranDownloader.hasSavedProgram(prefs)
                && !QuranDownloader.checkProgramExpired(context, prefs, IslamicHolidays.islamicNowPlusDays(
                Integer.parseInt(prefs.getString(res.getString(R.string.key_hijri_correction), "0"))).toLocalDate()))
            receiver.scheduleCountdownAlarms(context);
        // The proposal alarm is armed on every call.
        receiver.scheduleProposalAlarm(context);
        double[] latLng = PrayerUtils.parseDoubleArray(prefs.getString(res.getString(R.string.key_choose_town), null));
        // Prayer alarms need withPrayers and a non-null result from parseDoubleArray for the
        // stored town.
        if (withPrayers && latLng != null)
            receiver.schedulePrayerAlarms(context, latLng[0], latLng[1]);
    }
}
