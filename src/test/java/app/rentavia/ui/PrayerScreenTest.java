package app.rentavia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import app.util.DateTimeFormatter;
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
