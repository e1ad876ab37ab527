/*
 * Implements QuranCompletionDao on a Room database. An insertion adapter and two shared statements
 * are built once in the constructor and reused for every call. The three writes (insert,
 * markAsRead, deleteAll) each run in their own transaction, which commits only if the statement
 * finishes. The two reads open a cursor and copy each column, found by name, into a nullable field
 * of QuranCompletion, keeping SQL NULL as null. In every method the cursor and any pooled
 * statement are freed in finally.
 */
package inc.com.youbo.invocationsquotidiennes.main.roomdao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.database.entity.QuranCompletion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of the QuranCompletionDao interface
 */
public final class QuranCompletionDaoImpl implements QuranCompletionDao {
    /**
     * Room database shared by all methods; it provides transactions, compiled statements and
     * cursors.
     */
    private final RoomDatabase __db;

    /**
     * Compiles the INSERT OR REPLACE once and binds a QuranCompletion on each insert call.
     */
    private final EntityInsertionAdapter<QuranCompletion> __insertionAdapter;

    /**
     * Holds one compiled UPDATE that markAsRead borrows with acquire and must hand back with
     * release. Room gives out this cached statement while it is unused and a fresh one if it is
     * already taken.
     */
    private final SharedSQLiteStatement __preparedStmtOfMarkAsRead;

