/*
 * Supplies shared activity behaviour for the app's screens. On creation it migrates old
 * preferences and then starts one of two background jobs. A DatabaseInitTask seeds built-in
 * supplication records and notes, can download the Quran databases, and schedules reminders. On
 * some launches a QuranDownloadTask instead refreshes outdated Quran databases. Both tasks hold
 * the activity through a weak reference and report back on the UI thread by updating and then
 * dismissing loadingDialog, while the dialogs kept in fields are hidden in onPause and shown again
 * in onResume. A banner ad uses the stored town coordinates as an optional location and is retried
 * on a timer, and an InterstitialAdManager set up in onCreate is consulted on resume and on back
 * press.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import app.ayah.model.AyaLocation;
import app.ayah.model.AyaRange;
import app.audio.player.AudioPlayer;
import app.database.entity.Note;
import app.database.entity.SupplicationType;
import app.settings.AppThemeOption;
import app.settings.PrayerTime;
import app.settings.RepeatSchedule;
import app.settings.SupplicationCategory;
import app.util.AdsUtils;
import app.util.AppHelper;
import app.util.InterstitialAdManager;
import app.util.LocaleManager;
import app.util.PrayerUtils;
import app.util.QuranDownloader;

import inc.com.youbo.invocationsquotidiennes.main.alarm.AlarmReceiver;
import inc.com.youbo.invocationsquotidiennes.main.app.App;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.NoteDao;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.SupplicationDao2;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.SupplicationTypeDao;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

@SuppressLint("Registered")
public class MainActivity2 extends AppCompatActivity {
    /**
     * Posts adRefreshTask on the thread that creates the activity; onStart posts it, onStop
     * removes it, and a failed first ad load reposts it with a delay.
     */
    private final Handler handler = new Handler();
    /**
     * Wraps refreshAd in one Runnable instance so the same object can be both posted and removed
     * from handler.
     */
    private final Runnable adRefreshTask = new AdRefreshRunnable();
    /**
     * Set in onCreate from the application context; showAd, scheduleReload, cancelReload and
     * release all rely on onCreate having run.
     */
    private InterstitialAdManager quranManager;
    /**
     * Holds the spinner dialog built by showIndeterminateProgress; onPause hides it and onResume
     * shows it again, unless its dismiss listener has already cleared the field.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Holds the dialog built by showDeterminateProgress, which both background tasks fill through
     * updateProgress and close through dismissLoadingDialog.
     */
    private ProgressDialog loadingDialog = null;
    private AlertDialog messageDialog = null;
    private AdView adView;
    /**
     * True after a load failure and false after a success; refreshAd reloads only while it is
     * true, and pauseAd and resumeAd use it to choose between pause, resume or a fresh request.
     */
    private boolean adLoaded = false;
    private RelativeLayout adFallbackView;
    /**
     * Set by the first successful load; once it is true, failures no longer switch to the fallback
     * view or schedule a retry, and onStart stops posting refreshes.
     */
    private boolean adLoadedOnce = false;
    /**
     * The dialog registered through setAlertDialog, shown again in onResume after onPause hid it.
     */
    private AlertDialog dialog = null;
    private boolean downloadPending = false;
    private boolean initPending = false;
    /**
     * When true, applyTheme applies the no-action-bar variant of the chosen theme.
     */
    boolean useCustomTheme = false;
    /**
     * The running DatabaseInitTask, kept so onDestroy can cancel it; the task clears this field
     * itself when it finishes.
     */
    private DatabaseInitTask loadTask = null;
    String defaultLanguage;
    Integer statusBarColor = null;
    SharedPreferences preferences;
    /**
     * Built in onCreate from the stored town coordinates and attached to every ad request; stays
     * null when no coordinates are stored.
     */
    private Location position = null;
    String supplicationLanguage;
    /**
     * Inflated once in onCreate and reused by applyCheckBox for each dialog; checkBox is the box
     * inside it that saveAlertPreference reads.
     */
    View checkBoxView;
    CheckBox checkBox;

    /**
     * Refreshes the Quran databases whose stored versions are behind the remote ones, publishing
     * progress as step and total pairs; every path returns null, so onPostExecute only closes the
     * dialog and clears the task field.
     */
    static class QuranDownloadTask extends AsyncTask<Void, Integer, Boolean> {
        private WeakReference<MainActivity2> activityRef = null;
        private String title;
        private String message;

        QuranDownloadTask(MainActivity2 activity, String title, String message) {
            setActivity(activity);
            this.title = title;
            this.message = message;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A task cancelled before it starts does no network work.
            if (isCancelled()) {
                return null;
            }
            if (activityRef.get() != null) {
                MainActivity2 activity = activityRef.get();
                // The remote versions are read once; the same map decides which databases are
                // outdated and is saved after a fully successful run.
                Map<String, Integer> remoteVersions = QuranDownloader.fetchRemoteVersions(activity);
                List<String> outdated = null;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

                outdated = QuranDownloader.getOutdatedDbs(prefs, remoteVersions);

                String server = activity.getString(R.string.server_host);
                // When every database is current nothing is published, so no dialog appears.
                if (outdated.size() > 0) {
                    String[] langCodes = activity.getResources().getStringArray(R.array.languages_quran_keys);
                    List<String> downloadLanguages = new ArrayList<>();
                    // Index 0 of the language keys is skipped, and of the rest only languages that
                    // already have a stored translation are queued, so this refreshes installed
                    // translations and adds no new ones.
                    for (int i = 1; i < langCodes.length; i++) {
                        String lang = langCodes[i];
                        if (!AppDatabase.getInstance(activityRef.get()).quranDao().hasTranslation(lang))
                            continue;
                        downloadLanguages.add(lang);
                    }

                    // The total counts 2 for the start, 2 for the Arabic step and 1 per language,
                    // leaving one step that the final jump to total covers. With 3 languages the
                    // total is 8 and progress runs 0, 2, 4, 5, 6, 7, 8, shown as 0, 25, 50, 62,
                    // 75, 87 and 100 percent.
                    int total = 5 + downloadLanguages.size();
                    // Progress 0 makes onProgressUpdate open the determinate dialog before any
                    // percentage is set.
                    publishProgress(new Integer[]{0, total});
                    int progress = 2;

                    publishProgress(new Integer[]{progress, total});

                    Boolean allSuccess = true;
                    // A null result from the base download is kept as null, which later fails the
                    // Boolean.TRUE check just as false does.
                    if (outdated.contains("arabic"))
                        allSuccess = QuranDownloader.downloadBaseDatabases(activity, server);

                    progress += 2;

                    publishProgress(new Integer[]{progress, total});

                    Boolean success;
                    // Every queued language advances progress, but only outdated ones are
                    // imported; one failed or null import makes allSuccess false for the rest of
                    // the run.
                    for (String lang : downloadLanguages) {
                        if (outdated.contains(lang)) {
                            success = QuranDownloader.importTranslation(activity, server, lang);
                            allSuccess = allSuccess != null && allSuccess && Boolean.TRUE.equals(success);
                        }
                        progress++;
                        publishProgress(new Integer[]{progress, total});
                    }

                    // Versions are saved only when every download succeeded, so after a partial
                    // failure the same databases are found outdated again next time.
                    if (Boolean.TRUE.equals(allSuccess)) {
                        prefs.edit().putBoolean("PREF_QURAN_DOWNLOADED", true).apply();
                        QuranDownloader.saveAllVersions(prefs, remoteVersions);
                    }
                    // Jumps to total so the dialog always ends at 100 percent.
                    progress = total;
                    publishProgress(new Integer[]{progress, total});

                }
            }
            return null;
        }

        /**
         * Held weakly so a running task does not keep a destroyed activity alive; each use checks
         * get() for null again.
         */
        void setActivity(MainActivity2 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Skipped when the weak reference has been cleared.
            if (activityRef.get() != null) {
                activityRef.get().dismissLoadingDialog();
                activityRef.get().clearLoadTask();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... params) {
            int progress = params[0];
            int total = params[1];
            // Integer division truncates, so 5 of 8 steps shows 62. The total is at least 5, so it
            // is never zero.
            int percent = progress * 100 / total;
            if (activityRef.get() != null) {
                // The first update, with progress 0, creates the non-cancelable determinate dialog
                // that this task's later updates fill.
                if (progress == 0)
                    activityRef.get().showBlockingProgress(title, message, false);
                activityRef.get().updateProgress(percent);
            }
        }

    }

    /**
     * Seeds built-in rentavia and notes, optionally fetches the Quran base databases, and
     * then schedules the reminders. Each step clears its own preference flag, so a cancelled run
     * redoes only the unfinished steps.
     */
    static class DatabaseInitTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Flags taken from the preferences in onCreate; each one decides both whether its step
         * runs and how much it adds to the progress maximum.
         */
        private boolean initRentavia;
        private boolean initNotes;
        private WeakReference<MainActivity2> activityRef = null;
        private boolean downloadQuran;

        DatabaseInitTask(MainActivity2 activity, boolean initSuppList,
                         boolean initNoteList, boolean downloadQuran) {
            setActivity(activity);
            initRentavia = initSuppList;
            initNotes = initNoteList;
            this.downloadQuran  = downloadQuran;
        }

        /**
         * Inserts one built-in note with a fixed id, so each seeding run writes the same ids. The
         * title and content are resource entry names rather than resolved text, and the reminder
         * fields take a RepeatSchedule id and a PrayerTime id.
         */
        private void addNotification(NoteDao dao, int id,
                                     String noteTitle, String noteContent, int reminderDate,
                                     int reminderTime, int surahIndex) {

            Note note = new Note();
            note.noteId = id;
            note.builtIn = 1;
            note.title = noteTitle;
            note.content = noteContent;
            note.reminderDate = reminderDate;
            note.reminderHour = reminderTime;
            // Note is not attached to a Supplication.
            note.supplicationId = -1;
            note.suratId = surahIndex;
            note.noteType = 6;
            dao.insertNote(note);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A task cancelled before it starts seeds nothing and schedules no reminders.
            if (isCancelled())
                return null;
            if (activityRef.get() != null) {
                MainActivity2 activity = activityRef.get();
                SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(activity);
                    SupplicationTypeDao pDao =
                            AppDatabase.getInstance(activity).supplicationTypeDao();
                    SupplicationDao2 aDao =
                            AppDatabase.getInstance(activity).supplicationDao2();
                    NoteDao nDao = AppDatabase.getInstance(activity).noteDao();
                SupplicationCategory[] category = SupplicationCategory.getSelectableCategories();
                // The maximum weighs one step per category, 2 for the notes and 10 for the Quran
                // download. With 5 categories and every flag set, max is 17 and the dialog shows
                // 29 percent after the categories, 41 after the notes, 82 after the base download
                // and 100 at the end. With every flag false nothing is published, so no division
                // by zero occurs.
                int max = 0;
                if (initRentavia)
                    max += category.length;
                if (initNotes)
                    max += 2;
                if (downloadQuran)
                    max += 10;
                int progress = 0;
                Resources res = activity.getResources();
                if (initRentavia) {
                    for (SupplicationCategory s : category) {
                        // Cancellation is checked once per category, so a cancelled run stops
                        // between categories with INIT_RENTAVIA still set and seeds from the start
                        // on the next launch.
                        if (isCancelled())
                            return null;
                        int count = s.getItems().length;
                        for (int i = 0; i < count; ++i) {
                            // Each item takes its id from the category and gets a SupplicationType
                            // row marked as default.
                            int index =
                                    s.getItemId(i);
                            AyaLocation aya = s.getItems()[i];
                            // Add the new supplication.
                            SupplicationType sup = new SupplicationType();
                            sup.typeId = index;
                            sup.defaultSupplication = 1;
                            pDao.insertSupplicationType(sup);
                            // Add supplication items.
                            TypedArray textArray =
                                    res.obtainTypedArray(aya.getAya());
                            if (aya instanceof AyaRange) {
                                TypedArray nbArray =
                                        res.obtainTypedArray(((AyaRange) aya).getAyaEnd());
                                for (int j = 0; j < textArray.length(); ++j) {
                                    aDao.upsertSupplication(j, index,
                                            nbArray.getInteger(j, 0), "2000-01-01");
                                }
                                // Typed arrays must be recycled after use, which is done here and
                                // again after the outer array.
                                nbArray.recycle();
                            } else {
                                for (int j = 0; j < textArray.length(); ++j) {
                                    aDao.upsertSupplication(j, index, 0, "2000-01-01");
                                }
                            }
                            textArray.recycle();
                        }
                        progress++;
                        publishProgress(new Integer[]{progress, max});
                    }
                    // commit writes synchronously, and the flag is cleared only after every
                    // category has been seeded.
                    prefs.edit().putBoolean("INIT_RENTAVIA", false).commit();
                }

                if (isCancelled())
                    return null;

                if (initNotes) {
                    // Two notes with ids 0 and 1: one repeats every Friday in the afternoon, the
                    // other every day in the evening.
                    addNotification(nDao, 0,
                            res.getResourceEntryName(R.string.notes_title_1),
                            res.getResourceEntryName(R.string.notes_content_1),
                            RepeatSchedule.EVERY_FRIDAY.getId(),
                            PrayerTime.AFTERNOON.getId(), 18);
                    addNotification(nDao, 1,
                            res.getResourceEntryName(R.string.notes_title_2),
                            res.getResourceEntryName(R.string.notes_content_2),
                            RepeatSchedule.EVERY_DAY.getId(),
                            PrayerTime.EVENING.getId(), 67);
                    // The flag is cleared before progress is published, so a cancel after this
                    // point does not repeat the notes.
                    prefs.edit().putBoolean("INIT_NOTES", false).commit();
                    progress += 2;
                    publishProgress(new Integer[]{progress, max});
                }
                if (isCancelled())
                    return null;
                if (downloadQuran) {
                    // The base download counts as 7 of the 10 Quran steps and the version
                    // bookkeeping as the other 3.
                    Boolean success = QuranDownloader.downloadBaseDatabases(
                            activity, res.getString(R.string.server_host));
                    progress += 7;
                    publishProgress(new Integer[]{progress, max});
                    // A cancel here leaves PREF_QURAN_DOWNLOADED unset, so the next launch tries
                    // the download again.
                    if (isCancelled())
                        return null;
                    // On failure the flag stays unset and the next launch retries; on success only
                    // the Arabic version is recorded, through saveArabicVersion.
                    if (Boolean.TRUE.equals(success)) {
                        Map<String, Integer> versions = QuranDownloader.fetchRemoteVersions(activity);
                        prefs.edit().putBoolean("PREF_QURAN_DOWNLOADED", true).commit();
                        QuranDownloader.saveArabicVersion(prefs, versions);
                    }
                    progress += 3;
                    publishProgress(new Integer[]{progress, max});
                }
                if (isCancelled())
                    return null;
                // Reminders are scheduled on every run that gets this far, whichever seeding flags
                // were set. Each preference check defaults to true, so a missing key counts as
                // enabled.
                AlarmReceiver alarmReceiver = new AlarmReceiver();
                if (prefs.getBoolean(res.getString(R.string.key_notification_thank_checkbox), true))
                    alarmReceiver.scheduleRandomReminder(activity, false);

                if (prefs.getBoolean(res.getString(R.string.key_notification_salat_checkbox), true)) {
                    alarmReceiver.scheduleWeeklyReminder(activity, false);
                }

                for (Map.Entry<SupplicationCategory, Integer> entry : SupplicationCategory.getCategoryMap().entrySet()) {
                    SupplicationCategory c = entry.getKey();
                    // Item 0 of each mapped category must be an AyaRange or null for this cast to
                    // succeed; its getPageEnd names the preference key that switches that
                    // category's daily reminder.
                    AyaRange aya = (AyaRange) c.getItem(0);
                    if (aya != null && prefs.getBoolean(res.getString(aya.getPageEnd()), true))
                        alarmReceiver.scheduleDailyPrayer(activity, c, false);
                }
                // Only this path returns true; early exits return null, and onPostExecute treats
                // both the same way.
                return true;
            }
            return null;
        }

        void setActivity(MainActivity2 activity) {
            activityRef = new WeakReference<MainActivity2>(activity);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (activityRef.get() != null) {
                activityRef.get().dismissLoadingDialog();
                activityRef.get().clearLoadTask();
            }
        }

        /**
         * Converts step counts to a percentage with integer division; onCreate opened the dialog
         * before execute, so there is no creation step here.
         */
        @Override
        protected void onProgressUpdate(Integer... params) {
            int progress = params[0], max = params[1];
            progress = progress * 100 / max;
            if (activityRef.get() != null) {
                activityRef.get().updateProgress(progress);
            }
        }
    }

    /**
     * The shared checkbox view may still belong to an earlier dialog, and Android refuses to add a
     * view that already has a parent, so it is detached first. It is also unchecked so each dialog
     * starts unticked.
     */
    public void applyCheckBox(AlertDialog.Builder builder) {
        if (checkBoxView.getParent() != null)
            ((ViewGroup) checkBoxView.getParent()).removeView(checkBoxView);
        checkBox.setChecked(false);
        builder.setView(checkBoxView);
    }

    /**
     * Checks only the spinner progressDialog, not loadingDialog.
     */
    public boolean isProgressShowing() {
        if (progressDialog != null && progressDialog.isShowing())
            return true;
        return false;
    }

    private void dismissMessageDialog() {
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }

    /**
     * cancel(true) interrupts the worker, and DatabaseInitTask stops at its next isCancelled
     * check. The field is cleared whether or not the task was running.
     */
    private void cancelLoadTask() {
        if (loadTask != null) {
            if (loadTask.getStatus() == AsyncTask.Status.RUNNING)
                loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * A one-time upgrade to version 2: text sizes stored as strings become ints, and rentavia
     * are set to be seeded again.
     */
    private void migratePreferences() {
        // A missing key reads as version 1, so the migration runs once and the same commit stores
        // version 2.
        int oldVersion = preferences.getInt("OLD_DB_VERSION", 1);
        if (oldVersion < 2) {
            Resources res = getResources();
            SharedPreferences.Editor editor = preferences.edit();
            // Font sizes
            String intFontSize = preferences.getString(
                    res.getString(R.string.key_quran_text_size), "0");
            editor.putInt(res.getString(R.string.key_quran_text_size_int),
                    Integer.parseInt(intFontSize));
            String fontSize = preferences.getString(
                    res.getString(R.string.key_widget_text_size),
                    res.getString(R.string.normal_widget_size_value));
            // For example, a stored 14 against values 12, 14, 16 becomes index 1, and a value not
            // in the array becomes 0.
            int[] values =
                    res.getIntArray(R.array.text_widget_sizes_values_keys);
            editor.putInt(
                    res.getString(R.string.key_widget_text_size_int),
                    findIndex(Integer.parseInt(fontSize), values));
            fontSize = preferences.getString(
                    res.getString(R.string.key_supplication_size),
                    res.getString(R.string.normal_text_size_value));
            values = res.getIntArray(R.array.text_sizes_values_keys);
            editor.putInt(
                    res.getString(R.string.key_supplication_size_int),
                    findIndex(Integer.parseInt(fontSize), values));
            fontSize = preferences.getString(res.getString(
                    R.string.key_supplication_translation_size),
                    res.getString(R.string.small_translation_size_value));
            values = res.getIntArray(
                    R.array.text_translation_sizes_values_keys);
            editor.putInt(
                    res.getString(R.string.key_supplication_translation_size_int),
                    findIndex(Integer.parseInt(fontSize), values));
            // Must run before onCreate reads INIT_RENTAVIA so that the reseed happens in this
            // same launch.
            editor.putBoolean("INIT_RENTAVIA", true);
            editor.putInt("OLD_DB_VERSION", 2);
            editor.commit();
        }
    }


    /**
     * Calls the framework's back handling directly, skipping this class's onBackPressed so
     * quranManager is not asked again; any exception it throws is swallowed.
     */
    private void callSuperBackPressed() {
        try {
            super.onBackPressed();
        } catch (Exception e) {
            // Cannot complete the process.
        }
    }

    /**
     * Unless fromResume is true there is a 1 in 2 chance of returning early, so onResume, which
     * passes false, hands the request to quranManager on about half of resumes.
     */
    void maybeShowDownloadDialog(boolean fromResume) {
        if (!fromResume) {
            Random rand = new Random();
            int value = rand.nextInt(2);
            if (value == 1)
                return;
        }
        quranManager.showAd(this, false);
    }

    /**
     * A location is attached only when onCreate parsed stored town coordinates.
     */
    private void loadAdRequest() {
        AdRequest.Builder builder =
                AdsUtils.newBuilder();
        if (position != null) {
            builder.setLocation(position);
        }
        AdRequest adRequest = builder.build();
        adView.loadAd(adRequest);
    }

        private void notifyAdRefresh() {
        }
    /**
     * Reloads only after a failed load, and only when this screen has an ad view.
     */
    private void refreshAd() {
        if (!adLoaded || adView == null)
            return;
        loadAdRequest();
        notifyAdRefresh();
    }

    /**
     * Swaps the banner for the fallback view; used when starting the first load throws.
     */
    private void showAdFallback() {
        adFallbackView.setVisibility(View.VISIBLE);
        adView.setVisibility(View.GONE);
    }

    private class AdRefreshRunnable implements Runnable {
        @Override
        public void run() {
            refreshAd();
        }
    }

    /**
     * When quranManager.showAd reports true, the back press is not passed on. The callback given
     * to quranManager.setup in onCreate runs callSuperBackPressed.
     */
    @Override
    public void onBackPressed() {
        if (!shouldShowUpdateDialog())
            super.onBackPressed();
    }

    /**
     * Has to run before the content view is inflated, which is why setContentView calls it first.
     * An empty or missing theme name is replaced by the default and saved, and a name
     * AppThemeOption cannot resolve leaves both the theme and the status bar untouched.
     */
    void applyTheme() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        Resources res = getResources();
        // First, try to retrieve the theme from its name.
        String theme = prefs.getString(
                    res.getString(R.string.key_themes_screen), null);
        if (TextUtils.isEmpty(theme)) {
            theme = res.getString(R.string.value_default_theme);
            prefs.edit().putString(
                    res.getString(R.string.key_themes_screen), theme).apply();
        }
        AppThemeOption themeOption = AppThemeOption.fromName(theme, res);
        if (themeOption != null) {
            if (useCustomTheme)
                setThemeFor(themeOption);
            else setTheme(themeOption.getThemeRes());
            // The status bar color is read from the theme just set, so this follows setTheme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                applyStatusBarColor();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void applyStatusBarColor() {
        Resources.Theme theme = getTheme();
        // primaryDarkColor is the status bar color. It is only
        // available to lollipop and up.
        TypedValue typedValue = new TypedValue();
        // With resolveRefs set to true the attribute is followed through references, so data holds
        // the final color, which is also kept in statusBarColor.
        theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimaryDark, typedValue, true);
        statusBarColor = typedValue.data;
        this.getWindow().setStatusBarColor(statusBarColor);
    }

    void setThemeFor(AppThemeOption themeOption) {
        setTheme(themeOption.getNoActionBarThemeRes());
    }

    /**
     * Skipped when the current theme has no support action bar.
     */
    void configureActionBarElevation() {
        float elevation = getResources().getDimension(R.dimen.action_bar_elevation);
        if (getSupportActionBar() != null)
            getSupportActionBar().setElevation(elevation);
    }

    /**
     * Both background tasks call this from onPostExecute; clearing the field stops updateProgress
     * and onResume from touching a finished dialog.
     */
    void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    void releaseQuranManager() {
        quranManager.release();
    }

    public void dismissAlertDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Does nothing when no view has focus, since the window token comes from the focused view.
     */
    public void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * shouldShowAds returns false in this class, so ads are initialized here only if a subclass
     * overrides it.
     */
    void loadAdsIfNeeded() {
        if (shouldShowAds())
            App.initializeAds(this);
    }

    /**
     * Screens without an adView in their layout skip ads entirely, and the later ad calls check
     * adView for null.
     */
    void initAds() {
        adView = findViewById(R.id.adView);
        if (adView == null)
            return;
        adFallbackView = findViewById(R.id.ad_image_replacement);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError errorCode) {
                // Only before the first success does a failure show the fallback and schedule a
                // retry after 65 seconds; removing callbacks first keeps at most one retry
                // pending.
                if (!adLoadedOnce) {
                    adFallbackView.setVisibility(View.VISIBLE);
                    adView.setVisibility(View.GONE);
                    handler.removeCallbacks(adRefreshTask);
                    handler.postDelayed(adRefreshTask, 65000);
                } 
                // Marks the last load as failed, so resumeAd and refreshAd issue a new request.
                adLoaded = true;
            }

            @Override
            public void onAdLoaded() {
                adLoadedOnce = true;
                // Marks the last load as good, so pauseAd and resumeAd pause and resume the view
                // instead of reloading it.
                adLoaded = false;
                adFallbackView.setVisibility(View.GONE);
                adView.setVisibility(View.VISIBLE);
            }
        });
        // If starting the request throws, the fallback view is shown instead.
        try {
            loadAdRequest();
        } catch (Exception e) {
            showAdFallback();
        }
    }

    private void clearLoadTask() {
        loadTask = null;
    }

    private void pauseAd() {
        // Only a view whose last load succeeded is paused.
        if (adView != null && !adLoaded)
            adView.pause();
    }

    private void resumeAd() {
        if (adView != null) {
            if (adLoaded)
                loadAdRequest();
            else
                adView.resume();
        }
    }

    /**
     * Updates are dropped while the dialog is hidden, such as between onPause and onResume; the
     * next update sets the current value again.
     */
    private void updateProgress(int progress) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.setProgress(progress);
        }
    }

    /**
     * Shows the spinner progressDialog without a cancel button. Nothing is shown once the activity
     * is finishing, and failures to show are ignored.
     */
    public void showDialogSafely(String title, String message,
                                 boolean cancelable) {
        try {
            if (!isFinishing()) {
                showIndeterminateDialog(title, message, cancelable, false);
            }
        } catch (Exception e) {
            // Cannot complete the operation.
        }
    }

    private void showProgressDialog() {
        if (progressDialog != null)
            progressDialog.show();
    }

    /**
     * A linear search that returns 0 when input is absent, so an unknown stored size falls back to
     * the first entry.
     */
    private static int findIndex(int input, int[] texts) {
        for (int i = 0; i < texts.length; ++i) {
            if (input == texts[i])
                return i;
        }
        return 0;
    }

    /**
     * Replaces progressDialog with a new spinner. When it is cancelable, its dismiss listener
     * clears the field, so onResume does not bring a dismissed dialog back.
     */
    private void showIndeterminateProgress(Context context,
                                           String title, String message, boolean cancelable, boolean hasNegativeButton) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        if (hasNegativeButton)
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.dialog_preference_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog,
                                            final int which) {
                            onCancelClicked();
                        }
                    });
        if (cancelable) {
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    dismissProgressDialog();
                }
            });
        }
        // A failed show leaves the dialog in its field, where onResume tries to show it again.
        try {
            showProgressDialog();
        } catch (Exception e) {
            // Just ignore in the case of an exception.
        }
    }

    /**
     * Changes the loading dialog's text in place, without resetting its progress.
     */
    void setProgressMessage(String message) {
        if (loadingDialog != null)
            loadingDialog.setMessage(message);
    }

    /**
     * The built dialog is kept in messageDialog, which onResume dismisses and clears, so a message
     * dialog does not survive a pause and resume.
     */
    void showMessageDialog(String title, String message,
                           boolean cancelable, boolean hasPositiveButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message).
                setCancelable(cancelable);
        if (hasPositiveButton) {
            builder.setPositiveButton(R.string.dialog_preference_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            dialog.dismiss();
                        }
                    });
        }
        messageDialog = builder.show();
    }

    /**
     * Passes true for both hasCancelButton and indeterminate, so this builds a spinning
     * loadingDialog with a cancel button that calls onCancelClicked.
     */
    void showBlockingDialog(String title, String message,
                            boolean cancelable) {
        if (!isFinishing()) {
            showDeterminateDialog(title, message, cancelable,
                    true, true);
        }
    }

        public void showToast(String message, int length) {
            Toast.makeText(this, message, length).show();
        }

    /**
     * Determinate mode uses a horizontal bar scaled from 0 to 100, matching the percentages the
     * tasks publish. When cancelable, dismissing the dialog clears loadingDialog so it is not
     * shown again on resume.
     */
    private void showDeterminateProgress(Context context,
                                         String title, String message, boolean cancelable, boolean hasNegativeButton, boolean indeterminate) {
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setIndeterminate(indeterminate);
        if (!indeterminate) {
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            loadingDialog.setMax(100);
            loadingDialog.setProgress(0);
        }
        loadingDialog.setTitle(title);
        loadingDialog.setMessage(message);
        loadingDialog.setCancelable(cancelable);
        if (hasNegativeButton)
            loadingDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.dialog_preference_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            onCancelClicked();
                        }
                    });
        if (cancelable) {
            loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    dismissLoadingDialog();
                }
            });
        }

        // As with the spinner, a failed show keeps the dialog for onResume to retry.
        try {
            showLoadingDialog();
        } catch (Exception e) {
            // In the case of an exception, just ignore.
        }
    }

    /**
     * The final argument is passed on as indeterminate, so callers use it to choose between a
     * spinner and the percentage bar.
     */
    private void showDeterminateDialog(String title,
                                       String message, boolean cancelable,
                                       boolean hasCancelButton, boolean indeterminate) {
        showDeterminateProgress(this, title, message,
                cancelable, hasCancelButton, indeterminate);
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showIndeterminateDialog(String title,
                                         String message, boolean cancelable, boolean hasCancelButton) {
        showIndeterminateProgress(this, title, message,
                cancelable, hasCancelButton);
    }

    /**
     * Asks quranManager to show its ad for a back press; true means the back press is held back.
     */
    private boolean shouldShowUpdateDialog() {
        return quranManager.showAd(this, true);
    }

        boolean shouldShowAds() {
            return false;
        }

    /**
     * Shows the stored loading dialog if there is one, both when it is first built and again in
     * onResume.
     */
    private void showLoadingDialog() {
        if (loadingDialog != null)
            loadingDialog.show();
    }

    /**
     * Cancelling the dialog clears the field so onResume will not show it again; a plain dismiss
     * keeps it.
     */
    public void setAlertDialog(AlertDialog alert) {
        dialog = alert;
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissAlertDialog();
            }
        });
    }

    /**
     * Builds the percentage bar with no cancel button. onCreate uses it before DatabaseInitTask
     * starts, and QuranDownloadTask uses it on its first update.
     */
    private void showBlockingProgress(String title, String message,
                                      boolean cancelable) {
        try {
            if (!isFinishing()) {
                showDeterminateDialog(title, message, cancelable, false, false);
            }
        } catch (Exception e) {
            // Cannot complete the operation.
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is set before the string lookups below.
        Locale.setDefault(LocaleManager.getLocale(this));
        LocaleManager.applySystemLocale(this);
        loadAdsIfNeeded();
        quranManager = InterstitialAdManager.getInstance(getApplicationContext());
        adLoaded = false;

        AppDatabase.getInstance(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        migratePreferences();
        boolean initRentavia = preferences.getBoolean("INIT_RENTAVIA", true);
        boolean initNotes =
                preferences.getBoolean("INIT_NOTES", true);
        boolean preloadQuran =
                !preferences.getBoolean("PREF_QURAN_DOWNLOADED", false);
        supplicationLanguage = getString(R.string.key_language_rentavia);
        defaultLanguage = getString(R.string.language_default_ar);
            boolean shouldNotDownload = getIntent().getBooleanExtra("SHOULD_NOT_DOWNLOAD", false);
            // The random draw happens on every launch but is used only when nothing needs seeding.
            int initDialogRandom = new Random().nextInt(4);
            if (!shouldNotDownload) {
                if (initRentavia || initNotes || preloadQuran) {
                    // Seeding works offline, so the network check matters only when the Quran
                    // preload is the sole job; without a connection nothing starts and the flags
                    // stay set for the next launch.
                    if (initNotes || initRentavia || AppHelper.isNetworkConnected(this)) {
                        // The dialog opens before execute so that the task's first progress update
                        // finds it showing.
                        showBlockingProgress(getString(R.string.database_initialisation_title),
                                getString(R.string.database_initialisation_content), false);
                        loadTask = new DatabaseInitTask(this, initRentavia,
                                initNotes, preloadQuran);
                        loadTask.execute();
                    }
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && initDialogRandom == 2 && (this instanceof MainActivity) && savedInstanceState == null) {
                    // With nothing to seed, a QuranDownloadTask starts only on a fresh creation of
                    // a MainActivity below Android N, when the draw from 0 to 3 lands on 2, which
                    // is about one launch in four.
                    String title = getString(R.string.database_initialisation_title);
                    String message = getString(R.string.database_initialisation_content);
                    new QuranDownloadTask(this, title, message).execute();}
            }

        // Set the default preference values once.
        if (preferences.getBoolean("FIRST_PREFS_INIT", true)) {
            // With readAgain false, values already stored are left alone, and the flag written
            // below keeps this block from running on later launches.
            PreferenceManager.setDefaultValues(this,
                    R.xml.preference_home_layout, false);
            PreferenceManager.setDefaultValues(this,
                    R.xml.preference_hijri_layout, false);
            PreferenceManager.setDefaultValues(this,
                    R.xml.preference_quran_layout, false);
            PreferenceManager.setDefaultValues(this,
                    R.xml.preference_supplication_layout, false);
            PreferenceManager.setDefaultValues(this,
                    R.xml.preference_rentavia_notifications_layout, false);
            preferences.edit().putBoolean("FIRST_PREFS_INIT", false).apply();
        }

        // When parsing gives null, no location is used; otherwise index 0 is the latitude and
        // index 1 the longitude.
        double coordinates[] = PrayerUtils.parseDoubleArray(
                preferences.getString(getResources().getString(R.string.key_choose_town), null));
        if (coordinates != null) {
            position = new Location("MyPosition");
            position.setLatitude(coordinates[0]);
            position.setLongitude(coordinates[1]);
        }

        // Gives quranManager a callback that runs the framework back handling directly.
        quranManager.setup(getApplicationContext(), () -> callSuperBackPressed());
        checkBoxView = View.inflate(this, R.layout.checkbox, null);
        // The inner box is found by the appcompat checkbox id inside the inflated layout.
        checkBox = checkBoxView.findViewById(androidx.appcompat.R.id.checkbox);

    }

    @Override
    protected void onDestroy() {
        // Cancelling first stops DatabaseInitTask at its next isCancelled check; meanwhile its
        // weak reference lets the activity be collected.
        cancelLoadTask();
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        // The theme has to be set before super.setContentView inflates the views.
        applyTheme();
        super.setContentView(layoutResID);
        // In night mode, the window background is replaced with a dark color resource after
        // inflation.
        int themeMask = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (themeMask == Configuration.UI_MODE_NIGHT_YES)
            getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.windowBackgroundD));
    }

    @Override
    protected void onPause() {
        // Dialogs are dismissed but their fields are kept, so onResume can show them again.
        // Cancelable progress dialogs clear their own field on dismiss and are not restored.
        if (loadingDialog != null)
            loadingDialog.dismiss();
        if (progressDialog != null)
            progressDialog.dismiss();
        if (messageDialog != null)
            messageDialog.dismiss();
        if (dialog != null)
            dialog.dismiss();
        pauseAd();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If one show throws, the remaining shows in this block are skipped, but the rest of
        // onResume still runs.
        try {
            showLoadingDialog();
            showProgressDialog();
            if (dialog != null)
                dialog.show();
        } catch (Exception e) {
            // Cannot show dialogs.
        }
        // Passing false applies the 1 in 2 draw in maybeShowDownloadDialog.
        maybeShowDownloadDialog(false);
        resumeAd();
        // A message dialog from before the pause is closed and cleared rather than restored.
        dismissMessageDialog();
        AudioPlayer.getInstance(this).setActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posts an immediate refresh only while no ad has loaded yet; refreshAd itself does
        // nothing unless the last load failed.
        if (!adLoadedOnce && adView != null)
            handler.post(adRefreshTask);

        quranManager.scheduleReload();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Removing the pending refresh stops retries while the activity is not visible.
        if (adView != null)
            handler.removeCallbacks(adRefreshTask);

        quranManager.cancelReload();
    }

    /**
     * While SHOULD_SHOW_INIT_DIALOG is unset or true, this starts InitActivity with
     * SHOULD_NOT_DOWNLOAD, the extra that onCreate reads to skip the seeding and Quran tasks.
     */
    void showInitDialogIfNeeded() {
        if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("SHOULD_SHOW_INIT_DIALOG", true)) {
            Intent intent = new Intent(this, InitActivity.class);
            intent.putExtra("SHOULD_NOT_DOWNLOAD", true);
            startActivity(intent);
        }
    }

    void onCancelClicked() {
    }

    /**
     * Writes false only when the box is ticked; leaving it unticked keeps whatever value was
     * already stored.
     */
    public void saveAlertPreference() {
        if (checkBox.isChecked())
            preferences.edit().putBoolean("SHOW_DOWNLOAD_ALERT", false).apply();
    }
}
