/*
 * Keeps the local Quran databases in step with the server from a background job. On the first run,
 * when PREF_QURAN_DOWNLOADED is unset, it downloads the base databases and records only the Arabic
 * version. Later runs compare remote versions with stored ones and re-fetch only the outdated
 * Arabic base and the outdated translations already in the local database. Versions are saved only
 * when every download succeeds, so after a failed run they stay outdated and are retried next
 * time.
 */
package inc.com.youbo.invocationsquotidiennes.main.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.preference.PreferenceManager;

import app.util.QuranDownloader;

import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Downloads the Quran databases the first time, afterwards updates the outdated ones.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class UpdateDBJob extends JobService
{
  @Override
  public boolean onStartJob(JobParameters params)
  {
    new UpdateDbTask(this, params).execute();
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params)
  {
    // False means a stopped job is not rescheduled.
    return false;
  }

  private static class UpdateDbTask extends AsyncTask<Void, Void, Boolean>
  {
    private WeakReference<UpdateDBJob> jobRef;
    private JobParameters params;

    UpdateDbTask(UpdateDBJob job, JobParameters params)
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
        String server = jobRef.get().getString(R.string.server_host);
        boolean quranImported = pref.getBoolean("PREF_QURAN_DOWNLOADED", false);

        if (quranImported == false)
        {
          Boolean downloadSuccess = QuranDownloader.downloadBaseDatabases(jobRef.get(), server);
          if (Boolean.TRUE.equals(downloadSuccess))
          {
            Map<String, Integer> databases = QuranDownloader.fetchRemoteVersions(jobRef.get());
            // The flag is set once the base download succeeds, whatever fetchRemoteVersions
            // returned.
            pref.edit().putBoolean("PREF_QURAN_DOWNLOADED", true).apply();
            QuranDownloader.saveArabicVersion(pref, databases);
          }
        }
        else // Check for updates of the databases already downloaded by the user
        {
          Map<String, Integer> databases = QuranDownloader.fetchRemoteVersions(jobRef.get());
          List<String> outdated = QuranDownloader.getOutdatedDbs(pref, databases);

          if (outdated.size() > 0)
          {
            String[] languageKeys = jobRef.get().getResources().getStringArray(R.array.languages_quran_keys);

            List<String> downloadedTranslations = new ArrayList<>();
            // Index 0 of languages_quran_keys is skipped; only keys from index 1 onward are
            // checked as translations.
            for (int index = 1; index < languageKeys.length; index++)
            {
              String trans = languageKeys[index];
              if (AppDatabase.getInstance(jobRef.get()).quranDao().hasTranslation(trans))
                downloadedTranslations.add(trans);
            }

            // Starts true, so a run where only translations are outdated succeeds unless an import
            // fails. For example, if the Arabic download returns false, the translation imports
            // still run but the result stays false and no versions are saved.
            Boolean downloadSuccess = true;

            if (outdated.contains("arabic"))
              downloadSuccess = QuranDownloader.downloadBaseDatabases(jobRef.get(), server);

            for (String language : downloadedTranslations)
              if (outdated.contains(language))
              {
                Boolean importSuccess = QuranDownloader.importTranslation(jobRef.get(), server, language);
                downloadSuccess = downloadSuccess != null && downloadSuccess && Boolean.TRUE.equals(importSuccess);
              }

            if (Boolean.TRUE.equals(downloadSuccess))
            {
              pref.edit().putBoolean("PREF_QURAN_DOWNLOADED", true).apply();
              QuranDownloader.saveAllVersions(pref, databases);
            }
          }
        }

        // True is returned whenever the job is still reachable, even after a failed download, so
        // jobFinished is still called and the job is not rescheduled.
        return true;
      }
      else return null;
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
