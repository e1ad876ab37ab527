/*
 * Calls AlarmViewModel and ReminderViewModel the way the notes and progress screens do, then
 * checks the stored rows and the alarms in the alarm manager's shadow. The view models write off
 * the test thread, so every step waits with awaitValue on the model's LiveData list before
 * reading. Direct DAO reads go through onWorker. DbTestSupport gives each test a fresh database,
 * so list sizes start at zero.
 */
package inc.com.youbo.invocationsquotidiennes.main.roomdao;

import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import androidx.lifecycle.LiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import app.database.entity.Alarm;
import app.database.entity.DailyProgress;
import app.database.entity.Note;
import app.settings.PrayerTime;
import app.settings.RepeatSchedule;
import app.viewmodel.AlarmViewModel;
import app.viewmodel.ReminderViewModel;
import inc.com.youbo.invocationsquotidiennes.main.alarm.AlarmReceiver;

/** Notes and progress: rows as the notes and progress screens store them through their view models. */
@RunWith(RobolectricTestRunner.class)
public class NotesProgressDaoTest extends DbTestSupport {

    @Test
    public void noteIsStoredScheduledOnceAndRemoved() throws Exception {
        AlarmViewModel model = new AlarmViewModel(app);
        AlarmReceiver receiver = new AlarmReceiver();
        Note note = new Note();
        note.title = "title";
        note.content = "content";
        note.reminderDate = RepeatSchedule.EVERY_MONDAY_THURSDAY.getId();
        note.reminderHour = PrayerTime.MORNING.getId();
        // NotesFragment hands a new note to deleteAlarm, which inserts it.
        model.deleteAlarm(note);
        LiveData<List<Note>> notes = model.getAlarms();
        // The database starts empty, so a list of size one holds only the new note, and its id is
        // read from that row.
        int id = awaitValue(notes, l -> l.size() == 1).get(0).noteId;
        // A copy of its own, as the list adapter holds (the LiveData's objects must stay as read).
        Note stored = onWorker(() -> db.noteDao().getNoteById(id));
        assertEquals("content", stored.content);

        // Switched on twice: one alarm row and one alarm per day, reused the second time.
        stored.activated = 1;
        // Both toggles pass the same note. The second one must reuse the first's rows, so the
        // counts stay at two rows and two alarms rather than four.
        model.toggleAlarm(stored, receiver, app, true);
        stored.title = "again";
        model.toggleAlarm(stored, receiver, app, true);
        // Waiting for the changed title ensures the second toggle's write has landed before the
        // alarm rows are read.
        awaitValue(notes, l -> "again".equals(l.get(0).title) && l.get(0).activated == 1);
        List<Alarm> rows = onWorker(() -> db.alarmDao().findAlarmsForId(id));
        assertEquals(2, rows.size());
        // alarmReference is the note id plus 200; for example, note id 5 gives 205.
        assertEquals(id + 200, (int) rows.get(0).alarmReference);
        AlarmManager manager = app.getSystemService(AlarmManager.class);
        assertEquals(2, shadowOf(manager).getScheduledAlarms().size());

        // Switched off: its alarms and rows go; deleted: the note goes.
        stored.activated = 0;
        model.toggleAlarm(stored, receiver, app, true);
        awaitValue(notes, l -> l.get(0).activated == 0);
        // Switching off must remove the alarm rows and the scheduled alarms, not just clear the
        // flag.
        assertEquals(0, onWorker(() -> db.alarmDao().findAlarmsForId(id)).size());
        assertEquals(0, shadowOf(manager).getScheduledAlarms().size());
        model.removeAlarm(stored, receiver, app);
        awaitValue(notes, List::isEmpty);
        assertEquals(0, (int) onWorker(() -> db.noteDao().countNotes()));
    }

    @Test
    public void fastingAndPrayerTogglesAreStoredForTheirDay() throws Exception {
        ReminderViewModel model = new ReminderViewModel(app);
        Date day = new GregorianCalendar(2024, Calendar.MARCH, 5).getTime();
        LiveData<List<DailyProgress>> days = model.getReminders();
        // ProgressFragment: the fasting answer (no row yet), then a prayer (field 2 = asr), then the other answer.
        model.saveReminder(true, day, null);
        assertEquals(1, awaitValue(days, l -> l.size() == 1).get(0).fasted);
        // Field 2 (asr) is set on the row the first answer created, fetched again by its date
        // string.
        model.deleteReminder(2, day, onWorker(() -> db.progressDao().getByDate("2024-03-05")));
        awaitValue(days, l -> l.get(0).asr == 1);
        model.saveReminder(false, day, onWorker(() -> db.progressDao().getByDate("2024-03-05")));
        // The true answer stores fasted 1 and the false one stores 2. The later answer overwrites
        // the earlier on the same row, while asr stays 1 and the other prayers stay 0.
        DailyProgress stored = awaitValue(days, l -> l.get(0).fasted == 2).get(0);
        assertEquals("2024-03-05", stored.date);
        assertEquals(1, stored.asr);
        assertEquals(0, stored.fajr + stored.duhr + stored.maghrib + stored.isha);
    }
}
