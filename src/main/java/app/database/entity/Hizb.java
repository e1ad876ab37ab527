/*
 * Room entity for the hizbs table, placing each auto-numbered hizb at a surah and aya number.
 */
package app.database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "hizbs")
public class Hizb {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public Integer hizbId;

    @ColumnInfo(name = "surat_number")
    public Integer suratNumber;

    @ColumnInfo(name = "aya_number")
    public Integer ayaNumber;
}
