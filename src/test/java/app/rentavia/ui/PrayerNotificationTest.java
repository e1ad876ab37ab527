package app.rentavia.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.chrono.IslamicChronology;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.Calendar;

import app.settings.SupplicationCategory;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.alarm.AlarmReceiver;
import inc.com.youbo.invocationsquotidiennes.main.alarm.SchedulerJobService;
import inc.com.youbo.invocationsquotidiennes.main.service.SetAlarmsJob;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PrayerNotificationTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        PrayerTestSupport.restoreZone();
    }

    /** Job 6: the daily job arms the prayer and imsak alarms; fired, the prayer is notified; opened, the prayer screen shows. */
    @Test
    public void alarmsArmedDailyFiredNotifiedAndOpened() throws Exception {
        PrayerTestSupport.townAt(ctx, 1.0, true);
        ShadowPausedAsyncTask.overrideExecutor(PrayerTestSupport::runAndWait);
        hijriMonth(9);
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        JobInfo daily = ((JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(12);
        assertEquals(SetAlarmsJob.class.getName(), daily.getService().getClassName());
        assertEquals(86400000L, daily.getIntervalMillis());

        SetAlarmsJob job = Robolectric.buildService(SetAlarmsJob.class).create().get();
        job.onStartJob(null);
        ShadowLooper.idleMainLooper();
        String[] today = PrayerTestSupport.today(0, 0, null);
        int[] ids = {190, 191, 192, 193, 195, 196};
        for (int i = 0; i < 6; i++) {
            assertEquals("alarm " + ids[i], i == 1 ? -1 : PrayerTestSupport.at(today[i]).getTimeInMillis(), PrayerTestSupport.alarmFor(ctx, ids[i]));
        }
        Calendar imsak = PrayerTestSupport.at(today[0]);
        imsak.add(Calendar.MINUTE, -10);
        assertEquals(imsak.getTimeInMillis(), PrayerTestSupport.alarmFor(ctx, -55558565));

        new AlarmReceiver().onReceive(ctx, new Intent(ctx, AlarmReceiver.class).putExtra("ID_NOTIF", 193));
        JobInfo work = ((JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1501);
        assertEquals(SchedulerJobService.class.getName(), work.getService().getClassName());
        Notification notification = handle(193, 190);
        assertEquals(ctx.getString(R.string.prayer_asr_notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).contains("Townville, Testland"));
        Calendar nextAsr = PrayerTestSupport.at(PrayerTestSupport.today(0, 0, null)[3]);
        assertTrue(PrayerTestSupport.alarmFor(ctx, 193) > nextAsr.getTimeInMillis());

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PrayerFragment);
    }

    /** Ids 190-196 skip 194: isha is 196; exact times are alarm clocks; the chosen adhan is the channel's sound; own ids when not shared; imsak only in Ramadan; maghrib in Ramadan opens its supplication; imsak is notified. */
    @Test
    public void notificationIdsSoundsAndRamadan() throws Exception {
        PrayerTestSupport.townAt(ctx, 1.0, true);
        ShadowPausedAsyncTask.overrideExecutor(PrayerTestSupport::runAndWait);
        hijriMonth(10);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("ASR_ACTIVATION", 3)
                .putBoolean(ctx.getString(R.string.key_same_id_prayer_notif), false)
                .putBoolean(ctx.getString(R.string.key_exact_time), true).commit();
        Robolectric.buildService(SetAlarmsJob.class).create().get().onStartJob(null);
        ShadowLooper.idleMainLooper();
        assertEquals(-1, PrayerTestSupport.alarmFor(ctx, -55558565));
        assertEquals(PrayerTestSupport.at(PrayerTestSupport.today(0, 0, null)[3]).getTimeInMillis(), PrayerTestSupport.alarmFor(ctx, 193));
        assertTrue(shadowOf((android.app.AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .allMatch(a -> shadowOf(a.operation).getRequestCode() < 190 || shadowOf(a.operation).getRequestCode() > 196 || a.getAlarmClockInfo() != null));

        assertEquals(ctx.getString(R.string.prayer_isha_notification_title), handle(196, 196).extras.getString(Notification.EXTRA_TITLE));
        Notification asr = handle(193, 193);
        assertEquals(ctx.getString(R.string.prayer_asr_notification_title), asr.extras.getString(Notification.EXTRA_TITLE));
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("android.resource://" + ctx.getPackageName() + "/raw/adhan_makkah",
                manager.getNotificationChannel(asr.getChannelId()).getSound().toString());

        hijriMonth(9);
        int ramadanId = SupplicationCategory.RAMADAN.getItemId(1);
        Notification maghrib = handle(195, ramadanId);
        assertEquals(ctx.getString(R.string.prayer_maghrib_notification_title), maghrib.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(maghrib.extras.getString(Notification.EXTRA_TEXT).endsWith(ctx.getString(R.string.maghrib_ramadan_complement)));
        assertEquals(SupplicationCategory.RAMADAN, shadowOf(maghrib.contentIntent).getSavedIntent().getSerializableExtra("SUPPLICATION_NOTIF_NAME"));
        Notification imsak = handle(-55558565, -55558565);
        assertEquals(ctx.getString(R.string.imsak_notification_title), imsak.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(imsak.contentIntent).getSavedIntent().hasExtra("PRAYER_FROM_NOTIF"));
    }

    /** The prayer screen's per-prayer picker: "no notification" saves the choice and disarms that prayer's alarm. */
    @Test
    public void prayerScreenPickerTurnsAPrayerOff() throws Exception {
        PrayerTestSupport.townAt(ctx, 1.0, true);
        ShadowPausedAsyncTask.overrideExecutor(PrayerTestSupport::runAndWait);
        new AlarmReceiver().schedulePrayerAlarms(ctx, PrayerTestSupport.LATITUDE, PrayerTestSupport.longitude);
        assertNotEquals(-1, PrayerTestSupport.alarmFor(ctx, 193));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        PrayerScreenTest.openPrayerScreen(main);
        main.findViewById(R.id.asr_prayer_image).performClick();
        ShadowLooper.idleMainLooper();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(ctx).getInt("ASR_ACTIVATION", -1));
        assertEquals(-1, PrayerTestSupport.alarmFor(ctx, 193));
        assertNotEquals(-1, PrayerTestSupport.alarmFor(ctx, 192));
    }

    /** The job service's work for one alarm id, as the system hands it over; the notification posted under postedId. */
    private Notification handle(int alarmId, int postedId) throws Exception {
        SchedulerJobService service = Robolectric.buildService(SchedulerJobService.class).create().get();
        Method handle = SchedulerJobService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, new Intent().putExtra("ID_NOTIF", alarmId));
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(postedId);
    }

    /** Moves the hijri correction so that today is the 15th of that hijri month. */
    private void hijriMonth(int month) {
        DateTime hijri = DateTime.now(IslamicChronology.getInstance());
        DateTime target = hijri.withMonthOfYear(month).withDayOfMonth(15);
        if (target.isBefore(hijri)) target = target.plusYears(1);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(ctx.getString(R.string.key_hijri_correction),
                String.valueOf(Days.daysBetween(hijri, target).getDays())).commit();
    }
}
