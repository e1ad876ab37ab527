/*
 * Covers QuranDownloader and MushafPages rules that need no screen: importing SQL scripts served
 * over HTTP, comparing remote database versions with saved ones, naming the audio files for
 * playback, matching mushaf pages to surahs, and the expiry of a reading plan dated in the Hijri
 * calendar. The import test starts its own ContentServer on a free port over a temporary folder,
 * so scripts arrive by the same HTTP fetch as on a device. The other tests call the static helpers
 * directly and read the outcome through prefs() and db().
 */
package app.quran;

import android.content.*;

import org.joda.time.LocalDate;
import org.joda.time.chrono.IslamicChronology;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

import app.util.*;
import inc.com.youbo.invocationsquotidiennes.main.activity.RangeAyaActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;
import local.server.ContentServer;

import static app.quran.QuranTests.*;
import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class QuranRulesTest {

    @Test
    public void importSkipsTableDdlRunsTheRestAndFailsOnAnErrorOrMissingSpace() throws Exception {
        Context context = returningUser(true);
        File folder = Files.createTempDirectory("sql").toFile();
        // If CREATE TABLE juz (x) ran, the insert naming id, surat_number and aya would fail, so
        // true with exactly one row shows both table statements are skipped.
        Files.write(new File(folder, "ddl.sql").toPath(), ("DROP TABLE juz;\nCREATE TABLE juz (x);\n"
                + "INSERT OR REPLACE INTO juz (id,surat_number,aya) VALUES (1,1,1)").getBytes(StandardCharsets.UTF_8));
        // The first insert runs before the missing table fails; the import returns false, yet the
        // row with aya 142 stays, as checked after the call.
        Files.write(new File(folder, "bad.sql").toPath(), ("INSERT OR REPLACE INTO juz (id,surat_number,aya) VALUES (2,2,142);\n"
                + "INSERT INTO no_table VALUES (1)").getBytes(StandardCharsets.UTF_8));
        int port;
        // Port 0 lets the system choose a free port, and the socket is closed so the server can
        // bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ContentServer server = ContentServer.start(folder, port);
        String host = "http://127.0.0.1:" + port + "/";
        try {
            assertTrue(QuranDownloader.importSqlDatabase(context, host + "ddl.sql", "ddl.sql"));
            assertEquals(1, (int) db(db -> db.quranDao().getJuzList().size()));
            assertFalse(QuranDownloader.importSqlDatabase(context, host + "bad.sql", "bad.sql"));
            assertEquals(142, (int) db(db -> db.quranDao().getJuzList().get(1).aya));
            // A missing script also gives false, and the audio folder is then listed as empty.
            assertFalse(QuranDownloader.importSqlDatabase(context, host + "none.sql", "none.sql"));
            assertEquals(Collections.emptyList(), Arrays.asList(new File(FileUtils.getAudioDir(context)).list()));
            // Reporting 100 blocks with 50 free leaves too little room, so the import returns
            // null, a third outcome apart from the true and false of a run.
            ShadowStatFs.registerStats(context.getFilesDir(), 100, 50, 50);
            assertNull(QuranDownloader.importSqlDatabase(context, host + "ddl.sql", "ddl.sql"));
        } finally {
            // Stopped in finally so a failed assertion still frees the port and the folder.
            server.stop();
        }
    }

    @Test
    public void onlyVersionsAboveTheSavedOnesAreOutdated() throws Exception {
        Context context = returningUser(true);
        SharedPreferences prefs = prefs();
        // The remote map lists version 2 for arabic, en_aa and fr_h; the TreeMap sorts keys so its
        // string is stable.
        Map<String, Integer> remote = onWorker(() -> QuranDownloader.fetchRemoteVersions(context));
        assertEquals("{arabic=2, en_aa=2, fr_h=2}", new TreeMap<>(remote).toString());
        // With no saved versions all three databases count as outdated.
        assertEquals(3, QuranDownloader.getOutdatedDbs(prefs, remote).size());
        QuranDownloader.saveArabicVersion(prefs, remote);
        // The saved key is KEY_DB_QURAN_VERSION followed by the language; en_aa saved at 3, above
        // the remote 2, is not outdated, so only fr_h is left.
        prefs.edit().putInt("KEY_DB_QURAN_VERSIONen_aa", 3).commit();
        assertEquals(Collections.singletonList("fr_h"), QuranDownloader.getOutdatedDbs(prefs, remote));
        onWorker(() -> {
            QuranDownloader.saveVersionFor(prefs, context, "fr_h");
            return null;
        });
        assertEquals(Collections.emptyList(), QuranDownloader.getOutdatedDbs(prefs, remote));
        // A null remote map yields an empty list rather than an error.
        assertEquals(Collections.emptyList(), QuranDownloader.getOutdatedDbs(prefs, null));
    }

    @Test
    public void playbackFilesNameEachAyaAndTheOpeningsWithAyaZero() {
        // With false no opening file comes first: names join three-digit surah and aya numbers,
        // 001001.mp3 to 001007.mp3, and the aya array runs 1 to 7.
        Triple<String[], int[], int[]> fatiha = QuranDownloader.buildSuraFiles(1, false, 7);
        assertEquals("001001.mp3 001007.mp3 1 7", fatiha.first()[0] + " " + fatiha.first()[6] + " " + fatiha.third()[0]
                + " " + fatiha.third()[6]);
        // An item with id -1 and aya 0 is an opening, played as a3odobillah.mp3 when its text is
        // null and bismillah.mp3 when the text is bismillah, each reporting aya 0 under its surah.
        Triple<String[], int[], int[]> part = QuranDownloader.buildAyaFiles(Arrays.asList(
                item(-1, 2, 0, null), item(262, 2, 255, "x"), item(-1, 3, 0, "bismillah"), item(294, 3, 1, "y")));
        assertArrayEquals(new String[]{"a3odobillah.mp3", "002255.mp3", "bismillah.mp3", "003001.mp3"}, part.first());
        assertArrayEquals(new int[]{2, 2, 3, 3}, part.second());
        assertArrayEquals(new int[]{0, 255, 0, 1}, part.third());
    }

    private static RangeAyaActivity.AyaItem item(int id, int surat, int aya, String text) {
        RangeAyaActivity.AyaItem item = new RangeAyaActivity.AyaItem();
        item.ayaId = id;
        item.suratNumber = surat;
        item.ayaNumber = aya;
        item.arabicText = text;
        return item;
    }

    @Test
    public void mushafPagesAndSurahsAgreeOnEveryPage() {
        // breakpoints maps surahs 1 to 114 to their first page and bucketIndex maps pages 1 to 604
        // to a surah; keys outside those ranges give null.
        assertEquals(1, (int) MushafPages.breakpoints.get(1));
        assertEquals(604, (int) MushafPages.breakpoints.get(114));
        assertNull(MushafPages.breakpoints.get(0));
        assertNull(MushafPages.breakpoints.get(115));
        assertNull(MushafPages.bucketIndex.get(0));
        assertNull(MushafPages.bucketIndex.get(605));
        int surah = 0;
        for (int page = 1; page <= 604; page++) {
            // The page's surah is the first one starting on it, else the one read on from before.
            Integer firstStarting = null;
            // Moves surah past every one whose first page is on or before this page, so surah ends
            // as the last started; the surah < 114 guard keeps get from going past 114.
            while (surah < 114 && MushafPages.breakpoints.get(surah + 1) <= page) {
                surah++;
                if (MushafPages.breakpoints.get(surah) == page && firstStarting == null)
                    firstStarting = surah;
            }
            // The message names the page, so a mismatch points at where the two maps disagree.
            assertEquals("page " + page, firstStarting != null ? firstStarting : surah, (int) MushafPages.bucketIndex.get(page));
        }
    }

    @Test
    public void aPlanExpiresTheDayAfterItsLastDay() throws Exception {
        Context context = returningUser(true);
        SharedPreferences prefs = prefs();
        IslamicChronology hijri = IslamicChronology.getInstance();
        // With no plan saved, nothing expires.
        assertFalse(QuranDownloader.checkProgramExpired(context, prefs, new LocalDate(1448, 10, 1, hijri)));
        QuranDownloader.saveProgram(prefs, true, 1448, 9, 30);
        // true saves the end date with an R prefix, as R-1448-9-30.
        assertEquals("R-1448-9-30", prefs.getString("PREF_QURAN_PROGRAM", null));
        // The last day and an earlier date are not expired.
        assertFalse(QuranDownloader.checkProgramExpired(context, prefs, new LocalDate(1448, 9, 30, hijri)));
        assertFalse(QuranDownloader.checkProgramExpired(context, prefs, new LocalDate(1447, 12, 30, hijri)));
        prefs.edit().putString(context.getString(R.string.key_quran_completion_last_aya), "3_0_1_3")
                .putBoolean(context.getString(R.string.key_quran_completion_notify), true).commit();
        // On 1449-1-1 the plan has expired: true is returned and the plan, the completion position
        // and the completion reminder flag are cleared.
        assertTrue(QuranDownloader.checkProgramExpired(context, prefs, new LocalDate(1449, 1, 1, hijri)));
        assertNull(prefs.getString("PREF_QURAN_PROGRAM", null));
        assertNull(prefs.getString(context.getString(R.string.key_quran_completion_last_aya), null));
        assertFalse(prefs.getBoolean(context.getString(R.string.key_quran_completion_notify), true));
        QuranDownloader.saveProgram(prefs, false, 1448, 9, 30);
        // Saved with false and the same end date, the plan counts as expired on 1448-10-1, the day
        // after the 30-day ninth month.
        assertTrue(QuranDownloader.checkProgramExpired(context, prefs, new LocalDate(1448, 10, 1, hijri)));
    }
}
