package app.database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A scheduled alarm row.
 */
@Entity(tableName = "alarms")
public class Alarm {
    /**
     * Alarm unique key, not to be confused with the alarm reference (id_alarm)
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public Integer alarmId;

    /**
     * The referenced item; its kind depends on the alarm type.
     */
    @ColumnInfo(name = "id_alarm")
    public Integer alarmReference;

    /**
     * Decides how alarmReference is read.
     */
    @ColumnInfo(name = "type")
    public Integer alarmType;

    /**
     * -1 is both the column default and the Java default, so rows inserted either way agree.
     */
    @ColumnInfo(name = "day_of_week", defaultValue = "-1")
    public Integer dayOfWeek = -1;
}