    /**
     * Cached DELETE statement with no arguments, borrowed and returned by deleteAll in the same
     * way.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public QuranCompletionDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapter = new EntityInsertionAdapter<QuranCompletion>(__db) {
            @Override
            public String createQuery() {
                // Seven placeholders, id included. If a row with the same key exists it is
                // replaced as a whole, so every column of that row takes the new object's values,
                // nulls included.
                return "INSERT OR REPLACE INTO `quran_completion` (`id`,`surat_begin`,`surat_end`,`aya_begin`,`aya_end`,`is_read`,`is_ramadan`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, QuranCompletion value) {
                // Every field is a nullable object, so each one is tested and bound as SQL NULL or
                // as a long. For example, completionId null and suratBegin 2 bind NULL to slot 1
                // and 2 to slot 2.
                if (value.completionId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.completionId);
                }
                if (value.suratBegin == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, value.suratBegin);
                }
                if (value.suratEnd == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, value.suratEnd);
                }
                if (value.ayaBegin == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, value.ayaBegin);
                }
                if (value.ayaEnd == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, value.ayaEnd);
                }
                if (value.isRead == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, value.isRead);
                }
                if (value.isRamadan == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, value.isRamadan);
                }
            }
        };
        this.__preparedStmtOfMarkAsRead = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Sets is_read to the string '1', the form getFirstUnread compares against as '0'.
                // The single placeholder takes the id bound in markAsRead.
                String query = "UPDATE quran_completion SET is_read = '1' WHERE id = ?";
                return query;
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // No WHERE clause: every row of the table is removed.
                String query = "DELETE FROM quran_completion";
                return query;
            }
        };
    }

    @Override
    public void insert(QuranCompletion quranCompletion) {
        // Same guard-then-transaction order as the other writes: check the calling context, open a
        // transaction, commit only after the adapter returns.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapter.insert(quranCompletion);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void markAsRead(int id) {
        __db.assertNotSuspendingTransaction();
        // The statement is borrowed before binding and returned in the finally below, so it goes
        // back to the cache even when the update throws.
        final SupportSQLiteStatement stmt = __preparedStmtOfMarkAsRead.acquire();
        int _argIndex = 1;
        // Binds the id to the single placeholder. An id with no row updates nothing and raises no
        // error, since the affected-row count from executeUpdateDelete is ignored.
        stmt.bindLong(_argIndex, id);
        __db.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfMarkAsRead.release(stmt);
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // No arguments to bind. Running it inside a transaction means a failure leaves the table
        // unchanged.
        final SupportSQLiteStatement stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(stmt);
        }
    }

    @Override
    public List<QuranCompletion> getAll() {
        final String _sql = "SELECT * FROM quran_completion ORDER BY id ASC";
        // Zero argument slots, because the SQL has no placeholders.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfCompletionId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfSuratBegin = CursorUtil.getColumnIndexOrThrow(_cursor, "surat_begin");
            final int _cursorIndexOfSuratEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "surat_end");
            final int _cursorIndexOfAyaBegin = CursorUtil.getColumnIndexOrThrow(_cursor, "aya_begin");
            final int _cursorIndexOfAyaEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "aya_end");
            final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "is_read");
            final int _cursorIndexOfIsRamadan = CursorUtil.getColumnIndexOrThrow(_cursor, "is_ramadan");
            // Presized to the cursor's row count. An empty table gives an empty list, never null.
            final List<QuranCompletion> _result = new ArrayList<QuranCompletion>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final QuranCompletion _item;
                _item = new QuranCompletion();
                // Each column is checked with isNull before getInt, so a NULL in the table arrives
                // as a null field instead of being read as a number.
                if (_cursor.isNull(_cursorIndexOfCompletionId)) {
                    _item.completionId = null;
                } else {
                    _item.completionId = _cursor.getInt(_cursorIndexOfCompletionId);
                }
                if (_cursor.isNull(_cursorIndexOfSuratBegin)) {
                    _item.suratBegin = null;
                } else {
                    _item.suratBegin = _cursor.getInt(_cursorIndexOfSuratBegin);
                }
                if (_cursor.isNull(_cursorIndexOfSuratEnd)) {
                    _item.suratEnd = null;
                } else {
                    _item.suratEnd = _cursor.getInt(_cursorIndexOfSuratEnd);
                }
                if (_cursor.isNull(_cursorIndexOfAyaBegin)) {
                    _item.ayaBegin = null;
                } else {
                    _item.ayaBegin = _cursor.getInt(_cursorIndexOfAyaBegin);
                }
                if (_cursor.isNull(_cursorIndexOfAyaEnd)) {
                    _item.ayaEnd = null;
                } else {
                    _item.ayaEnd = _cursor.getInt(_cursorIndexOfAyaEnd);
                }
                if (_cursor.isNull(_cursorIndexOfIsRead)) {
                    _item.isRead = null;
                } else {
                    _item.isRead = _cursor.getInt(_cursorIndexOfIsRead);
                }
                if (_cursor.isNull(_cursorIndexOfIsRamadan)) {
                    _item.isRamadan = null;
                } else {
                    _item.isRamadan = _cursor.getInt(_cursorIndexOfIsRamadan);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            // Cursor and pooled query are both freed in finally, whether the mapping succeeds or
            // throws.
            _statement.release();
        }
    }

    @Override
    public QuranCompletion getFirstUnread() {
        // Ordering by id and keeping one row yields the unread row with the smallest id. With rows
        // 1 read, 2 unread and 3 unread it returns 2, and after markAsRead(2) the next call
        // returns 3.
        final String _sql = "SELECT * FROM quran_completion WHERE is_read = '0' ORDER BY id ASC LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfCompletionId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfSuratBegin = CursorUtil.getColumnIndexOrThrow(_cursor, "surat_begin");
            final int _cursorIndexOfSuratEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "surat_end");
            final int _cursorIndexOfAyaBegin = CursorUtil.getColumnIndexOrThrow(_cursor, "aya_begin");
            final int _cursorIndexOfAyaEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "aya_end");
            final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "is_read");
            final int _cursorIndexOfIsRamadan = CursorUtil.getColumnIndexOrThrow(_cursor, "is_ramadan");
            final QuranCompletion _result;
            // moveToFirst is false when no unread row exists, which sends control to the null
            // branch.
            if (_cursor.moveToFirst()) {
                _result = new QuranCompletion();
                if (_cursor.isNull(_cursorIndexOfCompletionId)) {
                    _result.completionId = null;
                } else {
                    _result.completionId = _cursor.getInt(_cursorIndexOfCompletionId);
                }
                if (_cursor.isNull(_cursorIndexOfSuratBegin)) {
                    _result.suratBegin = null;
                } else {
                    _result.suratBegin = _cursor.getInt(_cursorIndexOfSuratBegin);
                }
                if (_cursor.isNull(_cursorIndexOfSuratEnd)) {
                    _result.suratEnd = null;
                } else {
                    _result.suratEnd = _cursor.getInt(_cursorIndexOfSuratEnd);
                }
                if (_cursor.isNull(_cursorIndexOfAyaBegin)) {
                    _result.ayaBegin = null;
                } else {
                    _result.ayaBegin = _cursor.getInt(_cursorIndexOfAyaBegin);
                }
                if (_cursor.isNull(_cursorIndexOfAyaEnd)) {
                    _result.ayaEnd = null;
                } else {
                    _result.ayaEnd = _cursor.getInt(_cursorIndexOfAyaEnd);
                }
                if (_cursor.isNull(_cursorIndexOfIsRead)) {
                    _result.isRead = null;
                } else {
                    _result.isRead = _cursor.getInt(_cursorIndexOfIsRead);
                }
                if (_cursor.isNull(_cursorIndexOfIsRamadan)) {
                    _result.isRamadan = null;
                } else {
                    _result.isRamadan = _cursor.getInt(_cursorIndexOfIsRamadan);
                }
            } else {
                // A null result is the caller's sign that nothing is left unread.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns an empty list: none of the entity's fields need a type converter.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
