/*
 * Implements SupplicationDao against the custom_rentavia table by binding CustomSupplication
 * fields to prepared SQL and mapping cursor rows back into new objects. Whole-entity writes go
 * through three adapters (insert-or-replace, delete by id, update-or-replace). Three shared
 * statements are also built in the constructor: one deletes by id, one resets counters and one
 * sets a single counter. Reads either return a LiveData that re-queries when the table is
 * invalidated, or run on the caller's thread, as the outdated-row count does. The counter methods
 * work on two columns: counter, which is overwritten directly, and ref_counter, which
 * syncCountersToRefs copies back into counter.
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

import app.database.entity.CustomSupplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO for the custom_rentavia table. Every write runs inside its own transaction, and
 * each write first asserts it is not inside a suspending transaction.
 */
public final class SupplicationDaoImpl extends SupplicationDao {
    /**
     * Every adapter and statement is bound to this database, which also supplies the transaction
     * calls and the invalidation tracker used below.
     */
    private final RoomDatabase database;

    /**
     * Binds all ten columns of an entity, in the order of the INSERT column list, to write a full
     * row.
     */
    private final EntityInsertionAdapter<CustomSupplication> insertAdapter;

    /**
     * Deletes by id alone; the other fields of the passed entity play no part.
     */
    private final EntityDeletionOrUpdateAdapter<CustomSupplication> deleteAdapter;

    /**
     * Rewrites every column of the row whose id matches the entity's id.
     */
    private final EntityDeletionOrUpdateAdapter<CustomSupplication> updateAdapter;

    /**
     * Shared statements hand out one reusable compiled statement through acquire(), and each
     * caller must release() it afterwards so later calls can reuse it.
     */
    private final SharedSQLiteStatement deleteByIdStatement;

    /**
     * Copies ref_counter into counter for every row with a positive ref_counter and stamps the
     * bound date.
     */
    private final SharedSQLiteStatement resetCountersStatement;

    /**
     * Sets counter and last_update_date on the single row chosen by id.
     */
    private final SharedSQLiteStatement updateCounterStatement;

    /**
     * Builds every adapter and shared statement once, so each call reuses them instead of
     * rebuilding the SQL.
     */
    public SupplicationDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<CustomSupplication>(database) {
            @Override
            public String createQuery() {
                // OR REPLACE makes SQLite delete any row that clashes on a uniqueness constraint,
                // such as the same id, before inserting, so insert also serves as an overwrite.
                return "INSERT OR REPLACE INTO `custom_rentavia` (`id`,`favorite`,`text`,`secondaryText`,`tertiaryText`,`counter`,`ref_counter`,`last_update_date`,`audio`,`note`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CustomSupplication value) {
                // Each nullable field binds SQL NULL instead of a value, keeping placeholders 1 to
                // 10 aligned with the column list above.
                if (value.supplicationId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.supplicationId);
                }

                if (value.favorite == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, value.favorite);
                }

