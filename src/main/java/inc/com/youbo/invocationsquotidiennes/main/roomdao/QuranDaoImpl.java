/*
 * Runs QuranDao's reads and writes against a RoomDatabase over the tables ayas_ar,
 * ayas_translations, ayas_transliteration, surats, juz, quarter and surats_juz. Each read acquires
 * a RoomSQLiteQuery, binds its parameters by position and hands it to count, query or liveQuery.
 * Those open a cursor, pass it to a RowsReader and then close it. Readers look up column indices
 * by name once and build one entity per row. The writes, updateAya and updateNote, each run one
 * statement inside a transaction.
 */
package inc.com.youbo.invocationsquotidiennes.main.roomdao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.database.entity.ArabicAya;
import app.database.entity.AyaTranslation;
import app.database.entity.AyaTransliteration;
import app.database.entity.Juz;
import app.database.entity.Quarter;
import app.database.entity.SurahJuz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class QuranDaoImpl extends QuranDao {
  // Shared by every query, live query and write of this DAO.
  private final RoomDatabase __db;

  // Writes every column of an ArabicAya row at once, keyed by its id.
  private final EntityDeletionOrUpdateAdapter<ArabicAya> __updateAdapterOfArabicAya;

  // One compiled statement reused across updateNote calls; it must be released after each use.
  private final SharedSQLiteStatement __preparedStmtOfUpdateNote;

  public QuranDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__updateAdapterOfArabicAya = new EntityDeletionOrUpdateAdapter<ArabicAya>(__db) {
      @Override
      public String createQuery() {
        // The id is bound twice: parameter 1 sets it and parameter 7 selects the row, so with the
        // same value the row keeps its id. OR REPLACE makes SQLite drop conflicting rows instead
        // of failing.
        return "UPDATE OR REPLACE `ayas_ar` SET `id` = ?,`surat_number` = ?,`aya` = ?,`aya_number` = ?,`favorite` = ?,`note` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ArabicAya value) {
        // Null fields are bound as SQL NULL, so a null note clears the column.
        bindInteger(stmt, 1, value.ayaId);
        bindInteger(stmt, 2, value.suratNumber);
        bindString(stmt, 3, value.text);
        bindInteger(stmt, 4, value.ayaNumber);
        bindInteger(stmt, 5, value.favorite);
        bindString(stmt, 6, value.note);
        bindInteger(stmt, 7, value.ayaId);
      }
    };
    this.__preparedStmtOfUpdateNote = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A null note binds as NULL, which drops the aya from the queries that filter on note IS
        // NOT NULL.
        return "UPDATE ayas_ar SET note = ? WHERE id = ?";
      }
    };
  }

  // Always returns the shared immutable empty list.
  public static List<Class<?>> emptyClassList() {
    return Collections.emptyList();
  }

  @Override
  int countTranslations(final String language) {
    // Counts the translation rows of one language; a null language binds NULL, and since = never
    // matches NULL that gives 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM ayas_translations WHERE language = ?", 1);
    bindString(_statement, 1, language);
    return count(_statement);
  }

  @Override
  int countTransliterations() {
    return count(RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM ayas_transliteration", 0));
  }

  @Override
  public List<ArabicAya> getAllAyas() {
    return query(RoomSQLiteQuery.acquire("SELECT * FROM ayas_ar ORDER BY id ASC", 0), QuranDaoImpl::readArabicAyas);
  }

  @Override
  public List<Integer> getAyaCounts() {
    // One element per surat row in id order; a NULL aya_count becomes a null element, not 0.
    return query(RoomSQLiteQuery.acquire("SELECT aya_count FROM surats ORDER BY id", 0), _cursor -> {
      final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(getInteger(_cursor, 0));
      }
      return _result;
    });
  }

  @Override
  public ArabicAya getAyaById(final int id) {
    // LIMIT 1 caps the list at one row; the method returns null when no aya has that id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM ayas_ar WHERE id = ? LIMIT 1", 1);
    _statement.bindLong(1, id);
    final List<ArabicAya> _result = query(_statement, QuranDaoImpl::readArabicAyas);
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public LiveData<List<ArabicAya>> getAyasOfSuratLive(final int number) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM ayas_ar WHERE surat_number = ? ORDER BY id", 1);
    _statement.bindLong(1, number);
    // Reruns whenever ayas_ar is changed through Room, so saved notes and favorites show up
    // without a new call.
    return liveQuery("ayas_ar", _statement, QuranDaoImpl::readArabicAyas);
  }

  @Override
  public LiveData<List<ArabicAya>> getFavoritesOrNotedLive() {
    // The OR lets an aya that is both a favorite and noted appear once.
    return liveQuery("ayas_ar", RoomSQLiteQuery.acquire("SELECT * FROM ayas_ar WHERE favorite = 1 OR note IS NOT NULL ORDER BY id ASC", 0), QuranDaoImpl::readArabicAyas);
  }

  @Override
  List<ArabicAya> getAyasOfSurat(final int surat) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM ayas_ar WHERE surat_number = ? ORDER BY id ASC", 1);
    _statement.bindLong(1, surat);
    return query(_statement, QuranDaoImpl::readArabicAyas);
  }

  @Override
  List<ArabicAya> getAyasFromAya(final int surat, final int begin) {
    // Bound in placeholder order, begin then surat. For example, surat 2 with begin 5 returns ayas
    // 5 onward of surat 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM ayas_ar WHERE aya_number >= ? AND surat_number = ? ORDER BY id ASC", 2);
    _statement.bindLong(1, begin);
    _statement.bindLong(2, surat);
    return query(_statement, QuranDaoImpl::readArabicAyas);
  }

  @Override
  List<ArabicAya> getAyasUpToAya(final int surat, final int end) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM ayas_ar WHERE aya_number <= ? AND surat_number = ? ORDER BY id ASC", 2);
    _statement.bindLong(1, end);
    _statement.bindLong(2, surat);
    return query(_statement, QuranDaoImpl::readArabicAyas);
  }

  @Override
  List<ArabicAya> getAyasInAyaRange(final int surat, final int begin, final int end) {
    // Both ends are inclusive and bound as end, begin, surat. For example, begin 3 and end 7 give
    // ayas 3 to 7; begin greater than end gives an empty list.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM ayas_ar WHERE aya_number <= ? AND aya_number >= ? AND surat_number = ? ORDER BY id ASC", 3);
    _statement.bindLong(1, end);
    _statement.bindLong(2, begin);
    _statement.bindLong(3, surat);
    return query(_statement, QuranDaoImpl::readArabicAyas);
  }

  @Override
  public void updateAya(final ArabicAya aya) {
    // The write only commits if handle returns; if it throws, endTransaction in finally rolls it
    // back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfArabicAya.handle(aya);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateNote(final int id, final String note) {
    __db.assertNotSuspendingTransaction();
    // Bound before the transaction starts, so a bind failure never opens a transaction.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateNote.acquire();
    bindString(_stmt, 1, note);
    _stmt.bindLong(2, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after the transaction ends, so the shared statement is returned even when the
      // update throws.
      __preparedStmtOfUpdateNote.release(_stmt);
    }
  }

  @Override
  public LiveData<List<Juz>> getJuzLive() {
    // Same rows as getJuzList and getAllJuz, but rerun on each change to the juz table.
    return liveQuery("juz", RoomSQLiteQuery.acquire("SELECT * FROM juz ORDER BY id ASC", 0), QuranDaoImpl::readJuz);
  }

  @Override
  public List<Juz> getJuzList() {
    return query(RoomSQLiteQuery.acquire("SELECT * FROM juz ORDER BY id ASC", 0), QuranDaoImpl::readJuz);
  }

  @Override
  public List<Juz> getAllJuz() {
    return query(RoomSQLiteQuery.acquire("SELECT * FROM juz ORDER BY id ASC", 0), QuranDaoImpl::readJuz);
  }

  @Override
  public List<Juz> getJuzOfSurat(final int number) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM juz WHERE surat_number = ? ORDER BY id ASC", 1);
    _statement.bindLong(1, number);
    return query(_statement, QuranDaoImpl::readJuz);
  }

  @Override
  public List<Quarter> getQuarters() {
    return query(RoomSQLiteQuery.acquire("SELECT * FROM quarter ORDER BY id ASC", 0), _cursor -> {
      // Columns are looked up by name once, before the loop.
      final int _cursorIndexOfQuarterId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSuratNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "surat_number");
      final int _cursorIndexOfAya = CursorUtil.getColumnIndexOrThrow(_cursor, "aya");
      final List<Quarter> _result = new ArrayList<Quarter>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Quarter _item = new Quarter();
        _item.quarterId = getInteger(_cursor, _cursorIndexOfQuarterId);
        _item.suratNumber = getInteger(_cursor, _cursorIndexOfSuratNumber);
        _item.aya = getInteger(_cursor, _cursorIndexOfAya);
        _result.add(_item);
      }
      return _result;
    });
  }

  @Override
  public List<SurahJuz> getAllSuratsJuz() {
    // Grouped by surat, then ordered by juz within each surat.
    return query(RoomSQLiteQuery.acquire("SELECT * FROM surats_juz ORDER BY surat_number ASC, juz ASC", 0), QuranDaoImpl::readSurahJuz);
  }

  @Override
  public List<SurahJuz> getSuratJuz(final int number) {
    // Ordered by aya, unlike getAllSuratsJuz, which orders by juz.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM surats_juz WHERE surat_number = ? ORDER BY aya", 1);
    _statement.bindLong(1, number);
    return query(_statement, QuranDaoImpl::readSurahJuz);
  }

  @Override
  public List<ArabicAya> getFavoriteAyas() {
    return query(RoomSQLiteQuery.acquire("SELECT * FROM ayas_ar WHERE favorite = 1 ORDER BY id ASC", 0), QuranDaoImpl::readArabicAyas);
  }

  @Override
  public List<ArabicAya> getNotedAyas() {
    return query(RoomSQLiteQuery.acquire("SELECT * FROM ayas_ar WHERE note IS NOT NULL ORDER BY id ASC", 0), QuranDaoImpl::readArabicAyas);
  }

  @Override
  public List<AyaTranslation> getTranslationsOfSurat(final int number, final String language) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM ayas_translations WHERE surat_number = ? AND language = ? ORDER BY id", 2);
    _statement.bindLong(1, number);
    bindString(_statement, 2, language);
    return query(_statement, QuranDaoImpl::readTranslations);
  }

  @Override
  public List<AyaTransliteration> getTransliterationsOfSurat(final int number) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM ayas_transliteration WHERE surat_number = ? ORDER BY id", 1);
    _statement.bindLong(1, number);
    return query(_statement, QuranDaoImpl::readTransliterations);
  }

  @Override
  public List<AyaTranslation> getTranslationsInRange(final int surat, final int end, final int begin, final String language) {
    // Filters on the number column and binds language, surat, end, begin, which differs from the
    // parameter order (surat, end, begin, language). For example, surat 1, end 4, begin 2 returns
    // numbers 2 to 4 in that language.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM ayas_translations WHERE language = ? AND surat_number = ? AND number <= ? AND number >= ? ORDER BY id ASC", 4);
    bindString(_statement, 1, language);
    _statement.bindLong(2, surat);
    _statement.bindLong(3, end);
    _statement.bindLong(4, begin);
    return query(_statement, QuranDaoImpl::readTranslations);
  }

  @Override
  public List<AyaTransliteration> getTransliterationsInRange(final int surat, final int end, final int begin) {
    // Bounds are inclusive on aya_number and bound as surat, end, begin.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM ayas_transliteration WHERE surat_number = ? AND aya_number <= ? AND aya_number >= ? ORDER BY id ASC", 3);
    _statement.bindLong(1, surat);
    _statement.bindLong(2, end);
    _statement.bindLong(3, begin);
    return query(_statement, QuranDaoImpl::readTransliterations);
  }

  @Override
  List<AyaTransliteration> getTransliterations() {
    return query(RoomSQLiteQuery.acquire("SELECT * FROM ayas_transliteration ORDER BY id ASC", 0), QuranDaoImpl::readTransliterations);
  }

  @Override
  List<AyaTranslation> getTranslations(final String language) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM ayas_translations WHERE language = ? ORDER BY id ASC", 1);
    bindString(_statement, 1, language);
    return query(_statement, QuranDaoImpl::readTranslations);
  }

  // Reads every row of a cursor; each query below looks its columns up by name once.
  private interface RowsReader<T> {
    /**
     * Walks the cursor from its current position to the end; callers pass a fresh cursor.
     */
    List<T> read(Cursor _cursor);
  }

  // COUNT(*) yields one row, so the 0 branch only covers a cursor with no rows. The cursor and
  // statement are freed even if reading fails.
  private int count(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Releases the statement when done, so a RoomSQLiteQuery passed here must not be reused
  // afterwards.
  private <T> List<T> query(final RoomSQLiteQuery _statement, final RowsReader<T> reader) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return reader.read(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The statement is kept for every rerun and released only in finalize, not after each read.
  private <T> LiveData<List<T>> liveQuery(final String table, final RoomSQLiteQuery _statement, final RowsReader<T> reader) {
    return __db.getInvalidationTracker().createLiveData(new String[]{table}, false, new Callable<List<T>>() {
      @Override
      public List<T> call() throws Exception {
        // Runs on each invalidation of the watched table; only the cursor is closed here, since
        // the statement must survive for the next run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return reader.read(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Integer and text columns go through getInteger and getString, so SQL NULL becomes a Java null
  // field.
  private static List<ArabicAya> readArabicAyas(final Cursor _cursor) {
    final int _cursorIndexOfAyaId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfSuratNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "surat_number");
    final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "aya");
    final int _cursorIndexOfAyaNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "aya_number");
    final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
    final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
    final List<ArabicAya> _result = new ArrayList<ArabicAya>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      final ArabicAya _item = new ArabicAya();
      _item.ayaId = getInteger(_cursor, _cursorIndexOfAyaId);
      _item.suratNumber = getInteger(_cursor, _cursorIndexOfSuratNumber);
      _item.text = getString(_cursor, _cursorIndexOfText);
      _item.ayaNumber = getInteger(_cursor, _cursorIndexOfAyaNumber);
      _item.favorite = getInteger(_cursor, _cursorIndexOfFavorite);
      _item.note = getString(_cursor, _cursorIndexOfNote);
      _result.add(_item);
    }
    return _result;
  }

  private static List<Juz> readJuz(final Cursor _cursor) {
    final int _cursorIndexOfJuzId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfSuratNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "surat_number");
    final int _cursorIndexOfAya = CursorUtil.getColumnIndexOrThrow(_cursor, "aya");
    final List<Juz> _result = new ArrayList<Juz>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      final Juz _item = new Juz();
      _item.juzId = getInteger(_cursor, _cursorIndexOfJuzId);
      _item.suratNumber = getInteger(_cursor, _cursorIndexOfSuratNumber);
      _item.aya = getInteger(_cursor, _cursorIndexOfAya);
      _result.add(_item);
    }
    return _result;
  }

  private static List<SurahJuz> readSurahJuz(final Cursor _cursor) {
    final int _cursorIndexOfSuratNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "surat_number");
    final int _cursorIndexOfAya = CursorUtil.getColumnIndexOrThrow(_cursor, "aya");
    final int _cursorIndexOfJuz = CursorUtil.getColumnIndexOrThrow(_cursor, "juz");
    final int _cursorIndexOfIsNew = CursorUtil.getColumnIndexOrThrow(_cursor, "is_new");
    final List<SurahJuz> _result = new ArrayList<SurahJuz>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      final SurahJuz _item = new SurahJuz();
      // Reads with getInt directly, skipping the NULL check that getInteger does.
      _item.suratNumber = _cursor.getInt(_cursorIndexOfSuratNumber);
      _item.aya = _cursor.getInt(_cursorIndexOfAya);
      _item.juz = _cursor.getInt(_cursorIndexOfJuz);
      _item.isNew = _cursor.getInt(_cursorIndexOfIsNew);
      _result.add(_item);
    }
    return _result;
  }

  private static List<AyaTranslation> readTranslations(final Cursor _cursor) {
    final int _cursorIndexOfAyaId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfSuratNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "surat_number");
    final int _cursorIndexOfTranslationNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
    final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "aya");
    final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
    final List<AyaTranslation> _result = new ArrayList<AyaTranslation>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      final AyaTranslation _item = new AyaTranslation();
      // The id, numbers and language are read directly; only the text column is NULL-checked.
      _item.ayaId = _cursor.getInt(_cursorIndexOfAyaId);
      _item.suratNumber = _cursor.getInt(_cursorIndexOfSuratNumber);
      _item.translationNumber = _cursor.getInt(_cursorIndexOfTranslationNumber);
      _item.text = getString(_cursor, _cursorIndexOfText);
      _item.language = _cursor.getString(_cursorIndexOfLanguage);
      _result.add(_item);
    }
    return _result;
  }

  private static List<AyaTransliteration> readTransliterations(final Cursor _cursor) {
    final int _cursorIndexOfAyaId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfSuratNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "surat_number");
    final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "aya");
    final int _cursorIndexOfAyaNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "aya_number");
    final List<AyaTransliteration> _result = new ArrayList<AyaTransliteration>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      final AyaTransliteration _item = new AyaTransliteration();
      _item.ayaId = getInteger(_cursor, _cursorIndexOfAyaId);
      _item.suratNumber = getInteger(_cursor, _cursorIndexOfSuratNumber);
      _item.text = getString(_cursor, _cursorIndexOfText);
      _item.ayaNumber = getInteger(_cursor, _cursorIndexOfAyaNumber);
      _result.add(_item);
    }
    return _result;
  }

  private static Integer getInteger(final Cursor _cursor, final int index) {
    // Boxes the value; NULL becomes null, not 0.
    return _cursor.isNull(index) ? null : _cursor.getInt(index);
  }

  private static String getString(final Cursor _cursor, final int index) {
    return _cursor.isNull(index) ? null : _cursor.getString(index);
  }

  // Binds a null Integer as SQL NULL, so callers never pass null to bindLong.
  private static void bindInteger(final SupportSQLiteProgram _stmt, final int index, final Integer value) {
    if (value == null) {
      _stmt.bindNull(index);
    } else {
      _stmt.bindLong(index, value);
    }
  }

  // Binds a null String as SQL NULL, so callers never pass null to bindString.
  private static void bindString(final SupportSQLiteProgram _stmt, final int index, final String value) {
    if (value == null) {
      _stmt.bindNull(index);
    } else {
      _stmt.bindString(index, value);
    }
  }
}
