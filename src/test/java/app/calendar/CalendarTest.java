/*
 * Robolectric tests of the Hijri calendar screen opened from drawer item 7, of the yearly Hijri
 * reminder alarms and their notification, of the IslamicHolidays tables and Ramadan offset checks,
 * and of DayUtils.isSameDay. Expected values are computed again in the test with Joda's
 * IslamicChronology. The iso helper mirrors the view's rule that a correction of n days moves each
 * Hijri date n Gregorian days earlier. Screen helpers and preference setters come from the
 * statically imported support classes.
 */
package app.calendar;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.util.SparseArray;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.chrono.IslamicChronology;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.common.date.DayUtils;
import app.rentavia.ui.CalendarFragment;
import app.util.AppHelper;
import app.util.DateTimeFormatter;
import app.util.PrayerTimesCalculator;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.SettingsActivity;
import inc.com.youbo.invocationsquotidiennes.main.alarm.AlarmReceiver;
import inc.com.youbo.invocationsquotidiennes.main.alarm.SchedulerJobService;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static app.calendar.CalendarTestSupport.*;
import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * In PAUSED looper mode, posted work runs only when the test idles the main looper, which is why
 * ShadowLooper.idleMainLooper follows each resume or menu click.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CalendarTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Index 0 holds the name of Hijri month 1.
     */
    private final List<String> months = IslamicHolidays.getMonthNameList(ctx.getResources());

    /**
     * For example, day 10 of month 1 of 1446 gives "10 " + months.get(0) + " 1446".
     */
    private String hijri(LocalDate day) {
        return day.getDayOfMonth() + " " + months.get(day.getMonthOfYear() - 1) + " " + day.getYear();
    }

    /** The ISO day that a hijri day falls on, with the correction. */
    private static LocalDate iso(int year, int month, int day, int correction) {
        // The Hijri date is taken at the start of the day, moved back by correction days, and then
        // read from its millis as an ISO day in the default zone.
        return new LocalDate(new LocalDate(year, month, day, IslamicChronology.getInstance())
                .toDateTimeAtStartOfDay().minusDays(correction).getMillis());
    }

    private String fajr(LocalDate day) {
        // The day is taken at the current time, and entry 0 of the computed times is formatted as
        // the screen's fajr field is expected to read.
        String[] times = PrayerTimesCalculator.computePrayerTimes(day.toDateTimeAtCurrentTime().toDate(), PARIS_LAT, PARIS_LNG,
                0, 0, AppHelper.parseTimeList(ctx.getString(R.string.manual_adjs_default_value)));
        return DateTimeFormatter.formatTimeString(ctx, times[0]);
    }

    /** Drawer 7 shows today's hijri date, the year's holidays, a month with them marked, the times of a picked day; the correction shifts it all. */
    @Test
    public void calendarShowsHijriDateHolidaysMonthAndTimesOfPickedDay() {
        returningUser(ctx, true);
        ActivityController<MainActivity> controller = openDrawerItem(7);
        View root = shown(controller.get(), CalendarFragment.class).getView();
        LocalDate today = LocalDate.now(IslamicChronology.getInstance());
        int year = today.getYear();
        assertEquals(hijri(today), text(root, R.id.hijri_date));
        assertEquals(months.get(today.getMonthOfYear() - 1) + " " + year, text(root, R.id.calendar_month));
        assertEquals(fajr(LocalDate.now()), text(root, R.id.fajr_prayer_time));

        ViewGroup holidays = root.findViewById(R.id.holidays_list);
        // titles and days are paired by index. Each days entry is {Hijri month, day}, in the order
        // the holiday rows should appear.
        int[] titles = {R.string.holiday_new_year, R.string.holiday_ashura, R.string.holiday_mawlid, R.string.holiday_miiraj,
                R.string.holiday_baraat, R.string.holiday_ramadan, R.string.holiday_fitr, R.string.holiday_arafah, R.string.holiday_adha};
        int[][] days = {{1, 1}, {1, 10}, {3, 12}, {7, 27}, {8, 15}, {9, 1}, {10, 1}, {12, 9}, {12, 10}};
        assertEquals(titles.length, holidays.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            View row = holidays.getChildAt(i);
            assertEquals(ctx.getString(titles[i]), text(row, android.R.id.text1));
            LocalDate day = new LocalDate(year, days[i][0], days[i][1], IslamicChronology.getInstance());
            // Each row's second line should read "Hijri date (Gregorian date)", with no correction
            // applied yet.
            assertEquals(hijri(day) + " (" + DateTimeFormatter.formatDate(iso(year, days[i][0], days[i][1], 0).toDate()) + ")",
                    text(row, android.R.id.text2));
        }

        // Forward to Dhu al-Hijja: Arafah and Adha are marked, the day before is not.
        for (int i = 0; i < 12 && today.getMonthOfYear() != 12; i++) {
            if (text(root, R.id.calendar_month).startsWith(months.get(11))) break;
            root.findViewById(R.id.calendar_next).performClick();
        }
        assertEquals(months.get(11) + " " + year, text(root, R.id.calendar_month));
        TypedValue accent = new TypedValue();
        controller.get().getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
        // The cells for days 9 and 10 match the Arafah and Adha entries of the days table.
        assertEquals(accent.data, cell(root, 9).getCurrentTextColor());
        assertEquals(accent.data, cell(root, 10).getCurrentTextColor());
        assertNotEquals(accent.data, cell(root, 8).getCurrentTextColor());
        LocalDate firstDay = iso(year, 12, 1, 0);
        // Cell text is the Hijri day, a newline, then the Gregorian day of the month, as draw
        // builds it.
        assertEquals("1\n" + firstDay.getDayOfMonth(), cell(root, 1).getText().toString());
        // Day 1 stands under its weekday.
        ViewGroup week = (ViewGroup) cell(root, 1).getParent();
        ViewGroup header = (ViewGroup) ((ViewGroup) root.findViewById(R.id.calendar_grid)).getChildAt(0);
        assertEquals(new java.text.SimpleDateFormat("EEE").format(firstDay.toDate()),
                ((TextView) header.getChildAt(week.indexOfChild(cell(root, 1)))).getText().toString());

        // Clicking day 1 makes it the chosen day, so the fajr time follows that Gregorian day.
        cell(root, 1).performClick();
        assertEquals(fajr(firstDay), text(root, R.id.fajr_prayer_time));

        // With correction 1, today reads one Hijri day later, day 1 of month 12 moves to the
        // previous Gregorian day, and the holiday dates shift the same way.
        setCorrection(ctx, 1);
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(hijri(today.plusDays(1)), text(root, R.id.hijri_date));
        assertEquals("1\n" + firstDay.minusDays(1).getDayOfMonth(), cell(root, 1).getText().toString());
        assertTrue(text(holidays.getChildAt(0), android.R.id.text2)
                .endsWith("(" + DateTimeFormatter.formatDate(iso(year, 1, 1, 1).toDate()) + ")"));
    }

    /** Ashura, Ramadan and Arafah reminders (ids -5554..-5552) 3 days ahead at 19:00; fired, the notification opens the calendar. */
    @Test
    public void eventRemindersAreScheduledAndOpenTheCalendar() throws Exception {
        returningUser(ctx, false);
        // Correction 2 is added back in the loop below when the event's Hijri date is rebuilt.
        setCorrection(ctx, 2);
        new AlarmReceiver().scheduleHijriYearAlarms(ctx);
        // Indexed by n - 1 in the loop below: n = 1 is Ashura, 2 is Ramadan and 3 is Arafah.
        int[][] days = {{1, 10}, {9, 1}, {12, 9}};
        long now = System.currentTimeMillis();
        ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
        assertEquals(3, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Robolectric keeps the Intent object, which the receiver reuses: the request code tells the alarms apart.
            int n = shadowOf(alarm.operation).getRequestCode() + 5555;
            assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            // The trigger must lie after now and less than 356 days ahead.
            assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime < now + 356L * 86400000);
            // Hour in the default time zone.
            assertEquals(19, new DateTime(alarm.triggerAtTime).getHourOfDay());
            // The alarm day read as Hijri, plus 3 days of lead time and 2 days of correction,
            // should land on the event's Hijri month and day.
            LocalDate event = new LocalDate(alarm.triggerAtTime, IslamicChronology.getInstance()).plusDays(3 + 2);
            assertEquals(days[n - 1][0] + "/" + days[n - 1][1], event.getMonthOfYear() + "/" + event.getDayOfMonth());
        }

        // -5553 is the Ramadan reminder, so the notification carries the Ramadan title.
        runSchedulerJob(new Intent(ctx, SchedulerJobService.class).putExtra("ID_NOTIF", -5553));
        Notification notification = notification(ctx, -5553);
        assertEquals(ctx.getString(R.string.islamic_event_ramadan_title), notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        shown(start(MainActivity.class, open), CalendarFragment.class);
    }

    /** IslamicHolidays of 1446 against the published dates (within a day: the calendar is arithmetic); the fasting ones carry their events. */
    @Test
    public void holidaysOf1446MatchPublishedDates() {
        // Expected Gregorian days, in the order the loop visits holidays: ascending month keys,
        // then list order within each month.
        String[] published = {"2024-07-07", "2024-07-16", "2024-09-15", "2025-01-27", "2025-02-14", "2025-03-01",
                "2025-03-30", "2025-06-05", "2025-06-06"};
        SparseArray<List<Holiday>> all = IslamicHolidays.getAllHolidays(1446);
        int n = 0;
        for (int i = 0; i < all.size(); i++) {
            for (Holiday holiday : all.valueAt(i)) {
                // Each holiday sits under its own Hijri month key.
                assertEquals(all.keyAt(i), holiday.getDate().getMonthOfYear());
                // Signed day distance between the expected day and the computed uncorrected
                // Gregorian day; at most one day either way is accepted.
                long days = Days.daysBetween(LocalDate.parse(published[n++]), iso(1446, holiday.getDate().getMonthOfYear(),
                        holiday.getDate().getDayOfMonth(), 0)).getDays();
                assertTrue(published[n - 1] + ": " + days, Math.abs(days) <= 1);
            }
        }
        assertEquals(published.length, n);

        // Only three months hold fasting days, and the first holiday of each is checked.
        SparseArray<List<Holiday>> fasts = IslamicHolidays.getIslamicHolidays(1446);
        int[][] events = {{1, 10, R.string.islamic_event_ashura_title}, {9, 1, R.string.islamic_event_ramadan_title},
                {12, 9, R.string.islamic_event_arafah_title}};
        assertEquals(3, fasts.size());
        for (int i = 0; i < 3; i++) {
            Holiday fast = fasts.get(events[i][0]).get(0);
            assertTrue(fast.isFasting());
            assertEquals(new LocalDate(1446, events[i][0], events[i][1], IslamicChronology.getInstance()), fast.getDate());
            // getIslamicEvents is looked up by the holiday's index, and its first value should be
            // the event title resource.
            assertEquals(events[i][2], (int) IslamicHolidays.getIslamicEvents().get(fast.getIndex()).first);
        }
    }

    /** The Ramadan checks at the month's edges, found through the correction (an offset in days from today). */
    @Test
    public void ramadanChecksAtTheMonthEdges() {
        LocalDate today = LocalDate.now(IslamicChronology.getInstance());
        // Day 1 of Ramadan in this Hijri year, moved to next year unless it is still ahead.
        LocalDate ramadan = today.withDayOfMonth(1).withMonthOfYear(9);
        if (!ramadan.isAfter(today)) ramadan = ramadan.plusYears(1);
        // The correction that makes today read as the last day of Shaban. For example, Ramadan 20
        // days away gives 19.
        int lastOfShaban = Days.daysBetween(today, ramadan).getDays() - 1;
        int lastOfRamadan = Days.daysBetween(today, ramadan.plusMonths(1)).getDays() - 1;
        assertTrue(IslamicHolidays.isRamadanTomorrow(lastOfShaban) && !IslamicHolidays.isRamadanMonth(lastOfShaban));
        assertTrue(IslamicHolidays.isRamadanMonth(lastOfShaban + 1) && IslamicHolidays.isRamadanMonth(lastOfRamadan));
        assertFalse(IslamicHolidays.isRamadanTomorrow(lastOfRamadan) || IslamicHolidays.isRamadanMonth(lastOfRamadan + 1));
        // lastOfShaban - 4 makes today read five days before Ramadan starts; the window is also
        // expected to hold on the last day of Ramadan.
        assertTrue(IslamicHolidays.isRamadanWithinFiveDays(lastOfShaban - 4) && IslamicHolidays.isRamadanWithinFiveDays(lastOfRamadan));
        assertFalse(IslamicHolidays.isRamadanWithinFiveDays(lastOfShaban - 5));
        assertEquals(ramadan, IslamicHolidays.getRamadanStartOffset(lastOfShaban + 1).toLocalDate());
    }

    /** DayUtils.isSameDay: the same calendar day whatever the times, not across midnight or years. */
    @Test
    public void sameDayIgnoresTimeOnly() {
        // Midnight, so minusMinutes(1) below falls on the previous day.
        DateTime morning = new DateTime(2025, 3, 1, 0, 0);
        assertTrue(DayUtils.isSameDay(morning.toDate(), morning.plusHours(23).plusMinutes(59).toDate()));
        assertFalse(DayUtils.isSameDay(morning.toDate(), morning.minusMinutes(1).toDate()));
        assertFalse(DayUtils.isSameDay(morning.toDate(), morning.plusYears(1).toDate()));
    }

    /** The correction moves today to the first day of the next hijri month, or to the last of the previous one. */
    @Test
    public void correctionMovesTodayAcrossMonthBoundaries() {
        returningUser(ctx, false);
        ActivityController<MainActivity> controller = openDrawerItem(7);
        View root = shown(controller.get(), CalendarFragment.class).getView();
        LocalDate today = LocalDate.now(IslamicChronology.getInstance());
        // next is the first day of the coming Hijri month, and last is the final day of the
        // previous one.
        LocalDate next = today.plusMonths(1).withDayOfMonth(1);
        LocalDate last = today.withDayOfMonth(1).minusDays(1);
        // Example: on day 12 of a 30-day month, the corrections are 19, reaching next, and -12,
        // reaching last.
        int[] corrections = {Days.daysBetween(today, next).getDays(), -today.getDayOfMonth()};
        LocalDate[] shown = {next, last};
        for (int i = 0; i < 2; i++) {
            setCorrection(ctx, corrections[i]);
            controller.pause().resume();
            // Jumping to today makes the grid show the corrected month with today as the chosen
            // day.
            shadowOf(controller.get()).clickMenuItem(R.id.action_today);
            ShadowLooper.idleMainLooper();
            assertEquals(hijri(shown[i]), text(root, R.id.hijri_date));
            assertEquals(months.get(shown[i].getMonthOfYear() - 1) + " " + shown[i].getYear(), text(root, R.id.calendar_month));
            TextView todayCell = cell(root, shown[i].getDayOfMonth());
            // The Hijri day is corrected, but the Gregorian half is still today's real date.
            assertEquals(shown[i].getDayOfMonth() + "\n" + LocalDate.now().getDayOfMonth(), todayCell.getText().toString());
            // draw bolds the cell whose Gregorian day is today.
            assertEquals(android.graphics.Typeface.BOLD, todayCell.getTypeface().getStyle());
        }

        // With no town, the times give way to a link to the prayer settings.
        assertEquals(View.VISIBLE, root.findViewById(R.id.no_prayers).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.prayer_times).getVisibility());
        root.findViewById(R.id.no_prayers).performClick();
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings screen is asked to open the prayer-time preference screen through the
        // FRAGMENT_KEY extra.
        assertEquals(ctx.getString(R.string.key_pray_time_screen), settings.getStringExtra("FRAGMENT_KEY"));
    }
}
