/*
 * Room entity for the sajdas table, placing each auto-numbered sajda at a surah and aya number and
 * tagging it with a sajda type.
 */
package app.database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "sajdas")
public class Sajda {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public Integer sajdaId;

    @ColumnInfo(name = "surat_number")
    public Integer suratNumber;

    @ColumnInfo(name = "aya_number")
    public Integer ayaNumber;

    @ColumnInfo(name = "type_sajda")
    public Integer sajdaType;
}
