/*
 * Reads and writes rows of the `supplication` table, each row addressed by the pair of id and type
 * and holding a count (number), a reference count (ref_number), a favorite flag, a note and a
 * last-update date string. The constructor builds entity adapters and shared update statements
 * once. Each write method binds its arguments to one of these, then runs it inside its own
 * transaction on the shared database. Each read method acquires a pooled query, maps cursor rows
 * into SupplicationEntry objects and releases the query. The two list reads instead return
 * LiveData that re-runs its query whenever the database reports a change to `supplication`, so the
 * writes here refresh those lists.
 */
package inc.com.youbo.invocationsquotidiennes.main.roomdao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.database.entity.SupplicationEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SupplicationDaoImpl2 extends SupplicationDao2 {
  // Database that every adapter and statement is compiled against and every transaction here is
  // opened on.
  private final RoomDatabase __db;

  // Writes a full row with INSERT OR IGNORE, so a row that conflicts with an existing one is
  // skipped silently instead of throwing.
  private final EntityInsertionAdapter<SupplicationEntry> __insertionAdapterOfSupplicationEntry;

  // Rewrites all seven columns of the row matched by id and type; UPDATE OR IGNORE skips the row
  // rather than failing when the new values break a constraint.
  private final EntityDeletionOrUpdateAdapter<SupplicationEntry> __updateAdapterOfSupplicationEntry;

  // Sets number and last_update_date for one id/type pair.
  private final SharedSQLiteStatement __numberUpdateStatement;

  // Sets only the favorite flag for one id/type pair.
  private final SharedSQLiteStatement __favoriteUpdateStatement;

  // Restores number from ref_number for the rows of one type.
  private final SharedSQLiteStatement __refNumberResetStatement;

  // Restores number from ref_number for the rows of every type.
  private final SharedSQLiteStatement __allNumbersResetStatement;

  // Sets only the note for one id/type pair.
  private final SharedSQLiteStatement __noteUpdateStatement;

  // Each SharedSQLiteStatement compiles its SQL on first acquire and hands the same compiled
  // statement back while it is not in use, so these are built once per DAO instead of per call.
  public SupplicationDaoImpl2(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSupplicationEntry = new EntityInsertionAdapter<SupplicationEntry>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `supplication` (`id`,`type`,`number`,`ref_number`,`favorite`,`note`,`last_update_date`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SupplicationEntry value) {
        stmt.bindLong(1, value.supplicationId);
        stmt.bindLong(2, value.type);
        stmt.bindLong(3, value.number);
        stmt.bindLong(4, value.refNumber);
        stmt.bindLong(5, value.favorite);
        if (value.note == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.note);
        }
        if (value.lastUpdateDate == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.lastUpdateDate);
        }
      }
    };
    this.__updateAdapterOfSupplicationEntry = new EntityDeletionOrUpdateAdapter<SupplicationEntry>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR IGNORE `supplication` SET `id` = ?,`type` = ?,`number` = ?,`ref_number` = ?,`favorite` = ?,`note` = ?,`last_update_date` = ? WHERE `id` = ? AND `type` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SupplicationEntry value) {
        stmt.bindLong(1, value.supplicationId);
        stmt.bindLong(2, value.type);
        stmt.bindLong(3, value.number);
        stmt.bindLong(4, value.refNumber);
        stmt.bindLong(5, value.favorite);
        if (value.note == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.note);
        }
        if (value.lastUpdateDate == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.lastUpdateDate);
        }
        stmt.bindLong(8, value.supplicationId);
        stmt.bindLong(9, value.type);
      }
    };
    this.__numberUpdateStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE supplication SET number = ?, last_update_date = ? WHERE id = ? AND type = ?";
        return _query;
      }
    };
    this.__favoriteUpdateStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE supplication SET favorite = ? WHERE id = ? AND type = ?";
        return _query;
      }
    };
    this.__refNumberResetStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // ref_number > 0 keeps rows without a reference count out of the reset: a row with
        // ref_number 33 and number 0 goes back to 33, while a row with ref_number 0 keeps its
        // number and date.
        final String _query = "UPDATE supplication SET number = ref_number, last_update_date = ? WHERE ref_number > 0 AND type = ?";
        return _query;
      }
    };
    this.__allNumbersResetStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE supplication SET number = ref_number, last_update_date = ? WHERE ref_number > 0";
        return _query;
      }
    };
    this.__noteUpdateStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE supplication SET note = ? WHERE id = ? AND type = ?";
        return _query;
      }
    };
  }

  // No type converters are declared, since every mapped field is an int or a String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  void resetNumbersByType(final int typeId, final String lastUpdateDate) {
    // Rejects a blocking call made while a suspending Room transaction is active.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __refNumberResetStatement.acquire();
    int _argIndex = 1;
    // A null date is stored as NULL. date(NULL) is NULL, so such rows then match neither
    // countUpdatedOnDate nor countOutdated.
    if (lastUpdateDate == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lastUpdateDate);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, typeId);
    // The transaction opens only after binding. endTransaction in finally commits when
    // setTransactionSuccessful was reached and rolls back if executeUpdateDelete threw.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __refNumberResetStatement.release(_stmt);
    }
  }

  @Override
  void updateNumberAndDate(final int number, final long supplicationId, final int type,
      final String lastUpdateDate) {
    __db.assertNotSuspendingTransaction();
    // Bind order must follow the placeholders: number, date, then id and type from the WHERE
    // clause.
    final SupportSQLiteStatement _stmt = __numberUpdateStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, number);
    _argIndex = 2;
    if (lastUpdateDate == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lastUpdateDate);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, supplicationId);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, type);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __numberUpdateStatement.release(_stmt);
    }
  }

  @Override
  void insertSupplication(final SupplicationEntry supplicationEntry) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSupplicationEntry.insert(supplicationEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<SupplicationEntry>> getAllByType(final int typeId) {
    final String _sql = "SELECT * FROM supplication WHERE type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, typeId);
    // The table-name array tells the invalidation tracker which writes re-trigger the query; false
    // means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"supplication"}, false, new Callable<List<SupplicationEntry>>() {
      @Override
      public List<SupplicationEntry> call() {
        // The same bound query is reused for every re-run, so it is not released after each run
        // but in finalize below.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are resolved by name on every run, so the mapping does not rely on the
          // column order of SELECT *; a missing column throws.
          final int _cursorIndexOfSupplicationId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfRefNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "ref_number");
          final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfLastUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_update_date");
          // Presized to the row count; no matching rows yields an empty list, not null.
          final List<SupplicationEntry> _result = new ArrayList<SupplicationEntry>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final SupplicationEntry _item;
            _item = new SupplicationEntry();
            _item.supplicationId = _cursor.getInt(_cursorIndexOfSupplicationId);
            _item.type = _cursor.getInt(_cursorIndexOfType);
            _item.number = _cursor.getInt(_cursorIndexOfNumber);
            _item.refNumber = _cursor.getInt(_cursorIndexOfRefNumber);
            _item.favorite = _cursor.getInt(_cursorIndexOfFavorite);
            // isNull is checked first so a NULL note or date stays null in the entry instead of
            // being read as a string.
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _item.note = null;
            } else {
              _item.note = _cursor.getString(_cursorIndexOfNote);
            }
            if (_cursor.isNull(_cursorIndexOfLastUpdateDate)) {
              _item.lastUpdateDate = null;
            } else {
              _item.lastUpdateDate = _cursor.getString(_cursorIndexOfLastUpdateDate);
            }
            _result.add(_item);
          }
          return _result;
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

  @Override
  public LiveData<List<SupplicationEntry>> getFavorites() {
    // Only rows whose favorite is exactly 1 are listed, grouped by type; the query sets no order
    // among rows of the same type.
    final String _sql = "SELECT * FROM supplication WHERE favorite = 1 ORDER BY type";
    // Zero arguments to bind, since the filter is a literal.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"supplication"}, false, new Callable<List<SupplicationEntry>>() {
      @Override
      public List<SupplicationEntry> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfSupplicationId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfRefNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "ref_number");
          final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfLastUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_update_date");
          final List<SupplicationEntry> _result = new ArrayList<SupplicationEntry>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final SupplicationEntry _item;
            _item = new SupplicationEntry();
            _item.supplicationId = _cursor.getInt(_cursorIndexOfSupplicationId);
            _item.type = _cursor.getInt(_cursorIndexOfType);
            _item.number = _cursor.getInt(_cursorIndexOfNumber);
            _item.refNumber = _cursor.getInt(_cursorIndexOfRefNumber);
            _item.favorite = _cursor.getInt(_cursorIndexOfFavorite);
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _item.note = null;
            } else {
              _item.note = _cursor.getString(_cursorIndexOfNote);
            }
            if (_cursor.isNull(_cursorIndexOfLastUpdateDate)) {
              _item.lastUpdateDate = null;
            } else {
              _item.lastUpdateDate = _cursor.getString(_cursorIndexOfLastUpdateDate);
            }
            _result.add(_item);
          }
          return _result;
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

  @Override
  public int countUpdatedOnDate(final int typeId, final String date) {
    final String _sql = "SELECT count(id) FROM supplication WHERE date(last_update_date) = date(?) AND ref_number > 0 AND number = 0 AND type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, typeId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT returns exactly one row, so the 0 fallback only covers an empty cursor.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      // A query taken from RoomSQLiteQuery.acquire goes back to the pool here, after the cursor is
      // closed.
      _statement.release();
    }
  }

  @Override
  public int countByType(final int typeId) {
    final String _sql = "SELECT COUNT(id) FROM supplication WHERE type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, typeId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  int countOutdated(final String date) {
    final String _sql = "SELECT COUNT(*) FROM supplication WHERE date(last_update_date) < date(?) AND ref_number > 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  void resetAllCounts(final String lastUpdateDate) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __allNumbersResetStatement.acquire();
    int _argIndex = 1;
    if (lastUpdateDate == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lastUpdateDate);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __allNumbersResetStatement.release(_stmt);
    }
  }

  @Override
  public void updateNote(final int id, final int type, final String note) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __noteUpdateStatement.acquire();
    int _argIndex = 1;
    if (note == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, note);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, type);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __noteUpdateStatement.release(_stmt);
    }
  }

  @Override
  public SupplicationEntry getByIdAndType(final int supplicationId, final int type) {
    final String _sql = "SELECT * FROM supplication WHERE id = ? AND type = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, supplicationId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, type);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSupplicationId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfRefNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "ref_number");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfLastUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_update_date");
      final SupplicationEntry _result;
      // moveToFirst is false on an empty result, which is what makes the method return null rather
      // than an empty entry.
      if(_cursor.moveToFirst()) {
        _result = new SupplicationEntry();
        _result.supplicationId = _cursor.getInt(_cursorIndexOfSupplicationId);
        _result.type = _cursor.getInt(_cursorIndexOfType);
        _result.number = _cursor.getInt(_cursorIndexOfNumber);
        _result.refNumber = _cursor.getInt(_cursorIndexOfRefNumber);
        _result.favorite = _cursor.getInt(_cursorIndexOfFavorite);
        if (_cursor.isNull(_cursorIndexOfNote)) {
          _result.note = null;
        } else {
          _result.note = _cursor.getString(_cursorIndexOfNote);
        }
        if (_cursor.isNull(_cursorIndexOfLastUpdateDate)) {
          _result.lastUpdateDate = null;
        } else {
          _result.lastUpdateDate = _cursor.getString(_cursorIndexOfLastUpdateDate);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public SupplicationEntry getRandomByType(final int typeId) {
    final String _sql = "SELECT * FROM supplication WHERE type = ? ORDER BY RANDOM() LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, typeId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSupplicationId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfRefNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "ref_number");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfLastUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_update_date");
      final SupplicationEntry _result;
      if(_cursor.moveToFirst()) {
        _result = new SupplicationEntry();
        _result.supplicationId = _cursor.getInt(_cursorIndexOfSupplicationId);
        _result.type = _cursor.getInt(_cursorIndexOfType);
        _result.number = _cursor.getInt(_cursorIndexOfNumber);
        _result.refNumber = _cursor.getInt(_cursorIndexOfRefNumber);
        _result.favorite = _cursor.getInt(_cursorIndexOfFavorite);
        if (_cursor.isNull(_cursorIndexOfNote)) {
          _result.note = null;
        } else {
          _result.note = _cursor.getString(_cursorIndexOfNote);
        }
        if (_cursor.isNull(_cursorIndexOfLastUpdateDate)) {
          _result.lastUpdateDate = null;
        } else {
          _result.lastUpdateDate = _cursor.getString(_cursorIndexOfLastUpdateDate);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  void updateSupplication(final SupplicationEntry supplicationEntry) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfSupplicationEntry.handle(supplicationEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateFavorite(final int supplicationId, final long type, final int favorite) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __favoriteUpdateStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, favorite);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, supplicationId);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, type);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __favoriteUpdateStatement.release(_stmt);
    }
  }
}
