/*
 * Shared steps for the notes tests. They cover preferences for a returning user, opening the notes
 * screen, and reading the card list as plain texts. They also drive a card's switch and long-press
 * menu, run NoteDetailActivity and return its result, and pick out note alarms. The list helpers
 * force a layout first, because a RecyclerView only creates card views once it is laid out. Card
 * positions are child indexes, so they hold only while every card fits on screen.
 */
package app.rentavia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.database.entity.Note;
import app.quran.adapters.NoteAdapter;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.NoteDetailActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the notes tests share: a returning user, the notes screen, its cards, its detail screen, note alarms. */
final class NotesTestSupport {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private NotesTestSupport() {
    }

    static void returningUser(Context context, boolean initNotes) {
        // commit writes synchronously, so the activity started next already sees both flags.
        returningUserPrefs(context).edit().putBoolean("INIT_NOTES", initNotes).putBoolean("notes_info_box_show", false).commit();
    }

    /** MainActivity, then drawer item 9. */
    static MainActivity openNotes() {
        MainActivity main = start(MainActivity.class, null);
        clickDrawerItem(main, 9);
        return main;
    }

    static Note note(int id) {
        // Reads the note through the database helper; id is the stored note id, not a list
        // position.
        return db(db -> db.noteDao().getNoteById(id));
    }

    /** The visible texts of the notes list, one list per card. */
    static List<List<String>> cards(Activity main) {
        RecyclerView list = main.findViewById(R.id.list_notes_cards);
        // A fixed 480 × 2400 layout makes the RecyclerView bind its rows. Only cards that fit in
        // that height become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2400);
        List<List<String>> cards = new ArrayList<>();
        // Child i is card i because the list is never scrolled.
        for (int i = 0; i < list.getChildCount(); i++) cards.add(texts(list.getChildAt(i)));
        return cards;
    }

    static View card(Activity main, int position) {
        // Called only for its layout, so the child at this position exists and is current.
        cards(main);
        return ((RecyclerView) main.findViewById(R.id.list_notes_cards)).getChildAt(position);
    }

    /**
     * Flips a card's reminder switch as a touch does, then waits for the list to show the stored
     * note again (a list read before the write could otherwise still arrive and flip it back).
     */
    static void toggle(Activity main, int position, Note note) throws InterruptedException {
        NoteAdapter adapter = (NoteAdapter) ((RecyclerView) main.findViewById(R.id.list_notes_cards)).getAdapter();
        Note shown = adapter.findById(note.noteId);
        View toggle = card(main, position).findViewById(R.id.switch_notes_card);
        // The switch is pressed around the click, as during a real touch.
        toggle.setPressed(true);
        toggle.performClick();
        toggle.setPressed(false);
        // Read after the click, so it is the state the click left on the shown note. The wait ends
        // once the adapter holds a different Note instance with that same state.
        int wanted = shown.activated;
        waitFor(() -> adapter.findById(note.noteId) != shown && adapter.findById(note.noteId).activated == wanted);
    }

    /** Long-presses the card and picks the context menu entry with this title; returns the titles offered. */
    static List<String> contextMenu(Activity main, int position, String choice) {
        card(main, position).findViewById(R.id.card_view).performLongClick();
        // Idling shows the dialog that the long press posted.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> titles = new ArrayList<>();
        int chosen = -1;
        // Every title is collected before choosing, so the caller can check what was offered.
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            titles.add(dialog.getListView().getAdapter().getItem(i).toString());
            if (titles.get(i).equals(choice)) chosen = i;
        }
        // With no matching title the dialog is dismissed rather than left open for the next call.
        if (chosen >= 0) shadowOf(dialog).clickOnItem(chosen);
        else dialog.dismiss();
        ShadowLooper.idleMainLooper();
        return titles;
    }

    /** The NoteDetailActivity that the notes screen started for its result. */
    static Detail nextDetail(MainActivity main) {
        // Takes the next start-for-result and removes it from the queue; null means the notes
        // screen started nothing.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(started);
        // Built from the same intent, so the detail screen sees what the notes screen passed.
        return new Detail(main, started, Robolectric.buildActivity(NoteDetailActivity.class, started.intent).setup().get());
    }

    static final class Detail {
        final MainActivity main;
        final ShadowActivity.IntentForResult started;
        final NoteDetailActivity activity;

        Detail(MainActivity main, ShadowActivity.IntentForResult started, NoteDetailActivity activity) {
            this.main = main;
            this.started = started;
            this.activity = activity;
        }

        /**
         * Returns this so that validate can follow in the same expression.
         */
        Detail text(String title, String content) {
            ((EditText) activity.findViewById(R.id.notes_detail_title)).setText(title);
            ((EditText) activity.findViewById(R.id.notes_detail_content)).setText(content);
            return this;
        }

        /** Validates and hands the result back to the notes screen. */
        void validate() {
            activity.findViewById(R.id.notes_detail_validate).performClick();
            // Validation must finish the activity; otherwise there is no result to pass on.
            assertTrue(activity.isFinishing());
            // Delivers the detail screen's result code and intent to MainActivity as the answer to
            // the original request, then idles so that it is handled.
            shadowOf(main).receiveResult(started.intent, shadowOf(activity).getResultCode(),
                    shadowOf(activity).getResultIntent());
            ShadowLooper.idleMainLooper();
        }
    }

    /** The alarms that notes set (ID_NOTIF from 200 up), as AlarmReceiver broadcasts. */
    static List<ShadowAlarmManager.ScheduledAlarm> noteAlarms(Context context) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Alarms without an operation are skipped. Prayer alarms use 190 to 196 and a negative
            // imsak id, all below 200.
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getIntExtra("ID_NOTIF", -1) >= 200) found.add(alarm);
        }
        return found;
    }
}
