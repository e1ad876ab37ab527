/*
 * Builds and stores a 29-part reading plan when the start button is tapped. The click disables the
 * button and runs SavePlanTask, which calls savePlan off the main thread to replace every stored
 * part. Its onPostExecute then calls onPlanSaved on the main thread, which records the program
 * end, stores the notify choice, clears the resume point, sets or cancels alarms and closes the
 * screen with RESULT_OK. The radio button chooses between page ranges and aya ranges.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import app.calendar.IslamicHolidays;
import app.database.entity.QuranCompletion;
import app.util.QuranDownloader;

import inc.com.youbo.invocationsquotidiennes.main.alarm.AlarmReceiver;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.lang.ref.WeakReference;

/**
 * Makes the Ramadan completion plan: 29 parts, one per day, stored in quran_completion with ids
 * 0 to 28 (the part positions). A page part holds its first and last page in the surat fields and
 * -1 in both aya fields; an aya part holds its first and last surat and aya. The plan lasts until
 * the end of Ramadan (PREF_QURAN_PROGRAM).
 */
public class QuranCompletionActivity extends AppBaseActivity {
    /**
     * Number of daily parts; the stored ids run from 0 to PARTS - 1.
     */
    private static final int PARTS = 29;
    /**
     * Page count split by the page plan, so the last page part always ends at page 604.
     */
    private static final int PAGES = 604;

    private RadioButton pagesButton;
    private CheckBox notifyBox;

    /**
     * Runs savePlan on a worker thread and then onPlanSaved on the main thread; the weak reference
     * keeps a pending task from holding the activity reachable.
     */
    private static class SavePlanTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<QuranCompletionActivity> activityRef;
        private boolean byPages;

        SavePlanTask(QuranCompletionActivity activity, boolean byPages) {
            activityRef = new WeakReference<>(activity);
            this.byPages = byPages;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // savePlan deletes and inserts rows, so it has to stay off the main thread.
            activityRef.get().savePlan(byPages);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The follow-up is skipped when the activity has been collected in the meantime.
            if (activityRef.get() != null)
                activityRef.get().onPlanSaved();
        }
    }

    /**
     * Deletes every stored part first, so a new plan fully replaces the old one, then inserts one
     * row per part; the aya split works on the running aya count over all surats.
     */
    private void savePlan(boolean byPages) {
        AppDatabase db = AppDatabase.getInstance(this);
        db.quranCompletionDao().deleteAll();
        int[] ayaCounts = getResources().getIntArray(R.array.surat_ayas_nb);
        int total = 0;
        for (int count : ayaCounts)
            total += count;
        for (int i = 0; i < PARTS; i++) {
            QuranCompletion part = new QuranCompletion();
            part.completionId = i;
            if (byPages) {
                // Integer division gives contiguous page ranges with no gap: i=0 gives 1 to 20
                // (604/29 = 20.8), i=1 gives 21 to 41 (1208/29 = 41.6), and i=28 gives 584 to 604.
                part.suratBegin = 1 + i * PAGES / PARTS;
                part.suratEnd = (i + 1) * PAGES / PARTS;
                part.ayaBegin = -1;
                part.ayaEnd = -1;
            } else {
                // Parts split the ayas evenly, counted from the first aya of the Quran.
                int[] begin = toSuratAya(ayaCounts, i * total / PARTS);
                // Each part ends one aya before the next part's first index, so parts meet without
                // overlap; for i=28 the end is total - 1, the last aya.
                int[] end = toSuratAya(ayaCounts, (i + 1) * total / PARTS - 1);
                part.suratBegin = begin[0];
                part.ayaBegin = begin[1];
                part.suratEnd = end[0];
                part.ayaEnd = end[1];
            }
            // completionId equals the part position that the readers use as partPos.
            db.quranCompletionDao().insert(part);
        }
    }

    // Surat and aya number of the aya at the given zero-based index of the whole Quran
    private static int[] toSuratAya(int[] ayaCounts, int index) {
        int surat = 0;
        // The index must be below the sum of ayaCounts or the loop runs past the array. Example:
        // with 7 ayas in surat 1, index 7 subtracts 7 to reach 0 in the second surat and returns
        // {2, 1}.
        while (index >= ayaCounts[surat]) {
            index -= ayaCounts[surat];
            surat++;
        }
        return new int[]{surat + 1, index + 1};
    }

    private void onPlanSaved() {
        // The correction is kept as a string preference, defaulting to "0".
        int hijriCorrection = Integer.parseInt(preferences.getString(getString(R.string.key_hijri_correction), "0"));
        // The plan expires after the last day of this Ramadan.
        QuranDownloader.saveProgram(preferences, false,
                IslamicHolidays.getRamadanStartOffset(hijriCorrection).getYear(), 9, 30);
        boolean notify = notifyBox.isChecked();
        // Clearing the last aya drops the resume point of any earlier plan, so reading starts from
        // the beginning.
        preferences.edit().putBoolean(getString(R.string.key_quran_completion_notify), notify)
                .putString(getString(R.string.key_quran_completion_last_aya), null).apply();
        AlarmReceiver alarmReceiver = new AlarmReceiver();
        // The stored choice decides whether countdown alarms are scheduled or the month alarms are
        // cancelled.
        if (notify)
            alarmReceiver.scheduleCountdownAlarms(this);
        else
            alarmReceiver.cancelMonthAlarms(this);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quran_completion_activity);
        setTitle(R.string.quran_completion_activity);

        pagesButton = findViewById(R.id.quran_completion_pages);
        notifyBox = findViewById(R.id.quran_completion_notify);
        // The box starts from the choice saved by the last plan.
        notifyBox.setChecked(preferences.getBoolean(getString(R.string.key_quran_completion_notify), false));
        findViewById(R.id.quran_completion_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button stops a second tap from starting another save that would
                // delete and reinsert rows while the first is running.
                v.setEnabled(false);
                new SavePlanTask(QuranCompletionActivity.this, pagesButton.isChecked()).execute();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
