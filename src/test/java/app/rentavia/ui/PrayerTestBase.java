/*
 * Shared base of the prayer tests under Robolectric. townAt picks a zone whose local time is now
 * the wanted hour and puts the town's longitude on that zone's meridian, so computed times land at
 * ordinary hours whatever the real time; reset undoes the zones and the times cache after each
 * test and also runs inside townAt. The helpers then compute expected times with the same
 * latitude, longitude and PrayerTimesCalculator the screens use, turn "HH:mm" strings into
 * calendars, move the hijri date, and read back armed alarms and the screens under test.
 */
package app.rentavia.ui;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.chrono.IslamicChronology;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.util.DateTimeFormatter;
import app.util.PrayerTimesCache;
import app.util.PrayerTimesCalculator;
import app.util.PrayerUtils;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.SettingsActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the prayer tests share. The real clock cannot be set, so townAt sets the zone where it is
 * now the given hour, with the town on its meridian: the times fall at their usual hours.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PrayerTestBase {

    /**
     * Fixed for every test; only the longitude moves with the zone.
     */
    static final double LATITUDE = 21.42;
    static final String TOWN = "Townville, Testland";
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The default preferences file, which the assertions read back for the app's writes.
     */
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    /**
     * Set by townAt; 0 until it runs.
     */
    double longitude;
    /**
     * Captured when the test instance is built, before townAt changes anything, so reset can
     * restore them.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    private final DateTimeZone savedJodaZone = DateTimeZone.getDefault();

    /** The host's geocoder service, which finds Jeddah wherever it is asked. */
    @Implements(Geocoder.class)
    public static class JeddahGeocoder {
        /**
         * Ignores the coordinates and the maximum and always answers one address with country code
         * SA.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.US);
            address.setLocality("Jeddah");
            address.setCountryName("Saudi Arabia");
            address.setCountryCode("SA");
            return Collections.singletonList(address);
        }
    }

    /** The zones back (Joda keeps a default of its own); the times cache (a process-wide singleton) emptied for whatever runs next. */
    @After
    public void reset() throws Exception {
        setTimeZone(savedZone);
        DateTimeZone.setDefault(savedJodaZone);
        // Otherwise the next test would get times cached for another zone and town.
        forgetStatic(PrayerTimesCache.class, "instance");
    }

    /** A returning user; now about localHour in the town (stored as chosen or not); AsyncTasks run and are waited for. */
    void townAt(double localHour, boolean chosen) throws Exception {
        // Hours from now in UTC to the wanted local hour; at 13:30 UTC for hour 1 this is 1 - 13.5
        // = -12.5.
        double offset = localHour - (System.currentTimeMillis() % 86400000L) / 3600000.0;
        // Wraps into [-12, +12) hours and rounds to whole minutes: -12.5 - 24 * floor(-0.5 / 24) =
        // 11.5, so 690.
        int minutes = (int) Math.round((offset - 24 * Math.floor((offset + 12) / 24)) * 60);
        // Builds a custom id such as GMT+11:30; the sign is written apart because hours and
        // minutes use the absolute value.
        TimeZone zone = TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d",
                minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60));
        // Fifteen degrees an hour is one degree per four minutes, so 690 minutes gives longitude
        // 172.5, where solar noon falls near 12:00 zone time.
        longitude = minutes / 4.0;
        // Restores the default zones and empties the cache first, so a second call in one test
        // starts clean.
        reset();
        setTimeZone(zone);
        // Each AsyncTask runs on its own thread and the caller waits up to 20 seconds, so its work
        // is done before the next step; on timeout the test goes on with the task still running.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread thread = new Thread(task);
            thread.start();
            try {
                thread.join(20000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        returningUserPrefs(ctx);
        // The town is stored as PrayerUtils joins latitude and longitude, with TOWN as its display
        // name.
        if (chosen) {
            prefs.edit().putString(key(R.string.key_choose_town), PrayerUtils.joinDoubles(LATITUDE, longitude))
                    .putString(key(R.string.key_chosen_town_default_name), TOWN).commit();
        }
    }

    String key(int id) {
        return ctx.getString(id);
    }

    String[] today(int method, int juristic, List<Integer> adjustments) {
        // Expected times for today at the test town with the given settings, computed when an
        // assertion needs them rather than fixed.
        return PrayerTimesCalculator.computePrayerTimes(new Date(), LATITUDE, longitude, method, juristic, adjustments);
    }

    String[] tomorrow() {
        // A day ahead with method 0, juristic 0 and no adjustments.
        return PrayerTimesCalculator.computePrayerTimes(new Date(System.currentTimeMillis() + 86400000L), LATITUDE, longitude, 0, 0, null);
    }

    /** "HH:mm" as the screens show it. */
    String shown(String hhmm) {
        return DateTimeFormatter.formatTimeString(ctx, hhmm);
    }

    static int minutes(String hhmm) {
        // Needs two-digit hours with the colon at index 2: "04:05" gives 245.
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
    }

    /** Today at "HH:mm", plus some minutes. */
    static Calendar at(String hhmm, int plusMinutes) {
        Calendar cal = Calendar.getInstance();
        // Counts from midnight and lets the lenient Calendar carry minutes: "05:10" with -20 sets
        // minute 290, read back as 04:50; a negative total rolls into the previous day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, minutes(hhmm) + plusMinutes);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /** Today's hijri date as the screens write it. */
    String hijriToday() {
        // The hijri date comes from the clock alone; the month name from the string resource
        // month_<n>.
        LocalDate hijri = LocalDate.now(IslamicChronology.getInstance());
        return hijri.getDayOfMonth() + " " + key(ctx.getResources().getIdentifier("month_" + hijri.getMonthOfYear(), "string",
                ctx.getPackageName())) + " " + hijri.getYear();
    }

    /** Moves the hijri correction so that today is the 15th of that hijri month. */
    void hijriMonth(int month) {
        DateTime hijri = DateTime.now(IslamicChronology.getInstance());
        // Keeps today's time of day, so the count of days between the two is whole.
        DateTime target = hijri.withMonthOfYear(month).withDayOfMonth(15);
        // A 15th already passed moves a year ahead, so the stored correction is never negative; on
        // the 15th itself it is 0.
        if (target.isBefore(hijri)) target = target.plusYears(1);
        prefs.edit().putString(key(R.string.key_hijri_correction), String.valueOf(Days.daysBetween(hijri, target).getDays())).commit();
    }

    /** Trigger time of the alarm armed under that request code (the ID_NOTIF it carries), or -1. */
    long alarmFor(int id) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Matches on the PendingIntent's request code and returns the first such alarm's
            // trigger time.
            if (shadowOf(alarm.operation).getRequestCode() == id) return alarm.triggerAtTime;
        }
        return -1;
    }

    MainActivity main(Intent intent) {
        return start(MainActivity.class, intent);
    }

    /** Drawer item 4. */
    static void openPrayerScreen(MainActivity main) {
        clickDrawerItem(main, 4);
        // Fails unless the content frame now holds a PrayerFragment.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PrayerFragment);
    }

    /** The settings' prayer times screen, as the prayer screen opens it. */
    PrayerSettingsFragment prayerSettings() {
        // FRAGMENT_KEY names the page by its preference key, so the settings activity opens
        // straight on prayer times.
        SettingsActivity settings = start(SettingsActivity.class, new Intent(ctx, SettingsActivity.class)
                .putExtra("FRAGMENT_KEY", key(R.string.key_pray_time_screen)));
        return (PrayerSettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
