/*
 * Tests the reminder settings end to end under Robolectric. Each test opens the notifications
 * settings screen, turns reminder switches off and on, and picks times in a dialog. The checks
 * then cover the stored preferences and the alarm held by the shadow AlarmManager. Each alarm is
 * fired by passing its saved intent to the receiver and running the scheduler job, and the test
 * then inspects the posted notification, its content intent and its action intents. One test
 * covers the morning, evening and night reminders with their time pickers and disable action; the
 * other covers the weekly reminder (id 188) and the praising reminder (id 189).
 */
package app.settings;

import android.app.*;
import android.content.*;
import android.view.ViewGroup;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

import inc.com.youbo.invocationsquotidiennes.main.activity.*;
import inc.com.youbo.invocationsquotidiennes.main.alarm.DisableNotificationReceiver;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static app.settings.SettingsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The daily adhkar reminders, the weekly and the praising ones: settings, alarms, notifications. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DailyReminderTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this time is taken before any alarm is armed
     * and is the lower bound for trigger times.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        returningUser(context);
    }

    /** Turns the switch off then on again: no alarm, then one; returns it. */
    private ScheduledAlarm switchOffAndOn(SettingsActivity settings, int switchRes, int id) {
        click(settings, switchRes);
        // The default is true, so this passes only if the click really stored false.
        assertFalse(prefs().getBoolean(context.getString(switchRes), true));
        assertNull(alarm(context, id));
        click(settings, switchRes);
        ScheduledAlarm alarm = alarm(context, id);
        // A re-armed alarm must fall in (now, now + 7 days], which is wide enough for the weekly
        // reminder as well.
        assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + 7 * AlarmManager.INTERVAL_DAY);
        return alarm;
    }

    @Test
    public void reminderWithItsTimeFiresOpensItsCategoryAndItsDisableActionTurnsItOff() throws Exception {
        SettingsActivity settings = openSettings();
        click(settings, R.string.key_notifications_screen);
        SupplicationCategory[] categories = {SupplicationCategory.MORNING, SupplicationCategory.EVENING, SupplicationCategory.NIGHT};
        // Each row holds the switch key, the time key, the hour and the minute, for example
        // morning at 06:30.
        int[][] keys = {{R.string.key_notification_morning_checkbox, R.string.key_notification_morning_hour, 6, 30},
                {R.string.key_notification_evening_checkbox, R.string.key_notification_evening_hour, 18, 15},
                {R.string.key_notification_sleep_checkbox, R.string.key_notification_sleep_hour, 22, 45}};
        for (int i = 0; i < 3; i++) {
            // The category's first item id is used as the alarm id and is expected back as the
            // RENTAVIA_TYPE extra of the notification's content intent.
            int id = categories[i].getItemId(0);
            switchOffAndOn(settings, keys[i][0], id);
            click(settings, keys[i][1]);
            AlertDialog dialog = dialog();
            // The TimePicker is the first child of the dialog's custom frame.
            TimePicker picker = (TimePicker) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
            picker.setHour(keys[i][2]);
            picker.setMinute(keys[i][3]);
            press(dialog, DialogInterface.BUTTON_POSITIVE);
            // The time is stored zero-padded, so 6 and 30 become "06:30".
            assertEquals(String.format("%02d:%02d", keys[i][2], keys[i][3]), prefs().getString(context.getString(keys[i][1]), null));
            assertNotNull(pref(settings, keys[i][1]).getSummary());
            ScheduledAlarm alarm = alarm(context, id);
            assertEquals(keys[i][2], at(alarm).get(Calendar.HOUR_OF_DAY));
            assertEquals(keys[i][3], at(alarm).get(Calendar.MINUTE));
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            // The reminder repeats daily, so its next trigger is at most one day away.
            assertTrue(alarm.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);

            // The alarm's saved broadcast intent is handed to the receiver, whose result runs as a
            // job; all three daily reminders post under notification id 5000.
            runSchedulerJob(receive(context, shadowOf(alarm.operation).getSavedIntent()));
            Notification shown = notification(context, 5000);
            assertEquals(context.getString(categories[i].getTitleRes()), shown.extras.getString(Notification.EXTRA_TITLE));
            Intent opens = opened(shown.contentIntent);
            assertEquals(id, opens.getIntExtra("RENTAVIA_TYPE", -1));
            Activity page = start(SupplicationDetailActivity.class, opens);
            String detail = context.getString(categories[i].getDetailRes(0));
            // The opened detail page is titled from the category's first detail string.
            waitFor(() -> page.getTitle().toString().startsWith(detail));
            // The first action opens the settings on the notifications screen, which is named by
            // FRAGMENT_KEY.
            assertEquals(context.getString(R.string.key_notifications_screen),
                    opened(shown.actions[0].actionIntent).getStringExtra("FRAGMENT_KEY"));

            // The second action's saved intent turns the switch off, cancels the alarm and removes
            // the notification.
            new DisableNotificationReceiver().onReceive(context, shadowOf(shown.actions[1].actionIntent).getSavedIntent());
            assertFalse(prefs().getBoolean(context.getString(keys[i][0]), true));
            assertNull(alarm(context, id));
            assertNull(notification(context, 5000));
        }
    }

    @Test
    public void weeklyAndPraisingRemindersFollowTheirSwitchesOpenTheirItemAndRearm() throws Exception {
        SettingsActivity settings = openSettings();
        click(settings, R.string.key_notifications_screen);
        ScheduledAlarm weekly = switchOffAndOn(settings, R.string.key_notification_salat_checkbox, 188);
        // The weekly reminder fires on Friday at 16h and repeats every 7 days.
        assertEquals(Calendar.FRIDAY, at(weekly).get(Calendar.DAY_OF_WEEK));
        assertEquals(16, at(weekly).get(Calendar.HOUR_OF_DAY));
        assertEquals(7 * AlarmManager.INTERVAL_DAY, weekly.getIntervalMs());
        ScheduledAlarm praising = switchOffAndOn(settings, R.string.key_notification_thank_checkbox, 189);
        assertEquals(19, at(praising).get(Calendar.HOUR_OF_DAY));
        // An interval of 0 means the praising alarm does not repeat, so firing it must schedule it
        // again.
        assertEquals(0, praising.getIntervalMs());
        // This is checked only from Sunday (1) to Tuesday (3); on a Monday (2), for example, the
        // alarm must fall on Wednesday (4) or later.
        if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) <= Calendar.TUESDAY) {
            assertTrue(at(praising).get(Calendar.DAY_OF_WEEK) >= Calendar.WEDNESDAY);
        }

        // Each row holds the alarm id, the notification title and the action bar title expected on
        // the opened screen.
        int[][] reminders = {{188, R.string.salat_notification_title, R.string.detail_prayer_prophet},
                {189, R.string.thanking_notification_title, R.string.detail_thanking}};
        for (int[] reminder : reminders) {
            ScheduledAlarm rings = alarm(context, reminder[0]);
            // The old alarm is cancelled first, so any alarm found afterwards was armed by the
            // receiver itself.
            context.getSystemService(AlarmManager.class).cancel(rings.operation);
            runSchedulerJob(receive(context, shadowOf(rings.operation).getSavedIntent()));
            assertNotNull("armed again", alarm(context, reminder[0]));
            // Unlike the daily reminders, these notifications use their alarm id as the
            // notification id.
            Notification shown = notification(context, reminder[0]);
            assertEquals(context.getString(reminder[1]), shown.extras.getString(Notification.EXTRA_TITLE));
            MainActivity main = start(MainActivity.class, opened(shown.contentIntent));
            assertEquals(context.getString(reminder[2]), main.getSupportActionBar().getTitle().toString());
        }
    }
}
