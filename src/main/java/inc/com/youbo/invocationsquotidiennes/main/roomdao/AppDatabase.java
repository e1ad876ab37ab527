/*
 * Defines the app's Room database at schema version 15, hands out one shared instance and holds
 * the steps that upgrade older on-device databases to that version. getInstance caches the
 * process-wide Resources before building the database, because several migrations read array
 * resources through that static field when Room runs them as the database first opens. Room chains
 * the migrations by their start and end versions, so a version 11 database runs 11→12, 12→13,
 * 13→14 and 14→15 in turn. The helpers tableExists, migrateSuratsJuz and insertSupplication are
 * shared between migrations. Two steps catch failures and rebuild the affected rows from fixed
 * values or resources instead.
 */
package inc.com.youbo.invocationsquotidiennes.main.roomdao;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.ayah.model.AyaLocation;
import app.ayah.model.AyaRange;
import app.database.entity.Alarm;
import app.database.entity.ArabicAya;
import app.database.entity.AyaTransliteration;
import app.database.entity.AyaTranslation;
import app.database.entity.CustomSupplication;
import app.database.entity.DailyProgress;
import app.database.entity.Hizb;
import app.database.entity.Juz;
import app.database.entity.Manzil;
import app.database.entity.Note;
import app.database.entity.QuranCompletion;
import app.database.entity.Quarter;
import app.database.entity.Sajda;
import app.database.entity.Surah;
import app.database.entity.SurahJuz;
import app.database.entity.SupplicationEntry;
import app.database.entity.SupplicationType;
import app.database.entity.Tajweed;
import app.settings.SupplicationCategory;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lists every entity Room maps to a table. Version 15 must equal the end version of the newest
 * migration, or Room finds no upgrade path and fails to open an older database. exportSchema false
 * stops Room from writing a schema file at build time.
 */
