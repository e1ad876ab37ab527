/*
 * Room entity for the juz table, placing each auto-numbered juz at a surah number and aya.
 */
package app.database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "juz")
public class Juz {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public Integer juzId;

    @ColumnInfo(name = "surat_number")
    public Integer suratNumber;

    @ColumnInfo(name = "aya")
    public Integer aya;
}
