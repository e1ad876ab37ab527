package app.calendar;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.chrono.IslamicChronology;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.List;

import app.rentavia.ui.CalendarFragment;
import app.util.AppHelper;
import app.util.DateTimeFormatter;
import app.util.PrayerTimesCalculator;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.alarm.AlarmReceiver;
import inc.com.youbo.invocationsquotidiennes.main.alarm.SchedulerJobService;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static app.calendar.CalendarTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CalendarTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<String> months = IslamicHolidays.getMonthNameList(ctx.getResources());

    private String hijri(LocalDate day) {
        return day.getDayOfMonth() + " " + months.get(day.getMonthOfYear() - 1) + " " + day.getYear();
    }

    /** The ISO day that a hijri day falls on, with the correction. */
    private static LocalDate iso(int year, int month, int day, int correction) {
        return new LocalDate(new LocalDate(year, month, day, IslamicChronology.getInstance())
                .toDateTimeAtStartOfDay().minusDays(correction).getMillis());
    }

    private String fajr(LocalDate day) {
        String[] times = PrayerTimesCalculator.computePrayerTimes(day.toDateTimeAtCurrentTime().toDate(), PARIS_LAT, PARIS_LNG,
                0, 0, AppHelper.parseTimeList(ctx.getString(R.string.manual_adjs_default_value)));
        return DateTimeFormatter.formatTimeString(ctx, times[0]);
    }

    /** Job 1: drawer 7 shows today's hijri date, the year's holidays, a month with them marked, the times of a picked day; the correction shifts it all. */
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
        int[] titles = {R.string.holiday_new_year, R.string.holiday_ashura, R.string.holiday_mawlid, R.string.holiday_miiraj,
                R.string.holiday_baraat, R.string.holiday_ramadan, R.string.holiday_fitr, R.string.holiday_arafah, R.string.holiday_adha};
        int[][] days = {{1, 1}, {1, 10}, {3, 12}, {7, 27}, {8, 15}, {9, 1}, {10, 1}, {12, 9}, {12, 10}};
        assertEquals(titles.length, holidays.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            View row = holidays.getChildAt(i);
            assertEquals(ctx.getString(titles[i]), text(row, android.R.id.text1));
            LocalDate day = new LocalDate(year, days[i][0], days[i][1], IslamicChronology.getInstance());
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
        assertEquals(accent.data, cell(root, 9).getCurrentTextColor());
        assertEquals(accent.data, cell(root, 10).getCurrentTextColor());
        assertNotEquals(accent.data, cell(root, 8).getCurrentTextColor());
        LocalDate firstDay = iso(year, 12, 1, 0);
        assertEquals("1\n" + firstDay.getDayOfMonth(), cell(root, 1).getText().toString());

        cell(root, 1).performClick();
        assertEquals(fajr(firstDay), text(root, R.id.fajr_prayer_time));

        setCorrection(ctx, 1);
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(hijri(today.plusDays(1)), text(root, R.id.hijri_date));
        assertEquals("1\n" + firstDay.minusDays(1).getDayOfMonth(), cell(root, 1).getText().toString());
        assertTrue(text(holidays.getChildAt(0), android.R.id.text2)
                .endsWith("(" + DateTimeFormatter.formatDate(iso(year, 1, 1, 1).toDate()) + ")"));
    }

    /** Job 1: Ashura, Ramadan and Arafah reminders (ids -5554..-5552) 3 days ahead at 19:00; fired, the notification opens the calendar. */
    @Test
    public void eventRemindersAreScheduledAndOpenTheCalendar() throws Exception {
        returningUser(ctx, false);
        setCorrection(ctx, 2);
        new AlarmReceiver().scheduleHijriYearAlarms(ctx);
        int[][] days = {{1, 10}, {9, 1}, {12, 9}};
        long now = System.currentTimeMillis();
        ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
        assertEquals(3, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Robolectric keeps the Intent object, which the receiver reuses: the request code tells the alarms apart.
            int n = shadowOf(alarm.operation).getRequestCode() + 5555;
            assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime < now + 356L * 86400000);
            assertEquals(19, new DateTime(alarm.triggerAtTime).getHourOfDay());
            LocalDate event = new LocalDate(alarm.triggerAtTime, IslamicChronology.getInstance()).plusDays(3 + 2);
            assertEquals(days[n - 1][0] + "/" + days[n - 1][1], event.getMonthOfYear() + "/" + event.getDayOfMonth());
        }

        SchedulerJobService service = Robolectric.buildService(SchedulerJobService.class).create().get();
        Method work = SchedulerJobService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, new Intent(ctx, SchedulerJobService.class).putExtra("ID_NOTIF", -5553));
        Notification notification = shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(-5553);
        assertEquals(ctx.getString(R.string.islamic_event_ramadan_title), notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        shown(main, CalendarFragment.class);
    }
}
