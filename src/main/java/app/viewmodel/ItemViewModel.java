/*
 * Gives the custom supplication list as LiveData and sends each insert, update, delete and counter
 * change to a single-thread executor. These calls return at once, and their effects run in
 * submission order off the calling thread.
 */
package app.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.database.entity.CustomSupplication;

import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.SupplicationDao;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ItemViewModel extends AndroidViewModel {
    private SupplicationDao itemDao;
    private ExecutorService executor;

    public ItemViewModel(@NonNull Application application) {
        super(application);
        AppDatabase database = AppDatabase.getInstance(application);
        itemDao = database.supplicationDao();
        executor = Executors.newSingleThreadExecutor();
    }

    public LiveData<List<CustomSupplication>> getItems() {
        // Nothing is cached here, so each call returns whatever getAll yields.
        return itemDao.getAll();
    }

    public void insertItem(final CustomSupplication item) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                itemDao.insert(item);
            }
        });
    }

    public void updateItem(final CustomSupplication item) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                itemDao.update(item);
            }
        });
    }

    public void deleteItem(final CustomSupplication item) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                itemDao.delete(item);
            }
        });
    }

    public void reorderItems(final int from, final int to) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // from and to are passed unchanged; updateCounter decides how the rows move.
                itemDao.updateCounter(from, to);
            }
        });
    }

    /**
     * Resets every counter to its reference value; no row is deleted.
     */
    public void resetCounters() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                itemDao.resetCounters();
            }
        });
    }

    public void clearCompleted() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The DAO method decides whether a new day has begun, so this call may change
                // nothing.
                itemDao.resetCountersIfNewDay();
            }
        });
    }
}
