/*
 * Robolectric tests that drive the notes screen the way a user does. MainActivity opens drawer
 * item 9, and a floating button starts NoteDetailActivity for a result; the helpers in
 * NotesTestSupport build that activity, type into it and hand its result back. The looper is
 * paused, so posted work runs only when a step idles it. Database results arrive later, so every
 * check on the list polls with waitFor. The second test follows a reminder from the card's switch
 * through the alarm, the receiver and the notification, back into the notes screen.
 */
package app.rentavia.ui;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

import app.database.entity.Note;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.alarm.AlarmReceiver;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static app.rentavia.ui.NotesTestSupport.*;
import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the notes screen (drawer item 9), one test each. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NotesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before each test. The fixed note ids used below (1 for the first added note, 0 for
        // the first seeded one) assume that each test starts with an empty store.
        forgetDatabase();
    }

    @Test
    public void addsPlainSupplicationAndSurahNotesThenEditsAndDeletes() throws Exception {
        // INIT_NOTES is false here; the third test shows that true seeds two built-in notes, so
        // this list holds only what this test adds.
        returningUser(context, false);
        MainActivity main = openNotes();
        assertEquals(context.getString(R.string.drawer_item_notes), main.getSupportActionBar().getTitle());

        // Each button starts the detail screen for a result, and nextDetail consumes that pending
        // start, so every click is followed by exactly one nextDetail.
        main.findViewById(R.id.fab_regular).performClick();
        nextDetail(main).text("Plain", "Plain text").validate();
        main.findViewById(R.id.fab_duaa).performClick();
        // Position 1 of the supplication spinner is the one the card later shows as the evening
        // text checked below.
        Detail duaa = nextDetail(main).text("Duaa", "Duaa text");
        ((Spinner) duaa.activity.findViewById(R.id.add_supplication_notes_spinner)).setSelection(1);
        duaa.validate();
        main.findViewById(R.id.fab_quran).performClick();
        // Index 17 of the surah spinner matches surat_transliterations[17]. In the third test the
        // seeded note showing that same name is stored with suratId 18, so the stored id is one
        // above the index.
        Detail surah = nextDetail(main).text("Kahf", "Kahf text");
        ((Spinner) surah.activity.findViewById(R.id.quran_surats_spinner)).setSelection(17);
        surah.validate();
        // Validation writes asynchronously, so without polling the list could still be empty.
        waitFor(() -> cards(main).size() == 3);
        // A plain note left at its spinner defaults reads every day, at dawn.
        String everyDayDawn = context.getString(R.string.notes_details_every_day) + ". "
                + context.getString(R.string.notes_details_dawn);
        // The plain card shows exactly these three texts, and cards come back in the order they
        // were added.
        assertEquals(Arrays.asList("Plain", "Plain text", everyDayDawn), cards(main).get(0));
        // The other cards carry more texts than these, so only containment is checked.
        assertTrue(cards(main).get(1).containsAll(Arrays.asList("Duaa", "Duaa text",
                context.getString(R.string.main_evening_rentavia))));
        assertTrue(cards(main).get(2).containsAll(Arrays.asList("Kahf", "Kahf text",
                context.getResources().getStringArray(R.array.surat_transliterations)[17])));

        String edit = context.getString(R.string.layout_edit);
        // A note the user made offers both Edit and Delete. Edit is picked here, which starts the
        // detail screen again.
        assertEquals(Arrays.asList(edit, context.getString(R.string.layout_delete)), contextMenu(main, 0, edit));
        Detail editing = nextDetail(main);
        // The edit screen opens filled with the stored title.
        assertEquals("Plain", text(editing.activity, R.id.notes_detail_title));
        editing.text("Plain edited", "Plain text").validate();
        waitFor(() -> cards(main).get(0).contains("Plain edited"));

        // Deleting the third card (Kahf) leaves two cards, with Duaa still at position 1, and a
        // toast confirms the delete.
        contextMenu(main, 2, context.getString(R.string.layout_delete));
        waitFor(() -> cards(main).size() == 2);
        assertEquals("Duaa", cards(main).get(1).get(0));
        assertEquals(context.getString(R.string.notes_delete_note), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reminderFiresANotificationThatOpensTheNotes() throws Exception {
        returningUser(context, false);
        MainActivity main = openNotes();
        main.findViewById(R.id.fab_regular).performClick();
        // Units position 1 and hour position 1 give the every-Friday morning reminder asserted
        // below.
        Detail detail = nextDetail(main).text("Kahf", "Read al-Kahf");
        ((Spinner) detail.activity.findViewById(R.id.notes_detail_units_spinner)).setSelection(1);
        ((Spinner) detail.activity.findViewById(R.id.notes_detail_hour_spinner)).setSelection(1);
        detail.validate();
        waitFor(() -> cards(main).size() == 1);
        // The only note in the store has id 1. toggle returns once the list has reloaded that note
        // with the switch's new state.
        toggle(main, 0, note(1));
        // noteAlarms keeps only ID_NOTIF values of 200 and up, so prayer alarms are not counted
        // here.
        waitFor(() -> noteAlarms(context).size() == 1);
        String reminder = context.getString(R.string.notes_details_every_friday) + ". "
                + context.getString(R.string.notes_details_morning);
        assertEquals(String.format(context.getString(R.string.notes_next_reminder), reminder),
                ShadowToast.getTextOfLatestToast());

        // Note alarms and notifications use the note id plus 200, here 201.
        int noteId = 1;
        ShadowAlarmManager.ScheduledAlarm alarm = noteAlarms(context).get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm repeats weekly: 7 × 86 400 000 ms.
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(Calendar.FRIDAY, at.get(Calendar.DAY_OF_WEEK));
        // Morning is expected at 9 o'clock on the Friday.
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), broadcast.getComponent().getClassName());
        assertEquals(noteId + 200, broadcast.getIntExtra("ID_NOTIF", -1));

        // The broadcast is delivered to AlarmReceiver, and the work it hands over is run as the
        // scheduler would run it. The notification is then looked up under 201.
        runSchedulerJob(receive(context, broadcast));
        Notification shown = notification(context, noteId + 200);
        assertEquals("Kahf", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Read al-Kahf", shown.extras.getString(Notification.EXTRA_TEXT));
        // The notification's tap intent carries NOTE_NOTIF_ID, and starting MainActivity with it
        // must land on the notes screen showing this note.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(noteId + 200, open.getIntExtra("NOTE_NOTIF_ID", -1));
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        waitFor(() -> cards(opened).size() == 1);
        assertEquals(context.getString(R.string.drawer_item_notes), opened.getSupportActionBar().getTitle());
        assertEquals("Kahf", cards(opened).get(0).get(0));
    }

    @Test
    public void builtInNotesAreSeededAndOnlyTheirTimeChanges() throws Exception {
        // INIT_NOTES true makes the first start seed the built-in notes; the flag turning false
        // marks the seeding as done.
        returningUser(context, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !prefs().getBoolean("INIT_NOTES", true));
        // The drawer handler is called directly, and idling lets the fragment switch run.
        main.onDrawerItemClick(9);
        ShadowLooper.idleMainLooper();
        // There are two built-in notes, tied to surahs[17] and surahs[66].
        waitFor(() -> cards(main).size() == 2);
        String[] surahs = context.getResources().getStringArray(R.array.surat_transliterations);
        assertTrue(cards(main).get(0).containsAll(Arrays.asList(context.getString(R.string.notes_title_1),
                context.getString(R.string.notes_content_1), surahs[17])));
        assertTrue(cards(main).get(1).containsAll(Arrays.asList(context.getString(R.string.notes_title_2),
                context.getString(R.string.notes_content_2), surahs[66])));

        String edit = context.getString(R.string.layout_edit);
        // Built-in notes offer only Edit, never Delete.
        assertEquals(Arrays.asList(edit), contextMenu(main, 0, edit));
        Detail detail = nextDetail(main);
        EditText title = detail.activity.findViewById(R.id.notes_detail_title);
        assertEquals(context.getString(R.string.notes_title_1), title.getText().toString());
        Spinner date = detail.activity.findViewById(R.id.notes_detail_units_spinner);
        // The title, the date spinner and the surah spinner are locked.
        assertFalse(title.isEnabled());
        assertFalse(date.isEnabled());
        assertFalse(detail.activity.findViewById(R.id.quran_surats_spinner).isEnabled());
        // The locked date spinner is still set from code. Yet the card below reads every Friday at
        // dawn, so only the hour change is kept.
        date.setSelection(0);
        ((Spinner) detail.activity.findViewById(R.id.notes_detail_hour_spinner)).setSelection(0);
        // Text is typed into the locked fields; the stored note below keeps its own title.
        detail.text("Changed", "Changed").validate();

        waitFor(() -> cards(main).get(0).contains(context.getString(R.string.notes_details_every_friday)
                + ". " + context.getString(R.string.notes_details_dawn)));
        Note stored = note(0);
        // The title stays stored as the resource name rather than the typed text, and the note
        // stays built-in with suratId 18.
        assertEquals("notes_title_1", stored.title);
        assertEquals(1, stored.builtIn);
        assertEquals(18, stored.suratId);
    }
}
