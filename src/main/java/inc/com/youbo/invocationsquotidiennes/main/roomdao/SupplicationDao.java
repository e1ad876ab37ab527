/*
 * Stores user supplications that each hold a counter, and restores every counter that has a
 * reference value once a new day has begun.
 */
package inc.com.youbo.invocationsquotidiennes.main.roomdao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import app.database.entity.CustomSupplication;
import app.util.AppHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@Dao
public abstract class SupplicationDao {

    /**
     * REPLACE removes a conflicting row and inserts this one; the new row id is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract long insert(CustomSupplication supplication);

    @Delete
    public abstract void delete(CustomSupplication supplication);

    /**
     * Observable list ordered by id, emitted again when the table changes.
     */
    @Query("SELECT * FROM custom_rentavia ORDER BY id")
    public abstract LiveData<List<CustomSupplication>> getAll();

    /** Resets every counter that has a reference value back to that value and stamps the update date. */
    public void resetCounters() {
        syncCountersToRefs(AppHelper.getStartOfTodayString());
    }

    public void resetCountersIfNewDay() {
        // Formatted as yyyy-MM-dd with Locale.US so SQLite date() can read it. One stale row is
        // enough to reset every row with a reference value, including rows already updated today.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        int count = countOutdated(today);
        if (count > 0) {
            resetCounters();
        }
    }

    /** Sets the counter of the given supplication and updates its last update date. */
    public void updateCounter(int id, int counterValue) {
        setCounterAndDate(id, counterValue, AppHelper.getTodayDate());
    }

    /**
     * date() keeps only the day part of the stored value; a value it cannot parse gives NULL, so
     * that row is never counted.
     */
    @Query("SELECT COUNT(*) FROM custom_rentavia WHERE date(last_update_date) < date(:now) AND ref_counter > 0")
    abstract int countOutdated(String now);

    @Query("UPDATE custom_rentavia SET counter = ref_counter, last_update_date = :date WHERE ref_counter > 0")
    abstract void syncCountersToRefs(String date);

    /**
     * Touches only the row with this id; an unknown id updates nothing.
     */
    @Query("UPDATE custom_rentavia SET counter = :counter, last_update_date = :date WHERE id = :id")
    public abstract void setCounterAndDate(int id, int counter, String date);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    public abstract void update(CustomSupplication supplication);
}
