package app.database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "ayas_transliteration")
public class AyaTransliteration {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public Integer ayaId;

    @ColumnInfo(name = "surat_number")
    public Integer suratNumber;

    @ColumnInfo(name = "aya")
    public String text;

    /**
     * Number of the aya within its surah.
     */
    @ColumnInfo(name = "aya_number")
    public Integer ayaNumber;
}
