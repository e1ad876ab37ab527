/*
 * Static helpers that the Robolectric tests share to prepare the app and then observe it. Some
 * helpers put state in place before an activity is built: the local content server, free disk
 * space, a returning user's preferences and the default time zone. forgetStatic and forgetDatabase
 * clear static fields that would otherwise carry over from one test's application to the next.
 * onWorker underlies db, queryInt and runSchedulerJob, so that database work never runs on the
 * test's main thread. waitFor, start and clickDrawerItem advance the paused main looper, and the
 * view, alarm, notification and widget lookups read what the shadows recorded. receive must come
 * before runSchedulerJob, because it returns the work intent that runSchedulerJob executes.
 */
package inc.com.youbo.invocationsquotidiennes.main;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import org.joda.time.DateTimeZone;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.alarm.AlarmReceiver;
import inc.com.youbo.invocationsquotidiennes.main.alarm.SchedulerJobService;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.pro.R;
import local.server.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests and the start share: the local server, free space, a returning user, waits, lookups. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Serves stubs/server-data on the port of R.string.server_host; reuses a running server. */
    public static ContentServer startServer(Context context) throws IOException {
        // If server_host has no explicit port, Uri.getPort gives -1, and that value is passed to
        // ContentServer.start unchanged.
        int port = Uri.parse(context.getString(R.string.server_host)).getPort();
        // The relative path is resolved against the JVM's working directory, so the stubs are
        // found only when tests run from the directory that holds stubs/.
        return ContentServer.start(new File("stubs/server-data"), port);
    }

    /** Robolectric reports no free space; the downloaders refuse to write without it. */
    public static void giveFreeSpace(Context context) {
        // Registers the files directory with 1,000,000 blocks, of which 500,000 are free and
        // 500,000 available to the app.
        ShadowStatFs.registerStats(context.getFilesDir(), 1_000_000, 500_000, 500_000);
    }

    /**
     * Forgets what a class keeps in a static field, which outlives the test's application: empties
     * a collection or map, else sets the field to null and returns what it held.
     */
    public static Object forgetStatic(Class<?> type, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only in the class itself and not in its superclasses; a wrong
        // name throws NoSuchFieldException, which the caller receives as a
        // ReflectiveOperationException.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null receiver reads the static field.
        Object old = field.get(null);
        // A collection is cleared in place, so the field keeps the same object, which matters for
        // a final field. The value returned is that same object, now empty, not a copy of what it
        // held.
        if (old instanceof Map) ((Map<?, ?>) old).clear();
        else if (old instanceof Collection) ((Collection<?>) old).clear();
        else field.set(null, null);
        return old;
    }

    /** AppDatabase keeps its instance and its resources in static fields (not closed: the last test's work may still open it). */
    public static void forgetDatabase() throws ReflectiveOperationException {
        // Both fields are cleared, so the next AppDatabase.getInstance call (through db) finds
        // neither of the old values.
        forgetStatic(AppDatabase.class, "instance");
        forgetStatic(AppDatabase.class, "resources");
    }

    public static SharedPreferences prefs() {
        // Uses the current test's application, not a context passed in.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A returning user's prefs: no wizard, no seeding, no preference migration, the Quran downloaded. */
    public static SharedPreferences returningUserPrefs(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the values are in place before any activity that reads
        // them is built.
        prefs.edit().putBoolean("SHOULD_SHOW_INIT_DIALOG", false).putBoolean("INIT_RENTAVIA", false)
                .putBoolean("INIT_NOTES", false).putInt("OLD_DB_VERSION", 2).putBoolean("PREF_QURAN_DOWNLOADED", true).commit();
        return prefs;
    }

    /** Runs work on a worker thread (Room refuses the main thread, the test's) and waits for it. */
    public static <T> T onWorker(Callable<T> work) {
        // Every call starts a fresh thread, and the FutureTask captures either the result or the
        // thrown exception.
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        try {
            // Waits at most 30 s. A TimeoutException falls to the general catch below, and the
            // worker thread is left running.
            return task.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwraps the cause so that a test sees the original runtime exception or error; a
            // checked cause is wrapped in an AssertionError instead.
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            throw new AssertionError(e.getCause());
        } catch (Exception e) {
            // Also covers InterruptedException and TimeoutException.
            throw new AssertionError("worker did not finish", e);
        }
    }

    /** Runs a database call off the main thread. */
    public static <T> T db(Function<AppDatabase, T> call) {
        // getInstance is also called on the worker thread, with the test's application.
        return onWorker(() -> call.apply(AppDatabase.getInstance(RuntimeEnvironment.getApplication())));
    }

    /** The first int of a query (e.g. a COUNT(*)), -1 for no row. */
    public static int queryInt(AppDatabase db, String sql, Object... args) {
        return onWorker(() -> {
            // Runs raw SQL through the open helper, without the DAOs; try-with-resources closes
            // the cursor.
            try (Cursor c = db.getOpenHelper().getReadableDatabase().query(sql, args)) {
                // An empty result makes moveToFirst false, giving -1. A COUNT(*) query always
                // returns one row, so a count of 0 comes back as 0.
                return c.moveToFirst() ? c.getInt(0) : -1;
            }
        });
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor("the condition", condition);
    }

    /** Idles the main looper, its clock running on (Picasso delays its results), until the condition holds, at most 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, 20 000 ms from now.
        long end = System.currentTimeMillis() + 20_000;
        // The condition is checked before any idling, so a condition that already holds returns at
        // once.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // The real 10 ms sleep lets worker threads make progress. The looper's clock then
            // moves on 10 ms, which runs tasks posted with a delay of up to that much.
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start, postCreate, resume and visible; the idle that follows runs
        // whatever those posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    public static void clickDrawerItem(MainActivity main, int position) {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
        // Idles so that whatever the click posted has run before the caller looks.
        ShadowLooper.idleMainLooper();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        // Searches the window's decor view, so views in other windows such as dialogs are not
        // reached.
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The texts of the visible, non-empty TextViews under the view, in order. */
    public static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        // An invisible or gone view hides its whole subtree. Only the views visited are checked,
        // not the ancestors of the root passed in.
        if (view.getVisibility() != View.VISIBLE) return found;
        // TextView subclasses such as Button count as well; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).length() > 0) found.add(((TextView) view).getText().toString());
        // The instanceof test in the loop condition ends the loop at once for a plain view. The
        // walk is depth-first, so texts come in layout order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    /** The first view of that type under the view, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // The root itself is tested first, then its children depth-first, so "first" means the
        // first in that pre-order.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The alarm whose broadcast carries this ID_NOTIF, or null. */
    public static ScheduledAlarm alarm(Context context, int idNotif) {
        for (ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped. The -1 default means an alarm with no
            // ID_NOTIF extra matches only a request for -1.
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getIntExtra("ID_NOTIF", -1) == idNotif) {
                return alarm;
            }
        }
        return null;
    }

    public static Calendar at(ScheduledAlarm alarm) {
        // The calendar uses the JVM default zone, which setTimeZone may have changed.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(alarm.getTriggerAtMs());
        return calendar;
    }

    /**
     * AlarmReceiver receives the alarm's broadcast and enqueues SchedulerJobService's job 1501.
     * Robolectric's JobScheduler keeps the job, not its work: returns the work the receiver builds.
     */
    public static Intent receive(Context context, Intent broadcast) throws ReflectiveOperationException {
        // JobIntentService keeps one enqueuer per service, with the first application's JobScheduler.
        forgetStatic(JobIntentService.class, "sClassWorkEnqueuer");
        // onReceive is called directly rather than through broadcast dispatch.
        new AlarmReceiver().onReceive(context, broadcast);
        assertEquals(SchedulerJobService.class.getName(),
                context.getSystemService(JobScheduler.class).getPendingJob(1501).getService().getClassName());
        // Cleared again so that the enqueuer bound to this application does not reach the next
        // test.
        forgetStatic(JobIntentService.class, "sClassWorkEnqueuer");
        // The rebuilt work carries only ID_NOTIF, or -1 when the broadcast has none.
        return new Intent(context, SchedulerJobService.class).putExtra("ID_NOTIF", broadcast.getIntExtra("ID_NOTIF", -1));
    }

    /** Runs the enqueued work as the JobScheduler would, off the main thread. */
    public static void runSchedulerJob(Intent work) throws ReflectiveOperationException {
        // create() runs the service's onCreate before any work is handled.
        SchedulerJobService service = Robolectric.buildService(SchedulerJobService.class).create().get();
        // getDeclaredMethod finds onHandleWork only if SchedulerJobService declares it itself.
        Method onHandleWork = SchedulerJobService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        // Method.invoke wraps a thrown exception in the checked InvocationTargetException, so
        // onWorker reports every failure here as an AssertionError that holds it.
        onWorker(() -> onHandleWork.invoke(service, work));
    }

    public static Notification notification(Context context, int id) {
        // Returns null when no notification with that id is showing.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** What the widget's provider last sent for it. */
    public static RemoteViews lastRemoteViews(AppWidgetManager manager, int id) throws ReflectiveOperationException {
        // Reads a private map of the shadow, keyed by widget id, because the shadow has no getter
        // for it.
        Field infos = ShadowAppWidgetManager.class.getDeclaredField("widgetInfos");
        infos.setAccessible(true);
        Object info = ((Map<?, ?>) infos.get(shadowOf(manager))).get(id);
        // The entry's class is found at run time, so its private type never has to be named.
        Field sent = info.getClass().getDeclaredField("lastRemoteViews");
        sent.setAccessible(true);
        return (RemoteViews) sent.get(info);
    }

    /**
     * Sets the JVM's default zone and Joda-Time's copy of it. Robolectric's alarm shadow puts back,
     * after every test, the zone it saw when it was loaded: it is loaded before the first change.
     */
    public static void setTimeZone(TimeZone zone) {
        try {
            // Initialising the shadow class now makes it record the current zone before the
            // setDefault below changes it.
            Class.forName(ShadowAlarmManager.class.getName(), true, TestSupport.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        TimeZone.setDefault(zone);
        DateTimeZone joda;
        try {
            // forTimeZone throws IllegalArgumentException for a zone that Joda-Time cannot map.
            joda = DateTimeZone.forTimeZone(zone);
        } catch (IllegalArgumentException customZone) {
            // Falls back to a fixed offset without daylight-saving rules: a SimpleTimeZone with
            // the custom id "X" and a raw offset of 3 600 000 ms becomes a fixed +01:00 zone.
            joda = DateTimeZone.forOffsetMillis(zone.getRawOffset());
        }
        DateTimeZone.setDefault(joda);
    }

    /** Robolectric's MediaPlayer has no playback params (its native getter gives null): kept as a device would. */
    @Implements(MediaPlayer.class)
    public static class SpeedMediaPlayerShadow extends ShadowMediaPlayer {
        /** The speed last set on any player. */
        public static float lastSpeed = -1;
        /**
         * Each shadowed player starts at speed 1.
         */
        private PlaybackParams params = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
            // lastSpeed is static and never reset here, so it keeps its value from earlier tests
            // unless a test sets it.
            lastSpeed = params.getSpeed();
        }
    }
}
