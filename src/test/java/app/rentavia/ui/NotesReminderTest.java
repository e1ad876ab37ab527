/*
 * Drives the note reminders through the notes screens, AlarmViewModel and AlarmReceiver, and reads
 * the outcome from Robolectric's records of scheduled alarms, toasts and posted notifications.
 * Before each test the database is dropped and a returning user is set up. stored and insert write
 * notes straight into the database with a repeat, a time and their values, and alarmsOf picks out
 * one note's alarms by the ID_NOTIF of their pending intent, which is the note id plus 200. The
 * tests cover the trigger times and intervals for each repeat, custom choices surviving a restart,
 * alarms added and removed per note, and what each notification opens.
 */
package app.rentavia.ui;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.Notification;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.database.entity.Note;
import app.settings.PrayerTime;
import app.settings.RepeatSchedule;
import app.settings.SupplicationCategory;
import app.util.AppHelper;
import app.util.SettingItem;
import app.viewmodel.AlarmViewModel;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.MushafSuratActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.SuratDetailActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.NoteDetailActivity;
import inc.com.youbo.invocationsquotidiennes.main.alarm.AlarmReceiver;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static app.rentavia.ui.NotesTestSupport.*;
import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the notes' jobs: the cap, the next reminder time, the custom choices, alarm ids. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NotesReminderTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The database is dropped before the user is set up, so each test starts from a new one.
        forgetDatabase();
        returningUser(context, false);
    }

    /**
     * Tests that switch reminders on through the list store 0; those that schedule through
     * AlarmViewModel store 1.
     */
    private Note stored(String title, RepeatSchedule repeat, String date, PrayerTime time, String hourValue,
                        int activated) throws Exception {
        Note note = new Note();
        note.activated = activated;
        return insert(note, title, repeat, date, time, hourValue);
    }

    /** The morning supplications' daily alarm (request code and ID_NOTIF 1, as the first alarms row). */
    private boolean morningAlarmSet() {
        return alarm(context, SupplicationCategory.MORNING.getItemId(0)) != null;
    }

    private Note insert(Note note, String title, RepeatSchedule repeat, String date, PrayerTime time, String hourValue)
            throws Exception {
        note.title = title;
        note.content = title;
        // Enum ids are stored; the date value is -1/-1/-1 unless the repeat is a custom date,
        // whose key is day/month/year with a zero-based month.
        note.reminderDate = repeat.getId();
        note.reminderDateValue = date;
        note.reminderHour = time.getId();
        note.reminderHourValue = hourValue;
        // insertNote returns the row id as a long; it is kept on the note so alarmsOf and later
        // lookups can match it.
        note.noteId = (int) (long) db(db -> db.noteDao().insertNote(note));
        return note;
    }

    /** The note alarms with this ID_NOTIF. */
    private List<ScheduledAlarm> alarmsOf(Note note) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : noteAlarms(context)) {
            // Note alarms carry noteId + 200 in ID_NOTIF, apart from the supplications' daily
            // alarms such as the morning one at 1.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("ID_NOTIF", -1) == note.noteId + 200) found.add(alarm);
        }
        return found;
    }

    @Test
    public void capOfTwoHundredRefusesANewNoteButNotAnEdit() throws Exception {
        // 200 notes are inserted in one database call to reach the cap without the screens.
        db(db -> {
            for (int i = 0; i < 200; i++) {
                Note note = new Note();
                note.title = "N" + i;
                note.content = "C";
                note.reminderDateValue = "-1/-1/-1";
                note.reminderHourValue = "03:00";
                db.noteDao().insertNote(note);
            }
            return null;
        });
        MainActivity main = openNotes();
        main.findViewById(R.id.fab_regular).performClick();
        Detail added = nextDetail(main).text("One more", "Too many");
        // totalNotes is private and filled after the screen opens, so it is read by reflection and
        // awaited at 200 before validating, or the check could see a lower count.
        java.lang.reflect.Field total = NoteDetailActivity.class.getDeclaredField("totalNotes");
        total.setAccessible(true);
        waitFor(() -> {
            try {
                return total.getInt(added.activity) == 200;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        added.activity.findViewById(R.id.notes_detail_validate).performClick();
        // A refused new note keeps the screen open and shows the limit message formatted with 200.
        assertFalse(added.activity.isFinishing());
        assertEquals(String.format(context.getString(R.string.notes_error_message_limit_notes), 200),
                ShadowToast.getTextOfLatestToast());

        waitFor(() -> !cards(main).isEmpty());
        // An edit at the cap is allowed, and the list shows the new title.
        contextMenu(main, 0, context.getString(R.string.layout_edit));
        nextDetail(main).text("N0 edited", "C").validate();
        waitFor(() -> cards(main).get(0).contains("N0 edited"));
    }

    @Test
    public void repeatsAndTimesGiveTheNextOccurrence() throws Exception {
        // Taken before scheduling so every first trigger can be bounded from below.
        long before = System.currentTimeMillis();
        Calendar inTwoDays = Calendar.getInstance();
        inTwoDays.add(Calendar.DATE, 2);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // AFTERNOON with an hour value of 06:00 is expected at 13:00, so a named prayer time does
        // not use the stored hour value.
        Note daily = stored("daily", RepeatSchedule.EVERY_DAY, "-1/-1/-1", PrayerTime.AFTERNOON, "06:00", 1);
        // Mondays and Thursdays at a custom 07:45 give two weekly alarms, one per day.
        Note twice = stored("twice", RepeatSchedule.EVERY_MONDAY_THURSDAY, "-1/-1/-1", PrayerTime.CUSTOM, "07:45", 1);
        // A one-off custom date two days ahead in the evening; formatDateKey takes Calendar's
        // zero-based month.
        Note once = stored("once", RepeatSchedule.CUSTOM, AppHelper.formatDateKey(inTwoDays.get(Calendar.DATE),
                inTwoDays.get(Calendar.MONTH), inTwoDays.get(Calendar.YEAR)), PrayerTime.EVENING, null, 1);
        // A one-off date already past gets no alarm at all.
        Note past = stored("past", RepeatSchedule.CUSTOM, AppHelper.formatDateKey(yesterday.get(Calendar.DATE),
                yesterday.get(Calendar.MONTH), yesterday.get(Calendar.YEAR)), PrayerTime.DAWN, null, 1);
        AlarmViewModel viewModel = new AlarmViewModel(context);
        AlarmReceiver receiver = new AlarmReceiver();
        // Each note, past included, is switched on through the view model as the screen would do.
        for (Note note : new Note[]{daily, twice, past, once}) viewModel.toggleAlarm(note, receiver, context, false);
        // The counts are awaited together since scheduling runs in the background.
        waitFor(() -> alarmsOf(once).size() == 1 && alarmsOf(twice).size() == 2 && alarmsOf(daily).size() == 1);
        long day = AlarmManager.INTERVAL_DAY;
        long hour = AlarmManager.INTERVAL_HOUR;

        ScheduledAlarm alarm = alarmsOf(daily).get(0);
        // AFTERNOON lands at 13:00 daily, and the first trigger falls within one day and one hour
        // after the start.
        assertEquals(13, at(alarm).get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at(alarm).get(Calendar.MINUTE));
        assertEquals(day, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() >= before && alarm.getTriggerAtMs() <= before + day + hour);

        List<Integer> days = new ArrayList<>();
        // Each weekly alarm repeats every 7 days at 07:45, first within a week and an hour.
        for (ScheduledAlarm weekly : alarmsOf(twice)) {
            days.add(at(weekly).get(Calendar.DAY_OF_WEEK));
            assertEquals(7 * day, weekly.getIntervalMs());
            assertEquals(7, at(weekly).get(Calendar.HOUR_OF_DAY));
            assertEquals(45, at(weekly).get(Calendar.MINUTE));
            assertTrue(weekly.getTriggerAtMs() >= before && weekly.getTriggerAtMs() <= before + 7 * day + hour);
        }
        assertTrue(days.contains(Calendar.MONDAY) && days.contains(Calendar.THURSDAY));

        alarm = alarmsOf(once).get(0);
        // An interval of 0 marks a single alarm, two days ahead at 20:00 for EVENING.
        assertEquals(0, alarm.getIntervalMs());
        assertEquals(inTwoDays.get(Calendar.DAY_OF_YEAR), at(alarm).get(Calendar.DAY_OF_YEAR));
        assertEquals(20, at(alarm).get(Calendar.HOUR_OF_DAY));
        assertTrue(alarmsOf(past).isEmpty());
    }

    @Test
    public void customDateAndTimeComeBackFromTheSpinnersAndReopen() throws Exception {
        ActivityController<NoteDetailActivity> controller = Robolectric.buildActivity(NoteDetailActivity.class,
                new Intent(context, NoteDetailActivity.class).putExtra("NOTES_TYPE", 7)).setup();
        Spinner date = controller.get().findViewById(R.id.notes_detail_units_spinner);
        // Position 3 is the custom date and opens a DatePickerDialog; confirming it saves the
        // date.
        date.setSelection(3);
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(2031, Calendar.MARCH, 9);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Spinner) controller.get().findViewById(R.id.notes_detail_hour_spinner)).setSelection(5);
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(7, 5);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, date.getSelectedItemPosition());
        // March 9 2031 reads as 9/2/2031: day, zero-based month, year.
        assertEquals(RepeatSchedule.CUSTOM.getLabel("9/2/2031", context.getResources()),
                ((SettingItem) date.getSelectedItem()).getTitle().toString());
        // a turn of the screen keeps the choices
        NoteDetailActivity detail = controller.recreate().get();
        // Detail is used here only to fill title and content on the recreated screen.
        new Detail(null, null, detail).text("T", "C").activity.findViewById(R.id.notes_detail_validate).performClick();
        Intent result = shadowOf(detail).getResultIntent();
        // The result holds the repeat and time ids with their values; 7 and 5 become the
        // zero-padded 07:05.
        assertEquals(RepeatSchedule.CUSTOM.getId(), result.getIntExtra("RESULT_DETAIL_NOTES_REMINDER_DATE", -1));
        assertEquals("9/2/2031", result.getStringExtra("RESULT_DETAIL_NOTES_REMINDER_DATE_VALUE"));
        assertEquals(PrayerTime.CUSTOM.getId(), result.getIntExtra("RESULT_DETAIL_NOTES_REMINDER_HOUR", -1));
        assertEquals("07:05", result.getStringExtra("RESULT_DETAIL_NOTES_REMINDER_HOUR_VALUE"));

        // Reopening with these values as extras, as an edit does, must return them unchanged along
        // with the note id 3.
        NoteDetailActivity reopened = Robolectric.buildActivity(NoteDetailActivity.class,
                new Intent(context, NoteDetailActivity.class).putExtra("NOTES_TYPE", 7).putExtra("DETAIL_NOTES_ID", 3)
                        .putExtra("DETAIL_NOTES_TITLE", "T").putExtra("DETAIL_NOTES_CONTENT", "C")
                        .putExtra("DETAIL_NOTES_REMINDER_DATE", 3).putExtra("DETAIL_NOTES_REMINDER_DATE_VALUE", "9/2/2031")
                        .putExtra("DETAIL_NOTES_REMINDER_HOUR", 10).putExtra("DETAIL_NOTES_REMINDER_HOUR_VALUE", "07:05"))
                .setup().get();
        reopened.findViewById(R.id.notes_detail_validate).performClick();
        Intent again = shadowOf(reopened).getResultIntent();
        assertEquals("9/2/2031", again.getStringExtra("RESULT_DETAIL_NOTES_REMINDER_DATE_VALUE"));
        assertEquals("07:05", again.getStringExtra("RESULT_DETAIL_NOTES_REMINDER_HOUR_VALUE"));
        assertEquals(3, again.getIntExtra("RESULT_DETAIL_NOTES_ID", -1));
    }

    @Test
    public void alarmIdsFollowTheNoteAndCancellingStopsOnlyThatNote() throws Exception {
        // The morning supplication alarm is set first so the test can see that note changes leave
        // it.
        new AlarmReceiver().scheduleDailyPrayer(context, SupplicationCategory.MORNING, false);
        // Both notes start off and are switched on from the list, where kept comes first and
        // stopped second.
        Note kept = stored("kept", RepeatSchedule.EVERY_MONDAY_THURSDAY, "-1/-1/-1", PrayerTime.DAWN, null, 0);
        Note stopped = stored("stopped", RepeatSchedule.EVERY_DAY, "-1/-1/-1", PrayerTime.DAWN, null, 0);
        MainActivity main = openNotes();
        waitFor(() -> cards(main).size() == 2);
        toggle(main, 0, kept);
        waitFor(() -> alarmsOf(kept).size() == 2);
        toggle(main, 1, stopped);
        waitFor(() -> alarmsOf(stopped).size() == 1);
        assertTrue(morningAlarmSet());

        // A second toggle cancels only that note's alarm and shows the cancel message; kept keeps
        // both of its alarms.
        toggle(main, 1, stopped);
        waitFor(() -> alarmsOf(stopped).isEmpty());
        assertEquals(context.getString(R.string.notes_cancel_reminder), ShadowToast.getTextOfLatestToast());
        assertEquals(2, alarmsOf(kept).size());
        // Deleting kept removes its card and its rows in the alarms table, while the morning alarm
        // stays.
        contextMenu(main, 0, context.getString(R.string.layout_delete));
        waitFor(() -> cards(main).size() == 1);
        assertTrue(morningAlarmSet());
        assertEquals(0, db(db -> db.alarmDao().findAlarmsForId(kept.noteId)).size());
    }

    @Test
    public void editingTheRepeatOfAReminderThatIsOnKeepsOnlyTheNewDays() throws Exception {
        Note note = stored("daily", RepeatSchedule.EVERY_DAY, "-1/-1/-1", PrayerTime.DAWN, "03:00", 0);
        MainActivity main = openNotes();
        waitFor(() -> cards(main).size() == 1);
        toggle(main, 0, note);
        waitFor(() -> alarmsOf(note).size() == 1);

        contextMenu(main, 0, context.getString(R.string.layout_edit));
        Detail detail = nextDetail(main);
        ((Spinner) detail.activity.findViewById(R.id.notes_detail_units_spinner)).setSelection(1);
        detail.validate();
        waitFor(() -> alarmsOf(note).size() == 1 && alarmsOf(note).get(0).getIntervalMs() == 7 * AlarmManager.INTERVAL_DAY);
        assertEquals(Calendar.FRIDAY, at(alarmsOf(note).get(0)).get(Calendar.DAY_OF_WEEK));
        assertEquals(1, db(db -> db.alarmDao().findAlarmsForId(note.noteId)).size());
    }

    @Test
    public void notificationsOpenTheLinkedCategoryOrSurah() throws Exception {
        Note linked = new Note();
        // Type 5 with a supplication id links the note to the evening category.
        linked.noteType = 5;
        linked.supplicationId = SupplicationCategory.EVENING.getItemId(0);
        insert(linked, "Evening", RepeatSchedule.EVERY_DAY, "-1/-1/-1", PrayerTime.DAWN, null);
        Note surah = new Note();
        // Type 6 with a surah id links the note to surah 18.
        surah.noteType = 6;
        surah.suratId = 18;
        insert(surah, "Kahf", RepeatSchedule.EVERY_DAY, "-1/-1/-1", PrayerTime.DAWN, null);
        Note page = new Note();
        page.noteType = 6;
        page.suratId = 18;
        // With customField and builtIn set to 1, the title is a string resource name and the
        // notification opens the mushaf screen.
        page.customField = 1;
        page.builtIn = 1;
        insert(page, "notes_title_1", RepeatSchedule.EVERY_DAY, "-1/-1/-1", PrayerTime.DAWN, null);

        // Runs the scheduler job for one ID_NOTIF; the notification is posted under that same id.
        runSchedulerJob(new Intent().putExtra("ID_NOTIF", linked.noteId + 200));
        Intent open = shadowOf(notification(context, linked.noteId + 200).contentIntent).getSavedIntent();
        assertEquals(SupplicationCategory.EVENING, open.getSerializableExtra("SUPPLICATION_NOTIF_NAME"));
        // Opening the linked intent shows MainActivity with the evening category title.
        MainActivity main = start(MainActivity.class, open);
        assertEquals(context.getString(R.string.detail_evening_rentavia), main.getSupportActionBar().getTitle());

        runSchedulerJob(new Intent().putExtra("ID_NOTIF", surah.noteId + 200));
        // A surah note opens a stack of intents whose last one is the surah screen for surah 18.
        Intent[] stack = shadowOf(notification(context, surah.noteId + 200).contentIntent).getSavedIntents();
        assertEquals(SuratDetailActivity.class.getName(), stack[stack.length - 1].getComponent().getClassName());
        assertEquals(18, stack[stack.length - 1].getIntExtra("DETAIL_SURAT_NUMBER", -1));

        runSchedulerJob(new Intent().putExtra("ID_NOTIF", page.noteId + 200));
        Notification shown = notification(context, page.noteId + 200);
        // The stored name notes_title_1 is shown as the string it names.
        assertEquals(context.getString(R.string.notes_title_1), shown.extras.getString(Notification.EXTRA_TITLE));
        stack = shadowOf(shown.contentIntent).getSavedIntents();
        assertEquals(MushafSuratActivity.class.getName(), stack[stack.length - 1].getComponent().getClassName());
        assertEquals(293, stack[stack.length - 1].getIntExtra("MUSHAF_PAGE_INTENT", -1));

        // With the Quran marked as not downloaded, the same note opens MainActivity instead,
        // passing its notification id in QURAN_FROM_NOTIFICATION.
        prefs().edit().putBoolean("PREF_QURAN_DOWNLOADED", false).commit();
        runSchedulerJob(new Intent().putExtra("ID_NOTIF", surah.noteId + 200));
        open = shadowOf(notification(context, surah.noteId + 200).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(surah.noteId + 200, open.getIntExtra("QURAN_FROM_NOTIFICATION", -1));
    }
}
