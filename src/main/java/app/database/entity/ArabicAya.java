package app.database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One Arabic aya per row, numbered by Room when ayaId is null.
 */
@Entity(tableName = "ayas_ar")
public class ArabicAya {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public Integer ayaId;

    @ColumnInfo(name = "surat_number")
    public Integer suratNumber;

    @ColumnInfo(name = "aya")
    public String text;

    @ColumnInfo(name = "aya_number")
    public Integer ayaNumber;

    /**
     * 0 in both Java and the column default, so new rows start unmarked.
     */
    @ColumnInfo(name = "favorite", defaultValue = "0")
    public Integer favorite = 0;

    @ColumnInfo(name = "note", defaultValue = "NULL")
    public String note = null;
}
