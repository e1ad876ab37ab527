/*
 * Declares the Room queries for the notes table: a row count, insert and update that replace on
 * key conflict, delete, lookup of one note by id, and an id-ordered list as LiveData that
 * refreshes when the table changes.
 */
package inc.com.youbo.invocationsquotidiennes.main.roomdao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import app.database.entity.Note;

import java.util.List;

@Dao
public abstract class NoteDao {
    @Query("SELECT COUNT(id) FROM notes")
    public abstract int countNotes();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract long insertNote(Note note);

    @Delete
    public abstract void deleteNote(Note note);

    @Query("SELECT * FROM notes ORDER BY id")
    public abstract LiveData<List<Note>> getAllNotes();

    /**
     * Returns null when no note has this id.
     */
    @Query("SELECT * FROM notes WHERE id = :id LIMIT 1")
    public abstract Note getNoteById(int id);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    public abstract void updateNote(Note note);
}
