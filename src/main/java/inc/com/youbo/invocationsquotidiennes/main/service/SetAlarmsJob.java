/*
 * Re-registers the app's notifications from a background job, but only once the "INIT_RENTAVIA"
 * and "INIT_NOTES" preference flags have both been cleared. onStartJob hands the work to an
 * AsyncTask that holds the job weakly, and onPostExecute reports completion through jobFinished.
 */
package inc.com.youbo.invocationsquotidiennes.main.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.preference.PreferenceManager;

import app.util.AppHelper;

import java.lang.ref.WeakReference;

/**
 * Sets the alarms again once the rentavia and the notes have been initialized.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class SetAlarmsJob extends JobService
{
  @Override
  public boolean onStartJob(JobParameters params)
  {
    new SetAlarmsTask(this, params).execute();
    // True tells the scheduler that work continues on the task's thread, so jobFinished must be
    // called later.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params)
  {
    // True asks the scheduler to reschedule the job if it is stopped early.
    return true;
  }

  private static class SetAlarmsTask extends AsyncTask<Void, Void, Boolean>
  {
    private WeakReference<SetAlarmsJob> jobRef;
    private JobParameters params;

    SetAlarmsTask(SetAlarmsJob job, JobParameters params)
    {
      jobRef = new WeakReference<>(job);
      this.params = params;
    }

    @Override
    protected Boolean doInBackground(Void... args)
    {
      if (jobRef.get() != null)
      {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(jobRef.get());
        boolean firstLaunchIntention = pref.getBoolean("INIT_RENTAVIA", true);
        boolean firstLaunchOfVerSetNotes = pref.getBoolean("INIT_NOTES", true);

        // Both flags default to true, so a missing key blocks the refresh; an exception from
        // refreshNotifications is swallowed and the task still returns true.
        if (firstLaunchIntention == false && firstLaunchOfVerSetNotes == false)
        {
          try
          {
            AppHelper.refreshNotifications(jobRef.get(), true, false, true);
          }catch (Exception ignored){}
        }
      }
      else return null;

      return true;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
      if (success != null && success)
      {
        if (jobRef.get() != null)
          jobRef.get().jobFinished(params, false);
      }
    }
  }
}
