/*
 * Room entity for ayas_translations, where one aya id can have a row per language. Because
 * language is part of the composite key, it is non-null and defaults to empty.
 */
package app.database.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

@Entity(tableName = "ayas_translations",
        primaryKeys = {"id", "language"})
public class AyaTranslation {
    @ColumnInfo(name = "id")
    public int    ayaId;

    @ColumnInfo(name = "surat_number")
    public int    suratNumber;

    @ColumnInfo(name = "number")
    public int    translationNumber;

    @ColumnInfo(name = "aya")
    public String text;

    @ColumnInfo(name = "language")
    @NonNull
    public String language = "";
}
