/*
 * Empties the audio directory off the main thread. If the activity is still alive and the deletion
 * raised no IOException, it shows a short success toast on the main thread. The activity is held
 * through a WeakReference, so a running task does not keep a closed screen in memory.
 */
package app.util;

import android.os.AsyncTask;
import android.widget.Toast;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity2;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Deletes the downloaded audio files (supplications and Quran reciters) kept in the files dir.
 */
public class ClearCacheTask extends AsyncTask<Void, Void, Boolean> {

    private WeakReference<MainActivity2> activityRef;

    public ClearCacheTask(MainActivity2 activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        MainActivity2 activity = activityRef.get();
        // If the activity has already been collected, nothing is deleted, false is returned and no
        // toast follows.
        if (activity == null) return false;
        try {
            FileUtils.clearDirectory(new File(FileUtils.getAudioDir(activity)));
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (activityRef.get() != null && result) {
            activityRef.get().showToast(activityRef.get().getString(R.string.clear_download_success), Toast.LENGTH_SHORT);
        }
    }
}