@Database(entities = {Note.class, SupplicationEntry.class, SupplicationType.class, QuranCompletion.class, DailyProgress.class, Surah.class, ArabicAya.class, AyaTransliteration.class, Hizb.class, Juz.class, Manzil.class, Quarter.class, Sajda.class, SurahJuz.class, Tajweed.class, Alarm.class, AyaTranslation.class, CustomSupplication.class}, version = 15, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    // Single shared instance, created lazily under the class lock in getInstance and kept for the
    // life of the process.
    private static AppDatabase instance;
    // Read by the static migrations, which have no Context of their own; they depend on
    // getInstance having set it before the database opens.
    private static Resources resources;

    // Synchronized so that concurrent first calls build only one database. Resources come from
    // whichever context calls first, and later calls never replace them.
    public static synchronized AppDatabase getInstance(Context context) {
        // Set before the instance check and the build, so it is filled on the very first call and
        // is in place when Room later runs a migration that reads resources.
        if (resources == null) resources = context.getResources();
        if (instance != null) return instance;
        // The application context is passed so the database does not keep an Activity alive. The
        // name database.db fixes which file on disk is opened and upgraded.
        instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "database.db")
                .addMigrations(allMigrations)
                .addCallback(new RoomDatabase.Callback() {
                    // Only defers to the base class, so a freshly created database gets no seed
                    // rows here; its tables start out as Room creates them from the entities.
                    @Override
                    public void onCreate(@NonNull SupportSQLiteDatabase db) {
                        super.onCreate(db);
                    }
                })
                .build();
        return instance;
    }

    // Room generates the bodies of these abstract accessors; each returns a DAO bound to this
    // database instance.
    public abstract NoteDao noteDao();

    public abstract AlarmDao alarmDao();

    public abstract SupplicationTypeDao supplicationTypeDao();

    public abstract ProgressDao progressDao();

    public abstract SupplicationDao supplicationDao();

    public abstract QuranCompletionDao quranCompletionDao();

    public abstract SupplicationDao2 supplicationDao2();

    public abstract QuranDao quranDao();

    // Gives surats_juz a composite primary key on (surat_number, aya). SQLite can't change a
    // table's key in place, so an existing table is copied into surats_juz_new, the old one is
    // dropped and the copy renamed. When no table exists, an empty one is created with the same
    // shape. Both migration11To12 and migration12To13 call this, so a database upgraded from 11
    // goes through the rebuild twice, the second pass copying the rows the first one produced.
    private static void migrateSuratsJuz(androidx.sqlite.db.SupportSQLiteDatabase database) {
        if (tableExists(database, "surats_juz")) {
            try {
                database.execSQL("CREATE TABLE surats_juz_new (surat_number INTEGER NOT NULL, " +
                        "aya INTEGER NOT NULL, juz INTEGER NOT NULL, is_new INTEGER NOT NULL, " +
                        "PRIMARY KEY(surat_number, aya))");
                // Throws when two old rows share the same surat_number and aya, or when a NOT NULL
                // column holds NULL, which sends control to the catch below.
                database.execSQL("INSERT INTO surats_juz_new (surat_number, aya, juz, is_new) " +
                        "SELECT surat_number, aya, juz, is_new FROM surats_juz");
                // The drop comes only after the copy succeeds and before the rename, since the
                // copy cannot take the old name while the old table still holds it.
                database.execSQL("DROP TABLE surats_juz");
                database.execSQL("ALTER TABLE surats_juz_new RENAME TO surats_juz");
            } catch (Exception e) {
                // If copying fails, drop and recreate the table with its default rows.
                database.execSQL("DROP TABLE IF EXISTS surats_juz");
                // surats_juz_new is dropped too, because the failure may come after it was
                // created, and a leftover copy would make a later CREATE TABLE surats_juz_new
                // fail.
                database.execSQL("DROP TABLE IF EXISTS surats_juz_new");
                database.execSQL("CREATE TABLE surats_juz (surat_number INTEGER NOT NULL, " +
                        "aya INTEGER NOT NULL, juz INTEGER NOT NULL, is_new INTEGER NOT NULL, " +
                        "PRIMARY KEY(surat_number, aya))");
                // Rows run in (surat_number, aya) order, and every surat from 1 to 114 has an aya
                // 1 row. is_new is 1 on the first row and wherever juz rises by one over the row
                // before, for example (2, 142, 2, 1) after (2, 1, 1, 0). That gives exactly one
                // such row for each juz from 1 to 30. OR IGNORE skips any row whose key is already
                // present.
                database.execSQL("INSERT OR IGNORE INTO surats_juz (surat_number, aya, juz, is_new) " +
                        "VALUES " +
                        "(1, 1, 1, 1)," +
                        "(2, 1, 1, 0),(2, 142, 2, 1),(2, 253, 3, 1)," +
                        "(3, 1, 3, 0),(3, 93, 4, 1)," +
                        "(4, 1, 4, 0),(4, 24, 5, 1),(4, 148, 6, 1)," +
                        "(5, 1, 6, 0),(5, 82, 7, 1)," +
                        "(6, 1, 7, 0),(6, 111, 8, 1)," +
                        "(7, 1, 8, 0),(7, 88, 9, 1)," +
                        "(8, 1, 9, 0),(8, 41, 10, 1)," +
                        "(9, 1, 10, 0),(9, 93, 11, 1)," +
                        "(10, 1, 11, 0)," +
                        "(11, 1, 11, 0),(11, 6, 12, 1)," +
                        "(12, 1, 12, 0),(12, 53, 13, 1)," +
                        "(13, 1, 13, 0)," +
                        "(14, 1, 13, 0)," +
                        "(15, 1, 14, 1)," +
                        "(16, 1, 14, 0)," +
                        "(17, 1, 15, 1)," +
                        "(18, 1, 15, 0),(18, 75, 16, 1)," +
                        "(19, 1, 16, 0)," +
                        "(20, 1, 16, 0)," +
                        "(21, 1, 17, 1)," +
                        "(22, 1, 17, 0)," +
                        "(23, 1, 18, 1)," +
                        "(24, 1, 18, 0)," +
                        "(25, 1, 18, 0),(25, 21, 19, 1)," +
                        "(26, 1, 19, 0)," +
                        "(27, 1, 19, 0),(27, 56, 20, 1)," +
                        "(28, 1, 20, 0)," +
                        "(29, 1, 20, 0),(29, 46, 21, 1)," +
                        "(30, 1, 21, 0)," +
                        "(31, 1, 21, 0)," +
                        "(32, 1, 21, 0)," +
                        "(33, 1, 21, 0),(33, 31, 22, 1)," +
                        "(34, 1, 22, 0)," +
                        "(35, 1, 22, 0)," +
                        "(36, 1, 22, 0),(36, 28, 23, 1)," +
                        "(37, 1, 23, 0)," +
                        "(38, 1, 23, 0)," +
                        "(39, 1, 23, 0),(39, 32, 24, 1)," +
                        "(40, 1, 24, 0)," +
                        "(41, 1, 24, 0),(41, 47, 25, 1)," +
                        "(42, 1, 25, 0)," +
                        "(43, 1, 25, 0)," +
                        "(44, 1, 25, 0)," +
                        "(45, 1, 25, 0)," +
                        "(46, 1, 26, 1)," +
                        "(47, 1, 26, 0)," +
                        "(48, 1, 26, 0)," +
                        "(49, 1, 26, 0)," +
                        "(50, 1, 26, 0)," +
                        "(51, 1, 26, 0),(51, 31, 27, 1)," +
                        "(52, 1, 27, 0)," +
                        "(53, 1, 27, 0)," +
                        "(54, 1, 27, 0)," +
                        "(55, 1, 27, 0)," +
                        "(56, 1, 27, 0)," +
                        "(57, 1, 27, 0)," +
                        "(58, 1, 28, 1)," +
                        "(59, 1, 28, 0)," +
                        "(60, 1, 28, 0)," +
                        "(61, 1, 28, 0)," +
                        "(62, 1, 28, 0)," +
                        "(63, 1, 28, 0)," +
                        "(64, 1, 28, 0)," +
                        "(65, 1, 28, 0)," +
                        "(66, 1, 28, 0)," +
                        "(67, 1, 29, 1)," +
                        "(68, 1, 29, 0)," +
                        "(69, 1, 29, 0)," +
                        "(70, 1, 29, 0)," +
                        "(71, 1, 29, 0)," +
                        "(72, 1, 29, 0)," +
                        "(73, 1, 29, 0)," +
                        "(74, 1, 29, 0)," +
                        "(75, 1, 29, 0)," +
                        "(76, 1, 29, 0)," +
                        "(77, 1, 29, 0)," +
                        "(78, 1, 30, 1)," +
                        "(79, 1, 30, 0)," +
                        "(80, 1, 30, 0)," +
                        "(81, 1, 30, 0)," +
                        "(82, 1, 30, 0)," +
                        "(83, 1, 30, 0)," +
                        "(84, 1, 30, 0)," +
                        "(85, 1, 30, 0)," +
                        "(86, 1, 30, 0)," +
                        "(87, 1, 30, 0)," +
                        "(88, 1, 30, 0)," +
                        "(89, 1, 30, 0)," +
                        "(90, 1, 30, 0)," +
                        "(91, 1, 30, 0)," +
                        "(92, 1, 30, 0)," +
                        "(93, 1, 30, 0)," +
                        "(94, 1, 30, 0)," +
                        "(95, 1, 30, 0)," +
                        "(96, 1, 30, 0)," +
                        "(97, 1, 30, 0)," +
                        "(98, 1, 30, 0)," +
                        "(99, 1, 30, 0)," +
                        "(100, 1, 30, 0)," +
                        "(101, 1, 30, 0)," +
                        "(102, 1, 30, 0)," +
                        "(103, 1, 30, 0)," +
                        "(104, 1, 30, 0)," +
                        "(105, 1, 30, 0)," +
                        "(106, 1, 30, 0)," +
                        "(107, 1, 30, 0)," +
                        "(108, 1, 30, 0)," +
                        "(109, 1, 30, 0)," +
                        "(110, 1, 30, 0)," +
                        "(111, 1, 30, 0)," +
                        "(112, 1, 30, 0)," +
                        "(113, 1, 30, 0)," +
                        "(114, 1, 30, 0)");
            }
        } else {
            // With no old table there is nothing to copy, so the table is created empty; unlike
            // the catch path, no default rows are inserted.
            database.execSQL("CREATE TABLE surats_juz (surat_number INTEGER NOT NULL, " +
                    "aya INTEGER NOT NULL, juz INTEGER NOT NULL, is_new INTEGER NOT NULL, " +
                    "PRIMARY KEY(surat_number, aya))");
        }
    }

    // Moves the type 89 row with id 4 to the front of type 90, shifts the existing type 90 rows up
    // by one id, then adds blank rows for types 127 to 130. Only favorite and note carry over, and
    // number and ref_number are reset to 0. Any exception drops every supplication row and
    // rebuilds the table from the selectable categories' resources.
    private static final Migration migration14To15 = new Migration(14, 15) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            try {
                // Only the first match is read. The local called id holds the favorite column, so
                // the pair carries favorite and note.
                Cursor cursor = database.query("SELECT * FROM supplication WHERE type = 89 AND id = 4");
                cursor.moveToPosition(-1);
                Pair<Integer, String> foundSupplication = null;
                if (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("favorite"));
                    String content = cursor.getString(cursor.getColumnIndex("note"));
                    foundSupplication = new Pair<>(id, content);
                }
                // The source row is deleted whether or not it was found, so it cannot remain under
                // type 89 after its content has been carried over.
                database.delete("supplication", "type = ? and id = ?", new String[]{String.valueOf(89), String.valueOf(4)});
                // Read in id order so that list positions match the ids reused by the loop below.
                cursor = database.query("SELECT * FROM supplication WHERE type = 90 ORDER BY id");
                List<Pair<Integer, String>> existingItems = new ArrayList<>();
                // The moved row goes first, so it will take id 0 within type 90.
                if (foundSupplication != null) existingItems.add(foundSupplication);
                cursor.moveToPosition(-1);
                // Counts only the rows already in type 90, which tells the loop how many ids can
                // be updated in place before it must insert.
                int existingItems_count = 0;
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("favorite"));
                    String content = cursor.getString(cursor.getColumnIndex("note"));
                    existingItems.add(new Pair<>(id, content));
                    existingItems_count++;
                }
                // Example: with the moved row found and three type 90 rows, the list is moved, r0,
                // r1, r2 and the count is 3. Indexes 0 to 2 update ids 0 to 2 with moved, r0 and
                // r1, and index 3 inserts r2 as id 3. With no moved row, each update rewrites a
                // row with its own favorite and note. The update step relies on the type 90 ids
                // running from 0 to count minus 1.
                int index = 0;
                for (Pair<Integer, String> pair : existingItems) {
                    ContentValues values = new ContentValues();
                    values.put("id", index);
                    values.put("type", 90);
                    values.put("favorite", pair.first);
                    values.put("note", pair.second);
                    // number and ref_number are zeroed on every rewritten row, including rows
                    // whose content does not move.
                    values.put("number", 0);
                    values.put("ref_number", 0);
                    values.put("last_update_date", "2000-01-01");
                    if (index >= existingItems_count)
                        database.insert("supplication", SQLiteDatabase.CONFLICT_REPLACE, values);
                    else
                        database.update("supplication", SQLiteDatabase.CONFLICT_REPLACE, values, "type = ? and id = ?", new String[]{String.valueOf(90), String.valueOf(index)});
                    index++;
                }
                // Each pair is a row count and a type: 13 rows for type 127, 6 for 128, 1 for 129
                // and 12 for 130, ids starting at 0, 32 rows in all. No note is put, so that
                // column takes its default.
                final Pair<Integer, Integer>[] newRentavia = new Pair[]{new Pair<>(13, 127), new Pair<>(6, 128), new Pair<>(1, 129), new Pair<>(12, 130)};
                for (Pair<Integer, Integer> newSupplication : newRentavia) {
                    for (int i = 0; i < newSupplication.first; i++) {
                        ContentValues values = new ContentValues();
                        values.put("id", i);
                        values.put("type", newSupplication.second);
                        values.put("favorite", 0);
                        values.put("number", 0);
                        values.put("ref_number", 0);
                        values.put("last_update_date", "2000-01-01");
                        // CONFLICT_REPLACE overwrites any row already keyed by the same id and
                        // type, so a row left from an earlier attempt causes no key error.
                        database.insert("supplication", SQLiteDatabase.CONFLICT_REPLACE, values);
                    }
                }
            } catch (Exception e) {
                // The fallback discards every supplication row, favorites and notes included, and
                // rebuilds them from resources; this relies on getInstance having set resources.
                database.execSQL("DELETE FROM supplication");
                for (SupplicationCategory provider : SupplicationCategory.getSelectableCategories()) {
                    int supplicationCount = provider.getItems().length;
                    for (int index = 0; index < supplicationCount; index++) {
                        // The category's item id becomes the type of both the supplication_type
                        // row and its supplication rows.
                        int supplicationType = provider.getItemId(index);
                        // The aya value of each location is used as an array resource id holding
                        // that category's rentavia. Its length sets the row count.
                        AyaLocation ayaLocation = provider.getItems()[index];
                        // Each type is registered with default_supplication 1, replacing any row
                        // already under that id.
                        ContentValues values2 = new ContentValues();
                        values2.put("id", supplicationType);
                        values2.put("default_supplication", 1);
                        database.insert("supplication_type", SQLiteDatabase.CONFLICT_REPLACE, values2);
                        TypedArray supplicationNumbers = resources.obtainTypedArray(ayaLocation.getAya());
                        // For a range, the getAyaEnd value is read as a second array resource, and
                        // its entries become number and ref_number of each row. The row count
                        // still follows the first array's length. For a single location, number
                        // and ref_number are 0.
                        if (ayaLocation instanceof AyaRange) {
                            TypedArray supplicationRefNumbers = resources.obtainTypedArray(((AyaRange) ayaLocation).getAyaEnd());
                            for (int i = 0; i < supplicationNumbers.length(); i++)
                                insertSupplication(database, i, supplicationType, 0, null, supplicationRefNumbers.getInteger(i, 0), "2000-01-01");
                            // Each TypedArray is recycled once read so its backing storage goes
                            // back to the resources pool.
                            supplicationRefNumbers.recycle();
                        } else {
                            for (int i = 0; i < supplicationNumbers.length(); i++)
                                insertSupplication(database, i, supplicationType, 0, null, 0, "2000-01-01");
                        }
                        supplicationNumbers.recycle();
                    }
                }
            }
        }
    };

    // Rebuilds the type 2 rows from the evening_rentavia_numbers array and carries each old row's
    // favorite and note to its new id through a fixed mapping. The array sets the row count and
    // the number values, so new ids with no old row start with favorite 0 and no note.
    private static final Migration migration13To14 = new Migration(13, 14) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            Cursor cursor = database.query("SELECT * FROM supplication WHERE type = " + 2 + " ORDER BY id");
            Map<Integer, Pair<Integer, String>> foundRentavia = new HashMap<>();
            // Indexed by old id, giving the new id, or -1 to drop that row's favorite and note.
            // Example: old id 0 moves to 6, old id 7 to 19, and old id 1 is skipped. New ids 0 to
            // 5, 12 and 13 get no old data. The table covers old ids 0 to 16.
            int[] mapping = new int[]{6, -1, 7, 8, 9, 10, 11, 19, 14, 15, 16, 17, 18, 20, 21, 22, 23};
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                int id = mapping[cursor.getInt(cursor.getColumnIndex("id"))];
                if (id == -1) continue;
                int favorite = cursor.getInt(cursor.getColumnIndex("favorite"));
                String note = cursor.getString(cursor.getColumnIndex("note"));
                foundRentavia.put(id, new Pair<>(favorite, note));
            }
            cursor.close();
            int[] supplicationNumbers = resources.getIntArray(R.array.evening_rentavia_numbers);
            for (int id = 0; id < supplicationNumbers.length; id++) {
                int number = supplicationNumbers[id], favorite = 0;
                String note = null;
                if (foundRentavia.containsKey(id)) {
                    note = foundRentavia.get(id).second;
                    favorite = foundRentavia.get(id).first;
                }
                // INSERT OR REPLACE keyed by (id, type) overwrites the row at each new id. number
                // fills both number and ref_number.
                String statement = "INSERT OR REPLACE INTO supplication (id, type, number, ref_number, favorite, note, last_update_date) VALUES (?, ?, ?, ?, ?, ?, ?)";
                database.execSQL(statement, new Object[]{id, 2, number, number, favorite, note, "2000-01-01"});
            }
        }
    };

    // Delegates to migrateSuratsJuz, which copies an existing table into the keyed shape or
    // creates an empty one.
    private static final Migration migration12To13 = new Migration(12, 13) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            migrateSuratsJuz(database);
        }
    };

    // Adds progress and custom_rentavia, rebuilds notes and supplication with new constraints and
    // rebuilds surats_juz. It also merges the per-language translation tables into one and creates
    // any absent Quran reference tables.
    private static final Migration migration11To12 = new Migration(11, 12) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Keyed by a date string, so there is one row per date, and each daily flag defaults
            // to 0.
            database.execSQL("CREATE TABLE IF NOT EXISTS progress (date TEXT NOT NULL PRIMARY KEY," +
                    " fasted INTEGER NOT NULL DEFAULT 0," +
                    " fajr INTEGER NOT NULL DEFAULT 0," +
                    " duhr INTEGER NOT NULL DEFAULT 0," +
                    " asr INTEGER NOT NULL DEFAULT 0," +
                    " maghrib INTEGER NOT NULL DEFAULT 0," +
                    " isha INTEGER NOT NULL DEFAULT 0," +
                    " morning INTEGER NOT NULL DEFAULT 0," +
                    " evening INTEGER NOT NULL DEFAULT 0," +
                    " night INTEGER NOT NULL DEFAULT 0);");

            // IF NOT EXISTS leaves an existing custom_rentavia untouched, rows included.
            database.execSQL("CREATE TABLE IF NOT EXISTS custom_rentavia (id INTEGER " +
                    "PRIMARY KEY AUTOINCREMENT, favorite INTEGER DEFAULT 0, text TEXT, " +
                    "secondaryText TEXT, tertiaryText TEXT, counter INTEGER DEFAULT 0, " +
                    "ref_counter INTEGER DEFAULT 0, audio TEXT, last_update_date TEXT, " +
                    "note TEXT DEFAULT NULL)");

            // notes
            database.execSQL("CREATE TABLE notes_new (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "title TEXT, " +
                    "content TEXT, " +
                    "is_built_in INTEGER NOT NULL DEFAULT 0, " +
                    "is_activated INTEGER NOT NULL DEFAULT 0, " +
                    "reminder_date INTEGER NOT NULL, " +
                    "reminder_hour INTEGER NOT NULL, " +
                    "reminder_hour_value TEXT DEFAULT NULL, " +
                    "reminder_date_value TEXT DEFAULT NULL, " +
                    "supplication INTEGER NOT NULL DEFAULT -1, " +
                    "surat INTEGER NOT NULL DEFAULT -1, " +
                    "type INTEGER NOT NULL DEFAULT 7, " +
                    "custom_field INTEGER NOT NULL DEFAULT 0" +
                    ")");
            // The copy names every column, so notes must already have custom_field (from
            // migration9To10) and surat and type (from migration5To6); the new table marks these
            // NOT NULL.
            database.execSQL("INSERT INTO notes_new (id, title, content, is_built_in, " +
                    "is_activated, reminder_date, reminder_hour, reminder_hour_value, " +
                    "reminder_date_value, supplication, surat, type, custom_field) " +
                    "SELECT id, title, content, is_built_in, is_activated, reminder_date, " +
                    "reminder_hour, reminder_hour_value, reminder_date_value, supplication, " +
                    "surat, type, custom_field FROM notes");
            // The drop and rename give notes its new schema under the old name, and the ids are
            // kept as copied.
            database.execSQL("DROP TABLE notes");
            database.execSQL("ALTER TABLE notes_new RENAME TO notes");

            // supplication
            database.execSQL("CREATE TABLE supplication_new (" +
                    "id INTEGER NOT NULL, " +
                    "ref_number INTEGER NOT NULL, " +
                    "number INTEGER NOT NULL, " +
                    "last_update_date TEXT, " +
                    "type INTEGER NOT NULL, " +
                    "note TEXT DEFAULT NULL, " +
                    "favorite INTEGER NOT NULL DEFAULT 0, " +
                    "PRIMARY KEY(id, type)" +
                    ")");
            // note is left out of the copy, so every moved row starts with note NULL. Under the
            // new (id, type) key, two old rows sharing both values would make this insert fail.
            database.execSQL("INSERT INTO supplication_new (id, ref_number, number, " +
                    "last_update_date, type, favorite) " +
                    "SELECT id, ref_number, number, last_update_date, type, favorite " +
                    "FROM supplication");
            database.execSQL("DROP TABLE supplication");
            database.execSQL("ALTER TABLE supplication_new RENAME TO supplication");

            // surats_juz
            migrateSuratsJuz(database);

            // ayas_translations : reuse data from old individual tables
            database.execSQL("CREATE TABLE IF NOT EXISTS ayas_translations (" +
                    "id INTEGER NOT NULL, " +
                    "surat_number INTEGER NOT NULL, " +
                    "number INTEGER NOT NULL, " +
                    "language TEXT NOT NULL, " +
                    "aya TEXT, " +
                    "PRIMARY KEY(id, language)" +
                    ")");
            // Each code is both the table suffix and the stored language value. For example fr_h
            // copies ayas_fr_h, with aya_number landing in number, then drops ayas_fr_h. Codes
            // whose table is absent are skipped.
            String[] translationLanguages = {"fr_h", "en_aa", "de_ar", "pt_sh", "es_c", "in_bi"};
            for (String lang : translationLanguages) {
                String tableName = "ayas_" + lang;
                if (tableExists(database, tableName)) {
                    // Locale.US fixes the formatting locale, so the statement text is built the
                    // same way on every device.
                    database.execSQL(String.format(Locale.US,
                            "INSERT INTO ayas_translations (id, surat_number, number, language, aya) " +
                                    "SELECT id, surat_number, aya_number, '%s', aya FROM %s",
                            lang, tableName));
                    database.execSQL("DROP TABLE IF EXISTS " + tableName);
                }
            }

            // ayas_ar
            if (!tableExists(database, "ayas_ar")) {
                // Each table from here on is created only when absent, so one that already exists
                // keeps its rows and columns unchanged.
                database.execSQL("CREATE TABLE ayas_ar (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "surat_number INTEGER, " +
                        "aya TEXT, " +
                        "aya_number INTEGER, " +
                        "favorite INTEGER DEFAULT 0, " +
                        "note TEXT DEFAULT NULL)");
            }

            // ayas_transliteration
            if (!tableExists(database, "ayas_transliteration")) {
                database.execSQL("CREATE TABLE ayas_transliteration (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "surat_number INTEGER, " +
                        "aya TEXT, " +
                        "aya_number INTEGER)");
            }

            // surats
            if (!tableExists(database, "surats")) {
                database.execSQL("CREATE TABLE surats (" +
                        "id INTEGER PRIMARY KEY, " +
                        "first_aya_id INTEGER, " +
                        "aya_count INTEGER, " +
                        "surat_order INTEGER, " +
                        "rukus INTEGER)");
            }

            // hizbs
            if (!tableExists(database, "hizbs")) {
                database.execSQL("CREATE TABLE hizbs (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "surat_number INTEGER, " +
                        "aya_number INTEGER)");
            }

            // juz
            if (!tableExists(database, "juz")) {
                database.execSQL("CREATE TABLE juz (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "surat_number INTEGER, " +
                        "aya INTEGER)");
            }

            // manzils
            if (!tableExists(database, "manzils")) {
                database.execSQL("CREATE TABLE manzils (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "surat_number INTEGER, " +
                        "aya_number INTEGER)");
            }

            // quarter
            if (!tableExists(database, "quarter")) {
                database.execSQL("CREATE TABLE quarter (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "surat_number INTEGER, " +
                        "aya INTEGER)");
            }

            // sajdas
            if (!tableExists(database, "sajdas")) {
                database.execSQL("CREATE TABLE sajdas (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "surat_number INTEGER, " +
                        "aya_number INTEGER, " +
                        "type_sajda INTEGER)");
            }

            // tajweed
            if (!tableExists(database, "tajweed")) {
                database.execSQL("CREATE TABLE tajweed (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "md5 TEXT DEFAULT NULL, " +
                        "md5_2 TEXT DEFAULT NULL)");
            }
        }
    };

    // Runs no SQL; registering it gives Room a path from 10 to 11, so only the stored version
    // number changes.
    private static final Migration migration10To11 = new Migration(10, 11) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

        }
    };

    private static final Migration migration9To10 = new Migration(9, 10) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Existing rows get custom_field 0 from the default. The column is nullable here and
            // becomes NOT NULL in the notes rebuild of migration11To12.
            database.execSQL("ALTER TABLE notes ADD COLUMN custom_field INTEGER DEFAULT " + 0);
        }
    };

    private static final Migration migration8To9 = new Migration(8, 9) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Rows that omit them get is_read 0 and is_ramadan 1.
            database.execSQL("CREATE TABLE IF NOT EXISTS quran_completion (id INTEGER PRIMARY KEY," +
                    " surat_begin INTEGER," +
                    " surat_end INTEGER," +
                    " aya_begin INTEGER," +
                    " aya_end INTEGER," +
                    " is_read INTEGER DEFAULT 0," +
                    " is_ramadan INTEGER DEFAULT 1);");
        }
    };

    // Runs no SQL, so a database at 7 only has its version moved to 8.
    private static final Migration migration7To8 = new Migration(7, 8) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
        }
    };

    // Jumps straight from 6 to 8; a database at 6 takes this step because no 6-to-7 migration is
    // registered.
    private static final Migration migration6To8 = new Migration(6, 8) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Creates notes in its later full shape only when the table is absent; an existing
            // notes table is left as it is.
            if (!tableExists(database, "notes"))
                database.execSQL("CREATE TABLE notes (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "title TEXT, " +
                        "content TEXT, " +
                        "is_built_in INTEGER NOT NULL DEFAULT 0, " +
                        "is_activated INTEGER NOT NULL DEFAULT 0, " +
                        "reminder_date INTEGER NOT NULL, " +
                        "reminder_hour INTEGER NOT NULL, " +
                        "reminder_hour_value TEXT DEFAULT NULL, " +
                        "reminder_date_value TEXT DEFAULT NULL, " +
                        "supplication INTEGER NOT NULL DEFAULT -1, " +
                        "surat INTEGER NOT NULL DEFAULT -1, " +
                        "type INTEGER NOT NULL DEFAULT 7, " +
                        "custom_field INTEGER NOT NULL DEFAULT 0" +
                        ")");
            // Writes two built-in notes with ids 0 and 1. OR REPLACE overwrites any rows already
            // holding those ids, so a second run leaves the same two rows. Title and content are
            // stored as the literal strings shown.
            database.execSQL("INSERT OR REPLACE INTO notes (id, is_built_in, title, content, reminder_date, reminder_hour, surat, type) VALUES " +
                    "(0, 1, 'notes_title_1', 'notes_content_1', 1, 2, 18, 6)," +
                    "(1, 1, 'notes_title_2', 'notes_content_2', 0, 4, 67, 6)");
        }
    };

    private static final Migration migration5To6 = new Migration(5, 6) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Existing rows take the defaults, surat -1 and type 7.
            database.execSQL("ALTER TABLE notes ADD COLUMN surat INTEGER DEFAULT -1");
            database.execSQL("ALTER TABLE notes ADD COLUMN type INTEGER DEFAULT 7");
        }
    };

    // This step and the three after it run no SQL, so a database at any version from 1 to 4 only
    // has its version number advanced until it reaches 5.
    private static final Migration migration4To5 = new Migration(4, 5) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
        }
    };

    private static final Migration migration3To4 = new Migration(3, 4) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
        }
    };

    private static final Migration migration2To3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
        }
    };

    private static final Migration migration1To2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
        }
    };

    // Writes one supplication row, putting number into both number and ref_number.
    // CONFLICT_REPLACE overwrites a row with the same id and type.
    private static void insertSupplication(SupportSQLiteDatabase database, int id, int type, int favorite, String note, int number, String lastUpdate) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("type", type);
        values.put("favorite", favorite);
        values.put("note", note);
        values.put("number", number);
        values.put("ref_number", number);
        values.put("last_update_date", lastUpdate);
        database.insert("supplication", SQLiteDatabase.CONFLICT_REPLACE, values);
    }

    // Room indexes these by start and end version, so the descending order here does not pick the
    // path. The steps must cover every version from 1 to 15, or Room cannot open an older
    // database.
    private static final Migration[] allMigrations = {
            migration14To15, migration13To14, migration12To13, migration11To12,
            migration10To11, migration9To10, migration8To9, migration7To8, migration6To8,
            migration5To6, migration4To5, migration3To4, migration2To3, migration1To2
    };

    // Looks the name up in sqlite_master and returns true when any row matches; the cursor is
    // closed on both paths.
    private static boolean tableExists(SupportSQLiteDatabase database, String table) {
        Cursor cursor = database.query("SELECT tbl_name FROM sqlite_master WHERE tbl_name = '" + table + "'", null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

}
