/*
 * Fills the Quran tables with QuranDownloader from the server startServer provides. It then reads
 * them back through QuranDao and TagViewModel, as the reading, range, search and surat screens ask
 * for them. The second test uses only the reading-plan table: it inserts three parts, marks them
 * read in order, and checks that getFirstUnread moves forward and finally returns null. setUp
 * takes the DAO from the db that DbTestSupport opened in its earlier @Before.
 */
package inc.com.youbo.invocationsquotidiennes.main.roomdao;

import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import androidx.lifecycle.LiveData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.database.entity.ArabicAya;
import app.database.entity.AyaTranslation;
import app.database.entity.AyaTransliteration;
import app.database.entity.QuranCompletion;
import app.util.QuranDownloader;
import app.viewmodel.TagViewModel;
import inc.com.youbo.invocationsquotidiennes.pro.R;

/** The Quran: rows the downloader's SQL stores, read back as the reading screens ask. */
@RunWith(RobolectricTestRunner.class)
public class QuranDaoTest extends DbTestSupport {
    private QuranDao dao;

    @Before
    public void setUp() {
        dao = db.quranDao();
    }

    /**
     * Reduces ayas to their numbers so a whole range compares as one string such as [2, 3, 4].
     */
    private static int[] numbers(List<ArabicAya> ayas) {
        int[] n = new int[ayas.size()];
        for (int i = 0; i < n.length; i++) n[i] = ayas.get(i).ayaNumber;
        return n;
    }

    @Test
    public void downloadedQuranComesBackFromTheDao() throws Exception {
        startServer(app);
        giveFreeSpace(app);
        String server = app.getString(R.string.server_host);
        // Each downloader step returns Boolean.TRUE on success, and the base databases are fetched
        // before the translation is imported.
        assertEquals(Boolean.TRUE, onWorker(() -> QuranDownloader.downloadBaseDatabases(app, server)));
        assertEquals(Boolean.TRUE, onWorker(() -> QuranDownloader.importTranslation(app, server, "fr_h")));

        assertTrue(onWorker(() -> dao.hasTranslation("fr_h")));
        assertFalse(onWorker(() -> dao.hasTranslation("en_aa")));
        assertEquals(286, (int) onWorker(() -> dao.getAyaCounts()).get(1));
        assertEquals(30, onWorker(() -> dao.getJuzList()).size());
        assertEquals(142, onWorker(() -> dao.getSuratJuz(2)).get(1).aya);
        assertEquals(6222, (int) onWorker(() -> dao.getAyaById(6222)).ayaId);

        // A reading range: begin/end -1 mean the surat's start/end (RangeAyaActivity).
        assertEquals(7, onWorker(() -> dao.getAyasInRange(1, -1, -1)).size());
        assertEquals("[2, 3, 4]", java.util.Arrays.toString(numbers(onWorker(() -> dao.getAyasInRange(113, 2, 4)))));
        assertEquals("[6, 7]", java.util.Arrays.toString(numbers(onWorker(() -> dao.getAyasInRange(1, 6, -1)))));
        assertEquals("[1, 2]", java.util.Arrays.toString(numbers(onWorker(() -> dao.getAyasInRange(1, -1, 2)))));
        // Ranged translation and transliteration queries take the end before the begin: (113, 4,
        // 2) returns ayas 2 to 4, which is three rows starting at number 2.
        List<AyaTranslation> french = onWorker(() -> dao.getTranslationsInRange(113, 4, 2, "fr_h"));
        assertEquals(3, french.size());
        assertEquals(2, french.get(0).translationNumber);
        assertEquals(3, onWorker(() -> dao.getTransliterationsInRange(113, 4, 2)).size());
        assertEquals(7, onWorker(() -> dao.getTranslationsOfSurat(1, "fr_h")).size());
        // The search: transliterations first, translations second.
        android.util.Pair<List<AyaTransliteration>, List<AyaTranslation>> all =
                onWorker(() -> dao.getAyasWithTranslations(true, "fr_h"));
        // first holds the transliterations and second the translations.
        assertEquals("Bismi Allahi alrrahmani alrraheemi", all.first.get(0).text);
        assertEquals(22, all.second.size());

        // The surat screen: its live ayas, a favourite through the view model, a note.
        TagViewModel model = new TagViewModel(app);
        LiveData<List<ArabicAya>> surat = model.getEventsOfYear(112);
        // The list for surat 112 has four ayas, and the first is id 6222.
        awaitValue(surat, l -> l.size() == 4);
        ArabicAya first = onWorker(() -> dao.getAyaById(6222));
        first.favorite = 1;
        // The change is seen only after it reaches the LiveData, so the test waits for favorite 1
        // at the head of the list.
        model.updateEvent(first);
        awaitValue(surat, l -> l.get(0).favorite == 1);
        run(() -> dao.updateNote(6223, "note"));
        // The list holds the marked ayas in order: 6222 for its favourite, then 6223 for its note.
        List<ArabicAya> marked = awaitValue(model.getEvents(), l -> l.size() == 2);
        assertEquals(6222, (int) marked.get(0).ayaId);
        assertEquals("note", marked.get(1).note);
        assertEquals(6222, (int) onWorker(() -> dao.getFavoriteAyas()).get(0).ayaId);
        assertEquals(1, onWorker(() -> dao.getNotedAyas()).size());
        assertEquals("قُلْ هُوَ اللَّهُ أَحَدٌ", onWorker(() -> dao.getAyaById(6222)).text);
    }

    @Test
    public void readingPlanContinuesAtTheFirstUnreadPart() throws Exception {
        QuranCompletionDao plan = db.quranCompletionDao();
        run(() -> {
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
        // No part has been read yet, so the first unread part is the one with the lowest
        // completionId, 0.
        assertEquals(0, (int) onWorker(plan::getFirstUnread).completionId);
        run(() -> plan.markAsRead(0));
        QuranCompletion next = onWorker(plan::getFirstUnread);
        assertEquals(1, (int) next.completionId);
        assertEquals(2, (int) next.suratBegin);
        run(() -> {
            plan.markAsRead(1);
            plan.markAsRead(2);
        });
        // With all three parts read, getFirstUnread returns null, while getAll still lists them
        // with isRead 1.
        assertNull(onWorker(plan::getFirstUnread));
        assertEquals(1, (int) onWorker(plan::getAll).get(2).isRead);
        run(plan::deleteAll);
        assertTrue(onWorker(plan::getAll).isEmpty());
    }
}
