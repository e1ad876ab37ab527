/*
 * Static helpers that the Quran test classes import to share a starting state and common steps.
 * returningUser must run first in a test, since it starts the content server and resets the
 * database that seedQuran then fills from that server. The remaining helpers start Picasso as a
 * device would, open a drawer item, catch an activity started from background work, or run raw
 * SQL.
 */
package app.quran;

import android.app.Activity;
import android.content.*;

import com.squareup.picasso.*;

import org.robolectric.*;

import app.audio.player.AudioPlayer;
import app.util.QuranDownloader;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the Quran tests share: a returning user, a fresh database, the Quran from the local server. */
final class QuranTests {

    private QuranTests() {
    }

    /** Starts the server, gives free space, opens a fresh database and sets a returning user's flags. */
    static Context returningUser(boolean quranDownloaded) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        startServer(context);
        giveFreeSpace(context);
        // The database and the AudioPlayer instance are static, so they are dropped to keep one
        // test's state out of the next.
        forgetDatabase();
        forgetStatic(AudioPlayer.class, "instance");
        // The quranDownloaded argument decides PREF_QURAN_DOWNLOADED, so a test can begin with or
        // without the Quran marked as present.
        returningUserPrefs(context).edit().putBoolean("FIRST_PREFS_INIT", false)
                .putBoolean("PREF_QURAN_DOWNLOADED", quranDownloaded).commit();
        return context;
    }

    /** Picasso as the manifest's PicassoProvider starts it on a device (Robolectric creates no provider). */
    static void startPicasso(Context context) throws Exception {
        // The old singleton is dropped so the provider can create it again.
        forgetStatic(Picasso.class, "singleton");
        Robolectric.setupContentProvider(PicassoProvider.class, context.getPackageName() + ".com.squareup.picasso");
    }

    /** The Arabic text and the fr_h translation, fetched and run as the downloader does. */
    static void seedQuran(Context context) {
        String host = context.getString(R.string.server_host);
        // Wrapped in assertTrue so a failed fetch stops the test here, not at a later empty
        // screen.
        assertTrue(QuranDownloader.downloadBaseDatabases(context, host));
        assertTrue(QuranDownloader.importTranslation(context, host, "fr_h"));
        // Sets the per-translation flag for fr_h after its import.
        prefs().edit().putBoolean("PREF_QURAN_DOWNLOADED_fr_h", true).commit();
    }

    /**
     * MainActivity as InitActivity opens it (no download at start, so a missing Quran stays
     * missing), then the drawer item clicked.
     */
    static MainActivity openDrawerItem(int position) {
        MainActivity activity = start(MainActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("SHOULD_NOT_DOWNLOAD", true));
        clickDrawerItem(activity, position);
        return activity;
    }

    /** The next activity the given one starts, waiting for a background task to start it. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        // A one-element array lets the polling lambda keep the intent it found.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Runs each statement in order on the writable database inside one db call; a failing
     * statement throws and the rest are skipped.
     */
    static void sql(String... statements) {
        db(db -> {
            for (String statement : statements)
                db.getOpenHelper().getWritableDatabase().execSQL(statement);
            return null;
        });
    }
}
