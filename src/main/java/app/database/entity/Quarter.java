/*
 * Room entity for the quarter table, placing each auto-numbered quarter at a surah number and aya.
 */
package app.database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@Entity(tableName = "quarter")
public class Quarter {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public Integer quarterId;

    @ColumnInfo(name = "surat_number")
    public Integer suratNumber;

    @ColumnInfo(name = "aya")
    public Integer aya;

    @Ignore
    public Integer suratTitle;

    @Ignore
    public Integer quarterTitle;
}
