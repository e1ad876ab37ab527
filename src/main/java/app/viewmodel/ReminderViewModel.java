/*
 * Serves the daily progress rows as LiveData and queues both changes on a single-thread executor.
 * The changes run in submission order, and each is given the current row together with a date.
 */
package app.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.database.entity.DailyProgress;

import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.ProgressDao;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReminderViewModel extends AndroidViewModel {
    private ProgressDao reminderDao;
    private ExecutorService executor;

    public ReminderViewModel(@NonNull Application application) {
        super(application);
        AppDatabase database = AppDatabase.getInstance(application);
        reminderDao = database.progressDao();
        executor = Executors.newSingleThreadExecutor();
    }

    public LiveData<List<DailyProgress>> getReminders() {
        return reminderDao.observeAll();
    }

    public void deleteReminder(final int index, final Date date, final DailyProgress current) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Passes the index, the date and the current row to toggleCounter.
                reminderDao.toggleCounter(index, date, current);
            }
        });
    }

    public void saveReminder(final boolean flag, final Date date, final DailyProgress current) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Passes the flag, the date and the current row to toggleStatus.
                reminderDao.toggleStatus(flag, date, current);
            }
        });
    }
}
