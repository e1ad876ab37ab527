/*
 * Robolectric tests of the progress screen at drawer position 8. Tapping prayer rows and fast
 * buttons writes the progress table, and the month grid colours each day from that stored row. row
 * reads a day back with a raw query, and dayColor finds the grid cell for the day's hijri date.
 * The looper is paused, so every tap is followed by waitFor or an idle before asserting. setUp
 * resets the database and stores a returning user without a town.
 */
package app.calendar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import org.joda.time.LocalDate;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.chrono.IslamicChronology;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import app.rentavia.ui.ProgressFragment;
import app.util.AppHelper;
import app.util.DateTimeFormatter;
import app.util.PrayerTimesCache;
import app.util.PrayerTimesCalculator;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static app.calendar.CalendarTestSupport.*;
import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProgressTest {

    /**
     * Day cell backgrounds: POSITIVE for a day marked done or fasted, NEGATIVE for a day marked
     * not fasted.
     */
    private static final int POSITIVE = 0xFF09D88C;
    private static final int NEGATIVE = 0xFFFF503A;
    /**
     * CONTAINERS and ICONS are parallel arrays in prayer order, fajr to isha; index i of one
     * belongs to index i of the other.
     */
    private static final int[] CONTAINERS = {R.id.fajr_container, R.id.duhr_container, R.id.asr_container,
            R.id.maghrib_container, R.id.isha_container};
    private static final int[] ICONS = {R.id.fajr_icon, R.id.duhr_icon, R.id.asr_icon, R.id.maghrib_icon, R.id.isha_icon};

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Progress rows are keyed by LocalDate.toString, the yyyy-MM-dd form, so this matches the date
     * column.
     */
    private final String todayKey = LocalDate.now().toString();

    @Before
    public void setUp() throws Exception {
        // Database and prefs are reset before each test, so rows and a town from one test never
        // reach another.
        forgetDatabase();
        returningUser(ctx, false);
        // Framework code (DateUtils.isToday) reads Robolectric's clock: set it to the real time.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** The stored row of a day: fasted, fajr, duhr, asr, maghrib, isha, morning, evening, night; null when none. */
    private String row(String date) throws Exception {
        // Joins the columns with commas in the selected order; a day with only fasted and fajr set
        // reads "1,1,0,0,0,0,0,0,0". A date with no row gives null, not zeros.
        return db(db -> {
            try (android.database.Cursor c = db.getOpenHelper().getReadableDatabase().query(
                    "SELECT fasted, fajr, duhr, asr, maghrib, isha, morning, evening, night FROM progress WHERE date = ?",
                    new Object[]{date})) {
                if (!c.moveToFirst()) return null;
                StringBuilder values = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) values.append(i == 0 ? "" : ",").append(c.getInt(i));
                return values.toString();
            }
        });
    }

    private static int dayColor(View root, LocalDate day) {
        // Uses no correction, matching the pick(..., 0) calls here; the background must be a
        // GradientDrawable, and its default colour is returned.
        int hijriDay = new LocalDate(day.toDateTimeAtStartOfDay(), IslamicChronology.getInstance()).getDayOfMonth();
        return ((GradientDrawable) cell(root, hijriDay).getBackground()).getColor().getDefaultColor();
    }

    private static int iconRes(View root, int id) {
        // Reads the resource the icon drawable was created from, which tells the filled check from
        // the outline.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Drawer 8 marks the five prayers and a fast of today, shows the adhkar done; the calendar colours the day; rows in progress. */
    @Test
    public void progressMarksPrayersAndFastAndShowsAdhkar() throws Exception {
        // The adhkar counts, as the supplication screens store them.
        db(db -> {
            // The row asserted below shows these leave morning at 3 and night at 2, with evening
            // 0.
            db.progressDao().updateValue(3, 1, todayKey);
            db.progressDao().updateValue(2, 3, todayKey);
            return null;
        });
        MainActivity main = openDrawerItem(8).get();
        View root = shown(main, ProgressFragment.class).getView();
        ViewPager pager = root.findViewById(R.id.viewpager);
        // Each icon is awaited before the next click, so the five marks are taken one at a time in
        // prayer order.
        for (int i = 0; i < 5; i++) {
            root.findViewById(CONTAINERS[i]).performClick();
            final int done = i + 1;
            waitFor(() -> iconRes(root, ICONS[done - 1]) == R.drawable.ic_check_circle_black);
        }
        assertEquals(POSITIVE, dayColor(root, LocalDate.now()));
        // fasted 0, the five prayers 1, then the seeded adhkar counts 3, 0, 2.
        assertEquals("0,1,1,1,1,1,3,0,2", row(todayKey));

        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(ctx.getString(R.string.progress_fast_today), text(root, R.id.fast_text));
        // On the fast page today's cell has no colour until fast_yes, although the prayer page
        // coloured it POSITIVE.
        assertEquals(0, dayColor(root, LocalDate.now()));
        root.findViewById(R.id.fast_yes).performClick();
        waitFor(() -> dayColor(root, LocalDate.now()) == POSITIVE);
        assertEquals("1,1,1,1,1,1,3,0,2", row(todayKey));

        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        // Totals come from the resource array lengths, so the expected strings follow the lists as
        // they stand.
        int morning = ctx.getResources().getStringArray(R.array.morning_rentavia).length;
        int evening = ctx.getResources().getStringArray(R.array.evening_rentavia).length;
        int night = ctx.getResources().getStringArray(R.array.sleep_rentavia).length;
        assertEquals("3/" + morning, text(root, R.id.morning_value));
        assertEquals("0/" + evening, text(root, R.id.evening_value));
        assertEquals("2/" + night, text(root, R.id.night_value));
        // Done is 3 + 0 + 2 = 5, and the percent uses integer division; a total of 25 gives 500 /
        // 25 = "20%".
        assertEquals(500 / (morning + evening + night) + "%", text(root, R.id.total_percent));
        // On the adhkar page the alpha byte is 5/total of 255, rounded; with a total of 25 that is
        // 51.
        assertEquals(Math.round(5f / (morning + evening + night) * 255), dayColor(root, LocalDate.now()) >>> 24);
    }

    /** A past day is marked (the same answer again clears it, the other switches), a future one cannot be; a holiday is named; the month shown survives recreation. */
    @Test
    public void pastFutureAndHolidayDays() throws Exception {
        ActivityController<MainActivity> controller = openDrawerItem(8);
        View root = shown(controller.get(), ProgressFragment.class).getView();
        ViewPager pager = root.findViewById(R.id.viewpager);
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // Moves the grid to yesterday's hijri month if it differs, then selects the day.
        pick(root, yesterday, 0);
        assertTrue(text(root, R.id.gregorian_date).startsWith(DateTimeFormatter.formatDate(yesterday.toDate())));
        for (int id : CONTAINERS) assertTrue(root.findViewById(id).isEnabled());
        // First click marks fajr (filled check), the second clears it (outline); the row is kept
        // with all zeros.
        for (int state = 1; state >= 0; state--) {
            root.findViewById(R.id.fajr_container).performClick();
            int icon = state == 1 ? R.drawable.ic_check_circle_black : R.drawable.ic_check_circle_outline_black;
            waitFor(() -> iconRes(root, R.id.fajr_icon) == icon);
        }
        assertEquals("0,0,0,0,0,0,0,0,0", row(yesterday.toString()));

        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(String.format(ctx.getString(R.string.progress_fast_day), DateTimeFormatter.formatDate(yesterday.toDate())),
                text(root, R.id.fast_text));
        // yes fills POSITIVE, yes again clears to 0, no gives NEGATIVE, yes switches back, leaving
        // fasted 1.
        int[] buttons = {R.id.fast_yes, R.id.fast_yes, R.id.fast_no, R.id.fast_yes};
        int[] colours = {POSITIVE, 0, NEGATIVE, POSITIVE};
        for (int i = 0; i < buttons.length; i++) {
            root.findViewById(buttons[i]).performClick();
            int colour = colours[i];
            waitFor(() -> dayColor(root, yesterday) == colour);
        }
        assertEquals("1,0,0,0,0,0,0,0,0", row(yesterday.toString()));

        // Returns the grid to the current month first, because pick counts months from today's.
        shadowOf(controller.get()).clickMenuItem(R.id.action_today);
        pick(root, LocalDate.now().plusDays(1), 0);
        // A future day shows "--" with the fast buttons, prayer rows and adhkar values disabled or
        // blank.
        assertEquals("--", text(root, R.id.fast_text));
        assertFalse(root.findViewById(R.id.fast_yes).isEnabled());
        pager.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        for (int id : CONTAINERS) assertFalse(root.findViewById(id).isEnabled());
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals("--", text(root, R.id.morning_value));

        shadowOf(controller.get()).clickMenuItem(R.id.action_today);
        // The next 10 of hijri month 12 not before today: this year's if today or ahead, otherwise
        // next year's.
        LocalDate today = hijriOf(LocalDate.now(), 0);
        LocalDate adha = today.withMonthOfYear(12).withDayOfMonth(10);
        if (adha.isBefore(today)) adha = adha.plusYears(1);
        // Turns the hijri date back into an ISO LocalDate through its millis in the default zone.
        LocalDate adhaIso = new LocalDate(adha.toDateTimeAtStartOfDay().getMillis());
        pick(root, adhaIso, 0);
        // The date label appends the holiday name in parentheses.
        assertEquals(DateTimeFormatter.formatDate(adhaIso.toDate()) + " (" + ctx.getString(R.string.holiday_adha) + ")",
                text(root, R.id.gregorian_date));
        String month = text(root, R.id.calendar_month);
        // After recreation the same month heading shows, and the restored date label holds the
        // formatted date alone.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        View restored = shown(controller.get(), ProgressFragment.class).getView();
        assertEquals(month, text(restored, R.id.calendar_month));
        assertEquals(DateTimeFormatter.formatDate(adhaIso.toDate()), text(restored, R.id.gregorian_date));
    }

    /** The prayers of today that have come, by the stored town's times: [fajr, duhr, asr, maghrib, isha]. */
    private boolean[] comePrayers() {
        // Times for today at Paris, with the default manual adjustments; indices 0, 2, 3, 4, 5
        // pick the five prayers checked, skipping index 1.
        String[] times = PrayerTimesCalculator.computePrayerTimes(new Date(), PARIS_LAT, PARIS_LNG, 0, 0,
                AppHelper.parseTimeList(ctx.getString(R.string.manual_adjs_default_value)));
        int[] rows = {0, 2, 3, 4, 5};
        Calendar now = Calendar.getInstance();
        boolean[] come = new boolean[5];
        for (int i = 0; i < 5; i++) {
            Calendar time = (Calendar) now.clone();
            time.set(Calendar.HOUR_OF_DAY, DateTimeFormatter.getHour(times[rows[i]]));
            time.set(Calendar.MINUTE, DateTimeFormatter.getMinute(times[rows[i]]));
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);
            // A prayer counts as come when its hh:mm:00.000 today is not after now, so a time
            // equal to now counts.
            come[i] = !time.after(now);
        }
        return come;
    }

    /** Today, with a town, a prayer can be marked once its time has come (read before and after, should a time pass meanwhile). */
    @Test
    public void todaysPrayersOpenAsTheirTimesCome() throws Exception {
        // Drops PrayerTimesCache's static instance, so times cached by another test are not reused
        // for the town stored next.
        forgetStatic(PrayerTimesCache.class, "instance");
        returningUser(ctx, true);
        boolean[] before = comePrayers();
        View root = shown(openDrawerItem(8).get(), ProgressFragment.class).getView();
        boolean[] after = comePrayers();
        boolean[] enabled = new boolean[5];
        for (int i = 0; i < 5; i++) enabled[i] = root.findViewById(CONTAINERS[i]).isEnabled();
        // Either snapshot may match, because a prayer time can pass while the screen opens.
        assertTrue(Arrays.toString(enabled) + " " + Arrays.toString(before),
                Arrays.equals(enabled, before) || Arrays.equals(enabled, after));
    }
}
