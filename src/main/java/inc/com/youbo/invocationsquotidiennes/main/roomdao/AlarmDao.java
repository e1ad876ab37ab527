package inc.com.youbo.invocationsquotidiennes.main.roomdao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import app.database.entity.Alarm;

import java.util.List;

@Dao
public abstract class AlarmDao {

    /** Returns the id of the alarm row matching the reference, type and day of week, inserting one if none exists. */
    public long getOrInsert(int alarmReference, int alarmType, int dayOfWeek) {
        // The lookup filters on id_alarm, so alarmReference is what gets matched here; alarmId is
        // the row key and stays null on insert.
        Alarm existing = findByAlarmTypeAndDay(alarmReference, alarmType, dayOfWeek);
        // A null result means no matching row; the read and the insert are two separate calls, so
        // a concurrent caller can still insert a duplicate.
        if (existing == null) {
            Alarm insertAlarm = new Alarm();
            insertAlarm.alarmType = alarmType;
            insertAlarm.alarmReference = alarmReference;
            insertAlarm.dayOfWeek = dayOfWeek;
            // The value returned is the new row id taken from the insert, not the reference.
            return insert(insertAlarm);
        }
        return existing.alarmId;
    }

    /** Returns the alarm rows stored under the given id offset by 200. */
    public List<Alarm> findAlarmsForId(int alarmId) {
        // The lookup uses id_alarm, offset by 200: passing 5 queries rows whose id_alarm is 205.
        return findByAlarmId(alarmId + 200);
    }

    // =========================================================================
    // CRUD
    // =========================================================================

    @Insert
    abstract long insert(Alarm alarm);

    /** Deletes all alarm rows with the given alarm id. */
    @Query("DELETE FROM alarms WHERE id_alarm = :alarmID")
    public abstract void deleteByAlarmId(int alarmID);

    // =========================================================================
    // Queries
    // =========================================================================

    @Query("SELECT * FROM alarms WHERE id_alarm = :alarmID AND type = :type AND day_of_week = :dayOfWeek LIMIT 1")
    public abstract Alarm findByAlarmTypeAndDay(int alarmID, int type, int dayOfWeek);

    /**
     * Matches on type alone and may return rows for any reference and day; an empty list means
     * none.
     */
    @Query("SELECT * FROM alarms WHERE type = :type")
    public abstract List<Alarm> findByType(int type);

    @Query("SELECT * FROM alarms WHERE id_alarm = :alarmID")
    abstract List<Alarm> findByAlarmId(int alarmID);
}
