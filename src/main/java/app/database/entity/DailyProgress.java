/*
 * Room entity for the progress table, one row per day keyed by its date string, with an int for
 * fasting, for fajr through isha, and for morning, evening and night. Every value starts at 0. The
 * key defaults to an empty string to satisfy the non-null primary key, so a second row inserted
 * without a date would clash on that key.
 */
package app.database.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "progress")
public class DailyProgress {
    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "date")
    public String date = "";

    @ColumnInfo(name = "fasted", defaultValue = "0")
    public int    fasted  = 0;

    @ColumnInfo(name = "fajr", defaultValue = "0")
    public int    fajr    = 0;

    @ColumnInfo(name = "duhr", defaultValue = "0")
    public int    duhr    = 0;

    @ColumnInfo(name = "asr", defaultValue = "0")
    public int    asr     = 0;

    @ColumnInfo(name = "maghrib", defaultValue = "0")
    public int    maghrib = 0;

    @ColumnInfo(name = "isha", defaultValue = "0")
    public int    isha    = 0;

    @ColumnInfo(name = "morning", defaultValue = "0")
    public int    morning = 0;

    @ColumnInfo(name = "evening", defaultValue = "0")
    public int    evening = 0;

    @ColumnInfo(name = "night", defaultValue = "0")
    public int    night = 0;
}
