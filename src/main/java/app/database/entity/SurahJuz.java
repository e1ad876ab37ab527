/*
 * Room entity for surats_juz, keyed by surah number and aya together, recording the juz for that
 * position and an is_new flag.
 */
package app.database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;

@Entity(tableName = "surats_juz",
        primaryKeys = {"surat_number", "aya"})
public class SurahJuz {
    @ColumnInfo(name = "surat_number")
    public int suratNumber;

    @ColumnInfo(name = "aya")
    public int aya;

    @ColumnInfo(name = "juz")
    public int juz;

    @ColumnInfo(name = "is_new")
    public int isNew;
}
