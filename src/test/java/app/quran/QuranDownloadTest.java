package app.quran;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.service.DownloadDBService;
import inc.com.youbo.invocationsquotidiennes.main.service.UpdateDBJob;
import inc.com.youbo.invocationsquotidiennes.main.TestSupport;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class QuranDownloadTest {

    /** Runs the service started by the app until it stops itself, then destroys it as the system would. */
    static void runStartedService(Context context) throws Exception {
        Intent started = shadowOf((Application) context).getNextStartedService();
        assertNotNull(started);
        assertEquals(DownloadDBService.class.getName(), started.getComponent().getClassName());
        ServiceController<DownloadDBService> service =
                Robolectric.buildService(DownloadDBService.class, started).create().startCommand(0, 1);
        QuranTests.waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void downloadButtonFetchesAndRunsTheQuranSql() throws Exception {
        Context context = QuranTests.returningUser(false);
        MainActivity activity = QuranTests.openDrawerItem(2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.quran_no_db).getVisibility());

        activity.findViewById(R.id.download_quran).performClick();
        runStartedService(context);

        QuranTests.waitUntil(() -> QuranTests.prefs().getInt("KEY_DB_QURAN_VERSION", 1) == 2);
        assertTrue(QuranTests.prefs().getBoolean("PREF_QURAN_DOWNLOADED", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.quran_db).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.quran_no_db).getVisibility());
        assertEquals(7, (int) QuranTests.db(db -> db.quranDao().getTransliterationsOfSurat(1).size()));
        assertNotNull(QuranTests.db(db -> db.quranDao().getAyaById(1)));
    }

    @Test
    public void aHigherServerVersionMakesTheUpdateJobFetchAgain() throws Exception {
        Context context = QuranTests.returningUser(true);
        QuranTests.seedQuran(context);
        QuranTests.db(db -> {
            db.getOpenHelper().getWritableDatabase().execSQL("DELETE FROM ayas_ar");
            db.getOpenHelper().getWritableDatabase().execSQL("UPDATE ayas_translations SET aya = 'old'");
            return null;
        });

        Robolectric.buildService(UpdateDBJob.class).create().get().onStartJob(null);
        QuranTests.waitUntil(() -> QuranTests.prefs().getInt("KEY_DB_QURAN_VERSION", 1) == 2);
        assertEquals(2, QuranTests.prefs().getInt("KEY_DB_QURAN_VERSIONfr_h", 1));
        assertNotNull(QuranTests.db(db -> db.quranDao().getAyaById(6236)));
        assertEquals("Et nul n'est égal à Lui.",
                QuranTests.db(db -> db.quranDao().getTranslationsOfSurat(112, "fr_h").get(3).text));
        assertEquals(0, (int) QuranTests.db(db -> db.quranDao().getTranslationsOfSurat(112, "en_aa").size()));
    }

    @Test
    public void aServerErrorLeavesTheQuranScreenUsableWithItsMessage() throws Exception {
        Context context = QuranTests.returningUser(false);
        MainActivity activity = QuranTests.openDrawerItem(2);
        TestSupport.startServer(context).stop();
        try {
            activity.findViewById(R.id.download_quran).performClick();
            runStartedService(context);
        } finally {
            TestSupport.startServer(context);
        }
        ShadowLooper.idleMainLooper();

        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(context.getString(R.string.servicedownload_db_notification_connection_error),
                shown.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(QuranTests.prefs().getBoolean("PREF_QURAN_DOWNLOADED", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.quran_no_db).getVisibility());
        assertTrue(activity.findViewById(R.id.download_quran).isEnabled());
    }
}
