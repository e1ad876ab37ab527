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
        DateTime hijri = DateTime.now(IslamicChronology.getInstance());
        DateTime ramadan = hijri.withMonthOfYear(9).withDayOfMonth(15);
        if (ramadan.isBefore(hijri)) ramadan = ramadan.plusYears(1);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(ctx.getString(R.string.key_hijri_correction),
                String.valueOf(Days.daysBetween(hijri, ramadan).getDays())).commit();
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
        SchedulerJobService service = Robolectric.buildService(SchedulerJobService.class).create().get();
        Method handle = SchedulerJobService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, new Intent().putExtra("ID_NOTIF", 193));
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(190);
        assertEquals(ctx.getString(R.string.prayer_asr_notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).contains("Townville, Testland"));
        Calendar nextAsr = PrayerTestSupport.at(PrayerTestSupport.today(0, 0, null)[3]);
        assertTrue(PrayerTestSupport.alarmFor(ctx, 193) > nextAsr.getTimeInMillis());

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PrayerFragment);
    }
}
