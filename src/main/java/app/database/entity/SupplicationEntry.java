/*
 * Room entity for the supplication table. Its key is the pair of id and type, so one id can appear
 * under several types. Each row holds a number, a reference number, a last-update string, a
 * favorite flag defaulting to 0, and an optional note.
 */
package app.database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;

@Entity(tableName = "supplication",
        primaryKeys = {"id", "type"})
public class SupplicationEntry {
    @ColumnInfo(name = "id")
    public int supplicationId;

    @ColumnInfo(name = "type")
    public int type;

    @ColumnInfo(name = "number")
    public int number;

    @ColumnInfo(name = "ref_number")
    public int refNumber;

    @ColumnInfo(name = "last_update_date")
    public String lastUpdateDate;

    @ColumnInfo(name = "favorite", defaultValue = "0")
    public int favorite = 0;

    @ColumnInfo(name = "note", defaultValue = "NULL")
    public String note = null;
}
