package app.rentavia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.chrono.IslamicChronology;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Date;

import app.util.DateTimeFormatter;
import app.util.PrayerTimesCalculator;
import app.util.PrayerUtils;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.SettingsActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PrayerScreenTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        PrayerTestSupport.restoreZone();
    }

    /** Job 1: the home card names the next prayer; drawer item 4 shows the day, the countdown, the hijri date; share. */
    @Test
    public void prayerScreenShowsTodayCountdownHijriDateAndShares() throws Exception {
        PrayerTestSupport.townAt(ctx, 1.0, true);
        String[] today = PrayerTestSupport.today(0, 0, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(ctx.getString(R.string.prayer_fajr_name), text(main, R.id.prayer_name_text));
        assertEquals(DateTimeFormatter.formatTimeString(ctx, today[0]), text(main, R.id.prayer_time_text));
        assertEquals("Townville, Testland", text(main, R.id.prayer_location_text));

        openPrayerScreen(main);
        int[] timeIds = {R.id.fajr_prayer_time, R.id.shuruq_prayer_time, R.id.duhr_prayer_time,
                R.id.asr_prayer_time, R.id.maghrib_prayer_time, R.id.isha_prayer_time};
        for (int i = 0; i < 6; i++) {
            assertEquals(DateTimeFormatter.formatTimeString(ctx, today[i]), text(main, timeIds[i]));
        }
        assertEquals("Townville, Testland", text(main, R.id.position_text));
        String[] left = text(main, R.id.prayer_timer).split(":");
        long shownSeconds = Long.parseLong(left[0]) * 3600 + Long.parseLong(left[1]) * 60 + Long.parseLong(left[2]);
        long expectedSeconds = (PrayerTestSupport.at(today[0]).getTimeInMillis() - System.currentTimeMillis()) / 1000;
        assertEquals(expectedSeconds, shownSeconds, 10);
        LocalDate hijri = LocalDate.now(IslamicChronology.getInstance());
        String month = ctx.getString(ctx.getResources().getIdentifier("month_" + hijri.getMonthOfYear(), "string", ctx.getPackageName()));
        assertEquals(hijri.getDayOfMonth() + " " + month + " " + hijri.getYear(), text(main, R.id.hijri_date));

        shadowOf(main).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("Townville, Testland"));
        assertTrue(shared, shared.contains(DateTimeFormatter.formatTimeString(ctx, today[0]))
                && shared.contains(DateTimeFormatter.formatTimeString(ctx, today[5])));
    }

    /** Job 1: in Ramadan the home card gives imsak (fajr less the offset) and iftar; with no town a warning asks for one. */
    @Test
    public void homeCardInRamadanAndWarningWithoutTown() throws Exception {
        PrayerTestSupport.townAt(ctx, 1.0, true);
        DateTime hijri = DateTime.now(IslamicChronology.getInstance());
        DateTime ramadan = hijri.withMonthOfYear(9).withDayOfMonth(15);
        if (ramadan.isBefore(hijri)) ramadan = ramadan.plusYears(1);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(ctx.getString(R.string.key_hijri_correction), String.valueOf(Days.daysBetween(hijri, ramadan).getDays()))
                .putString(ctx.getString(R.string.key_imsak_iftar_adjs), "15").commit();
        String[] today = PrayerTestSupport.today(0, 0, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.times_ramadan).getVisibility());
        java.util.Calendar imsak = PrayerTestSupport.at(today[0]);
        imsak.add(java.util.Calendar.MINUTE, -15);
        assertEquals(DateTimeFormatter.formatTime(ctx, imsak.get(java.util.Calendar.HOUR_OF_DAY), imsak.get(java.util.Calendar.MINUTE)),
                text(main, R.id.imsak_time));
        assertEquals(DateTimeFormatter.formatTimeString(ctx, today[4]), text(main, R.id.iftar_time));

        PrayerTestSupport.townAt(ctx, 1.0, false);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().remove(ctx.getString(R.string.key_choose_town)).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.warning_prayer).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.times_ramadan).getVisibility());
        openPrayerScreen(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_position_found).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.position_found).getVisibility());
        main.findViewById(R.id.go_to_parameters_btn).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(ctx.getString(R.string.key_pray_time_screen), settings.getStringExtra("FRAGMENT_KEY"));
    }

    /** The next prayer mid-afternoon (passed times show tomorrow's) and after isha (tomorrow's fajr). */
    @Test
    public void nextPrayerAfterDhuhrAndAfterIsha() throws Exception {
        PrayerTestSupport.townAt(ctx, 13.0, true);
        String[] today = PrayerTestSupport.today(0, 0, null);
        String[] tomorrow = PrayerTestSupport.tomorrow();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(ctx.getString(R.string.prayer_asr_name), text(main, R.id.prayer_name_text));
        assertEquals(DateTimeFormatter.formatTimeString(ctx, today[3]), text(main, R.id.prayer_time_text));
        openPrayerScreen(main);
        assertEquals(DateTimeFormatter.formatTimeString(ctx, tomorrow[0]), text(main, R.id.fajr_prayer_time));
        assertEquals(DateTimeFormatter.formatTimeString(ctx, today[3]), text(main, R.id.asr_prayer_time));
        assertEquals(android.graphics.Typeface.BOLD, ((TextView) main.findViewById(R.id.asr_prayer_time)).getTypeface().getStyle());
        assertEquals(View.GONE, main.findViewById(R.id.next_prayer_time).getVisibility());

        PrayerTestSupport.townAt(ctx, 23.0, true);
        tomorrow = PrayerTestSupport.tomorrow();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(ctx.getString(R.string.prayer_fajr_name), text(main, R.id.prayer_name_text));
        assertEquals(DateTimeFormatter.formatTimeString(ctx, tomorrow[0]), text(main, R.id.prayer_time_text));
        openPrayerScreen(main);
        assertEquals(ctx.getString(R.string.prayer_fragment_next_prayer_time, DateTimeFormatter.formatTimeString(ctx, tomorrow[0])),
                text(main, R.id.next_prayer_time));
        assertEquals(DateTimeFormatter.formatTimeString(ctx, tomorrow[5]), text(main, R.id.isha_prayer_time));
        String[] left = text(main, R.id.prayer_timer).split(":");
        long shownMinutes = Long.parseLong(left[0]) * 60 + Long.parseLong(left[1]);
        java.util.Calendar fajr = PrayerTestSupport.at(tomorrow[0]);
        fajr.add(java.util.Calendar.DAY_OF_MONTH, 1);
        assertEquals((fajr.getTimeInMillis() - System.currentTimeMillis()) / 60000, shownMinutes, 1);
    }

    /** A town far west of its zone's meridian (as western China on Beijing time): isha falls after midnight and is next at 23:45. */
    @Test
    public void ishaAfterMidnightIsTheNextPrayer() throws Exception {
        PrayerTestSupport.townAt(ctx, 23.75, true);
        String isha = PrayerTestSupport.today(0, 0, null)[5];
        double west = PrayerTestSupport.longitude - ((24 * 60 + 30) - PrayerTestSupport.minutes(isha)) / 4.0;
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(ctx.getString(R.string.key_choose_town), PrayerUtils.joinDoubles(PrayerTestSupport.LATITUDE, west)).commit();
        isha = PrayerTimesCalculator.computePrayerTimes(new Date(), PrayerTestSupport.LATITUDE, west, 0, 0, null)[5];
        assertTrue(isha, isha.startsWith("00:"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(ctx.getString(R.string.prayer_isha_name), text(main, R.id.prayer_name_text));
        assertEquals(DateTimeFormatter.formatTimeString(ctx, isha), text(main, R.id.prayer_time_text));
    }

    /** A town known only by its coordinates (as GPS stores it): the home card looks its name up and applies its country's settings. */
    @Test
    @Config(shadows = PrayerTownTest.JeddahGeocoder.class)
    public void homeCardNamesTheTownAndAppliesItsCountry() throws Exception {
        PrayerTestSupport.townAt(ctx, 1.0, true);
        ShadowPausedAsyncTask.overrideExecutor(PrayerTestSupport::runAndWait);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putString(ctx.getString(R.string.key_choose_town), PrayerUtils.joinDoubles(21.5433, 39.1728))
                .putString(ctx.getString(R.string.key_chosen_town_default_name), "0").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Jeddah, Saudi Arabia", text(main, R.id.prayer_location_text));
        assertEquals("SA", prefs.getString(ctx.getString(R.string.key_chosen_country_code), null));
        assertTrue(prefs.getBoolean(ctx.getString(R.string.key_prayer_calc_auto), false));
        String fajr = PrayerTimesCalculator.computePrayerTimes(new Date(), 21.5433, 39.1728, 4, 0, Arrays.asList(1, 0, 1, 1, 1, -1))[0];
        assertEquals(DateTimeFormatter.formatTimeString(ctx, fajr), text(main, R.id.prayer_time_text));
        assertEquals(PrayerTestSupport.at(fajr).getTimeInMillis(), PrayerTestSupport.alarmFor(ctx, 190));
    }

    static void openPrayerScreen(MainActivity main) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, 4, 4);
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PrayerFragment && f.isResumed()));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
