/*
 * Rebuilds notifications through AppHelper.refreshNotifications on a background thread. It then
 * shows a success toast on the main thread only if asked to and the activity still exists. The
 * activity is held weakly, so the task never keeps it alive, and each step reads the reference
 * again.
 */
package app.util;

import android.os.AsyncTask;
import android.widget.Toast;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity2;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.lang.ref.WeakReference;

/**
 * Task for rebuilding notifications after the Caliber setting is changed
 */

public class CaliberLoadTask extends AsyncTask<Void, Void, Boolean> {
    private WeakReference<MainActivity2> activityRef;
    private boolean notifyOnSuccess;

    public CaliberLoadTask(MainActivity2 activity, boolean notifyOnSuccess) {
        activityRef = new WeakReference<>(activity);
        this.notifyOnSuccess = notifyOnSuccess;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (activityRef.get() != null) {
            AppHelper.refreshNotifications(activityRef.get(), true, false, false);
            return true;
        }
        // A null result marks that the activity was gone, and onPostExecute treats that as no
        // success.
        return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The null check comes before the unboxing of result, which would otherwise throw when
        // doInBackground returned null.
        if (notifyOnSuccess && activityRef.get() != null && result != null && result) {
            activityRef.get().showToast(
                    activityRef.get().getResources().getString(
                            R.string.notifications_other_caliber_success), Toast.LENGTH_SHORT);
        }
    }
}
