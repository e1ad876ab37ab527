/*
 * Serves supplication entries as LiveData and queues count and favorite updates on a single-thread
 * executor, so the updates run one after another off the calling thread. It keeps one DAO for
 * supplication entries and another for progress values.
 */
package app.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.database.entity.SupplicationEntry;

import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.ProgressDao;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.SupplicationDao2;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DayViewModel extends AndroidViewModel {
    private SupplicationDao2 dayDao;
    private ProgressDao reminderDao;

    private LiveData<List<SupplicationEntry>> allDays = null;
    private LiveData<List<SupplicationEntry>> daysForYear = null;

    private ExecutorService executor;

    public DayViewModel(@NonNull Application application) {
        super(application);
        AppDatabase database = AppDatabase.getInstance(application);
        dayDao = database.supplicationDao2();
        reminderDao = database.progressDao();
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * The query is created on the first call and the same LiveData is returned afterwards.
     */
    public LiveData<List<SupplicationEntry>> getAllDays() {
        if (allDays == null) {
            allDays = dayDao.getFavorites();
        }
        return allDays;
    }

    public LiveData<List<SupplicationEntry>> getDaysForYear(int year) {
        // Built once from the year given on the first call, and then reused.
        if (daysForYear == null) {
            daysForYear = dayDao.getAllByType(year);
        }
        return daysForYear;
    }

    /**
     * Resets the counts last updated before today; no row is deleted.
     */
    public void resetOutdatedCounts() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                dayDao.resetOutdatedCounts();
            }
        });
    }

    public void deleteDay(int idx) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                dayDao.resetCountsForType(idx);
            }
        });
    }

    public void updateDay(final int index, final int year, final int num) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The arguments go to recordCount in the order index, year, num.
                dayDao.recordCount(index, year, num);
            }
        });
    }

    public void setDayState(final SupplicationEntry day, final int type) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Passes the entry's id and its current type, together with the new type value.
                dayDao.updateFavorite(day.supplicationId, day.type, type);
            }
        });
    }

    public void insertDay(final int type, final String date) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The count is read and the progress value is written in the same task, so no
                // other write queued by this view model can run between the two.
                int num = dayDao.countUpdatedOnDate(type, date);
                reminderDao.updateValue(num, type, date);
            }
        });
    }
}
