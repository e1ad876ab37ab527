/*
 * Implements NoteDao over a RoomDatabase, mapping Note objects to rows of the notes table and
 * back. The constructor builds one adapter or shared statement per SQL write, all bound to the
 * same database. The insert, delete and update methods wrap their adapter call in a transaction.
 * Reads acquire a pooled RoomSQLiteQuery, run it through DBUtil.query and copy each row into a new
 * Note, finding each column's index by name. getAllNotes puts its query in a Callable that the
 * invalidation tracker reruns whenever the notes table changes, so the returned LiveData follows
 * later writes.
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

import app.database.entity.Note;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Each write and both blocking reads check that no suspending transaction is open before they
 * touch the database, then run on the calling thread; getAllNotes instead runs its query whenever
 * the LiveData recomputes.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class NoteDaoImpl extends NoteDao {
    // The single database behind every adapter, statement and query in this class, so transactions
    // and reads here all see the same data.
    private final RoomDatabase database;

    // Upsert adapter: because of INSERT OR REPLACE, a Note that clashes with an existing row's
    // unique key replaces that row instead of failing.
    private final EntityInsertionAdapter<Note> insertionAdapter;

    // Deletes by id only; every other field of the passed Note is ignored.
    private final EntityDeletionOrUpdateAdapter<Note> deletionAdapter;

    // Rewrites all thirteen columns of the row matched by the Note's id.
    private final EntityDeletionOrUpdateAdapter<Note> updateAdapter;

    // Deletes one row by id without needing a whole Note.
    private final SharedSQLiteStatement deleteByIdStatement;

    // Updates ten columns by id, leaving id, is_built_in and is_activated untouched.
    private final SharedSQLiteStatement updateNoteStatement;

    // Changes only reminder_hour, reminder_hour_value and custom_field of one row.
    private final SharedSQLiteStatement updateReminderStatement;

    // Changes only is_activated for one id.
    private final SharedSQLiteStatement updateActivatedStatement;

    // Builds the adapters and statements; no SQL runs until a DAO method uses them.
    public NoteDaoImpl(RoomDatabase __db) {
        this.database = __db;
        this.insertionAdapter = new EntityInsertionAdapter<Note>(__db) {
            @Override
            public String createQuery() {
                // The column order here fixes the bind indexes below: 1 is id, 2, 3, 8 and 9 are
                // nullable strings, and 4 to 7 and 10 to 13 are numbers.
                return "INSERT OR REPLACE INTO `notes` (`id`,`title`,`content`,`is_built_in`,`is_activated`,`reminder_date`,`reminder_hour`,`reminder_hour_value`,`reminder_date_value`,`custom_field`,`supplication`,`surat`,`type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Note value) {
                // Nullable object fields go through bindNull, since bindLong and bindString need a
                // value; the number fields below are bound with no null branch.
                if (value.noteId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.noteId);
                }
                if (value.title == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.title);
                }
                if (value.content == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.content);
                }
                // Positions follow the column list in the query, not the field order in Note;
                // moving a column in the query means renumbering every bind after it.
                stmt.bindLong(4, value.builtIn);
                stmt.bindLong(5, value.activated);
                stmt.bindLong(6, value.reminderDate);
                stmt.bindLong(7, value.reminderHour);
                if (value.reminderHourValue == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.reminderHourValue);
                }
                if (value.reminderDateValue == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.reminderDateValue);
                }
                stmt.bindLong(10, value.customField);
                stmt.bindLong(11, value.supplicationId);
                stmt.bindLong(12, value.suratId);
                stmt.bindLong(13, value.noteType);
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Note>(__db) {
            @Override
            public String createQuery() {
                // Only the id placeholder exists, so a Note with a null id binds NULL, and `id` =
                // NULL matches no row, so the delete does nothing.
                return "DELETE FROM `notes` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Note value) {
                if (value.noteId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.noteId);
                }
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<Note>(__db) {
            @Override
            public String createQuery() {
                // The id appears twice: placeholder 1 sets the id and placeholder 14 picks the
                // row, and both take noteId, so the id stays the same. OR REPLACE lets an update
                // that clashes with another row's unique value remove that other row.
                return "UPDATE OR REPLACE `notes` SET `id` = ?,`title` = ?,`content` = ?,`is_built_in` = ?,`is_activated` = ?,`reminder_date` = ?,`reminder_hour` = ?,`reminder_hour_value` = ?,`reminder_date_value` = ?,`custom_field` = ?,`supplication` = ?,`surat` = ?,`type` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Note value) {
                if (value.noteId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.noteId);
                }
                if (value.title == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.title);
                }
                if (value.content == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.content);
                }
                stmt.bindLong(4, value.builtIn);
                stmt.bindLong(5, value.activated);
                stmt.bindLong(6, value.reminderDate);
                stmt.bindLong(7, value.reminderHour);
                if (value.reminderHourValue == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.reminderHourValue);
                }
                if (value.reminderDateValue == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.reminderDateValue);
                }
                stmt.bindLong(10, value.customField);
                stmt.bindLong(11, value.supplicationId);
                stmt.bindLong(12, value.suratId);
                stmt.bindLong(13, value.noteType);
                // Binds the WHERE id; as with delete, a null noteId matches no row, so nothing is
                // updated.
                if (value.noteId == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindLong(14, value.noteId);
                }
            }
        };
        this.deleteByIdStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM notes WHERE id = ?";
                return _query;
            }
        };
        this.updateNoteStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Placeholders bind in this order: 1 title through 10 custom_field, then id at 11;
                // a caller binding by position must follow it.
                final String _query = "UPDATE notes SET title = ?, content = ?, reminder_date = ?, reminder_hour = ?, reminder_hour_value = ?, reminder_date_value = ?, supplication = ?, surat = ?, type = ?, custom_field = ? WHERE id = ?";
                return _query;
            }
        };
        this.updateReminderStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // id is the fourth placeholder here, after the three values.
                final String _query = "UPDATE notes SET reminder_hour = ?, reminder_hour_value = ?, custom_field = ? WHERE id = ?";
                return _query;
            }
        };
        this.updateActivatedStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // is_activated binds at 1 and id at 2.
                final String _query = "UPDATE notes SET is_activated = ? WHERE id = ?";
                return _query;
            }
        };
    }

    // Returns the shared immutable empty list, so callers can't add to it; it reads no instance
    // state.
    public static List<Class<?>> emptyClassList() {
        return Collections.<Class<?>>emptyList();
    }

    @Override
    public long insertNote(final Note note) {
        // Throws IllegalStateException if a suspending transaction is open on this thread.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // insertAndReturnId gives SQLite's row id for the new row, or -1 if the insert failed
            // without throwing.
            final long _result = insertionAdapter.insertAndReturnId(note);
            // The insert commits only because this runs before endTransaction; if the insert
            // throws, this line is skipped and endTransaction rolls the work back.
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteNote(final Note note) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // handle binds the Note and runs the delete; the count of removed rows is discarded.
            deletionAdapter.handle(note);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void updateNote(final Note note) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // A Note whose id matches no row changes nothing and raises no error.
            updateAdapter.handle(note);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public int countNotes() {
        // COUNT(id) counts only rows whose id is not NULL.
        final String _sql = "SELECT COUNT(id) FROM notes";
        // A pooled query with zero bind slots; the finally block releases it back to the pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _result;
            // COUNT always yields one row, so the 0 branch only covers an empty cursor.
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
    public Note getNoteById(final int id) {
        // LIMIT 1 stops after the first match, so at most one Note is built.
        final String _sql = "SELECT * FROM notes WHERE id = ? LIMIT 1";
        // Acquired with one argument slot, which the bind below fills.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            // SELECT * sets no fixed column order in this code, so each index is found by name; a
            // missing column throws before any row is read.
            final int _cursorIndexOfNoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
            final int _cursorIndexOfBuiltIn = CursorUtil.getColumnIndexOrThrow(_cursor, "is_built_in");
            final int _cursorIndexOfActivated = CursorUtil.getColumnIndexOrThrow(_cursor, "is_activated");
            final int _cursorIndexOfReminderDate = CursorUtil.getColumnIndexOrThrow(_cursor, "reminder_date");
            final int _cursorIndexOfReminderHour = CursorUtil.getColumnIndexOrThrow(_cursor, "reminder_hour");
            final int _cursorIndexOfReminderHourValue = CursorUtil.getColumnIndexOrThrow(_cursor, "reminder_hour_value");
            final int _cursorIndexOfReminderDateValue = CursorUtil.getColumnIndexOrThrow(_cursor, "reminder_date_value");
            final int _cursorIndexOfCustomField = CursorUtil.getColumnIndexOrThrow(_cursor, "custom_field");
            final int _cursorIndexOfSupplicationId = CursorUtil.getColumnIndexOrThrow(_cursor, "supplication");
            final int _cursorIndexOfSuratId = CursorUtil.getColumnIndexOrThrow(_cursor, "surat");
            final int _cursorIndexOfNoteType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final Note _result;
            // With no matching row the cursor is empty and the method returns null, not an empty
            // Note.
            if(_cursor.moveToFirst()) {
                _result = new Note();
                if (_cursor.isNull(_cursorIndexOfNoteId)) {
                    _result.noteId = null;
                } else {
                    // The id is read with getInt, so only ids that fit in 32 bits come back
                    // unchanged.
                    _result.noteId = _cursor.getInt(_cursorIndexOfNoteId);
                }
                if (_cursor.isNull(_cursorIndexOfTitle)) {
                    _result.title = null;
                } else {
                    _result.title = _cursor.getString(_cursorIndexOfTitle);
                }
                if (_cursor.isNull(_cursorIndexOfContent)) {
                    _result.content = null;
                } else {
                    _result.content = _cursor.getString(_cursorIndexOfContent);
                }
                // The number fields are read with getInt and no isNull check, unlike the nullable
                // fields above.
                _result.builtIn = _cursor.getInt(_cursorIndexOfBuiltIn);
                _result.activated = _cursor.getInt(_cursorIndexOfActivated);
                _result.reminderDate = _cursor.getInt(_cursorIndexOfReminderDate);
                _result.reminderHour = _cursor.getInt(_cursorIndexOfReminderHour);
                if (_cursor.isNull(_cursorIndexOfReminderHourValue)) {
                    _result.reminderHourValue = null;
                } else {
                    _result.reminderHourValue = _cursor.getString(_cursorIndexOfReminderHourValue);
                }
                if (_cursor.isNull(_cursorIndexOfReminderDateValue)) {
                    _result.reminderDateValue = null;
                } else {
                    _result.reminderDateValue = _cursor.getString(_cursorIndexOfReminderDateValue);
                }
                _result.customField = _cursor.getInt(_cursorIndexOfCustomField);
                _result.supplicationId = _cursor.getInt(_cursorIndexOfSupplicationId);
                _result.suratId = _cursor.getInt(_cursorIndexOfSuratId);
                _result.noteType = _cursor.getInt(_cursorIndexOfNoteType);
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
    public LiveData<List<Note>> getAllNotes() {
        // ORDER BY id gives the notes in ascending id order on every emission.
        final String _sql = "SELECT * FROM notes ORDER BY id";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The tracker watches only the notes table, and false means the query runs outside a
        // transaction; each write to notes makes call run again and the LiveData emit a fresh
        // list.
        return database.getInvalidationTracker().createLiveData(new String[]{"notes"}, false, new Callable<List<Note>>() {
            @Override
            public List<Note> call() throws Exception {
                // The same statement is used again on every rerun, so it is not released after the
                // query.
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfNoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
                    final int _cursorIndexOfBuiltIn = CursorUtil.getColumnIndexOrThrow(_cursor, "is_built_in");
                    final int _cursorIndexOfActivated = CursorUtil.getColumnIndexOrThrow(_cursor, "is_activated");
                    final int _cursorIndexOfReminderDate = CursorUtil.getColumnIndexOrThrow(_cursor, "reminder_date");
                    final int _cursorIndexOfReminderHour = CursorUtil.getColumnIndexOrThrow(_cursor, "reminder_hour");
                    final int _cursorIndexOfReminderHourValue = CursorUtil.getColumnIndexOrThrow(_cursor, "reminder_hour_value");
                    final int _cursorIndexOfReminderDateValue = CursorUtil.getColumnIndexOrThrow(_cursor, "reminder_date_value");
                    final int _cursorIndexOfCustomField = CursorUtil.getColumnIndexOrThrow(_cursor, "custom_field");
                    final int _cursorIndexOfSupplicationId = CursorUtil.getColumnIndexOrThrow(_cursor, "supplication");
                    final int _cursorIndexOfSuratId = CursorUtil.getColumnIndexOrThrow(_cursor, "surat");
                    final int _cursorIndexOfNoteType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    // The list is sized to the row count, so it never has to grow; an empty table
                    // gives an empty list, not null.
                    final List<Note> _result = new ArrayList<Note>(_cursor.getCount());
                    // moveToNext starts before the first row, so the loop visits each row once,
                    // the first row included.
                    while(_cursor.moveToNext()) {
                        final Note _item;
                        _item = new Note();
                        if (_cursor.isNull(_cursorIndexOfNoteId)) {
                            _item.noteId = null;
                        } else {
                            _item.noteId = _cursor.getInt(_cursorIndexOfNoteId);
                        }
                        if (_cursor.isNull(_cursorIndexOfTitle)) {
                            _item.title = null;
                        } else {
                            _item.title = _cursor.getString(_cursorIndexOfTitle);
                        }
                        if (_cursor.isNull(_cursorIndexOfContent)) {
                            _item.content = null;
                        } else {
                            _item.content = _cursor.getString(_cursorIndexOfContent);
                        }
                        _item.builtIn = _cursor.getInt(_cursorIndexOfBuiltIn);
                        _item.activated = _cursor.getInt(_cursorIndexOfActivated);
                        _item.reminderDate = _cursor.getInt(_cursorIndexOfReminderDate);
                        _item.reminderHour = _cursor.getInt(_cursorIndexOfReminderHour);
                        if (_cursor.isNull(_cursorIndexOfReminderHourValue)) {
                            _item.reminderHourValue = null;
                        } else {
                            _item.reminderHourValue = _cursor.getString(_cursorIndexOfReminderHourValue);
                        }
                        if (_cursor.isNull(_cursorIndexOfReminderDateValue)) {
                            _item.reminderDateValue = null;
                        } else {
                            _item.reminderDateValue = _cursor.getString(_cursorIndexOfReminderDateValue);
                        }
                        _item.customField = _cursor.getInt(_cursorIndexOfCustomField);
                        _item.supplicationId = _cursor.getInt(_cursorIndexOfSupplicationId);
                        _item.suratId = _cursor.getInt(_cursorIndexOfSuratId);
                        _item.noteType = _cursor.getInt(_cursorIndexOfNoteType);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The statement is released only when this Callable is finalized, since every
                // rerun needs it until the LiveData is thrown away.
                _statement.release();
            }
        });
    }
}
