package app.database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Room entity mapping each supplication type id, which the caller supplies, to its default
 * supplication.
 */
@Entity(tableName = "supplication_type")
public class SupplicationType {
    @PrimaryKey
    @ColumnInfo(name = "id")
    public Integer typeId;

    @ColumnInfo(name = "default_supplication")
    public Integer defaultSupplication;
}