                if (value.text == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.text);
                }

                if (value.secondaryText == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.secondaryText);
                }

                if (value.tertiaryText == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.tertiaryText);
                }

                if (value.counter == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, value.counter);
                }

                if (value.refCounter == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, value.refCounter);
                }

                if (value.lastUpdateDate == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.lastUpdateDate);
                }

                if (value.audio == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.audio);
                }

                if (value.note == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.note);
                }
            }
        };
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<CustomSupplication>(database) {
            @Override
            public String createQuery() {
                // With a null id the condition id = NULL is never true, so nothing is deleted.
                return "DELETE FROM `custom_rentavia` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CustomSupplication value) {
                if (value.supplicationId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.supplicationId);
                }
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<CustomSupplication>(database) {
            @Override
            public String createQuery() {
                // The id is both set and matched, so binding the same value twice leaves the key
                // unchanged. OR REPLACE removes any other row that the new values would clash with
                // on a uniqueness constraint.
                return "UPDATE OR REPLACE `custom_rentavia` SET `id` = ?,`favorite` = ?,`text` = ?,`secondaryText` = ?,`tertiaryText` = ?,`counter` = ?,`ref_counter` = ?,`last_update_date` = ?,`audio` = ?,`note` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CustomSupplication value) {
                if (value.supplicationId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.supplicationId);
                }

                if (value.favorite == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, value.favorite);
                }

                if (value.text == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.text);
                }

                if (value.secondaryText == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.secondaryText);
                }

                if (value.tertiaryText == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.tertiaryText);
                }

                if (value.counter == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, value.counter);
                }

                if (value.refCounter == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, value.refCounter);
                }

                if (value.lastUpdateDate == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.lastUpdateDate);
                }

                if (value.audio == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.audio);
                }

                if (value.note == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.note);
                }

                // Placeholder 11 is the WHERE id; a null id matches no row, so the update changes
                // nothing.
                if (value.supplicationId == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindLong(11, value.supplicationId);
                }
            }
        };
        this.deleteByIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM custom_rentavia WHERE id = ?";
            }
        };
        this.resetCountersStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Rows whose ref_counter is 0, negative or NULL are skipped. For example, counter
                // 4 with ref_counter 33 becomes counter 33, and last_update_date takes the bound
                // value.
                return "UPDATE custom_rentavia SET counter = ref_counter, last_update_date = ? WHERE ref_counter > 0";
            }
        };
        this.updateCounterStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Placeholders are counter, date and id in that order, matching the binds in
                // setCounterAndDate.
                return "UPDATE custom_rentavia SET counter = ?, last_update_date = ? WHERE id = ?";
            }
        };
    }

    @Override
    public long insert(CustomSupplication supplication) {
        // If insertAndReturnId throws, setTransactionSuccessful is never reached, so
        // endTransaction in finally rolls the insert back.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // The returned value is the SQLite rowid of the inserted row.
            long _result = insertAdapter.insertAndReturnId(supplication);
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void delete(CustomSupplication supplication) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // handle binds the id and runs the DELETE. The affected-row count it returns is
            // dropped, so deleting a missing id is silent.
            deleteAdapter.handle(supplication);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public LiveData<List<CustomSupplication>> getAll() {
        final String _sql = "SELECT * FROM custom_rentavia ORDER BY id";
        // The pooled query, which has no placeholders, stays held for as long as the Callable
        // below lives, because the LiveData re-runs it on each invalidation.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The LiveData re-runs the query whenever custom_rentavia is invalidated. The query
        // runs on Room's background executor, not on the caller's thread.
        return database.getInvalidationTracker().createLiveData(new String[]{"custom_rentavia"}, false, new Callable<List<CustomSupplication>>() {
            @Override
            public List<CustomSupplication> call() throws Exception {
                // The cursor is read directly rather than copied, and closing it in finally frees
                // it even if mapping throws.
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    // Column positions are resolved by name once per run; a missing column throws
                    // rather than reading the wrong index.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
                    final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
                    final int _cursorIndexOfSecondaryText = CursorUtil.getColumnIndexOrThrow(_cursor, "secondaryText");
                    final int _cursorIndexOfTertiaryText = CursorUtil.getColumnIndexOrThrow(_cursor, "tertiaryText");
                    final int _cursorIndexOfCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "counter");
                    final int _cursorIndexOfRefCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "ref_counter");
                    final int _cursorIndexOfLastUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_update_date");
                    final int _cursorIndexOfAudio = CursorUtil.getColumnIndexOrThrow(_cursor, "audio");
                    final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
                    // The list is presized to the row count, and an empty table yields an empty
                    // list, not null.
                    final List<CustomSupplication> _result = new ArrayList<CustomSupplication>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final CustomSupplication _item;
                        Integer _tmpSupplicationId;
                        // The isNull checks keep a SQL NULL as a Java null in the entity instead
                        // of passing it through getInt or getString.
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _tmpSupplicationId = null;
                        } else {
                            _tmpSupplicationId = _cursor.getInt(_cursorIndexOfId);
                        }
                        Integer _tmpFavorite;
                        if (_cursor.isNull(_cursorIndexOfFavorite)) {
                            _tmpFavorite = null;
                        } else {
                            _tmpFavorite = _cursor.getInt(_cursorIndexOfFavorite);
                        }
                        String _tmpText;
                        if (_cursor.isNull(_cursorIndexOfText)) {
                            _tmpText = null;
                        } else {
                            _tmpText = _cursor.getString(_cursorIndexOfText);
                        }
                        String _tmpSecondaryText;
                        if (_cursor.isNull(_cursorIndexOfSecondaryText)) {
                            _tmpSecondaryText = null;
                        } else {
                            _tmpSecondaryText = _cursor.getString(_cursorIndexOfSecondaryText);
                        }
                        String _tmpTertiaryText;
                        if (_cursor.isNull(_cursorIndexOfTertiaryText)) {
                            _tmpTertiaryText = null;
                        } else {
                            _tmpTertiaryText = _cursor.getString(_cursorIndexOfTertiaryText);
                        }
                        Integer _tmpCounter;
                        if (_cursor.isNull(_cursorIndexOfCounter)) {
                            _tmpCounter = null;
                        } else {
                            _tmpCounter = _cursor.getInt(_cursorIndexOfCounter);
                        }
                        Integer _tmpRefCounter;
                        if (_cursor.isNull(_cursorIndexOfRefCounter)) {
                            _tmpRefCounter = null;
                        } else {
                            _tmpRefCounter = _cursor.getInt(_cursorIndexOfRefCounter);
                        }
                        String _tmpLastUpdateDate;
                        if (_cursor.isNull(_cursorIndexOfLastUpdateDate)) {
                            _tmpLastUpdateDate = null;
                        } else {
                            _tmpLastUpdateDate = _cursor.getString(_cursorIndexOfLastUpdateDate);
                        }
                        String _tmpAudio;
                        if (_cursor.isNull(_cursorIndexOfAudio)) {
                            _tmpAudio = null;
                        } else {
                            _tmpAudio = _cursor.getString(_cursorIndexOfAudio);
                        }
                        String _tmpNote;
                        if (_cursor.isNull(_cursorIndexOfNote)) {
                            _tmpNote = null;
                        } else {
                            _tmpNote = _cursor.getString(_cursorIndexOfNote);
                        }
                        // Fields are assigned after construction, so CustomSupplication needs a
                        // no-argument constructor and fields this class can reach.
                        _item = new CustomSupplication();
                        _item.supplicationId = _tmpSupplicationId;
                        _item.favorite = _tmpFavorite;
                        _item.text = _tmpText;
                        _item.secondaryText = _tmpSecondaryText;
                        _item.tertiaryText = _tmpTertiaryText;
                        _item.counter = _tmpCounter;
                        _item.refCounter = _tmpRefCounter;
                        _item.lastUpdateDate = _tmpLastUpdateDate;
                        _item.audio = _tmpAudio;
                        _item.note = _tmpNote;
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The pooled query goes back to the pool only when the Callable is finalized,
                // which happens once nothing still references the LiveData.
                _statement.release();
            }
        });
    }

    @Override
    int countOutdated(String todayDate) {
        // date() reduces both sides to a calendar day, so rows updated earlier on the same day are
        // not counted. A last_update_date that date() cannot parse gives NULL and is left out, as
        // are rows whose ref_counter is 0 or NULL.
        final String _sql = "SELECT COUNT(*) FROM custom_rentavia WHERE date(last_update_date) < date(?) AND ref_counter > 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // A null todayDate binds NULL, which makes date(?) NULL, so every comparison fails and the
        // count is 0.
        if (todayDate == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, todayDate);
        }
        // Unlike getAll, this query runs on the caller's thread and outside any transaction.
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _result;
            // COUNT(*) always returns one row; falling back to 0 only covers an empty cursor.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            // The cursor is closed first, and only then is the pooled query released for reuse.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Resets every row with a positive ref_counter whatever its last_update_date, so it also
     * touches rows that countOutdated would not count.
     */
    @Override
    void syncCountersToRefs(String todayDate) {
        database.assertNotSuspendingTransaction();
        // The statement is bound before the transaction starts, and release in finally gives the
        // shared statement back even if the update throws.
        final SupportSQLiteStatement _stmt = resetCountersStatement.acquire();
        int _argIndex = 1;
        if (todayDate == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, todayDate);
        }
        database.beginTransaction();
        try {
            // The affected-row count is discarded, so a table with no matching rows passes
            // silently.
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            resetCountersStatement.release(_stmt);
        }
    }

    @Override
    public void update(CustomSupplication supplication) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            updateAdapter.handle(supplication);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Overwrites counter and date for the row with this id; an id with no row changes nothing and
     * raises no error, and a null date stores NULL.
     */
    @Override
    public void setCounterAndDate(int id, int counter, String date) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = updateCounterStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, counter);
        _argIndex = 2;
        if (date == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, date);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateCounterStatement.release(_stmt);
        }
    }

    /**
     * The returned list is immutable, so adding to it throws UnsupportedOperationException.
     */
    public static List<Class<?>> emptyClassList() {
        return Collections.emptyList();
    }
}
