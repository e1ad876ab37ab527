/*
 * Room entity for the tajweed table, keyed by an id the caller supplies and holding two md5
 * strings, both defaulting to NULL.
 */
package app.database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "tajweed")
public class Tajweed {
    @PrimaryKey
    @ColumnInfo(name = "id")
    public Integer tajweedId;

    @ColumnInfo(name = "md5", defaultValue = "NULL")
    public String md5;

    @ColumnInfo(name = "md5_2", defaultValue = "NULL")
    public String md52;
}
