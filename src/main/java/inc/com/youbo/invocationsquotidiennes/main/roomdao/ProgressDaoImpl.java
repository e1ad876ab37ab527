/*
 * Stores and reads rows of the `progress` table, one DailyProgress per row, through the Room
 * database handle given to the constructor. Writes go through a single insertion adapter that
 * binds a DailyProgress to an INSERT OR REPLACE statement inside a transaction. getByDate maps at
 * most one matching row. observeAll wraps an ordered query in LiveData that Room reruns when its
 * invalidation tracker reports a change to `progress`. Both read paths find each column by name,
 * so the mapping does not depend on the column order that SELECT * returns.
 */
package inc.com.youbo.invocationsquotidiennes.main.roomdao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.database.entity.DailyProgress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room implementation of ProgressDao
 */
public final class ProgressDaoImpl extends ProgressDao {
    /**
     * Shared by every method: it supplies the transactions, the cursors and the invalidation
     * tracker behind observeAll.
     */
    private final RoomDatabase database;

    /**
     * Built once here and reused by each insert call, so the INSERT statement is compiled once
     * rather than on every write.
     */
    private final EntityInsertionAdapter<DailyProgress> insertionAdapter;

    public ProgressDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<DailyProgress>(database) {
            @Override
            public String createQuery() {
                // On a key conflict the existing row is replaced instead of the insert failing, so
                // writing a progress object for an existing key overwrites all ten columns. The
                // ten placeholders are filled by bind in this same column order.
                return "INSERT OR REPLACE INTO `progress` (`date`,`fasted`,`fajr`,`duhr`,`asr`,`maghrib`,`isha`,`morning`,`evening`,`night`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DailyProgress value) {
                // Only date is checked for null and bound as SQL NULL. The nine counters after it
                // go to placeholders 2 to 10 as integers, and that order must match the column
                // list in createQuery.
                if (value.date == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.date);
                }
                stmt.bindLong(2, value.fasted);
                stmt.bindLong(3, value.fajr);
                stmt.bindLong(4, value.duhr);
                stmt.bindLong(5, value.asr);
                stmt.bindLong(6, value.maghrib);
                stmt.bindLong(7, value.isha);
                stmt.bindLong(8, value.morning);
                stmt.bindLong(9, value.evening);
                stmt.bindLong(10, value.night);
            }
        };
    }

    @Override
    void insert(DailyProgress progress) {
        // Room's guard against running this blocking call from inside a suspending transaction. It
        // comes before beginTransaction so a misuse fails before any write starts.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();

        try {
            this.insertionAdapter.insert(progress);
            this.database.setTransactionSuccessful();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached. If the adapter
            // throws, the insert is rolled back and the exception still propagates.
            this.database.endTransaction();
        }

    }

    @Override
    DailyProgress getByDate(String date) {
        // The query has one argument slot for the date. A null date is bound as NULL, and `date =
        // NULL` is never true in SQL, so a null argument always yields a null result.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM progress WHERE date = ? LIMIT 1", 1);
        if (date == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, date);
        }
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            // Each lookup throws if the column is missing, so a renamed column fails here rather
            // than being read silently as the wrong field.
            int cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(cursor, "date");
            int cursorIndexOfFasted = CursorUtil.getColumnIndexOrThrow(cursor, "fasted");
            int cursorIndexOfFajr = CursorUtil.getColumnIndexOrThrow(cursor, "fajr");
            int cursorIndexOfDuhr = CursorUtil.getColumnIndexOrThrow(cursor, "duhr");
            int cursorIndexOfAsr = CursorUtil.getColumnIndexOrThrow(cursor, "asr");
            int cursorIndexOfMaghrib = CursorUtil.getColumnIndexOrThrow(cursor, "maghrib");
            int cursorIndexOfIsha = CursorUtil.getColumnIndexOrThrow(cursor, "isha");
            int cursorIndexOfMorning = CursorUtil.getColumnIndexOrThrow(cursor, "morning");
            int cursorIndexOfEvening = CursorUtil.getColumnIndexOrThrow(cursor, "evening");
            int cursorIndexOfNight = CursorUtil.getColumnIndexOrThrow(cursor, "night");
            // Stays null when no row matches the date; callers must handle a null return.
            DailyProgress progress = null;
            if (cursor.moveToFirst()) {
                progress = new DailyProgress();
                if (cursor.isNull(cursorIndexOfDate)) {
                    progress.date = null;
                } else {
                    progress.date = cursor.getString(cursorIndexOfDate);
                }
                progress.fasted = cursor.getInt(cursorIndexOfFasted);
                progress.fajr = cursor.getInt(cursorIndexOfFajr);
                progress.duhr = cursor.getInt(cursorIndexOfDuhr);
                progress.asr = cursor.getInt(cursorIndexOfAsr);
                progress.maghrib = cursor.getInt(cursorIndexOfMaghrib);
                progress.isha = cursor.getInt(cursorIndexOfIsha);
                progress.morning = cursor.getInt(cursorIndexOfMorning);
                progress.evening = cursor.getInt(cursorIndexOfEvening);
                progress.night = cursor.getInt(cursorIndexOfNight);
            }
            return progress;
        } finally {
            // Closing the cursor and returning the query to Room's pool run in finally, so both
            // happen even if mapping a row throws.
            cursor.close();
            query.release();
        }
    }

    @Override
    public LiveData<List<DailyProgress>> observeAll() {
        // Acquired once and shared by every rerun of call below, which is why call never releases
        // it.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM progress ORDER BY date", 0);
        return this.database.getInvalidationTracker()
                .createLiveData(new String[]{"progress"}, false, new Callable<List<DailyProgress>>() {
            @Override
            protected void finalize() {
                // The pooled query is handed back only when this Callable is garbage collected,
                // because any later rerun may still need it.
                query.release();
            }

            @Override
            public List<DailyProgress> call() {
                Cursor cursor = DBUtil.query(ProgressDaoImpl.this.database, query, false, null);

                try {
                    int cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(cursor, "date");
                    int cursorIndexOfFasted = CursorUtil.getColumnIndexOrThrow(cursor, "fasted");
                    int cursorIndexOfFajr = CursorUtil.getColumnIndexOrThrow(cursor, "fajr");
                    int cursorIndexOfDuhr = CursorUtil.getColumnIndexOrThrow(cursor, "duhr");
                    int cursorIndexOfAsr = CursorUtil.getColumnIndexOrThrow(cursor, "asr");
                    int cursorIndexOfMaghrib = CursorUtil.getColumnIndexOrThrow(cursor, "maghrib");
                    int cursorIndexOfIsha = CursorUtil.getColumnIndexOrThrow(cursor, "isha");
                    int cursorIndexOfMorning = CursorUtil.getColumnIndexOrThrow(cursor, "morning");
                    int cursorIndexOfEvening = CursorUtil.getColumnIndexOrThrow(cursor, "evening");
                    int cursorIndexOfNight = CursorUtil.getColumnIndexOrThrow(cursor, "night");
                    // Presized to the row count. moveToNext starts before the first row, so the
                    // loop visits each row once, and an empty table yields an empty list rather
                    // than null.
                    List<DailyProgress> progressList = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        DailyProgress progress = new DailyProgress();
                        if (cursor.isNull(cursorIndexOfDate)) {
                            progress.date = null;
                        } else {
                            progress.date = cursor.getString(cursorIndexOfDate);
                        }
                        progress.fasted = cursor.getInt(cursorIndexOfFasted);
                        progress.fajr = cursor.getInt(cursorIndexOfFajr);
                        progress.duhr = cursor.getInt(cursorIndexOfDuhr);
                        progress.asr = cursor.getInt(cursorIndexOfAsr);
                        progress.maghrib = cursor.getInt(cursorIndexOfMaghrib);
                        progress.isha = cursor.getInt(cursorIndexOfIsha);
                        progress.morning = cursor.getInt(cursorIndexOfMorning);
                        progress.evening = cursor.getInt(cursorIndexOfEvening);
                        progress.night = cursor.getInt(cursorIndexOfNight);
                        progressList.add(progress);
                    }
                    return progressList;
                } finally {
                    // Only the cursor is closed here; the query must survive for the next
                    // invalidation.
                    cursor.close();
                }
            }
        });
    }

    /**
     * Returns an empty list: no field of DailyProgress needs a type converter.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
