/*
 * Robolectric tests of the Quran database download run by DownloadDBService. They cover a first
 * download from the empty Quran screen, and an index refresh that fetches only out-of-date parts.
 * A third test checks that a failed download, with the local server stopped, leaves an error
 * notification and the screen still usable. runStartedService links each click to the service,
 * since the app's start request is only recorded.
 */
package app.quran;

import android.app.*;
import android.content.*;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.service.DownloadDBService;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static app.quran.QuranTests.*;
import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class QuranDownloadTest {

    /** Runs the service the app started until it stops itself, then destroys it as the system would. */
    static void runStartedService(Context context) throws Exception {
        // The start request the app recorded is checked to target DownloadDBService, then used to
        // build and start the service.
        Intent started = shadowOf((Application) context).getNextStartedService();
        assertEquals(DownloadDBService.class.getName(), started.getComponent().getClassName());
        ServiceController<DownloadDBService> service =
                Robolectric.buildService(DownloadDBService.class, started).create().startCommand(0, 1);
        // The service is polled until it stops itself, then destroyed as the system would after
        // stopSelf.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void downloadButtonFetchesAndRunsTheQuranSql() throws Exception {
        // The argument false leaves the Quran data out, so the screen shows the download prompt.
        Context context = returningUser(false);
        MainActivity activity = openDrawerItem(2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.quran_no_db).getVisibility());
        assertTrue(texts(activity.findViewById(R.id.quran_no_db)).contains(context.getString(R.string.layout_download_quran)));

        activity.findViewById(R.id.download_quran).performClick();
        runStartedService(context);
        // The version preference defaults to 1 here and reads 2 once the download has been
        // applied. The Quran view then replaces the prompt, and surah 1 has seven
        // transliterations.
        waitFor(() -> prefs().getInt("KEY_DB_QURAN_VERSION", 1) == 2);
        assertTrue(prefs().getBoolean("PREF_QURAN_DOWNLOADED", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.quran_db).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.quran_no_db).getVisibility());
        assertEquals(7, (int) db(db -> db.quranDao().getTransliterationsOfSurat(1).size()));
        assertNotNull(db(db -> db.quranDao().getAyaById(1)));
    }

    @Test
    public void refreshingTheIndexFetchesOnlyTheOutdatedDownloads() throws Exception {
        seedQuran(returningUser(true));
        // Marks the main database as current, then removes aya 6236 and overwrites every
        // translation with 'old'.
        prefs().edit().putInt("KEY_DB_QURAN_VERSION", 2).commit();
        sql("DELETE FROM ayas_ar WHERE id = 6236", "UPDATE ayas_translations SET aya = 'old'");
        MainActivity activity = openDrawerItem(2);

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The per-translation version key is the main key followed by the translation code. Once
        // it reaches 2, the French text is back, while aya 6236 is still missing, showing that
        // only the outdated translation was fetched.
        waitFor(() -> prefs().getInt("KEY_DB_QURAN_VERSIONfr_h", 1) == 2);
        assertEquals("Et nul n'est égal à Lui.", db(db -> db.quranDao().getTranslationsOfSurat(112, "fr_h").get(3).text));
        assertNull(db(db -> db.quranDao().getAyaById(6236)));
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swiperefresh);
        // The spinner must also stop once the refresh is done.
        waitFor(() -> !refresh.isRefreshing());
    }

    @Test
    public void aServerErrorLeavesTheQuranScreenUsableWithItsMessage() throws Exception {
        Context context = returningUser(false);
        MainActivity activity = openDrawerItem(2);
        // The server is stopped just for the click, and started again in finally, so a failing
        // step still leaves it running for later tests.
        startServer(context).stop();
        try {
            activity.findViewById(R.id.download_quran).performClick();
            runStartedService(context);
        } finally {
            startServer(context);
        }

        // The only notification left carries the connection-error text. The downloaded flag stays
        // false and the prompt stays on screen.
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(context.getString(R.string.servicedownload_db_notification_connection_error),
                shown.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(prefs().getBoolean("PREF_QURAN_DOWNLOADED", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.quran_no_db).getVisibility());
    }
}
