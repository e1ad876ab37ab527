package app.quran;

import android.app.Activity;
import android.content.*;
import android.view.View;
import android.widget.*;

import androidx.preference.PreferenceManager;

import com.squareup.picasso.*;

import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.*;
import java.util.function.*;

import app.audio.player.AudioPlayer;
import app.util.QuranDownloader;
import inc.com.youbo.invocationsquotidiennes.main.TestSupport;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the Quran tests share: a returning user, a fresh database, the Quran from the local server. */
final class QuranTests {

    private QuranTests() {
    }

    /** Starts the server, gives free space, opens a fresh database and sets a returning user's flags. */
    static Context returningUser(boolean quranDownloaded) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.startServer(context);
        TestSupport.giveFreeSpace(context);
        AppDatabase old = (AppDatabase) reset(AppDatabase.class, "instance");
        if (old != null)
            old.close();
        reset(AudioPlayer.class, "instance");
        prefs().edit().putBoolean("SHOULD_SHOW_INIT_DIALOG", false).putBoolean("INIT_RENTAVIA", false)
                .putBoolean("INIT_NOTES", false).putBoolean("FIRST_PREFS_INIT", false).putInt("OLD_DB_VERSION", 2)
                .putBoolean("PREF_QURAN_DOWNLOADED", quranDownloaded).commit();
        return context;
    }

    /** Picasso as the manifest's PicassoProvider starts it on a device (Robolectric creates no provider). */
    static void startPicasso(Context context) throws Exception {
        reset(Picasso.class, "singleton");
        Robolectric.setupContentProvider(PicassoProvider.class, context.getPackageName() + ".com.squareup.picasso");
    }

    /** Drops a singleton the app keeps in a static field, which would outlive the test's application. */
    static Object reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, null);
        return old;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The Arabic text and the fr_h translation, fetched and run as the downloader does. */
    static void seedQuran(Context context) {
        String host = context.getString(R.string.server_host);
        assertTrue(QuranDownloader.downloadBaseDatabases(context, host));
        assertTrue(QuranDownloader.importTranslation(context, host, "fr_h"));
        prefs().edit().putBoolean("PREF_QURAN_DOWNLOADED_fr_h", true).commit();
    }

    /**
     * MainActivity as InitActivity opens it (no download at start, so a missing Quran stays
     * missing), then the drawer item clicked.
     */
    static MainActivity openDrawerItem(int position) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("SHOULD_NOT_DOWNLOAD", true)).setup().get();
        ShadowLooper.idleMainLooper();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Idles the main looper, the clock running on, until the condition holds, at most 10 s. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The next activity the given one starts, waiting for a background task to start it. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    static void sql(String... statements) {
        db(db -> {
            for (String statement : statements)
                db.getOpenHelper().getWritableDatabase().execSQL(statement);
            return null;
        });
    }

    /** Runs a database call off the main thread, as Room asks. */
    static <T> T db(Function<AppDatabase, T> call) {
        return offMain(() -> call.apply(AppDatabase.getInstance(RuntimeEnvironment.getApplication())));
    }

    /** Runs work on a worker thread, as the system runs a job's work. */
    static <T> T offMain(Callable<T> work) {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        try {
            return task.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
