package inc.com.youbo.invocationsquotidiennes.main.roomdao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.lifecycle.LiveData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.database.entity.ArabicAya;
import app.database.entity.AyaTranslation;
import app.database.entity.AyaTransliteration;
import app.database.entity.QuranCompletion;
import app.util.QuranDownloader;
import app.viewmodel.TagViewModel;
import inc.com.youbo.invocationsquotidiennes.main.TestSupport;
import inc.com.youbo.invocationsquotidiennes.pro.R;

/** Job 3 for the Quran: rows the downloader's SQL stores, read back as the reading screens ask. */
@RunWith(RobolectricTestRunner.class)
public class QuranDaoTest {

    private Application app;
    private AppDatabase db;
    private QuranDao dao;

    @Before
    public void setUp() throws Exception {
        DbTestSupport.forgetDatabase();
        app = RuntimeEnvironment.getApplication();
        db = AppDatabase.getInstance(app);
        dao = db.quranDao();
    }

    @After
    public void tearDown() throws Exception {
        DbTestSupport.forgetDatabase();
    }

    private static int[] numbers(List<ArabicAya> ayas) {
        int[] n = new int[ayas.size()];
        for (int i = 0; i < n.length; i++) n[i] = ayas.get(i).ayaNumber;
        return n;
    }

    @Test
    public void downloadedQuranComesBackFromTheDao() throws Exception {
        TestSupport.startServer(app);
        TestSupport.giveFreeSpace(app);
        String server = app.getString(R.string.server_host);
        assertEquals(Boolean.TRUE, DbTestSupport.onWorker(() -> QuranDownloader.downloadBaseDatabases(app, server)));
        assertEquals(Boolean.TRUE, DbTestSupport.onWorker(() -> QuranDownloader.importTranslation(app, server, "fr_h")));

        assertTrue(DbTestSupport.onWorker(() -> dao.hasTranslation("fr_h")));
        assertFalse(DbTestSupport.onWorker(() -> dao.hasTranslation("en_aa")));
        assertEquals(286, (int) DbTestSupport.onWorker(() -> dao.getAyaCounts()).get(1));
        assertEquals(30, DbTestSupport.onWorker(() -> dao.getJuzList()).size());
        assertEquals(142, DbTestSupport.onWorker(() -> dao.getSuratJuz(2)).get(1).aya);
        assertEquals(6222, (int) DbTestSupport.onWorker(() -> dao.getAyaById(6222)).ayaId);

        // A reading range: begin/end -1 mean the surat's start/end (RangeAyaActivity).
        assertEquals(7, DbTestSupport.onWorker(() -> dao.getAyasInRange(1, -1, -1)).size());
        assertEquals("[2, 3, 4]", java.util.Arrays.toString(numbers(DbTestSupport.onWorker(() -> dao.getAyasInRange(113, 2, 4)))));
        assertEquals("[6, 7]", java.util.Arrays.toString(numbers(DbTestSupport.onWorker(() -> dao.getAyasInRange(1, 6, -1)))));
        assertEquals("[1, 2]", java.util.Arrays.toString(numbers(DbTestSupport.onWorker(() -> dao.getAyasInRange(1, -1, 2)))));
        List<AyaTranslation> french = DbTestSupport.onWorker(() -> dao.getTranslationsInRange(113, 4, 2, "fr_h"));
        assertEquals(3, french.size());
        assertEquals(2, french.get(0).translationNumber);
        assertEquals(3, DbTestSupport.onWorker(() -> dao.getTransliterationsInRange(113, 4, 2)).size());
        assertEquals(7, DbTestSupport.onWorker(() -> dao.getTranslationsOfSurat(1, "fr_h")).size());
        // The search: transliterations first, translations second.
        android.util.Pair<List<AyaTransliteration>, List<AyaTranslation>> all =
                DbTestSupport.onWorker(() -> dao.getAyasWithTranslations(true, "fr_h"));
        assertEquals("Bismi Allahi alrrahmani alrraheemi", all.first.get(0).text);
        assertEquals(22, all.second.size());

        // The surat screen: its live ayas, a favourite through the view model, a note.
        TagViewModel model = new TagViewModel(app);
        LiveData<List<ArabicAya>> surat = model.getEventsOfYear(112);
        DbTestSupport.awaitValue(surat, l -> l.size() == 4);
        ArabicAya first = DbTestSupport.onWorker(() -> dao.getAyaById(6222));
        first.favorite = 1;
        model.updateEvent(first);
        DbTestSupport.awaitValue(surat, l -> l.get(0).favorite == 1);
        DbTestSupport.run(() -> dao.updateNote(6223, "note"));
        List<ArabicAya> marked = DbTestSupport.awaitValue(model.getEvents(), l -> l.size() == 2);
        assertEquals(6222, (int) marked.get(0).ayaId);
        assertEquals("note", marked.get(1).note);
        assertEquals(6222, (int) DbTestSupport.onWorker(() -> dao.getFavoriteAyas()).get(0).ayaId);
        assertEquals(1, DbTestSupport.onWorker(() -> dao.getNotedAyas()).size());
        assertEquals("قُلْ هُوَ اللَّهُ أَحَدٌ", DbTestSupport.onWorker(() -> dao.getAyaById(6222)).text);
    }

    @Test
    public void readingPlanContinuesAtTheFirstUnreadPart() throws Exception {
        QuranCompletionDao plan = db.quranCompletionDao();
        DbTestSupport.run(() -> {
            for (int i = 0; i < 3; i++) {
                QuranCompletion part = new QuranCompletion();
                part.completionId = i;
                part.suratBegin = 1 + i;
                part.suratEnd = 2 + i;
                part.ayaBegin = -1;
                part.ayaEnd = -1;
                plan.insert(part);
            }
        });
        assertEquals(0, (int) DbTestSupport.onWorker(plan::getFirstUnread).completionId);
        DbTestSupport.run(() -> plan.markAsRead(0));
        QuranCompletion next = DbTestSupport.onWorker(plan::getFirstUnread);
        assertEquals(1, (int) next.completionId);
        assertEquals(2, (int) next.suratBegin);
        DbTestSupport.run(() -> {
            plan.markAsRead(1);
            plan.markAsRead(2);
        });
        assertNull(DbTestSupport.onWorker(plan::getFirstUnread));
        assertEquals(1, (int) DbTestSupport.onWorker(plan::getAll).get(2).isRead);
        DbTestSupport.run(plan::deleteAll);
        assertTrue(DbTestSupport.onWorker(plan::getAll).isEmpty());
    }
}
