package inc.com.youbo.invocationsquotidiennes.main.roomdao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import app.database.entity.SupplicationEntry;
import app.util.AppHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Database accessor for Supplication table
 */
@Dao
public abstract class SupplicationDao2 {

    @Query("SELECT * FROM supplication WHERE type = :type")
    public abstract LiveData<List<SupplicationEntry>> getAllByType(int type);

    @Query("SELECT * FROM supplication WHERE favorite = 1 ORDER BY type")
    public abstract LiveData<List<SupplicationEntry>> getFavorites();

    /**
     * @param date String from DateTime type of the date you're looking for
     * @return int
     */
    @Query("SELECT count(id) FROM supplication WHERE date(last_update_date) = date(:date) AND ref_number > 0 AND number = 0 AND type = :type")
    public abstract int countUpdatedOnDate(int type, String date);

    @Query("SELECT COUNT(id) FROM supplication WHERE type = :type")
    public abstract int countByType(int type);

    /**
     * Counts all rentavia that haven't been updated on this day AND which actually have a refNumber > 0
     * @param now String DATE format
     * @return int
     */
    @Query("SELECT COUNT(*) FROM supplication WHERE date(last_update_date) < date(:now) AND ref_number > 0")
    abstract int countOutdated(String now);

    @Query("UPDATE supplication SET note = :note WHERE id = :id AND type = :type")
    public abstract void updateNote(int id, int type, String note);

    @Query("SELECT * FROM supplication WHERE id = :id AND type = :type LIMIT 1")
    public abstract SupplicationEntry getByIdAndType(int id, int type);

    @Query("SELECT * FROM supplication WHERE type = :type ORDER BY RANDOM() LIMIT 1")
    public abstract SupplicationEntry getRandomByType(int type);

    /**
     * IGNORE means an insert that conflicts with an existing row is dropped silently.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract void insertSupplication(SupplicationEntry supplication);

    @Update(onConflict = OnConflictStrategy.IGNORE)
    abstract void updateSupplication(SupplicationEntry supplication);

    /**
     * Only rows with a positive reference number are reset; the rest keep their current number and
     * date.
     */
    @Query("UPDATE supplication SET number = ref_number, last_update_date = :date WHERE ref_number > 0")
    abstract void resetAllCounts(String date);

    @Query("UPDATE supplication SET number = ref_number, last_update_date = :updateDate WHERE ref_number > 0 AND type = :type")
    abstract void resetNumbersByType(int type, String updateDate);

    @Query("UPDATE supplication SET number = :number, last_update_date = :date WHERE id = :id AND type = :type")
    abstract void updateNumberAndDate(int number, long id, int type, String date);

    @Query("UPDATE supplication SET favorite = :favorite WHERE id = :id AND type = :type")
    public abstract void updateFavorite(int id, long type, int favorite);

    /**
     * Read then write without a transaction, so two concurrent calls can both see no row and both
     * insert; the second is ignored.
     */
    public void upsertSupplication(int supplicationId, int type, int refNumber, String date) {
        SupplicationEntry entry = getByIdAndType(supplicationId, type);
        if (entry == null) {
            entry = new SupplicationEntry();
            entry.supplicationId = supplicationId;
            entry.type = type;
            entry.refNumber = refNumber;
            // A new or refreshed entry starts with number equal to refNumber, the same state a
            // reset produces.
            entry.number = refNumber;
            entry.lastUpdateDate = date;
            insertSupplication(entry);
        } else {
            entry.refNumber = refNumber;
            entry.number = refNumber;
            entry.lastUpdateDate = date;
            updateSupplication(entry);
        }
    }

    /**
     * Resets all counts to their reference numbers if any of them was last updated before today
     */
    public void resetOutdatedCounts() {
        // Formats today as, for example, 2024-03-05, which date() in countOutdated compares day by
        // day.
        String dateFormat = "yyyy-MM-dd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.US);
        String date = simpleDateFormat.format(new Date());
        // Reset happens only if at least one row is stale, and then all rows with a reference
        // number reset together, not just the stale ones.
        if (countOutdated(date) > 0) {
            resetAllCounts(AppHelper.getStartOfTodayString());
        }
    }

    /**
     * Resets the counts of the given type to their reference numbers
     * @param type int The type of supplication to reset (time of day)
     */
    public void resetCountsForType(int type) {
        resetNumbersByType(type, AppHelper.getStartOfTodayString());
    }

    /**
     * Sets the count of a supplication and stamps it with today's date
     * @param num int
     * @param supplicationId long The id of the supplication
     * @param type int The kind of supplication
     */
    public void recordCount(int num, long supplicationId, int type) {
        // The number is stored as given, with no check against refNumber or zero.
        updateNumberAndDate(
            num,
            supplicationId,
            type,
            AppHelper.getTodayDate());
    }
}
