/*
 * Empties the audio cache directory off the main thread and shows a short success toast when that
 * works. The activity is reached only through a weak reference, so each step checks that it is
 * still alive before using it.
 */
package app.util;

import android.os.AsyncTask;
import android.widget.Toast;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity2;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class CacheClearTask extends AsyncTask<Void, Void, Boolean> {

    private WeakReference<MainActivity2> activityRef = null;

    public CacheClearTask(MainActivity2 activity) {
        setActivity(activity);
    }

    private void setActivity(MainActivity2 activity) {
        activityRef = new WeakReference<MainActivity2>(activity);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (activityRef.get() != null) {
            try {
                FileUtils.clearDirectory(FileUtils.getAudioCacheDir(activityRef.get()));
            } catch (IOException e) {
                return false;
            }
            return true;
        }
        // Null, not false, means the activity was collected before the work began; true and false
        // report whether clearing the directory threw.
        return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (activityRef.get() != null && result) {
            activityRef.get().showToast(activityRef.get().getResources().getString(R.string.clear_cache_success), Toast.LENGTH_SHORT);
        }
    }
}
