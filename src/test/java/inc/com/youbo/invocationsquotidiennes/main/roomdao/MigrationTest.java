/*
 * Writes an old-version SQLite file by hand, then opens it through AppDatabase.getInstance so that
 * the migrations carry it to version 15. The test then checks that the old rows come through with
 * the columns and renumbering the later versions add. writeVersion5Database must run before the
 * first getInstance call, so the file is found at version 5. The second test writes a duplicate
 * surats_juz row. It expects that table to be refilled from its defaults while the other tables
 * keep their rows.
 */
package inc.com.youbo.invocationsquotidiennes.main.roomdao;

import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import app.database.entity.AyaTranslation;
import app.database.entity.Note;
import app.database.entity.SupplicationEntry;
import app.database.entity.SurahJuz;
import inc.com.youbo.invocationsquotidiennes.pro.R;

/** A database of an older version opens through the migrations to version 15 with its rows. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        forgetDatabase();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        forgetDatabase();
    }

    /**
     * Version 5 as the migrations find it: notes before 5->6 and 9->10 add surat, type and
     * custom_field; supplication before 11->12 adds note; alarms and supplication_type as version 1
     * made them (no migration makes them); old per-language translation table; surats_juz without key.
     */
    private void writeVersion5Database(boolean juzTwice) {
        // The file must carry the name AppDatabase opens, or the migrations would never see these
        // tables.
        File file = app.getDatabasePath("database.db");
        // openOrCreateDatabase cannot create the file when the databases directory is missing,
        // which it may be in a fresh test environment.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE notes (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, content TEXT, "
                + "is_built_in INTEGER NOT NULL DEFAULT 0, is_activated INTEGER NOT NULL DEFAULT 0, "
                + "reminder_date INTEGER NOT NULL, reminder_hour INTEGER NOT NULL, reminder_hour_value TEXT DEFAULT NULL, "
                + "reminder_date_value TEXT DEFAULT NULL, supplication INTEGER NOT NULL DEFAULT -1)");
        old.execSQL("CREATE TABLE supplication (id INTEGER NOT NULL, type INTEGER NOT NULL, number INTEGER NOT NULL, "
                + "ref_number INTEGER NOT NULL, favorite INTEGER NOT NULL DEFAULT 0, last_update_date TEXT, PRIMARY KEY(id, type))");
        old.execSQL("CREATE TABLE supplication_type (id INTEGER, default_supplication INTEGER, PRIMARY KEY(id))");
        old.execSQL("CREATE TABLE alarms (id INTEGER PRIMARY KEY AUTOINCREMENT, id_alarm INTEGER, type INTEGER, day_of_week INTEGER DEFAULT -1)");
        old.execSQL("CREATE TABLE ayas_fr_h (id INTEGER PRIMARY KEY, surat_number INTEGER, aya TEXT, aya_number INTEGER)");
        old.execSQL("CREATE TABLE surats_juz (surat_number INTEGER NOT NULL, aya INTEGER NOT NULL, juz INTEGER NOT NULL, is_new INTEGER NOT NULL)");

        // Only the columns without defaults are set, plus supplication 3, which later comes back
        // as supplicationId.
        old.execSQL("INSERT INTO notes (id, title, content, reminder_date, reminder_hour, supplication) VALUES (5, 'mine', 'text', 0, 1, 3)");
        // Row (0, type 1) has number 2 and favorite 1 and must keep both. It has no note column
        // yet, so its note is expected to be null.
        old.execSQL("INSERT INTO supplication VALUES (0, 1, 2, 3, 1, '2020-01-01')");
        old.execSQL("INSERT INTO supplication VALUES (1, 2, 0, 3, 1, '2020-01-01')");   // evening id 1 is dropped
        old.execSQL("INSERT INTO supplication VALUES (2, 2, 0, 3, 1, '2020-01-01')");   // evening id 2 becomes 7
        old.execSQL("INSERT INTO supplication VALUES (4, 89, 0, 0, 1, '2020-01-01')");  // moves to type 90, first
        old.execSQL("INSERT INTO supplication VALUES (0, 90, 0, 0, 0, '2020-01-01')");
        old.execSQL("INSERT INTO supplication_type VALUES (1, 1)");
        old.execSQL("INSERT INTO alarms (id_alarm, type, day_of_week) VALUES (205, 1, 3)");
        old.execSQL("INSERT INTO ayas_fr_h VALUES (1, 1, 'Au nom de Dieu', 1)");
        old.execSQL("INSERT INTO surats_juz VALUES (2, 142, 2, 1)");
        // A second identical (surat_number, aya) row makes the later key on surats_juz impossible
        // to build.
        if (juzTwice) old.execSQL("INSERT INTO surats_juz VALUES (2, 142, 2, 1)");
        old.setVersion(5);
        old.close();
    }

    @Test
    public void version5OpensAsVersion15WithItsRows() throws Exception {
        writeVersion5Database(false);
        AppDatabase db = AppDatabase.getInstance(app);

        // Room opens the database lazily, so the migrations run at this first DAO call.
        Note mine = onWorker(() -> db.noteDao().getNoteById(5));
        assertEquals("mine", mine.title);
        assertEquals(3, mine.supplicationId);
        // The user note becomes type 7 with suratId -1. Built-in note 1 was not in the old file
        // and must appear with its seeded title and surat 67.
        assertEquals(7, mine.noteType);
        assertEquals(-1, mine.suratId);
        Note builtIn = onWorker(() -> db.noteDao().getNoteById(1));
        assertEquals("notes_title_2", builtIn.title);
        assertEquals(67, builtIn.suratId);

        SupplicationEntry kept = onWorker(() -> db.supplicationDao2().getByIdAndType(0, 1));
        assertEquals(1, kept.favorite);
        assertEquals(2, kept.number);
        assertNull(kept.note);

        // 13->14 renumbers the evening list from its resource and keeps the favourites by new id.
        int[] evening = app.getResources().getIntArray(R.array.evening_rentavia_numbers);
        // After 13->14, type 2 holds one row per entry of evening_rentavia_numbers, however many
        // rows it had before.
        assertEquals(evening.length, (int) onWorker(() -> db.supplicationDao2().countByType(2)));
        SupplicationEntry moved = onWorker(() -> db.supplicationDao2().getByIdAndType(7, 2));
        // Old id 2 keeps favorite 1 under id 7, with refNumber taken from evening[7]. Old id 1 is
        // dropped, so exactly one favourite remains in type 2.
        assertEquals(1, moved.favorite);
        assertEquals(evening[7], moved.refNumber);
        assertEquals(1, queryInt(db, "SELECT COUNT(*) FROM supplication WHERE type = 2 AND favorite = 1"));

        // 14->15 moves (89, 4) to the head of type 90 and adds types 127 to 130.
        assertEquals(0, queryInt(db, "SELECT COUNT(*) FROM supplication WHERE type = 89"));
        // The moved row takes id 0 with its favorite 1, and the row formerly at id 0 in type 90 is
        // now at id 1 with favorite 0.
        assertEquals(1, queryInt(db, "SELECT favorite FROM supplication WHERE type = 90 AND id = 0"));
        assertEquals(0, queryInt(db, "SELECT favorite FROM supplication WHERE type = 90 AND id = 1"));
        // The four new types are checked only by their total row count, 13 + 6 + 1 + 12 = 32.
        assertEquals(13 + 6 + 1 + 12, queryInt(db, "SELECT COUNT(*) FROM supplication WHERE type BETWEEN 127 AND 130"));

        assertEquals(1, queryInt(db, "SELECT default_supplication FROM supplication_type WHERE id = 1"));
        // The alarm row keeps day_of_week 3 and is still found by id_alarm 205 and type 1.
        assertEquals(3, (int) onWorker(() -> db.alarmDao().findByAlarmTypeAndDay(205, 1, 3).dayOfWeek));

        // The row from ayas_fr_h is read through the shared translation query under the language
        // fr_h, and the old table must be gone.
        List<AyaTranslation> french = onWorker(() -> db.quranDao().getTranslationsOfSurat(1, "fr_h"));
        assertEquals("Au nom de Dieu", french.get(0).text);
        assertEquals(0, queryInt(db, "SELECT COUNT(*) FROM sqlite_master WHERE name = 'ayas_fr_h'"));
        List<SurahJuz> juz = onWorker(() -> db.quranDao().getSuratJuz(2));
        assertEquals(142, juz.get(0).aya);
        assertEquals(15, queryInt(db, "PRAGMA user_version"));
    }

    @Test
    public void suratsJuzThatCannotTakeItsKeyIsRebuiltFromTheDefaults() throws Exception {
        writeVersion5Database(true);
        AppDatabase db = AppDatabase.getInstance(app);
        // The table is rebuilt to exactly 135 default rows instead of the two duplicates, with
        // surat 114 in juz 30. Note 5 confirms the rebuild did not touch the other tables.
        assertEquals(135, onWorker(() -> db.quranDao().getAllSuratsJuz()).size());
        assertEquals(30, queryInt(db, "SELECT juz FROM surats_juz WHERE surat_number = 114"));
        assertEquals("mine", onWorker(() -> db.noteDao().getNoteById(5)).title);
    }
}
