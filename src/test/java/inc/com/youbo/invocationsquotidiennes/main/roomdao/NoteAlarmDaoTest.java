package inc.com.youbo.invocationsquotidiennes.main.roomdao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import androidx.lifecycle.LiveData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.database.entity.Alarm;
import app.database.entity.Note;
import app.settings.PrayerTime;
import app.settings.RepeatSchedule;
import app.viewmodel.AlarmViewModel;
import inc.com.youbo.invocationsquotidiennes.main.alarm.AlarmReceiver;

/** Job 3 for notes: a note and its alarm rows as the notes screen stores them through AlarmViewModel. */
@RunWith(RobolectricTestRunner.class)
public class NoteAlarmDaoTest {

    private Application app;
    private AppDatabase db;

    @Before
    public void setUp() throws Exception {
        DbTestSupport.forgetDatabase();
        app = RuntimeEnvironment.getApplication();
        db = AppDatabase.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        DbTestSupport.forgetDatabase();
    }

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
        int id = DbTestSupport.awaitValue(notes, l -> l.size() == 1).get(0).noteId;
        // A copy of its own, as the list adapter holds (the LiveData's objects must stay as read).
        Note stored = DbTestSupport.onWorker(() -> db.noteDao().getNoteById(id));
        assertEquals("content", stored.content);

        // Switched on twice: one alarm row and one alarm per day, reused the second time.
        stored.activated = 1;
        model.toggleAlarm(stored, receiver, app, true);
        stored.title = "again";
        model.toggleAlarm(stored, receiver, app, true);
        DbTestSupport.awaitValue(notes, l -> "again".equals(l.get(0).title) && l.get(0).activated == 1);
        List<Alarm> rows = DbTestSupport.onWorker(() -> db.alarmDao().findAlarmsForId(id));
        assertEquals(2, rows.size());
        assertEquals(id + 200, (int) rows.get(0).alarmReference);
        AlarmManager manager = app.getSystemService(AlarmManager.class);
        assertEquals(2, shadowOf(manager).getScheduledAlarms().size());

        // Switched off: its alarms and rows go; deleted: the note goes.
        stored.activated = 0;
        model.toggleAlarm(stored, receiver, app, true);
        DbTestSupport.awaitValue(notes, l -> l.get(0).activated == 0);
        assertEquals(0, DbTestSupport.onWorker(() -> db.alarmDao().findAlarmsForId(id)).size());
        assertEquals(0, shadowOf(manager).getScheduledAlarms().size());
        model.removeAlarm(stored, receiver, app);
        DbTestSupport.awaitValue(notes, List::isEmpty);
        assertEquals(0, (int) DbTestSupport.onWorker(() -> db.noteDao().countNotes()));
    }
}
