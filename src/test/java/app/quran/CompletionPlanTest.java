package app.quran;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.chrono.IslamicChronology;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

import app.database.entity.QuranCompletion;
import app.util.QuranDownloader;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.QuranCompletionActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.RangeAyaActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.RangeMushafActivity;
import inc.com.youbo.invocationsquotidiennes.main.alarm.AlarmReceiver;
import inc.com.youbo.invocationsquotidiennes.main.alarm.SchedulerJobService;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CompletionPlanTest {

    /** Fixes Joda's clock on a day of next year's Ramadan (Hijri month 9), at 10:00. */
    static DateTime ramadanDay(int day) {
        DateTime date = new DateTime(IslamicChronology.getInstance(DateTimeZone.getDefault())).plusYears(1)
                .withMonthOfYear(9).withDayOfMonth(1).plusDays(day - 1).withTimeAtStartOfDay().withHourOfDay(10);
        DateTimeUtils.setCurrentMillisFixed(date.getMillis());
        return date;
    }

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** The completion alarms scheduled, by day. */
    private static List<ShadowAlarmManager.ScheduledAlarm> completionAlarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getIntExtra("ID_NOTIF", 0) <= -9971
                        && shadowOf(a.operation).getSavedIntent().getIntExtra("ID_NOTIF", 0) >= -9999)
                .sorted((a, b) -> Long.compare(a.triggerAtTime, b.triggerAtTime)).collect(Collectors.toList());
    }

    @Test
    public void aPagePlanIsMadeShownOpenedMarkedReadAndNotifiedDaily() throws Exception {
        DateTime firstDay = ramadanDay(1);
        Context context = QuranTests.returningUser(true);
        QuranTests.seedQuran(context);
        QuranTests.startPicasso(context);
        MainActivity main = QuranTests.openDrawerItem(2);
        View proposal = main.findViewById(R.id.quran_completion_proposal);
        assertEquals(View.VISIBLE, proposal.getVisibility());

        proposal.performClick();
        Intent planIntent = shadowOf(main).getNextStartedActivity();
        QuranCompletionActivity plan = Robolectric.buildActivity(QuranCompletionActivity.class, planIntent).setup().get();
        ((CheckBox) plan.findViewById(R.id.quran_completion_notify)).setChecked(true);
        plan.findViewById(R.id.quran_completion_start).performClick();
        QuranTests.waitUntil(plan::isFinishing);
        shadowOf(main).receiveResult(planIntent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.quran_completion_program).getVisibility());
        assertEquals(View.GONE, proposal.getVisibility());
        List<QuranCompletion> parts = QuranTests.db(db -> db.quranCompletionDao().getAll());
        assertEquals(29, parts.size());
        assertEquals(21, (int) parts.get(1).suratBegin);
        assertEquals(41, (int) parts.get(1).suratEnd);
        assertEquals(604, (int) parts.get(28).suratEnd);

        main.findViewById(R.id.quran_completion_program).performClick();
        Intent[] opened = new Intent[1];
        QuranTests.waitUntil(() -> (opened[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(RangeMushafActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(1, opened[0].getIntExtra("RANGE_PAGE_BEGIN", 0));
        assertEquals(20, opened[0].getIntExtra("RANGE_PAGE_END", 0));
        RangeMushafActivity part = Robolectric.buildActivity(RangeMushafActivity.class, opened[0]).setup().get();
        assertEquals("1", ((TextView) part.findViewById(R.id.footer)).getText().toString());
        shadowOf(part).clickMenuItem(R.id.action_done_reading);
        QuranTests.waitUntil(part::isFinishing);
        assertEquals(1, (int) QuranTests.db(db -> db.quranCompletionDao().getAll().get(0).isRead));
        assertEquals(1, (int) QuranTests.db(db -> db.quranCompletionDao().getFirstUnread().completionId));

        List<ShadowAlarmManager.ScheduledAlarm> alarms = completionAlarms(context);
        assertEquals(29, alarms.size());
        DateTime fire = new DateTime(alarms.get(1).triggerAtTime, ISOChronology.getInstance());
        assertEquals(15, fire.getHourOfDay());
        assertEquals(new DateTime(firstDay, ISOChronology.getInstance()).plusDays(1).toLocalDate(), fire.toLocalDate());
        new AlarmReceiver().onReceive(context, shadowOf(alarms.get(1).operation).getSavedIntent());
        assertTrue(((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1501) != null);
        Intent work = new Intent(context, SchedulerJobService.class).putExtra("ID_NOTIF", -9998);
        Method handle = SchedulerJobService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        SchedulerJobService job = Robolectric.buildService(SchedulerJobService.class).create().get();
        QuranTests.offMain(() -> handle.invoke(job, work));
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(-9999);
        assertEquals("Today: pages 21 to 41", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent partIntent = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(RangeMushafActivity.class.getName(), partIntent.getComponent().getClassName());
        assertEquals(21, partIntent.getIntExtra("RANGE_PAGE_BEGIN", 0));
        assertEquals(1, partIntent.getIntExtra("RANGE_PART_POS", -1));
    }

    @Test
    public void anAyaPlanOpensItsPartAsAyasAndResumesTheLastAyaRead() throws Exception {
        ramadanDay(3);
        Context context = QuranTests.returningUser(true);
        QuranTests.seedQuran(context);
        QuranCompletionActivity plan = Robolectric.buildActivity(QuranCompletionActivity.class).setup().get();
        ((RadioButton) plan.findViewById(R.id.quran_completion_ayas)).setChecked(true);
        plan.findViewById(R.id.quran_completion_start).performClick();
        QuranTests.waitUntil(plan::isFinishing);
        List<QuranCompletion> parts = QuranTests.db(db -> db.quranCompletionDao().getAll());
        assertEquals("1:1-2:208 2:209-3:", parts.get(0).suratBegin + ":" + parts.get(0).ayaBegin + "-" + parts.get(0).suratEnd
                + ":" + parts.get(0).ayaEnd + " " + parts.get(1).suratBegin + ":" + parts.get(1).ayaBegin + "-" + parts.get(1).suratEnd + ":");
        assertEquals("114:6", parts.get(28).suratEnd + ":" + parts.get(28).ayaEnd);

        MainActivity main = QuranTests.openDrawerItem(2);
        main.findViewById(R.id.quran_completion_program).performClick();
        Intent[] opened = new Intent[1];
        QuranTests.waitUntil(() -> (opened[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(RangeAyaActivity.class.getName(), opened[0].getComponent().getClassName());
        ActivityController<RangeAyaActivity> part = Robolectric.buildActivity(RangeAyaActivity.class, opened[0]).setup();
        RecyclerView ayas = part.get().findViewById(R.id.list_ayas_cards);
        QuranTests.waitUntil(() -> ayas.getAdapter() != null && ayas.getChildCount() > 3);
        assertEquals(context.getString(R.string.a3odobillah_text), ((TextView) ayas.getChildAt(0).findViewById(R.id.text)).getText().toString());
        assertEquals("الْحَمْدُ لِلَّهِ رَبِّ الْعَالَمِينَ", ((TextView) ayas.getChildAt(2).findViewById(R.id.text)).getText().toString());
        assertEquals(9, ayas.getAdapter().getItemCount());
        ((LinearLayoutManager) ayas.getLayoutManager()).scrollToPositionWithOffset(3, 0);
        ShadowLooper.idleMainLooper();
        part.pause();
        assertEquals("3_0_1_3", QuranTests.prefs().getString(context.getString(R.string.key_quran_completion_last_aya), null));

        main.findViewById(R.id.quran_completion_program).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        QuranTests.waitUntil(() -> (opened[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(3, opened[0].getIntExtra("RANGE_LAST_READ_AYA", 0));
        assertEquals(208, opened[0].getIntExtra("RANGE_AYA_END", 0));
        assertEquals(0, opened[0].getIntExtra("RANGE_PART_POS", -1));
    }

    @Test
    public void anExpiredPlanIsReset() throws Exception {
        DateTime shawwal = ramadanDay(31);
        assertEquals(10, shawwal.getMonthOfYear());
        Context context = QuranTests.returningUser(true);
        QuranDownloader.saveProgram(QuranTests.prefs(), false, shawwal.getYear(), 9, 30);
        QuranTests.prefs().edit().putString(context.getString(R.string.key_quran_completion_last_aya), "3_0_1_3")
                .putBoolean(context.getString(R.string.key_quran_completion_notify), true).commit();
        QuranTests.db(db -> {
            db.quranCompletionDao().insert(new QuranCompletion());
            return null;
        });

        MainActivity main = QuranTests.openDrawerItem(2);
        assertNull(QuranTests.prefs().getString("PREF_QURAN_PROGRAM", null));
        assertNull(QuranTests.prefs().getString(context.getString(R.string.key_quran_completion_last_aya), null));
        assertFalse(QuranTests.prefs().getBoolean(context.getString(R.string.key_quran_completion_notify), true));
        QuranTests.waitUntil(() -> QuranTests.db(db -> db.quranCompletionDao().getAll().isEmpty()));
        assertEquals(View.GONE, main.findViewById(R.id.quran_completion_program).getVisibility());
    }
}
