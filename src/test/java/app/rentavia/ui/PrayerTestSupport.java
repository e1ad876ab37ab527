package app.rentavia.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import app.util.PrayerTimesCache;
import app.util.PrayerTimesCalculator;
import app.util.PrayerUtils;
import inc.com.youbo.invocationsquotidiennes.pro.R;

/**
 * The prayer tests' town: the real clock cannot be set, so the time zone is: a zone where it is
 * now the given local hour, and a town on its meridian (latitude of Makkah), so the day's times
 * fall at the usual hours whatever the time the tests run.
 */
public final class PrayerTestSupport {

    public static final double LATITUDE = 21.42;
    public static double longitude;
    private static TimeZone saved;

    private PrayerTestSupport() {
    }

    /** Sets the default zone so that it is now about localHour there; stores the returning user's prefs. */
    public static void townAt(Context context, double localHour, boolean chosen) throws Exception {
        if (saved == null) saved = TimeZone.getDefault();
        double utcHours = (System.currentTimeMillis() % 86400000L) / 3600000.0;
        double offset = localHour - utcHours;
        offset -= 24 * Math.floor((offset + 12) / 24);
        int offsetMinutes = (int) Math.round(offset * 60);
        int abs = Math.abs(offsetMinutes);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(java.util.Locale.US, "GMT%s%02d:%02d",
                offsetMinutes < 0 ? "-" : "+", abs / 60, abs % 60)));
        longitude = offsetMinutes / 4.0;
        Field instance = PrayerTimesCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("INIT_RENTAVIA", false).putBoolean("INIT_NOTES", false)
                .putBoolean("PREF_QURAN_DOWNLOADED", true).putBoolean("SHOULD_SHOW_INIT_DIALOG", false);
        if (chosen) {
            editor.putString(context.getString(R.string.key_choose_town), PrayerUtils.joinDoubles(LATITUDE, longitude))
                    .putString(context.getString(R.string.key_chosen_town_default_name), "Townville, Testland");
        }
        editor.commit();
    }

    /** An AsyncTask executor that runs each task on its own thread and waits for it. */
    public static void runAndWait(Runnable task) {
        Thread thread = new Thread(task);
        thread.start();
        try {
            thread.join(20000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Trigger time of the alarm armed under that request code (the ID_NOTIF it carries), or -1. */
    public static long alarmFor(Context context, int id) {
        android.app.AlarmManager manager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm
                : org.robolectric.Shadows.shadowOf(manager).getScheduledAlarms()) {
            if (org.robolectric.Shadows.shadowOf(alarm.operation).getRequestCode() == id) {
                return alarm.triggerAtTime;
            }
        }
        return -1;
    }

    public static void restoreZone() {
        if (saved != null) TimeZone.setDefault(saved);
        saved = null;
    }

    /** Today's six times of the test town by the calculator. */
    public static String[] today(int method, int juristic, java.util.List<Integer> adjustments) {
        return PrayerTimesCalculator.computePrayerTimes(new Date(), LATITUDE, longitude, method, juristic, adjustments);
    }

    /** Tomorrow's six times of the test town, default method. */
    public static String[] tomorrow() {
        return PrayerTimesCalculator.computePrayerTimes(new Date(System.currentTimeMillis() + 86400000L), LATITUDE, longitude, 0, 0, null);
    }

    public static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
    }

    /** "HH:mm" of today at that time, as a Calendar. */
    public static Calendar at(String hhmm) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm.substring(0, 2)));
        cal.set(Calendar.MINUTE, Integer.parseInt(hhmm.substring(3)));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
}
