/*
 * Room entity for the manzils table, placing each auto-numbered manzil at a surah and aya number.
 */
package app.database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "manzils")
public class Manzil {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public Integer manzilId;

    @ColumnInfo(name = "surat_number")
    public Integer suratNumber;

    @ColumnInfo(name = "aya_number")
    public Integer ayaNumber;
}
