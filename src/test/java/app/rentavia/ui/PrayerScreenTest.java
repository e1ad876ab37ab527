/*
 * Robolectric tests of the prayer times as the home card and the prayer screen (drawer item 4)
 * show them, built on PrayerTestBase. Each test places a town at a clock hour and computes the
 * expected times through today, tomorrow or PrayerTimesCalculator. It then compares them with the
 * views after passing them through shown. Countdowns are parsed from the timer text and checked to
 * within a minute, because the real clock moves while the test runs.
 */
package app.rentavia.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.util.PrayerTimesCalculator;
import app.util.PrayerUtils;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.SettingsActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PrayerScreenTest extends PrayerTestBase {

    /** The home card names the next prayer; drawer item 4 shows the day, the countdown, the hijri date; share. */
    @Test
    public void prayerScreenShowsTodayCountdownHijriDateAndShares() throws Exception {
        townAt(1.0, true);
        String[] today = today(0, 0, null);
        MainActivity main = main(null);
        // At 1.0 fajr is the next prayer, so the home card names it.
        assertEquals(key(R.string.prayer_fajr_name), text(main, R.id.prayer_name_text));
        assertEquals(shown(today[0]), text(main, R.id.prayer_time_text));
        assertEquals(TOWN, text(main, R.id.prayer_location_text));

        openPrayerScreen(main);
        // The view order matches the six entries of today: fajr, shuruq, dhuhr, asr, maghrib,
        // isha.
        int[] timeIds = {R.id.fajr_prayer_time, R.id.shuruq_prayer_time, R.id.duhr_prayer_time,
                R.id.asr_prayer_time, R.id.maghrib_prayer_time, R.id.isha_prayer_time};
        for (int i = 0; i < 6; i++) {
            assertEquals(shown(today[i]), text(main, timeIds[i]));
        }
        assertEquals(TOWN, text(main, R.id.position_text));
        // These are the seconds until today's fajr, allowed to differ by 60 because the clock
        // keeps running.
        assertEquals((at(today[0], 0).getTimeInMillis() - System.currentTimeMillis()) / 1000, secondsLeft(main), 60);
        assertEquals(hijriToday(), text(main, R.id.hijri_date));

        // Share goes through a chooser. The text sits in the wrapped intent and must hold the
        // town, fajr and isha.
        shadowOf(main).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains(TOWN) && shared.contains(shown(today[0])) && shared.contains(shown(today[5])));
    }

    /** In Ramadan the home card gives imsak (fajr less the offset) and iftar; with no town a warning asks for one. */
    @Test
    public void homeCardInRamadanAndWarningWithoutTown() throws Exception {
        townAt(1.0, true);
        hijriMonth(9);
        // An offset of 15 makes imsak fajr less 15 minutes. %tR gives 24-hour hours and minutes,
        // so a fajr at 05:10 gives 04:55.
        prefs.edit().putString(key(R.string.key_imsak_iftar_adjs), "15").commit();
        String[] today = today(0, 0, null);
        MainActivity main = main(null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.times_ramadan).getVisibility());
        assertEquals(shown(String.format("%tR", at(today[0], -15))), text(main, R.id.imsak_time));
        // Iftar is maghrib, index 4.
        assertEquals(shown(today[4]), text(main, R.id.iftar_time));

        // With the chosen town removed, the home card warns and the Ramadan times hide. The prayer
        // screen then offers a button to the prayer-time settings page.
        prefs.edit().remove(key(R.string.key_choose_town)).commit();
        main = main(null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.warning_prayer).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.times_ramadan).getVisibility());
        openPrayerScreen(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_position_found).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.position_found).getVisibility());
        main.findViewById(R.id.go_to_parameters_btn).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(key(R.string.key_pray_time_screen), settings.getStringExtra("FRAGMENT_KEY"));
    }

    /** The next prayer mid-afternoon (passed times show tomorrow's) and after isha (tomorrow's fajr). */
    @Test
    public void nextPrayerAfterDhuhrAndAfterIsha() throws Exception {
        // At 13.0 asr is next. Fajr has passed, so the screen shows tomorrow's fajr in its place.
        townAt(13.0, true);
        String[] today = today(0, 0, null);
        MainActivity main = main(null);
        assertEquals(key(R.string.prayer_asr_name), text(main, R.id.prayer_name_text));
        assertEquals(shown(today[3]), text(main, R.id.prayer_time_text));
        openPrayerScreen(main);
        assertEquals(shown(tomorrow()[0]), text(main, R.id.fajr_prayer_time));
        assertEquals(shown(today[3]), text(main, R.id.asr_prayer_time));
        // The next prayer's time is bold. The separate next-prayer line stays hidden while the
        // next prayer is today.
        assertEquals(Typeface.BOLD, ((TextView) main.findViewById(R.id.asr_prayer_time)).getTypeface().getStyle());
        assertEquals(View.GONE, main.findViewById(R.id.next_prayer_time).getVisibility());

        // At 23.0 every prayer has passed, so the next one is tomorrow's fajr, and the extra line
        // names it.
        townAt(23.0, true);
        String[] tomorrow = tomorrow();
        main = main(null);
        assertEquals(key(R.string.prayer_fajr_name), text(main, R.id.prayer_name_text));
        assertEquals(shown(tomorrow[0]), text(main, R.id.prayer_time_text));
        openPrayerScreen(main);
        assertEquals(ctx.getString(R.string.prayer_fragment_next_prayer_time, shown(tomorrow[0])), text(main, R.id.next_prayer_time));
        assertEquals(shown(tomorrow[5]), text(main, R.id.isha_prayer_time));
        // The second argument of at is in minutes, so 24 × 60 moves the time from today onto
        // tomorrow's fajr.
        assertEquals((at(tomorrow[0], 24 * 60).getTimeInMillis() - System.currentTimeMillis()) / 1000, secondsLeft(main), 60);
    }

    /** When the next prayer comes while the screen is open, the countdown goes on to the one after it. */
    @Test
    public void countdownGoesOnToTheFollowingPrayer() throws Exception {
        townAt(15.0, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        openPrayerScreen(main);
        // The zone's seconds make it hh:mm:55 here, and the town moves until asr falls at the next minute.
        long now = System.currentTimeMillis();
        // Adds (115 000 − now mod 60 000) mod 60 000 ms to the offset, which brings the local
        // seconds to 55. At 20 s past the minute it adds 35 000 ms; at 0 s it adds 55 000.
        setTimeZone(new SimpleTimeZone(TimeZone.getDefault().getOffset(now) + (int) ((115_000 - now % 60_000) % 60_000), "Test"));
        Calendar asr = Calendar.getInstance();
        asr.add(Calendar.MINUTE, 1);
        asr.set(Calendar.SECOND, 0);
        asr.set(Calendar.MILLISECOND, 0);
        // The target is the next whole minute, counted as minutes since midnight, about 5 s away.
        int target = asr.get(Calendar.HOUR_OF_DAY) * 60 + asr.get(Calendar.MINUTE);
        String[] today = today(0, 0, null);
        while (minutes(today[3]) != target) {
            // Solar times move 4 minutes per degree of longitude and come earlier going east. If
            // asr comes out at 15:04 against a target of 15:01, longitude grows by 0.75. This
            // repeats until asr lands on the target minute.
            longitude += (minutes(today[3]) - target) / 4.0;
            today = today(0, 0, null);
        }
        prefs.edit().putString(key(R.string.key_choose_town), PrayerUtils.joinDoubles(LATITUDE, longitude)).commit();
        // Pausing and resuming makes the screen reload with the moved town.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(text(main, R.id.prayer_timer), secondsLeft(main) <= 5);

        // Sleeps on the real clock until asr has passed by 200 ms. It then runs 10 seconds of the
        // paused looper so the timer ticks and rolls over.
        Thread.sleep(Math.max(0, asr.getTimeInMillis() - System.currentTimeMillis() + 200));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // The countdown now runs to maghrib.
        assertEquals((at(today[4], 0).getTimeInMillis() - System.currentTimeMillis()) / 1000, secondsLeft(main), 60);
    }

    /** A town far west of its zone's meridian (as western China on Beijing time): isha falls after midnight and is next at 23:45. */
    @Test
    public void ishaAfterMidnightIsTheNextPrayer() throws Exception {
        townAt(23.75, true);
        // Moves the town west by the minutes between today's isha and 00:30 tomorrow, at 4 minutes
        // per degree. An isha at 20:00 is 270 minutes early, which gives 67.5 degrees.
        double west = longitude - (24 * 60 + 30 - minutes(today(0, 0, null)[5])) / 4.0;
        prefs.edit().putString(key(R.string.key_choose_town), PrayerUtils.joinDoubles(LATITUDE, west)).commit();
        // Computed with the same zero and null arguments that today is called with, so isha must
        // now fall after midnight.
        String isha = PrayerTimesCalculator.computePrayerTimes(new Date(), LATITUDE, west, 0, 0, null)[5];
        assertTrue(isha, isha.startsWith("00:"));
        MainActivity main = main(null);
        // At 23:45 isha is still to come past midnight, so the home card names it as next.
        assertEquals(key(R.string.prayer_isha_name), text(main, R.id.prayer_name_text));
        assertEquals(shown(isha), text(main, R.id.prayer_time_text));
    }

    /** A town known only by its coordinates (as GPS stores it): the home card looks its name up and applies its country's settings. */
    @Test
    @Config(shadows = JeddahGeocoder.class)
    public void homeCardNamesTheTownAndAppliesItsCountry() throws Exception {
        townAt(1.0, false);
        // The town is given only as coordinates, with the default-name key set to "0".
        // JeddahGeocoder answers the name lookup.
        prefs.edit().putString(key(R.string.key_choose_town), PrayerUtils.joinDoubles(21.5433, 39.1728))
                .putString(key(R.string.key_chosen_town_default_name), "0").commit();
        MainActivity main = main(null);
        assertEquals("Jeddah, Saudi Arabia", text(main, R.id.prayer_location_text));
        // The lookup also stores the country code and turns automatic calculation on.
        assertEquals("SA", prefs.getString(key(R.string.key_chosen_country_code), null));
        assertTrue(prefs.getBoolean(key(R.string.key_prayer_calc_auto), false));
        // The expected fajr uses the calculator inputs the test ties to that country. Both the
        // home card and the fajr alarm 190 must follow them.
        String fajr = PrayerTimesCalculator.computePrayerTimes(new Date(), 21.5433, 39.1728, 4, 0, Arrays.asList(1, 0, 1, 1, 1, -1))[0];
        assertEquals(shown(fajr), text(main, R.id.prayer_time_text));
        assertEquals(at(fajr, 0).getTimeInMillis(), alarmFor(190));
    }

    private static long secondsLeft(MainActivity main) {
        // The timer text is hours:minutes:seconds, so 01:02:03 gives 3723.
        String[] left = text(main, R.id.prayer_timer).split(":");
        return Long.parseLong(left[0]) * 3600 + Long.parseLong(left[1]) * 60 + Long.parseLong(left[2]);
    }
}
