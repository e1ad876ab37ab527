/*
 * Robolectric tests of prayer notifications on top of PrayerTestBase, which supplies the town, the
 * hijri month, the preferences and the alarm lookups. The daily SetAlarmsJob arms one alarm per
 * prayer under ids 190 to 196 and, in Ramadan, an imsak alarm. A fired alarm goes through
 * AlarmReceiver and the job service, which posts the notification, and its tap intent reopens
 * MainActivity. Preferences set before the job runs decide the posted ids, the sound and the alarm
 * kind.
 */
package app.rentavia.ui;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


import app.settings.SupplicationCategory;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.alarm.AlarmReceiver;
import inc.com.youbo.invocationsquotidiennes.main.service.SetAlarmsJob;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PrayerNotificationTest extends PrayerTestBase {

    /** The daily job arms the prayer and imsak alarms; fired, the prayer is notified; opened, the prayer screen shows. */
    @Test
    public void alarmsArmedDailyFiredNotifiedAndOpened() throws Exception {
        // At an hour of 1.0 all of today's prayers are still ahead, so each alarm below is set for
        // today's time.
        townAt(1.0, true);
        // Month 9 is Ramadan, when the imsak alarm is also armed.
        hijriMonth(9);
        main(null);
        JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The daily job is pending under job id 12 and repeats every 86 400 000 ms, one day.
        JobInfo daily = scheduler.getPendingJob(12);
        assertEquals(SetAlarmsJob.class.getName(), daily.getService().getClassName());
        assertEquals(86400000L, daily.getIntervalMillis());

        // The job is started by hand instead of waiting for the scheduler.
        Robolectric.buildService(SetAlarmsJob.class).create().get().onStartJob(null);
        ShadowLooper.idleMainLooper();
        String[] today = today(0, 0, null);
        // The ids follow today's six times with 194 skipped: fajr 190, shuruq 191, dhuhr 192, asr
        // 193, maghrib 195, isha 196. Shuruq, at index 1, gets no alarm, which alarmFor reports as
        // -1.
        int[] ids = {190, 191, 192, 193, 195, 196};
        for (int i = 0; i < 6; i++) {
            assertEquals("alarm " + ids[i], i == 1 ? -1 : at(today[i], 0).getTimeInMillis(), alarmFor(ids[i]));
        }
        // Imsak fires 10 minutes before fajr, under its own negative id.
        assertEquals(at(today[0], -10).getTimeInMillis(), alarmFor(-55558565));

        receive(ctx, new Intent(ctx, AlarmReceiver.class).putExtra("ID_NOTIF", 193));
        // The asr notification is posted under 190, because by default all prayers share that id;
        // the next test turns this sharing off.
        Notification notification = handle(193, 190);
        assertEquals(key(R.string.prayer_asr_notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).contains(TOWN));
        // Once fired, asr is armed again for a later time.
        assertTrue(alarmFor(193) > at(today[3], 0).getTimeInMillis());

        MainActivity main = main(shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PrayerFragment);
    }

    /** Ids 190-196 skip 194 (isha is 196); exact times are alarm clocks; the chosen adhan is the channel's sound; own ids when not shared; imsak only in Ramadan; maghrib in Ramadan opens its supplication; imsak is notified. */
    @Test
    public void notificationIdsSoundsAndRamadan() throws Exception {
        townAt(1.0, true);
        hijriMonth(10);
        // ASR_ACTIVATION 3 is the choice whose channel sound is checked below. Shared ids are
        // turned off and exact times on.
        prefs.edit().putInt("ASR_ACTIVATION", 3).putBoolean(key(R.string.key_same_id_prayer_notif), false)
                .putBoolean(key(R.string.key_exact_time), true).commit();
        Robolectric.buildService(SetAlarmsJob.class).create().get().onStartJob(null);
        ShadowLooper.idleMainLooper();
        // Month 10 is past Ramadan, so no imsak alarm is armed.
        assertEquals(-1, alarmFor(-55558565));
        assertEquals(at(today(0, 0, null)[3], 0).getTimeInMillis(), alarmFor(193));
        // With exact times on, every prayer alarm (request codes 190 to 196) is set as an alarm
        // clock; other alarms are not checked.
        assertTrue(shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream().allMatch(a ->
                shadowOf(a.operation).getRequestCode() < 190 || shadowOf(a.operation).getRequestCode() > 196 || a.getAlarmClockInfo() != null));

        // With shared ids off, each prayer posts under its own id.
        assertEquals(key(R.string.prayer_isha_notification_title), handle(196, 196).extras.getString(Notification.EXTRA_TITLE));
        Notification asr = handle(193, 193);
        assertEquals(key(R.string.prayer_asr_notification_title), asr.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("android.resource://" + ctx.getPackageName() + "/raw/adhan_makkah", ((NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(asr.getChannelId()).getSound().toString());

        // The month is changed after arming. The maghrib notification uses the month at the time
        // it is handled, posts under the Ramadan supplication's item id and opens that category.
        hijriMonth(9);
        Notification maghrib = handle(195, SupplicationCategory.RAMADAN.getItemId(1));
        assertEquals(key(R.string.prayer_maghrib_notification_title), maghrib.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(maghrib.extras.getString(Notification.EXTRA_TEXT).endsWith(key(R.string.maghrib_ramadan_complement)));
        assertEquals(SupplicationCategory.RAMADAN, shadowOf(maghrib.contentIntent).getSavedIntent().getSerializableExtra("SUPPLICATION_NOTIF_NAME"));
        // Imsak posts under its own alarm id, with the title string as the notification text. Its
        // tap intent carries PRAYER_FROM_NOTIF.
        Notification imsak = handle(-55558565, -55558565);
        assertEquals(key(R.string.imsak_notification_title), imsak.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(imsak.contentIntent).getSavedIntent().hasExtra("PRAYER_FROM_NOTIF"));
    }

    /** The prayer screen's per-prayer picker: "no notification" saves the choice and disarms that prayer's alarm. */
    @Test
    public void prayerScreenPickerTurnsAPrayerOff() throws Exception {
        townAt(1.0, true);
        // Arms the prayer alarms directly, without the daily job.
        new AlarmReceiver().schedulePrayerAlarms(ctx, LATITUDE, longitude);
        assertNotEquals(-1, alarmFor(193));
        MainActivity main = main(null);
        openPrayerScreen(main);
        main.findViewById(R.id.asr_prayer_image).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 is the no-notification choice, saved as ASR_ACTIVATION 0.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, prefs.getInt("ASR_ACTIVATION", -1));
        assertEquals(-1, alarmFor(193));
        // Only asr is disarmed; dhuhr's alarm stays.
        assertNotEquals(-1, alarmFor(192));
    }

    /** The job service's work for one alarm id, as the system hands it over; the notification posted under postedId. */
    private Notification handle(int alarmId, int postedId) throws Exception {
        // The intent carries only the alarm id, as the receiver's hand-over does.
        runSchedulerJob(new Intent().putExtra("ID_NOTIF", alarmId));
        return notification(ctx, postedId);
    }
}
