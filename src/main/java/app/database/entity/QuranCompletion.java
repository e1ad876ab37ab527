/*
 * Room entity for quran_completion rows, each a span from a begin surah and aya to an end surah
 * and aya, with a read flag defaulting to 0 and a Ramadan flag defaulting to 1.
 */
package app.database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "quran_completion")
public class QuranCompletion {
    @PrimaryKey
    @ColumnInfo(name = "id")
    public Integer completionId;

    @ColumnInfo(name = "surat_begin")
    public Integer suratBegin;

    @ColumnInfo(name = "surat_end")
    public Integer suratEnd;

    @ColumnInfo(name = "aya_begin")
    public Integer ayaBegin;

    @ColumnInfo(name = "aya_end")
    public Integer ayaEnd;

    @ColumnInfo(name = "is_read", defaultValue = "0")
    public Integer isRead = 0;

    @ColumnInfo(name = "is_ramadan", defaultValue = "1")
    public Integer isRamadan = 1;
}
