/*
 * Implements the abstract AppDatabase on Room by declaring one SQLite schema of eighteen tables
 * and handing out the data-access objects that work on it. createOpenHelper wires a RoomOpenHelper
 * delegate that creates, drops and validates those tables and forwards lifecycle events to
 * registered callbacks. The same eighteen table names are repeated in clearAllTables,
 * createInvalidationTracker, createAllTables, dropAllTables and onValidateSchema, so adding or
 * renaming a table means editing every one of those lists together. Each DAO accessor builds its
 * implementation once, on first use, with double-checked locking on a volatile field, and passes
 * this database to it.
 */
package inc.com.youbo.invocationsquotidiennes.main.roomdao;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete database: every DAO accessor below returns a single shared instance per database
 * object, and the schema it creates must match what onValidateSchema expects column for column.
 */
@SuppressWarnings("unchecked")
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Cached NoteDao; volatile so that a thread reading it outside the lock in noteDao() sees a
   * fully constructed object.
   */
  private volatile NoteDao _noteDao;

  /**
   * Holds the SupplicationDao2 instance built by supplicationDao2(), not the one returned by
   * supplicationDao().
   */
  private volatile SupplicationDao2 _supplicationDao;

  /**
   * Cached instance for supplicationTypeDao(), set once under the lock.
   */
  private volatile SupplicationTypeDao _supplicationTypeDao;

  /**
   * Cached instance for quranCompletionDao(), set once under the lock.
   */
  private volatile QuranCompletionDao _quranCompletionDao;

  /**
   * Cached instance for progressDao(), set once under the lock.
   */
  private volatile ProgressDao _progressDao;

  /**
   * Despite its name this field holds the AlarmDao built by alarmDao().
   */
  private volatile AlarmDao _ayaDao;

  /**
   * Holds the QuranDao built by quranDao().
   */
  private volatile QuranDao _suratDao;

  /**
   * Holds the SupplicationDao built by supplicationDao(); the SupplicationDao2 instance lives in
   * _supplicationDao instead.
   */
  private volatile SupplicationDao _customSupplicationDao;

  /**
   * Empties every table while keeping the schema, then compacts the file; rows go, but
   * AUTOINCREMENT counters kept in sqlite_sequence are not reset by DELETE, so new ids continue
   * from the old maximum.
   */
  @Override
  public void clearAllTables() {
    // Fails fast when called on the main thread, because the deletes and VACUUM below block on
    // disk I/O.
    super.assertNotMainThread();
    // Getting the writable database can itself open, create or migrate the file through the open
    // helper, so that happens before the transaction starts.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Goes through RoomDatabase rather than _db so Room's invalidation bookkeeping is synced
      // with this transaction and observers learn of the cleared tables when it ends.
      super.beginTransaction();
      // No table declares foreign keys, so the order of these deletes carries no constraint; the
      // list just has to cover all eighteen tables from createAllTables.
      _db.execSQL("DELETE FROM `notes`");
      _db.execSQL("DELETE FROM `supplication`");
      _db.execSQL("DELETE FROM `supplication_type`");
      _db.execSQL("DELETE FROM `quran_completion`");
      _db.execSQL("DELETE FROM `progress`");
      _db.execSQL("DELETE FROM `surats`");
      _db.execSQL("DELETE FROM `ayas_ar`");
      _db.execSQL("DELETE FROM `ayas_transliteration`");
      _db.execSQL("DELETE FROM `hizbs`");
      _db.execSQL("DELETE FROM `juz`");
      _db.execSQL("DELETE FROM `manzils`");
      _db.execSQL("DELETE FROM `quarter`");
      _db.execSQL("DELETE FROM `sajdas`");
      _db.execSQL("DELETE FROM `surats_juz`");
      _db.execSQL("DELETE FROM `tajweed`");
      _db.execSQL("DELETE FROM `alarms`");
      _db.execSQL("DELETE FROM `ayas_translations`");
      // Last of the eighteen tables; a table added to the schema but left out here would keep its
      // rows after a clear.
      _db.execSQL("DELETE FROM `custom_rentavia`");
      // Reached only after all deletes succeed; if any execSQL throws, this is skipped and
      // endTransaction rolls back every delete, leaving the data as it was.
      super.setTransactionSuccessful();
    } finally {
      // In the finally block so the transaction is always closed, committed or rolled back, even
      // when a delete fails.
      super.endTransaction();
      // A full write-ahead-log checkpoint copies pending pages into the main file so the following
      // VACUUM can actually shrink it; the returned cursor is closed at once because only the side
      // effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so when the caller already holds an outer
      // transaction, which endTransaction above does not close, the compaction is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Builds the tracker that records writes to the listed tables and tells observers which tables
   * changed.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Empty because no table here has shadow tables, such as those of full-text search.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    // Empty because the schema defines no views that would map to underlying tables.
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The eighteen observable table names; a table missing from this list would still be written,
    // but observers of it would never be notified.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "notes","supplication","supplication_type","quran_completion","progress","surats","ayas_ar","ayas_transliteration","hizbs","juz","manzils","quarter","sajdas","surats_juz","tajweed","alarms","ayas_translations","custom_rentavia");
  }

  /**
   * Creates the SQLite open helper whose callback, a RoomOpenHelper, decides on first open whether
   * to create, migrate or just validate the file.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 15 is the schema version; RoomOpenHelper compares it with the version stored in the file to
    // choose between onCreate and a migration path.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(15) {
      // Runs only on a fresh file; IF NOT EXISTS keeps it harmless if a table is already present.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Defaults here (0 for flags, -1 for supplication and surat, 7 for type) must match the
        // default strings declared for notes in onValidateSchema, or opening the file fails
        // validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `notes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `title` TEXT, `content` TEXT, `is_built_in` INTEGER NOT NULL DEFAULT 0, `is_activated` INTEGER NOT NULL DEFAULT 0, `reminder_date` INTEGER NOT NULL, `reminder_hour` INTEGER NOT NULL, `reminder_hour_value` TEXT DEFAULT NULL, `reminder_date_value` TEXT DEFAULT NULL, `custom_field` INTEGER NOT NULL DEFAULT 0, `supplication` INTEGER NOT NULL DEFAULT -1, `surat` INTEGER NOT NULL DEFAULT -1, `type` INTEGER NOT NULL DEFAULT 7)");
        // Composite key (id, type): the same id may appear once per type, and inserting an
        // existing pair conflicts.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `supplication` (`id` INTEGER NOT NULL, `type` INTEGER NOT NULL, `number` INTEGER NOT NULL, `ref_number` INTEGER NOT NULL, `favorite` INTEGER NOT NULL DEFAULT 0, `note` TEXT DEFAULT NULL, `last_update_date` TEXT, PRIMARY KEY(`id`, `type`))");
        // Primary key column without NOT NULL, so validation below records id as nullable.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `supplication_type` (`id` INTEGER, `default_supplication` INTEGER, PRIMARY KEY(`id`))");
        // is_read defaults to 0 and is_ramadan to 1 when an insert omits them.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `quran_completion` (`id` INTEGER, `surat_begin` INTEGER, `surat_end` INTEGER, `aya_begin` INTEGER, `aya_end` INTEGER, `is_read` INTEGER DEFAULT 0, `is_ramadan` INTEGER DEFAULT 1, PRIMARY KEY(`id`))");
        // Keyed by the date text, so there is at most one progress row per distinct date string;
        // all counters start at 0.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `progress` (`date` TEXT NOT NULL, `fasted` INTEGER NOT NULL DEFAULT 0, `fajr` INTEGER NOT NULL DEFAULT 0, `duhr` INTEGER NOT NULL DEFAULT 0, `asr` INTEGER NOT NULL DEFAULT 0, `maghrib` INTEGER NOT NULL DEFAULT 0, `isha` INTEGER NOT NULL DEFAULT 0, `morning` INTEGER NOT NULL DEFAULT 0, `evening` INTEGER NOT NULL DEFAULT 0, `night` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`date`))");
        // Every column is nullable here; only the AUTOINCREMENT id is filled automatically.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `surats` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `first_aya_id` INTEGER, `aya_count` INTEGER, `surat_order` INTEGER, `rukus` INTEGER)");
        // favorite and note are the only user-writable extras on the Arabic verse rows, defaulting
        // to 0 and NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ayas_ar` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `surat_number` INTEGER, `aya` TEXT, `aya_number` INTEGER, `favorite` INTEGER DEFAULT 0, `note` TEXT DEFAULT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ayas_transliteration` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `surat_number` INTEGER, `aya` TEXT, `aya_number` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `hizbs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `surat_number` INTEGER, `aya_number` INTEGER)");
        // This table and quarter name their position column aya, while hizbs and manzils use
        // aya_number; queries must use each table's own name.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `juz` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `surat_number` INTEGER, `aya` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `manzils` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `surat_number` INTEGER, `aya_number` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `quarter` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `surat_number` INTEGER, `aya` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sajdas` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `surat_number` INTEGER, `aya_number` INTEGER, `type_sajda` INTEGER)");
        // Keyed by (surat_number, aya); all four columns are NOT NULL, unlike most other reference
        // tables here.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `surats_juz` (`surat_number` INTEGER NOT NULL, `aya` INTEGER NOT NULL, `juz` INTEGER NOT NULL, `is_new` INTEGER NOT NULL, PRIMARY KEY(`surat_number`, `aya`))");
        // Both text columns default to NULL when an insert leaves them out.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tajweed` (`id` INTEGER, `md5` TEXT DEFAULT NULL, `md5_2` TEXT DEFAULT NULL, PRIMARY KEY(`id`))");
        // day_of_week falls back to -1 when not given.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `alarms` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `id_alarm` INTEGER, `type` INTEGER, `day_of_week` INTEGER DEFAULT -1)");
        // Keyed by (id, language), so one verse id can hold one row per language.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ayas_translations` (`id` INTEGER NOT NULL, `surat_number` INTEGER NOT NULL, `number` INTEGER NOT NULL, `language` TEXT NOT NULL, `aya` TEXT, PRIMARY KEY(`id`, `language`))");
        // Column names secondaryText and tertiaryText are camelCase, unlike the rest of the
        // schema, and must be written exactly so in queries.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `custom_rentavia` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `favorite` INTEGER DEFAULT 0, `text` TEXT, `secondaryText` TEXT, `tertiaryText` TEXT, `counter` INTEGER DEFAULT 0, `ref_counter` INTEGER DEFAULT 0, `last_update_date` TEXT, `audio` TEXT, `note` TEXT DEFAULT NULL)");
        // Bookkeeping table that stores the schema identity hash checked on later opens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed primary key keeps a single row, and the hash written must
        // equal the first hash passed to RoomOpenHelper below, or later opens reject the file.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b0b4263bf839fe8c67ed5ed7a2dc95ea')");
      }

      // Used on destructive migration: removes every schema table, after which createAllTables
      // recreates them empty.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // IF EXISTS lets this run on a partly built file without failing on a table that was never
        // created.
        _db.execSQL("DROP TABLE IF EXISTS `notes`");
        _db.execSQL("DROP TABLE IF EXISTS `supplication`");
        _db.execSQL("DROP TABLE IF EXISTS `supplication_type`");
        _db.execSQL("DROP TABLE IF EXISTS `quran_completion`");
        _db.execSQL("DROP TABLE IF EXISTS `progress`");
        _db.execSQL("DROP TABLE IF EXISTS `surats`");
        _db.execSQL("DROP TABLE IF EXISTS `ayas_ar`");
        _db.execSQL("DROP TABLE IF EXISTS `ayas_transliteration`");
        _db.execSQL("DROP TABLE IF EXISTS `hizbs`");
        _db.execSQL("DROP TABLE IF EXISTS `juz`");
        _db.execSQL("DROP TABLE IF EXISTS `manzils`");
        _db.execSQL("DROP TABLE IF EXISTS `quarter`");
        _db.execSQL("DROP TABLE IF EXISTS `sajdas`");
        _db.execSQL("DROP TABLE IF EXISTS `surats_juz`");
        _db.execSQL("DROP TABLE IF EXISTS `tajweed`");
        _db.execSQL("DROP TABLE IF EXISTS `alarms`");
        _db.execSQL("DROP TABLE IF EXISTS `ayas_translations`");
        _db.execSQL("DROP TABLE IF EXISTS `custom_rentavia`");
        // Callbacks hear about the destructive migration only after all tables are dropped, and
        // only when any were registered.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs after createAllTables on a brand-new file, so registered callbacks can seed data into
      // the empty tables.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open, after any create or migration and validation.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the live connection before anything else so code reached from the tracker or
        // callbacks sees an open database.
        mDatabase = _db;
        // Prepares invalidation tracking on this connection; it comes before the user callbacks so
        // writes they make are already tracked.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Clears any full-text-search sync triggers before migration steps change tables.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Compares each table as SQLite reports it with the expected shape, in the same order as
      // createAllTables, and returns at the first mismatch, so only one broken table is reported
      // per open.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Column arguments are name, type, NOT NULL flag, primary key position (0 means not in the
        // key), default value as text, and origin.
        final HashMap<String, TableInfo.Column> _columnsNotes = new HashMap<String, TableInfo.Column>(13);
        // id is marked nullable because the DDL declares INTEGER PRIMARY KEY AUTOINCREMENT without
        // NOT NULL; position 1 puts it first in the key.
        _columnsNotes.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The default is kept as the string 0 so it lines up with DEFAULT 0 in the notes DDL.
        _columnsNotes.put("is_built_in", new TableInfo.Column("is_built_in", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("is_activated", new TableInfo.Column("is_activated", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("reminder_date", new TableInfo.Column("reminder_date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("reminder_hour", new TableInfo.Column("reminder_hour", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The string NULL stands for DEFAULT NULL in the DDL, which differs from a Java null
        // meaning no default clause; reminder_date and reminder_hour use the latter.
        _columnsNotes.put("reminder_hour_value", new TableInfo.Column("reminder_hour_value", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("reminder_date_value", new TableInfo.Column("reminder_date_value", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("custom_field", new TableInfo.Column("custom_field", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("supplication", new TableInfo.Column("supplication", "INTEGER", true, 0, "-1", TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("surat", new TableInfo.Column("surat", "INTEGER", true, 0, "-1", TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("type", new TableInfo.Column("type", "INTEGER", true, 0, "7", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNotes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNotes = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNotes = new TableInfo("notes", _columnsNotes, _foreignKeysNotes, _indicesNotes);
        // Reads the real columns, foreign keys and indices of notes from the open file.
        final TableInfo _existingNotes = TableInfo.read(_db, "notes");
        // Any difference in type, nullability, key position or default among the thirteen columns
        // makes the open fail with the message below.
        if (! _infoNotes.equals(_existingNotes)) {
          // The message names the table and its entity class and prints both the expected and the
          // found description for diagnosis.
          return new RoomOpenHelper.ValidationResult(false, "notes(inc.com.youbo.invocationsquotidiennes.main.entity.Note).\n"
                  + " Expected:\n" + _infoNotes + "\n"
                  + " Found:\n" + _existingNotes);
        }
        // Positions 1 and 2 on id and type mirror PRIMARY KEY(`id`, `type`); swapping them would
        // make a file created from the DDL fail this check.
        final HashMap<String, TableInfo.Column> _columnsSupplication = new HashMap<String, TableInfo.Column>(7);
        _columnsSupplication.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSupplication.put("type", new TableInfo.Column("type", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSupplication.put("number", new TableInfo.Column("number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSupplication.put("ref_number", new TableInfo.Column("ref_number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSupplication.put("favorite", new TableInfo.Column("favorite", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsSupplication.put("note", new TableInfo.Column("note", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
        _columnsSupplication.put("last_update_date", new TableInfo.Column("last_update_date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSupplication = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSupplication = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSupplication = new TableInfo("supplication", _columnsSupplication, _foreignKeysSupplication, _indicesSupplication);
        final TableInfo _existingSupplication = TableInfo.read(_db, "supplication");
        if (! _infoSupplication.equals(_existingSupplication)) {
          return new RoomOpenHelper.ValidationResult(false, "supplication(inc.com.youbo.invocationsquotidiennes.main.entity.Supplication).\n"
                  + " Expected:\n" + _infoSupplication + "\n"
                  + " Found:\n" + _existingSupplication);
        }
        // Two nullable columns, with id alone as the key.
        final HashMap<String, TableInfo.Column> _columnsSupplicationType = new HashMap<String, TableInfo.Column>(2);
        _columnsSupplicationType.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSupplicationType.put("default_supplication", new TableInfo.Column("default_supplication", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSupplicationType = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSupplicationType = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSupplicationType = new TableInfo("supplication_type", _columnsSupplicationType, _foreignKeysSupplicationType, _indicesSupplicationType);
        final TableInfo _existingSupplicationType = TableInfo.read(_db, "supplication_type");
        if (! _infoSupplicationType.equals(_existingSupplicationType)) {
          return new RoomOpenHelper.ValidationResult(false, "supplication_type(inc.com.youbo.invocationsquotidiennes.main.entity.SupplicationType).\n"
                  + " Expected:\n" + _infoSupplicationType + "\n"
                  + " Found:\n" + _existingSupplicationType);
        }
        // Seven columns, all nullable; is_read expects default 0 and is_ramadan default 1,
        // matching the DDL.
        final HashMap<String, TableInfo.Column> _columnsQuranCompletion = new HashMap<String, TableInfo.Column>(7);
        _columnsQuranCompletion.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuranCompletion.put("surat_begin", new TableInfo.Column("surat_begin", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuranCompletion.put("surat_end", new TableInfo.Column("surat_end", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuranCompletion.put("aya_begin", new TableInfo.Column("aya_begin", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuranCompletion.put("aya_end", new TableInfo.Column("aya_end", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuranCompletion.put("is_read", new TableInfo.Column("is_read", "INTEGER", false, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsQuranCompletion.put("is_ramadan", new TableInfo.Column("is_ramadan", "INTEGER", false, 0, "1", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQuranCompletion = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesQuranCompletion = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoQuranCompletion = new TableInfo("quran_completion", _columnsQuranCompletion, _foreignKeysQuranCompletion, _indicesQuranCompletion);
        final TableInfo _existingQuranCompletion = TableInfo.read(_db, "quran_completion");
        if (! _infoQuranCompletion.equals(_existingQuranCompletion)) {
          return new RoomOpenHelper.ValidationResult(false, "quran_completion(inc.com.youbo.invocationsquotidiennes.main.entity.QuranCompletion).\n"
                  + " Expected:\n" + _infoQuranCompletion + "\n"
                  + " Found:\n" + _existingQuranCompletion);
        }
        // date is TEXT, NOT NULL and the sole key; the nine flag columns expect NOT NULL with
        // default 0.
        final HashMap<String, TableInfo.Column> _columnsProgress = new HashMap<String, TableInfo.Column>(10);
        _columnsProgress.put("date", new TableInfo.Column("date", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProgress.put("fasted", new TableInfo.Column("fasted", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsProgress.put("fajr", new TableInfo.Column("fajr", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsProgress.put("duhr", new TableInfo.Column("duhr", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsProgress.put("asr", new TableInfo.Column("asr", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsProgress.put("maghrib", new TableInfo.Column("maghrib", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsProgress.put("isha", new TableInfo.Column("isha", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsProgress.put("morning", new TableInfo.Column("morning", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsProgress.put("evening", new TableInfo.Column("evening", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsProgress.put("night", new TableInfo.Column("night", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProgress = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProgress = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProgress = new TableInfo("progress", _columnsProgress, _foreignKeysProgress, _indicesProgress);
        final TableInfo _existingProgress = TableInfo.read(_db, "progress");
        if (! _infoProgress.equals(_existingProgress)) {
          return new RoomOpenHelper.ValidationResult(false, "progress(inc.com.youbo.invocationsquotidiennes.main.entity.Progress).\n"
                  + " Expected:\n" + _infoProgress + "\n"
                  + " Found:\n" + _existingProgress);
        }
        // Five nullable INTEGER columns with id as the key.
        final HashMap<String, TableInfo.Column> _columnsSurats = new HashMap<String, TableInfo.Column>(5);
        _columnsSurats.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurats.put("first_aya_id", new TableInfo.Column("first_aya_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurats.put("aya_count", new TableInfo.Column("aya_count", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurats.put("surat_order", new TableInfo.Column("surat_order", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurats.put("rukus", new TableInfo.Column("rukus", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSurats = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSurats = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSurats = new TableInfo("surats", _columnsSurats, _foreignKeysSurats, _indicesSurats);
        final TableInfo _existingSurats = TableInfo.read(_db, "surats");
        if (! _infoSurats.equals(_existingSurats)) {
          return new RoomOpenHelper.ValidationResult(false, "surats(inc.com.youbo.invocationsquotidiennes.main.entity.Surat).\n"
                  + " Expected:\n" + _infoSurats + "\n"
                  + " Found:\n" + _existingSurats);
        }
        // Six columns; favorite expects default 0 and note default NULL, the other four have no
        // default.
        final HashMap<String, TableInfo.Column> _columnsAyasAr = new HashMap<String, TableInfo.Column>(6);
        _columnsAyasAr.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAyasAr.put("surat_number", new TableInfo.Column("surat_number", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAyasAr.put("aya", new TableInfo.Column("aya", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAyasAr.put("aya_number", new TableInfo.Column("aya_number", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAyasAr.put("favorite", new TableInfo.Column("favorite", "INTEGER", false, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsAyasAr.put("note", new TableInfo.Column("note", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAyasAr = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAyasAr = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAyasAr = new TableInfo("ayas_ar", _columnsAyasAr, _foreignKeysAyasAr, _indicesAyasAr);
        final TableInfo _existingAyasAr = TableInfo.read(_db, "ayas_ar");
        if (! _infoAyasAr.equals(_existingAyasAr)) {
          return new RoomOpenHelper.ValidationResult(false, "ayas_ar(inc.com.youbo.invocationsquotidiennes.main.entity.Aya).\n"
                  + " Expected:\n" + _infoAyasAr + "\n"
                  + " Found:\n" + _existingAyasAr);
        }
        // Same shape as ayas_ar minus favorite and note.
        final HashMap<String, TableInfo.Column> _columnsAyasTransliteration = new HashMap<String, TableInfo.Column>(4);
        _columnsAyasTransliteration.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAyasTransliteration.put("surat_number", new TableInfo.Column("surat_number", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAyasTransliteration.put("aya", new TableInfo.Column("aya", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAyasTransliteration.put("aya_number", new TableInfo.Column("aya_number", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAyasTransliteration = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAyasTransliteration = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAyasTransliteration = new TableInfo("ayas_transliteration", _columnsAyasTransliteration, _foreignKeysAyasTransliteration, _indicesAyasTransliteration);
        final TableInfo _existingAyasTransliteration = TableInfo.read(_db, "ayas_transliteration");
        if (! _infoAyasTransliteration.equals(_existingAyasTransliteration)) {
          return new RoomOpenHelper.ValidationResult(false, "ayas_transliteration(inc.com.youbo.invocationsquotidiennes.main.entity.AyaTransliteration).\n"
                  + " Expected:\n" + _infoAyasTransliteration + "\n"
                  + " Found:\n" + _existingAyasTransliteration);
        }
        // Three nullable columns keyed by id.
        final HashMap<String, TableInfo.Column> _columnsHizbs = new HashMap<String, TableInfo.Column>(3);
        _columnsHizbs.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHizbs.put("surat_number", new TableInfo.Column("surat_number", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHizbs.put("aya_number", new TableInfo.Column("aya_number", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHizbs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHizbs = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHizbs = new TableInfo("hizbs", _columnsHizbs, _foreignKeysHizbs, _indicesHizbs);
        final TableInfo _existingHizbs = TableInfo.read(_db, "hizbs");
        if (! _infoHizbs.equals(_existingHizbs)) {
          return new RoomOpenHelper.ValidationResult(false, "hizbs(inc.com.youbo.invocationsquotidiennes.main.entity.Hizb).\n"
                  + " Expected:\n" + _infoHizbs + "\n"
                  + " Found:\n" + _existingHizbs);
        }
        // Checked with the column name aya, unlike the aya_number of hizbs and manzils.
        final HashMap<String, TableInfo.Column> _columnsJuz = new HashMap<String, TableInfo.Column>(3);
        _columnsJuz.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsJuz.put("surat_number", new TableInfo.Column("surat_number", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsJuz.put("aya", new TableInfo.Column("aya", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysJuz = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesJuz = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoJuz = new TableInfo("juz", _columnsJuz, _foreignKeysJuz, _indicesJuz);
        final TableInfo _existingJuz = TableInfo.read(_db, "juz");
        if (! _infoJuz.equals(_existingJuz)) {
          return new RoomOpenHelper.ValidationResult(false, "juz(inc.com.youbo.invocationsquotidiennes.main.entity.Juz).\n"
                  + " Expected:\n" + _infoJuz + "\n"
                  + " Found:\n" + _existingJuz);
        }
        // Same three-column shape as hizbs.
        final HashMap<String, TableInfo.Column> _columnsManzils = new HashMap<String, TableInfo.Column>(3);
        _columnsManzils.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsManzils.put("surat_number", new TableInfo.Column("surat_number", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsManzils.put("aya_number", new TableInfo.Column("aya_number", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysManzils = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesManzils = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoManzils = new TableInfo("manzils", _columnsManzils, _foreignKeysManzils, _indicesManzils);
        final TableInfo _existingManzils = TableInfo.read(_db, "manzils");
        if (! _infoManzils.equals(_existingManzils)) {
          return new RoomOpenHelper.ValidationResult(false, "manzils(inc.com.youbo.invocationsquotidiennes.main.entity.Manzil).\n"
                  + " Expected:\n" + _infoManzils + "\n"
                  + " Found:\n" + _existingManzils);
        }
        // Same shape as juz, with an aya column.
        final HashMap<String, TableInfo.Column> _columnsQuarter = new HashMap<String, TableInfo.Column>(3);
        _columnsQuarter.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuarter.put("surat_number", new TableInfo.Column("surat_number", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuarter.put("aya", new TableInfo.Column("aya", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQuarter = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesQuarter = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoQuarter = new TableInfo("quarter", _columnsQuarter, _foreignKeysQuarter, _indicesQuarter);
        final TableInfo _existingQuarter = TableInfo.read(_db, "quarter");
        if (! _infoQuarter.equals(_existingQuarter)) {
          return new RoomOpenHelper.ValidationResult(false, "quarter(inc.com.youbo.invocationsquotidiennes.main.entity.Quarter).\n"
                  + " Expected:\n" + _infoQuarter + "\n"
                  + " Found:\n" + _existingQuarter);
        }
        // Four nullable columns, with type_sajda in addition to the position columns.
        final HashMap<String, TableInfo.Column> _columnsSajdas = new HashMap<String, TableInfo.Column>(4);
        _columnsSajdas.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSajdas.put("surat_number", new TableInfo.Column("surat_number", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSajdas.put("aya_number", new TableInfo.Column("aya_number", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSajdas.put("type_sajda", new TableInfo.Column("type_sajda", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSajdas = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSajdas = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSajdas = new TableInfo("sajdas", _columnsSajdas, _foreignKeysSajdas, _indicesSajdas);
        final TableInfo _existingSajdas = TableInfo.read(_db, "sajdas");
        if (! _infoSajdas.equals(_existingSajdas)) {
          return new RoomOpenHelper.ValidationResult(false, "sajdas(inc.com.youbo.invocationsquotidiennes.main.entity.Sajda).\n"
                  + " Expected:\n" + _infoSajdas + "\n"
                  + " Found:\n" + _existingSajdas);
        }
        // surat_number and aya hold key positions 1 and 2 and are NOT NULL, as are juz and is_new.
        final HashMap<String, TableInfo.Column> _columnsSuratsJuz = new HashMap<String, TableInfo.Column>(4);
        _columnsSuratsJuz.put("surat_number", new TableInfo.Column("surat_number", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSuratsJuz.put("aya", new TableInfo.Column("aya", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSuratsJuz.put("juz", new TableInfo.Column("juz", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSuratsJuz.put("is_new", new TableInfo.Column("is_new", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSuratsJuz = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSuratsJuz = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSuratsJuz = new TableInfo("surats_juz", _columnsSuratsJuz, _foreignKeysSuratsJuz, _indicesSuratsJuz);
        final TableInfo _existingSuratsJuz = TableInfo.read(_db, "surats_juz");
        if (! _infoSuratsJuz.equals(_existingSuratsJuz)) {
          return new RoomOpenHelper.ValidationResult(false, "surats_juz(inc.com.youbo.invocationsquotidiennes.main.entity.SuratJuz).\n"
                  + " Expected:\n" + _infoSuratsJuz + "\n"
                  + " Found:\n" + _existingSuratsJuz);
        }
        // id plus two nullable text columns expecting DEFAULT NULL.
        final HashMap<String, TableInfo.Column> _columnsTajweed = new HashMap<String, TableInfo.Column>(3);
        _columnsTajweed.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTajweed.put("md5", new TableInfo.Column("md5", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
        _columnsTajweed.put("md5_2", new TableInfo.Column("md5_2", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTajweed = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTajweed = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTajweed = new TableInfo("tajweed", _columnsTajweed, _foreignKeysTajweed, _indicesTajweed);
        final TableInfo _existingTajweed = TableInfo.read(_db, "tajweed");
        if (! _infoTajweed.equals(_existingTajweed)) {
          return new RoomOpenHelper.ValidationResult(false, "tajweed(inc.com.youbo.invocationsquotidiennes.main.entity.Tajweed).\n"
                  + " Expected:\n" + _infoTajweed + "\n"
                  + " Found:\n" + _existingTajweed);
        }
        // day_of_week expects the string default -1, the same as the alarms DDL.
        final HashMap<String, TableInfo.Column> _columnsAlarms = new HashMap<String, TableInfo.Column>(4);
        _columnsAlarms.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarms.put("id_alarm", new TableInfo.Column("id_alarm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarms.put("type", new TableInfo.Column("type", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarms.put("day_of_week", new TableInfo.Column("day_of_week", "INTEGER", false, 0, "-1", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAlarms = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAlarms = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAlarms = new TableInfo("alarms", _columnsAlarms, _foreignKeysAlarms, _indicesAlarms);
        final TableInfo _existingAlarms = TableInfo.read(_db, "alarms");
        if (! _infoAlarms.equals(_existingAlarms)) {
          return new RoomOpenHelper.ValidationResult(false, "alarms(inc.com.youbo.invocationsquotidiennes.main.entity.Alarm).\n"
                  + " Expected:\n" + _infoAlarms + "\n"
                  + " Found:\n" + _existingAlarms);
        }
        // Key positions 1 on id and 2 on language, the latter TEXT NOT NULL; aya is the only
        // nullable column.
        final HashMap<String, TableInfo.Column> _columnsAyasTranslations = new HashMap<String, TableInfo.Column>(5);
        _columnsAyasTranslations.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAyasTranslations.put("surat_number", new TableInfo.Column("surat_number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAyasTranslations.put("number", new TableInfo.Column("number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAyasTranslations.put("language", new TableInfo.Column("language", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAyasTranslations.put("aya", new TableInfo.Column("aya", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAyasTranslations = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAyasTranslations = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAyasTranslations = new TableInfo("ayas_translations", _columnsAyasTranslations, _foreignKeysAyasTranslations, _indicesAyasTranslations);
        final TableInfo _existingAyasTranslations = TableInfo.read(_db, "ayas_translations");
        if (! _infoAyasTranslations.equals(_existingAyasTranslations)) {
          return new RoomOpenHelper.ValidationResult(false, "ayas_translations(inc.com.youbo.invocationsquotidiennes.main.entity.AyaTranslation).\n"
                  + " Expected:\n" + _infoAyasTranslations + "\n"
                  + " Found:\n" + _existingAyasTranslations);
        }
        // Ten columns; favorite, counter and ref_counter expect default 0, note expects DEFAULT
        // NULL, the rest have none.
        final HashMap<String, TableInfo.Column> _columnsCustomRentavia = new HashMap<String, TableInfo.Column>(10);
        _columnsCustomRentavia.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomRentavia.put("favorite", new TableInfo.Column("favorite", "INTEGER", false, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomRentavia.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomRentavia.put("secondaryText", new TableInfo.Column("secondaryText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomRentavia.put("tertiaryText", new TableInfo.Column("tertiaryText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomRentavia.put("counter", new TableInfo.Column("counter", "INTEGER", false, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomRentavia.put("ref_counter", new TableInfo.Column("ref_counter", "INTEGER", false, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomRentavia.put("last_update_date", new TableInfo.Column("last_update_date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomRentavia.put("audio", new TableInfo.Column("audio", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomRentavia.put("note", new TableInfo.Column("note", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCustomRentavia = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCustomRentavia = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCustomRentavia = new TableInfo("custom_rentavia", _columnsCustomRentavia, _foreignKeysCustomRentavia, _indicesCustomRentavia);
        final TableInfo _existingCustomRentavia = TableInfo.read(_db, "custom_rentavia");
        if (! _infoCustomRentavia.equals(_existingCustomRentavia)) {
          return new RoomOpenHelper.ValidationResult(false, "custom_rentavia(inc.com.youbo.invocationsquotidiennes.main.entity.CustomSupplication).\n"
                  + " Expected:\n" + _infoCustomRentavia + "\n"
                  + " Found:\n" + _existingCustomRentavia);
        }
        // Reached only when all eighteen tables match, which lets the open continue to onOpen.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      // No work after migrations.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "b0b4263bf839fe8c67ed5ed7a2dc95ea", "e7ce59601800ea0abd4574c69c4f52d9");
    // The database file name and the context come from the configuration given to this database,
    // and the RoomOpenHelper above becomes the callback for every open.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The configured factory builds the helper; the file is not opened here, only on the first
    // getReadableDatabase or getWritableDatabase call.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Returns the one AlarmDao for this database, creating it on the first call.
   */
  @Override
  public AlarmDao alarmDao() {
    // Fast path with no locking once the volatile field is set.
    if (_ayaDao != null) {
      return _ayaDao;
    } else {
      // Locks on the database object, the same monitor every DAO accessor here uses, so concurrent
      // first calls build only one instance.
      synchronized(this) {
        // Checked again inside the lock because another thread may have created the instance
        // between the first check and acquiring the lock.
        if(_ayaDao == null) {
          _ayaDao = new AlarmDaoImpl(this);
        }
        // Returns inside the lock so the caller always gets the instance stored in the field.
        return _ayaDao;
      }
    }
  }

  /**
   * Maps each DAO interface to the type converter classes its implementation reports needing; Room
   * checks these against the converters supplied when the database is built.
   */
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // NoteDao, QuranDao and SupplicationDao take their list from emptyClassList, the others from
    // getRequiredConverters.
    _typeConvertersMap.put(NoteDao.class, NoteDaoImpl.emptyClassList());
    _typeConvertersMap.put(SupplicationDao2.class, SupplicationDaoImpl2.getRequiredConverters());
    _typeConvertersMap.put(SupplicationTypeDao.class, SupplicationTypeDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(QuranCompletionDao.class, QuranCompletionDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ProgressDao.class, ProgressDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(AlarmDao.class, AlarmDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(QuranDao.class, QuranDaoImpl.emptyClassList());
    _typeConvertersMap.put(SupplicationDao.class, SupplicationDaoImpl.emptyClassList());
    // Holds one entry per DAO accessor, eight in total.
    return _typeConvertersMap;
  }

  /**
   * Returns the SupplicationDao cached in _customSupplicationDao, built with this database on
   * first use.
   */
  @Override
  public SupplicationDao supplicationDao() {
    if (_customSupplicationDao != null) {
      return _customSupplicationDao;
    } else {
      // Same double-checked locking as alarmDao(): check, lock on this, check again, then create.
      synchronized(this) {
        if(_customSupplicationDao == null) {
          _customSupplicationDao = new SupplicationDaoImpl(this);
        }
        return _customSupplicationDao;
      }
    }
  }

  /**
   * Returns the single NoteDao, created lazily under the database lock.
   */
  @Override
  public NoteDao noteDao() {
    if (_noteDao != null) {
      return _noteDao;
    } else {
      synchronized(this) {
        if(_noteDao == null) {
          _noteDao = new NoteDaoImpl(this);
        }
        return _noteDao;
      }
    }
  }

  /**
   * Returns the single ProgressDao, created lazily under the database lock.
   */
  @Override
  public ProgressDao progressDao() {
    if (_progressDao != null) {
      return _progressDao;
    } else {
      synchronized(this) {
        if(_progressDao == null) {
          _progressDao = new ProgressDaoImpl(this);
        }
        return _progressDao;
      }
    }
  }

  /**
   * Returns the single QuranCompletionDao, created lazily under the database lock.
   */
  @Override
  public QuranCompletionDao quranCompletionDao() {
    if (_quranCompletionDao != null) {
      return _quranCompletionDao;
    } else {
      synchronized(this) {
        if(_quranCompletionDao == null) {
          _quranCompletionDao = new QuranCompletionDaoImpl(this);
        }
        return _quranCompletionDao;
      }
    }
  }

  /**
   * Returns the SupplicationDao2 cached in _supplicationDao; the name of the field and of this
   * accessor differ, so changes must pair them by type.
   */
  @Override
  public SupplicationDao2 supplicationDao2() {
    if (_supplicationDao != null) {
      return _supplicationDao;
    } else {
      synchronized(this) {
        if(_supplicationDao == null) {
          _supplicationDao = new SupplicationDaoImpl2(this);
        }
        return _supplicationDao;
      }
    }
  }

  /**
   * Returns the single SupplicationTypeDao, created lazily under the database lock.
   */
  @Override
  public SupplicationTypeDao supplicationTypeDao() {
    if (_supplicationTypeDao != null) {
      return _supplicationTypeDao;
    } else {
      synchronized(this) {
        if(_supplicationTypeDao == null) {
          _supplicationTypeDao = new SupplicationTypeDaoImpl(this);
        }
        return _supplicationTypeDao;
      }
    }
  }

  /**
   * Returns the QuranDao cached in _suratDao, created on first use under the database lock.
   */
  @Override
  public QuranDao quranDao() {
    if (_suratDao != null) {
      return _suratDao;
    } else {
      synchronized(this) {
        if(_suratDao == null) {
          // The new DAO gets this database, so every query it runs shares this object's open
          // helper and invalidation tracker.
          _suratDao = new QuranDaoImpl(this);
        }
        return _suratDao;
      }
    }
  }
}
