/*
 * Exposes the stored notes as LiveData and runs every write on one single-thread executor, so
 * writes happen one at a time, in the order they were submitted, off the calling thread. Note that
 * alarmDao holds the NoteDao and scheduleDao holds the AlarmDao. Toggling a note rebuilds its
 * schedule rows and system alarms, and removing it cancels them before the note is deleted.
 */
package app.viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.database.entity.Alarm;
import app.database.entity.Note;
import app.settings.PrayerTime;
import app.settings.RepeatSchedule;

import inc.com.youbo.invocationsquotidiennes.main.alarm.AlarmReceiver;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.AlarmDao;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.NoteDao;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlarmViewModel extends AndroidViewModel {
    private NoteDao alarmDao;
    private AlarmDao scheduleDao;
    private ExecutorService executor;

    public AlarmViewModel(@NonNull Application application) {
        super(application);
        AppDatabase database = AppDatabase.getInstance(application);
        alarmDao = database.noteDao();
        scheduleDao = database.alarmDao();
        executor = Executors.newSingleThreadExecutor();
    }

    public LiveData<List<Note>> getAlarms() {
        return alarmDao.getAllNotes();
    }

    public void deleteAlarm(final Note alarm) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                alarmDao.insertNote(alarm);
            }
        });
    }

    /**
     * Runs on the executor thread. For each Alarm row stored for the note, it cancels the system
     * alarm by alarmId and then deletes the row by alarmReference.
     */
    private void cancelSchedules(Note toDeck, AlarmReceiver alarmReceiver, Context ctx) {
        List<Alarm> schedules = scheduleDao.findAlarmsForId(toDeck.noteId);
        for (Alarm schedule : schedules) {
            alarmReceiver.cancelAlarm(ctx, schedule.alarmId,
                    toDeck.noteId);
            scheduleDao.deleteByAlarmId(schedule.alarmReference);
        }
    }

    private void scheduleAlarm(Note toDeck, AlarmReceiver alarmReceiver, Context ctx) {
        // For example, noteId 5 gives 205, which is the first key handed to getOrInsert for every
        // day of the schedule.
        int alarmIdPrefix = toDeck.noteId + 200;
        // reminderDate selects the RepeatSchedule that supplies both the repeat interval and the
        // days to schedule.
        RepeatSchedule schedule = RepeatSchedule.fromId(toDeck.reminderDate);
        long interval = schedule.getIntervalMillis();

        String storedTime = PrayerTime.fromId(
                toDeck.reminderHour).getTime();
        // Falls back to the note's own stored time when the chosen PrayerTime has no time.
        if (storedTime == null) {
            storedTime = toDeck.reminderHourValue;
        }
        int[] days = schedule.getDays();
        // Schedules one recurring event per day. Each uses the row id from getOrInsert, narrowed
        // from long to int, as its request id.
        for (int day : days) {
            int uniqueReference = (int) scheduleDao.getOrInsert(alarmIdPrefix,
                    1, day);
            alarmReceiver.scheduleRecurringEvent(ctx, uniqueReference,
                    toDeck.noteId, interval, day, storedTime,
                    toDeck.reminderDateValue);
        }
    }

    public void removeAlarm(final Note toDeck, final AlarmReceiver alarmReceiver,
                            final Context ctx) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Cancelling comes first because it looks up the Alarm rows by the note's id, and
                // deleting the note follows.
                cancelSchedules(toDeck, alarmReceiver, ctx);
                alarmDao.deleteNote(toDeck);
            }
        });
    }

    public void toggleAlarm(final Note toDeck, final AlarmReceiver alarmReceiver, final Context ctx,
                            final boolean hasRepeats) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // activated == 1 means on: the old alarms are cancelled first, so an edited repeat
                // keeps only its new days. When off, cancelling happens only when the caller says
                // repeats exist; the note is saved in both cases.
                if (toDeck.activated == 1) {
                    cancelSchedules(toDeck, alarmReceiver, ctx);
                    scheduleAlarm(toDeck, alarmReceiver, ctx);
                } else if (hasRepeats) {
                    cancelSchedules(toDeck, alarmReceiver, ctx);
                }
                alarmDao.updateNote(toDeck);
            }
        });
    }
}
