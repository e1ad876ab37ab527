/*
 * Backs each database call of AlarmDao with SQL run through the RoomDatabase passed to the
 * constructor. The constructor builds the insert and delete statements once and keeps them for the
 * life of the object. insert and deleteByAlarmId run inside their own transaction. The three
 * finders bind their arguments into a pooled query, copy the cursor column by column into Alarm
 * objects and release cursor and query in a finally block. getOrInsert in the parent calls
 * findByAlarmTypeAndDay first and then insert, so a null from the finder is what leads to a new
 * row.
 */
package inc.com.youbo.invocationsquotidiennes.main.roomdao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.database.entity.Alarm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AlarmDaoImpl extends AlarmDao {
  // Single database shared by every adapter and statement below.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Alarm> __insertionAdapterOfAlarm;

  private final EntityDeletionOrUpdateAdapter<Alarm> __deletionAdapterOfAlarm;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByAlarmId;

  public AlarmDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAlarm = new EntityInsertionAdapter<Alarm>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict fail the statement instead of replacing or skipping
        // the row, so insert throws rather than returning an id.
        return "INSERT OR ABORT INTO `alarms` (`id`,`id_alarm`,`type`,`day_of_week`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Alarm value) {
        // Each nullable Integer is bound as SQL NULL or as a long, in column order id, id_alarm,
        // type, day_of_week; getOrInsert never sets alarmId, so its new rows reach here with id
        // bound as NULL.
        if (value.alarmId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.alarmId);
        }
        if (value.alarmReference == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.alarmReference);
        }
        if (value.alarmType == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.alarmType);
        }
        if (value.dayOfWeek == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.dayOfWeek);
        }
      }
    };
    // Matches on the primary id column, unlike deleteByAlarmId, which matches id_alarm.
    this.__deletionAdapterOfAlarm = new EntityDeletionOrUpdateAdapter<Alarm>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `alarms` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Alarm value) {
        if (value.alarmId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.alarmId);
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM alarms WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByAlarmId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM alarms WHERE id_alarm = ?";
        return _query;
      }
    };
  }

  // No type converters are listed because every Alarm column maps straight to an integer.
  public static List<java.lang.Class<?>> getRequiredConverters() {
    return Collections.<Class<?>>emptyList();
  }

  @Override
  long insert(final Alarm alarm) {
    // Fails fast when called inside a suspending transaction, then wraps the insert in a
    // transaction of its own.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfAlarm.insertAndReturnId(alarm);
      // Marking success before returning lets endTransaction in finally commit; if
      // insertAndReturnId throws, the mark is skipped and the insert is rolled back. The row id
      // returned is what getOrInsert hands back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByAlarmId(final int alarmID) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is released in the finally block so later calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByAlarmId.acquire();
    int _argIndex = 1;
    // Binds to id_alarm, so every row with that alarm reference is deleted whatever its type or
    // day; zero matches is not an error.
    _stmt.bindLong(_argIndex, alarmID);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByAlarmId.release(_stmt);
    }
  }

  @Override
  public Alarm findByAlarmTypeAndDay(final int alarmID, final int type, final int dayOfWeek) {
    final String _sql = "SELECT * FROM alarms WHERE id_alarm = ? AND type = ? AND day_of_week = ? LIMIT 1";
    // The pool is given the argument count, three here, matching the placeholders bound in order
    // at positions 1 to 3.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, alarmID);
    _argIndex = 2;
    _statement.bindLong(_argIndex, type);
    _argIndex = 3;
    _statement.bindLong(_argIndex, dayOfWeek);
    __db.assertNotSuspendingTransaction();
    // false returns the cursor as is rather than copied into memory, and null means the query
    // cannot be cancelled.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up by name and throw if a column is absent, so the column order of
      // SELECT * does not matter.
      final int _cursorIndexOfAlarmId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAlarmReference = CursorUtil.getColumnIndexOrThrow(_cursor, "id_alarm");
      final int _cursorIndexOfAlarmType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfDayOfWeek = CursorUtil.getColumnIndexOrThrow(_cursor, "day_of_week");
      final Alarm _result;
      // LIMIT 1 leaves at most one row; with none the method returns null, which getOrInsert takes
      // as the cue to insert.
      if (_cursor.moveToFirst()) {
        _result = new Alarm();
        // Each column becomes null when it holds SQL NULL, otherwise an int.
        if (_cursor.isNull(_cursorIndexOfAlarmId)) {
          _result.alarmId = null;
        } else {
          _result.alarmId = _cursor.getInt(_cursorIndexOfAlarmId);
        }
        if (_cursor.isNull(_cursorIndexOfAlarmReference)) {
          _result.alarmReference = null;
        } else {
          _result.alarmReference = _cursor.getInt(_cursorIndexOfAlarmReference);
        }
        if (_cursor.isNull(_cursorIndexOfAlarmType)) {
          _result.alarmType = null;
        } else {
          _result.alarmType = _cursor.getInt(_cursorIndexOfAlarmType);
        }
        if (_cursor.isNull(_cursorIndexOfDayOfWeek)) {
          _result.dayOfWeek = null;
        } else {
          _result.dayOfWeek = _cursor.getInt(_cursorIndexOfDayOfWeek);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query returned to the pool even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Alarm> findByType(final int type) {
    final String _sql = "SELECT * FROM alarms WHERE type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAlarmId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAlarmReference = CursorUtil.getColumnIndexOrThrow(_cursor, "id_alarm");
      final int _cursorIndexOfAlarmType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfDayOfWeek = CursorUtil.getColumnIndexOrThrow(_cursor, "day_of_week");
      // Presized to the row count; no matching rows yields an empty list, never null.
      final List<Alarm> _result = new ArrayList<Alarm>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Alarm _item;
        _item = new Alarm();
        if (_cursor.isNull(_cursorIndexOfAlarmId)) {
          _item.alarmId = null;
        } else {
          _item.alarmId = _cursor.getInt(_cursorIndexOfAlarmId);
        }
        if (_cursor.isNull(_cursorIndexOfAlarmReference)) {
          _item.alarmReference = null;
        } else {
          _item.alarmReference = _cursor.getInt(_cursorIndexOfAlarmReference);
        }
        if (_cursor.isNull(_cursorIndexOfAlarmType)) {
          _item.alarmType = null;
        } else {
          _item.alarmType = _cursor.getInt(_cursorIndexOfAlarmType);
        }
        if (_cursor.isNull(_cursorIndexOfDayOfWeek)) {
          _item.dayOfWeek = null;
        } else {
          _item.dayOfWeek = _cursor.getInt(_cursorIndexOfDayOfWeek);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  List<Alarm> findByAlarmId(final int alarmID) {
    // Called by findAlarmsForId with the offset already added: findAlarmsForId(5) binds 205 here.
    final String _sql = "SELECT * FROM alarms WHERE id_alarm = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, alarmID);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAlarmId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAlarmReference = CursorUtil.getColumnIndexOrThrow(_cursor, "id_alarm");
      final int _cursorIndexOfAlarmType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfDayOfWeek = CursorUtil.getColumnIndexOrThrow(_cursor, "day_of_week");
      final List<Alarm> _result = new ArrayList<Alarm>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Alarm _item;
        _item = new Alarm();
        if (_cursor.isNull(_cursorIndexOfAlarmId)) {
          _item.alarmId = null;
        } else {
          _item.alarmId = _cursor.getInt(_cursorIndexOfAlarmId);
        }
        if (_cursor.isNull(_cursorIndexOfAlarmReference)) {
          _item.alarmReference = null;
        } else {
          _item.alarmReference = _cursor.getInt(_cursorIndexOfAlarmReference);
        }
        if (_cursor.isNull(_cursorIndexOfAlarmType)) {
          _item.alarmType = null;
        } else {
          _item.alarmType = _cursor.getInt(_cursorIndexOfAlarmType);
        }
        if (_cursor.isNull(_cursorIndexOfDayOfWeek)) {
          _item.dayOfWeek = null;
        } else {
          _item.dayOfWeek = _cursor.getInt(_cursorIndexOfDayOfWeek);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
