package app.rentavia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.database.entity.Note;
import app.quran.adapters.NoteAdapter;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.NoteDetailActivity;
import inc.com.youbo.invocationsquotidiennes.main.alarm.AlarmReceiver;
import inc.com.youbo.invocationsquotidiennes.main.alarm.SchedulerJobService;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the notes tests share: a returning user, the notes screen, its detail screen, waits. */
public final class NotesTestSupport {

    private NotesTestSupport() {
    }

    /** AppDatabase keeps its instance in a static field, which outlives Robolectric's per-test files. */
    public static void forgetDatabase() throws Exception {
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) ((AppDatabase) instance.get(null)).close();
        instance.set(null, null);
    }

    public static void returningUser(Context context, boolean initNotes) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("INIT_RENTAVIA", false).putBoolean("INIT_NOTES", initNotes)
                .putBoolean("PREF_QURAN_DOWNLOADED", true).putBoolean("SHOULD_SHOW_INIT_DIALOG", false)
                .putBoolean("notes_info_box_show", false).commit();
    }

    /** MainActivity, then drawer item 9. */
    static MainActivity openNotes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, 9, 9);
        ShadowLooper.idleMainLooper();
        return main;
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Room refuses the main thread, which is the test thread. */
    public static <T> T onWorker(Callable<T> work) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                result.set(work.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        thread.start();
        thread.join(30_000);
        if (thread.isAlive()) throw new AssertionError("worker did not finish");
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    static Note note(Context context, int id) throws Exception {
        return onWorker(() -> AppDatabase.getInstance(context).noteDao().getNoteById(id));
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The visible texts of the notes list, one list per card. */
    static List<List<String>> cards(Activity main) {
        RecyclerView list = main.findViewById(R.id.list_notes_cards);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2400);
        List<List<String>> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> card = new ArrayList<>();
            texts(list.getChildAt(i), card);
            cards.add(card);
        }
        return cards;
    }

    static View card(Activity main, int position) {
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
        toggle.setPressed(true);
        toggle.performClick();
        toggle.setPressed(false);
        int wanted = shown.activated;
        waitFor(() -> adapter.findById(note.noteId) != shown && adapter.findById(note.noteId).activated == wanted);
    }

    /** Long-presses the card and picks the context menu entry with this title; returns the titles offered. */
    static List<String> contextMenu(Activity main, int position, String choice) {
        card(main, position).findViewById(R.id.card_view).performLongClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> titles = new ArrayList<>();
        int chosen = -1;
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            titles.add(dialog.getListView().getAdapter().getItem(i).toString());
            if (titles.get(i).equals(choice)) chosen = i;
        }
        if (chosen >= 0) shadowOf(dialog).clickOnItem(chosen);
        else dialog.dismiss();
        ShadowLooper.idleMainLooper();
        return titles;
    }

    /** The NoteDetailActivity that the notes screen started for its result. */
    static Detail nextDetail(MainActivity main) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(started);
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

        Detail text(String title, String content) {
            ((EditText) activity.findViewById(R.id.notes_detail_title)).setText(title);
            ((EditText) activity.findViewById(R.id.notes_detail_content)).setText(content);
            return this;
        }

        /** Validates and hands the result back to the notes screen. */
        void validate() {
            activity.findViewById(R.id.notes_detail_validate).performClick();
            assertTrue(activity.isFinishing());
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
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getIntExtra("ID_NOTIF", -1) >= 200) found.add(alarm);
        }
        return found;
    }

    /**
     * AlarmReceiver receives the alarm's broadcast and enqueues SchedulerJobService's job 1501.
     * Robolectric's JobScheduler keeps the job, not its work: returns the work the receiver builds.
     */
    public static Intent receive(Context context, Intent broadcast) throws Exception {
        forgetEnqueuers();
        new AlarmReceiver().onReceive(context, broadcast);
        JobInfo job = shadowOf(context.getSystemService(JobScheduler.class)).getPendingJob(1501);
        forgetEnqueuers();
        assertEquals(SchedulerJobService.class.getName(), job.getService().getClassName());
        return new Intent(context, SchedulerJobService.class).putExtra("ID_NOTIF", broadcast.getIntExtra("ID_NOTIF", -1));
    }

    /** JobIntentService keeps one enqueuer per service in a static map, with the first application's JobScheduler. */
    private static void forgetEnqueuers() throws Exception {
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /** Runs the enqueued work as the JobScheduler would, off the main thread. */
    public static void runSchedulerJob(Intent work) throws Exception {
        SchedulerJobService service = Robolectric.buildService(SchedulerJobService.class).create().get();
        Method onHandleWork = SchedulerJobService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onWorker(() -> onHandleWork.invoke(service, work));
    }

    public static Notification notification(Context context, int id) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(id);
    }
}
