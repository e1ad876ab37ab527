/*
 * Room entity for the surats table. Each auto-numbered surah carries the id of its first aya, its
 * aya count, its order and its rukus count.
 */
package app.database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "surats")
public class Surah {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public Integer suratId;

    // Id of the surah's first aya
    @ColumnInfo(name = "first_aya_id")
    public Integer firstAyaId;

    @ColumnInfo(name = "aya_count")
    public Integer ayaCount;

    @ColumnInfo(name = "surat_order")
    public Integer suratOrder;

    @ColumnInfo(name = "rukus")
    public Integer rukus;
}
