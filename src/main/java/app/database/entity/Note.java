/*
 * Room entity for the notes table. It holds a title and content, a reminder date and hour kept
 * both as ints and as optional strings, built-in and activated flags, a custom field, and links to
 * a supplication and a surah. The two links default to -1 and the type to 7, both on the field and
 * in the column.
 */
package app.database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "notes")
public class Note {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public Integer noteId;

    @ColumnInfo(name = "title")
    public String title;

    @ColumnInfo(name = "content")
    public String content;

    /**
     * A primitive int, so Room makes the column NOT NULL, and a new Note holds 0 here until it is
     * set.
     */
    @ColumnInfo(name = "reminder_date")
    public int reminderDate;

    @ColumnInfo(name = "reminder_hour")
    public int reminderHour;

    @ColumnInfo(name = "is_built_in", defaultValue = "0")
    public int builtIn = 0;

    @ColumnInfo(name = "is_activated", defaultValue = "0")
    public int activated = 0;

    @ColumnInfo(name = "reminder_hour_value", defaultValue = "NULL")
    public String reminderHourValue = null;

    @ColumnInfo(name = "reminder_date_value", defaultValue = "NULL")
    public String reminderDateValue = null;

    @ColumnInfo(name = "custom_field", defaultValue = "0")
    public int customField = 0;

    @ColumnInfo(name = "supplication", defaultValue = "-1")
    public int supplicationId = -1;

    @ColumnInfo(name = "surat", defaultValue = "-1")
    public int suratId = -1;

    @ColumnInfo(name = "type", defaultValue = "7")
    public int noteType = 7;
}
