/*
 * Declares the Room operations on `quran_completion`: list all rows by ascending id, insert or
 * replace one row, flag one id as read, clear the table, and fetch the lowest-id row still unread.
 */
package inc.com.youbo.invocationsquotidiennes.main.roomdao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import app.database.entity.QuranCompletion;

import java.util.List;

/**
 * Database accessor for Quran completion table
 */
@Dao
public interface QuranCompletionDao {
    @Query("SELECT * FROM quran_completion ORDER BY id ASC")
    List<QuranCompletion> getAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(QuranCompletion quranCompletion);

    @Query("UPDATE quran_completion SET is_read = '1' WHERE id = :id")
    void markAsRead(int id);

    @Query("DELETE FROM quran_completion")
    void deleteAll();

    /**
     * Returns null when no row has is_read equal to '0'. Rows whose is_read is NULL never match.
     */
    @Query("SELECT * FROM quran_completion WHERE is_read = '0' ORDER BY id ASC LIMIT 1")
    QuranCompletion getFirstUnread();
}
