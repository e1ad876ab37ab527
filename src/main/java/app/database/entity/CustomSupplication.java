/*
 * Room entity for user-created supplications in the custom_rentavia table: three text fields, an
 * audio reference, a last-update string, a favorite flag, two counters and a note. The flags and
 * counters default to 0 both on the field and in the column, so rows built in code agree with rows
 * inserted without those columns.
 */
package app.database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "custom_rentavia")
public class CustomSupplication {
    /**
     * Unique id.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public Integer supplicationId;

    @ColumnInfo(name = "text")
    public String text;

    @ColumnInfo(name = "secondaryText")
    public String secondaryText;

    @ColumnInfo(name = "tertiaryText")
    public String tertiaryText;

    @ColumnInfo(name = "last_update_date")
    public String lastUpdateDate;

    @ColumnInfo(name = "audio")
    public String audio;

    @ColumnInfo(name = "favorite", defaultValue = "0")
    public Integer favorite = 0;

    @ColumnInfo(name = "counter", defaultValue = "0")
    public Integer counter = 0;

    @ColumnInfo(name = "ref_counter", defaultValue = "0")
    public Integer refCounter = 0;

    @ColumnInfo(name = "note", defaultValue = "NULL")
    public String note = null;
}
