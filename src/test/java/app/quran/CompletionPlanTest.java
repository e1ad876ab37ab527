/*
 * Robolectric tests that drive the Quran completion plan end to end. A plan is built through
 * QuranCompletionActivity, and its 29 rows are checked in the database. Parts are then opened in
 * the range reader activities and marked read, and the plan is delivered as daily alarms and
 * notifications. Each test first pins Joda's clock with ramadanDay, so plan dates, alarm times and
 * expiry are deterministic. tearDown releases the clock afterwards. makePlan is the step the tests
 * share to create a plan and wait for it to be saved.
 */
package app.quran;

import android.app.*;
import android.content.*;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.*;

import org.joda.time.*;
import org.joda.time.chrono.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.*;

import java.util.List;
import java.util.stream.Collectors;

import app.database.entity.QuranCompletion;
import app.util.QuranDownloader;
import inc.com.youbo.invocationsquotidiennes.main.activity.*;
import inc.com.youbo.invocationsquotidiennes.main.alarm.*;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static app.quran.QuranTests.*;
import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CompletionPlanTest {

    /** Fixes Joda's clock (the Hijri dates) on a day of next year's Ramadan, at 10:00. */
    static DateTime ramadanDay(int day) {
        // Builds the date in the Islamic chronology of the default zone: one year ahead, month 9,
        // day 1, then day - 1 more days, at start of day plus 10 hours. For example,
        // ramadanDay(31) adds 30 days to day 1 of month 9, which anExpiredPlanIsReset asserts
        // lands in month 10.
        DateTime date = new DateTime(IslamicChronology.getInstance(DateTimeZone.getDefault())).plusYears(1)
                .withMonthOfYear(9).withDayOfMonth(1).plusDays(day - 1).withTimeAtStartOfDay().withHourOfDay(10);
        // Until tearDown runs, every Joda call that reads the current time returns this instant,
        // Hijri or ISO alike.
        DateTimeUtils.setCurrentMillisFixed(date.getMillis());
        return date;
    }

    @After
    public void tearDown() {
        // Without this the fixed instant would stay in place for every later test run in the same
        // JVM.
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * Checks the radio button whose id is kind and sets the notify box, then presses start. It
     * returns only once the activity is finishing, because callers read the database and the
     * result code right after. The intent may be null, as in the aya test, which opens the plan
     * screen directly.
     */
    private static QuranCompletionActivity makePlan(Intent intent, int kind, boolean notify) throws Exception {
        QuranCompletionActivity plan = Robolectric.buildActivity(QuranCompletionActivity.class, intent).setup().get();
        ((RadioButton) plan.findViewById(kind)).setChecked(true);
        ((CheckBox) plan.findViewById(R.id.quran_completion_notify)).setChecked(notify);
        plan.findViewById(R.id.quran_completion_start).performClick();
        waitFor(plan::isFinishing);
        return plan;
    }

    @Test
    public void aPagePlanIsMadeShownOpenedMarkedReadAndNotifiedDaily() throws Exception {
        // Kept so the alarm dates can later be compared with the plan's first day.
        DateTime firstDay = ramadanDay(1);
        Context context = returningUser(true);
        seedQuran(context);
        startPicasso(context);
        MainActivity main = openDrawerItem(2);
        View proposal = main.findViewById(R.id.quran_completion_proposal);
        assertEquals(View.VISIBLE, proposal.getVisibility());

        proposal.performClick();
        Intent planIntent = shadowOf(main).getNextStartedActivity();
        // The plan screen must end with RESULT_OK. Since both activities are built separately, the
        // result is handed back to main by hand on the next line, and the looper is idled so main
        // redraws.
        assertEquals(Activity.RESULT_OK, shadowOf(makePlan(planIntent, R.id.quran_completion_pages, true)).getResultCode());
        shadowOf(main).receiveResult(planIntent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.quran_completion_program).getVisibility());
        List<QuranCompletion> parts = db(db -> db.quranCompletionDao().getAll());
        // Traces the page split: 29 rows, the first covering 1 to 20, the second 21 to 41, the
        // last ending at 604. In a page plan the suratBegin and suratEnd fields carry page bounds,
        // which the footer "1" and the notification's "pages 21 to 41" also bear out.
        assertEquals("29 1-20 21-41 604", parts.size() + " " + parts.get(0).suratBegin + "-" + parts.get(0).suratEnd + " "
                + parts.get(1).suratBegin + "-" + parts.get(1).suratEnd + " " + parts.get(28).suratEnd);

        main.findViewById(R.id.quran_completion_program).performClick();
        Intent opened = nextStarted(main);
        // Opening the program starts RangeMushafActivity on the first unread part, so its footer
        // shows page 1.
        RangeMushafActivity part = Robolectric.buildActivity(RangeMushafActivity.class, opened).setup().get();
        assertEquals("1", text(part, R.id.footer));
        // After "done reading", row 0 has isRead 1 and the first unread row moves to completionId
        // 1.
        shadowOf(part).clickMenuItem(R.id.action_done_reading);
        waitFor(part::isFinishing);
        assertEquals(1, (int) db(db -> db.quranCompletionDao().getAll().get(0).isRead));
        assertEquals(1, (int) db(db -> db.quranCompletionDao().getFirstUnread().completionId));

        // Keeps only the plan's alarms: the request code divided by 100 must be -99. Java
        // truncates toward zero, so -9998 / 100 is -99, and any code from -9900 to -9999 matches.
        // Sorting by trigger time puts the alarms in day order.
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().stream().filter(a -> shadowOf(a.operation).getRequestCode() / 100 == -99)
                .sorted((a, b) -> Long.compare(a.triggerAtTime, b.triggerAtTime)).collect(Collectors.toList());
        // There is one alarm per part, 29 in all, because notify was checked when the plan was
        // made.
        assertEquals(29, alarms.size());
        // Both sides are converted to ISO so that calendar days, not Hijri days, are compared. The
        // second alarm falls on the day after firstDay at 15:00 local time.
        DateTime fire = new DateTime(alarms.get(1).triggerAtTime, ISOChronology.getInstance());
        assertEquals(new DateTime(firstDay, ISOChronology.getInstance()).plusDays(1).toLocalDate(), fire.toLocalDate());
        assertEquals("15:00", fire.toString("HH:mm"));
        // Day 2's alarm (request code -9998) delivers its id, which Robolectric's saved intent does not keep.
        assertEquals(-9998, shadowOf(alarms.get(1).operation).getRequestCode());
        // The receiver gets a hand-built intent carrying the id, then the scheduler job it queued
        // is run. The notification is then looked up under -9999.
        runSchedulerJob(receive(context, new Intent(context, AlarmReceiver.class).putExtra("ID_NOTIF", -9998)));
        Notification shown = notification(context, -9999);
        assertEquals("Today: pages 21 to 41", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent partIntent = shadowOf(shown.contentIntent).getSavedIntent();
        // Tapping the notification opens RangeMushafActivity at page 21, with part position 1, the
        // second row of the plan.
        assertEquals(RangeMushafActivity.class.getName() + " 21 1", partIntent.getComponent().getClassName() + " "
                + partIntent.getIntExtra("RANGE_PAGE_BEGIN", 0) + " " + partIntent.getIntExtra("RANGE_PART_POS", -1));
    }

    @Test
    public void anAyaPlanOpensItsPartAsAyasAndResumesTheLastAyaRead() throws Exception {
        ramadanDay(3);
        Context context = returningUser(true);
        seedQuran(context);
        // Makes an aya plan with notifications off, straight from the plan screen with no proposal
        // click.
        makePlan(null, R.id.quran_completion_ayas, false);
        List<QuranCompletion> parts = db(db -> db.quranCompletionDao().getAll());
        // In an aya plan the fields hold surah and aya bounds. Part 0 runs from 1:1 to 2:208, part
        // 1 starts at 2:209, and the last part ends at 114:6.
        assertEquals("1:1-2:208 2:209 114:6", parts.get(0).suratBegin + ":" + parts.get(0).ayaBegin + "-" + parts.get(0).suratEnd
                + ":" + parts.get(0).ayaEnd + " " + parts.get(1).suratBegin + ":" + parts.get(1).ayaBegin + " "
                + parts.get(28).suratEnd + ":" + parts.get(28).ayaEnd);

        MainActivity main = openDrawerItem(2);
        main.findViewById(R.id.quran_completion_program).performClick();
        Intent opened = nextStarted(main);
        // Aya plans open RangeAyaActivity instead of the mushaf.
        assertEquals(RangeAyaActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<RangeAyaActivity> part = Robolectric.buildActivity(RangeAyaActivity.class, opened).setup();
        RecyclerView ayas = part.get().findViewById(R.id.list_ayas_cards);
        // The list fills asynchronously, so the test waits for the adapter and at least four rows
        // before reading them.
        waitFor(() -> ayas.getAdapter() != null && ayas.getChildCount() > 3);
        // The a3odobillah row comes first, so the pinned aya text sits at position 2. The total of
        // 9 items is pinned against the seeded data.
        assertEquals(context.getString(R.string.a3odobillah_text), text(ayas.getChildAt(0), R.id.text));
        assertEquals("الْحَمْدُ لِلَّهِ رَبِّ الْعَالَمِينَ", text(ayas.getChildAt(2), R.id.text));
        assertEquals(9, ayas.getAdapter().getItemCount());
        ((LinearLayoutManager) ayas.getLayoutManager()).scrollToPositionWithOffset(3, 0);
        ShadowLooper.idleMainLooper();
        part.pause();
        assertEquals("3_0_1_3", prefs().getString(context.getString(R.string.key_quran_completion_last_aya), null));

        // With a last aya saved, tapping the program shows a dialog. Its positive button reopens
        // part 0 with RANGE_LAST_READ_AYA 3, the position scrolled to above.
        main.findViewById(R.id.quran_completion_program).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        opened = nextStarted(main);
        assertEquals(3, opened.getIntExtra("RANGE_LAST_READ_AYA", 0));
        assertEquals(0, opened.getIntExtra("RANGE_PART_POS", -1));
    }

    @Test
    public void anExpiredPlanIsReset() throws Exception {
        // Day 31 lies past the 30 days of month 9, so the clock is already in the next month.
        DateTime shawwal = ramadanDay(31);
        assertEquals(10, shawwal.getMonthOfYear());
        returningUser(true);
        // Stores a program dated day 30 of month 9 this Hijri year, and one plan row with -1 aya
        // bounds. Both are now out of date.
        QuranDownloader.saveProgram(prefs(), false, shawwal.getYear(), 9, 30);
        sql("INSERT INTO quran_completion (id, surat_begin, surat_end, aya_begin, aya_end) VALUES (0, 1, 20, -1, -1)");

        MainActivity main = openDrawerItem(2);
        // Opening the Quran screen clears the program preference at once. The rows are deleted
        // later, so the test polls until the table is empty, and then the program view is gone.
        assertNull(prefs().getString("PREF_QURAN_PROGRAM", null));
        waitFor(() -> db(db -> db.quranCompletionDao().getAll().isEmpty()));
        assertEquals(View.GONE, main.findViewById(R.id.quran_completion_program).getVisibility());
    }
}
