/*
 * Reads Quran data, juz lists and ayas, as LiveData and writes aya updates through a single-thread
 * executor. Only tagExists queries directly on the calling thread.
 */
package app.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.database.entity.ArabicAya;
import app.database.entity.Juz;

import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.QuranDao;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TagViewModel extends AndroidViewModel {
    private QuranDao tagDao;
    private ExecutorService executor;

    public TagViewModel(@NonNull Application application) {
        super(application);
        AppDatabase database = AppDatabase.getInstance(application);
        tagDao = database.quranDao();
        executor = Executors.newSingleThreadExecutor();
    }

    public LiveData<List<Juz>> getTags() {
        return tagDao.getJuzLive();
    }

    public LiveData<List<ArabicAya>> getEvents() {
        // Returns the ayas that are favorites or have notes.
        return tagDao.getFavoritesOrNotedLive();
    }

    public LiveData<List<ArabicAya>> getEventsOfYear(int idx) {
        // idx is handed to getAyasOfSuratLive as the surat to list.
        return tagDao.getAyasOfSuratLive(idx);
    }

    public boolean tagExists(String tag) {
        // Unlike updateEvent, this blocks the calling thread until hasTransliteration returns.
        return tagDao.hasTransliteration(tag);
    }

    public void updateEvent(final ArabicAya event) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Writes the whole aya object as given.
                tagDao.updateAya(event);
            }
        });
    }
}
