/*
 * Abstract base screen for aya lists that plays the current section's audio. It finds the
 * section's files in local storage, in the cache or through a network download, then hands them to
 * PlayerService and mirrors the player's state in a collapsible control panel. Subclasses supply
 * the files, section type and completion mode, and call setContentView (which binds the panel) and
 * setupList; insetsHelper must be set before onPostCreate. Player callbacks arrive through
 * onTrackChanged, which highlights and scrolls to the playing aya. Downloads run in a nested
 * AsyncTask that writes percent progress into progressText and reports its outcome through
 * onDownloadFinished.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import app.audio.player.AudioPlayer;
import app.database.entity.QuranCompletion;
import app.util.AppHelper;
import app.util.FileUtils;
import app.util.PlaybackSpeeds;
import app.util.QuranDownloader;
import app.util.Triple;

import inc.com.youbo.invocationsquotidiennes.main.service.DownloadAudioService;
import inc.com.youbo.invocationsquotidiennes.main.service.PlayerService;
import inc.com.youbo.invocationsquotidiennes.main.view.DrawerToggle;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;

/**
 * Activité abstraite gérant la lecture audio et son panneau de contrôle
 */

public abstract class QuranActivity extends RewardedVideoActivity implements AudioPlayer.ProgressListener {
    /**
     * Set when a network download starts and cleared on cancellation; a finished task stays
     * referenced, so isDownloading checks the task's status rather than only this reference.
     */
    private DownloadTask downloadTask = null;
    /**
     * Formatter for the device's default locale, used to print the playback-limit number in the
     * limit dialog.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance();
    /**
     * Read from resources in onCreate; each download URL is this host, then the reciter directory,
     * a slash and the file name.
     */
    private String serverHost;
    /**
     * Used both as the local storage subdirectory and as a path segment of the download URL.
     */
    String reciter;
    TextView detailText;
    TextView subtitleText;
    TextView progressText;
    ImageView playStopButton;
    View loadingView;
    RecyclerView ayaList;
    AppBarLayout appBarLayout;
    Toolbar toolbar;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    DrawerToggle insetsHelper;
    /**
     * Position of the highlighted aya in ayaList, or -1 for none; the adapter is redrawn after
     * each change.
     */
    int selectedIndex = -1;
    int sectionIndex;
    ActionMode actionMode;
    /**
     * Gate for selectAya: while false, track changes from the player leave the highlight and
     * scroll position alone.
     */
    boolean selectionMode;
    Drawable ayaBackground;
    Drawable ayaSecondBackground;
    LinearLayoutManager layoutManager = null;
    private FloatingActionButton playQuranButton;
    private View audioManagerView;
    private ImageView hideButton;
    private TextView titleText;
    private SeekBar seekBar;
    private TextView repeatValue;
    private ImageView nextButton;
    private ImageView prevButton;
    private ImageView playPauseButton;
    private FloatingActionButton repeatFab;
    private FloatingActionButton speedFab;
    private TextView speedValue;

    /**
     * Reused for every scroll; created in onCreate so that the target aya lines up with the top of
     * the list.
     */
    private RecyclerView.SmoothScroller smoothScroller;

    private void toggleAudioManager(View view) {
        if (audioManagerView.getVisibility() == View.VISIBLE) {
            audioManagerView.setVisibility(View.GONE);
        } else {
            audioManagerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tap asks the shared player to move to its next speed; no dialog is shown.
     */
    private void openSpeedDialog(View view) {
        AudioPlayer.getInstance(this).cycleSpeed();

    }

    private void hideAudioManager(View view) {
        audioManagerView.setVisibility(View.GONE);
    }

    /**
     * This handler and the next three only send a command string to PlayerService; the service
     * acts on it, not this activity.
     */
    private void sendPlayAction(View view) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction("inc.youbo.playerservice.PLAY");
        startService(intent);
    }

    private void sendNextAction(View view) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction("inc.youbo.playerservice.NEXT");
        startService(intent);
    }

    private void sendPreviousAction(View view) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction("inc.youbo.playerservice.PREVIOUS");
        startService(intent);
    }

    private void sendRepeatAction(View view) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction("inc.youbo.playerservice.REPEAT");
        startService(intent);
    }

    /**
     * Shows the floating button that opens the panel only while this screen's section has
     * playback.
     */
    private void setPlayerControlsVisible(boolean isVisible) {
        playQuranButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);

        // Hide the manager if it's currently open and the player stopped.
        if (audioManagerView.getVisibility() == View.VISIBLE && !isVisible) {
            audioManagerView.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the play/stop button for the loading indicator, and hideLoadingView swaps them back;
     * INVISIBLE keeps the button's space in the layout.
     */
    private void showLoadingView() {
        loadingView.setVisibility(View.VISIBLE);
        playStopButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Needs setupList to have run, because layoutManager stays null until then.
     */
    private void smoothScrollToAya(int position) {
        smoothScroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(smoothScroller);
    }

    /**
     * Player callback: a null index means nothing is playing any more, so the highlight, stop icon
     * and panel button are cleared. Otherwise the app bar is expanded so the list is in view, then
     * the playing aya is selected and scrolled to.
     */
    @Override
    public void onTrackChanged(
            Integer index,
            int count,
            String title,
            int repeatIndex,
            int speedIndex
    ) {
        if (index == null) {
            clearSelection();
            showPlayIcon();
            setPlayerControlsVisible(false);
        } else {
            showStopIcon();
            expandAppBar();
            selectAya(index);
            setPlayerControlsVisible(true);
        }

        updatePlayerUi(index, count, title, repeatIndex, speedIndex);
    }

    /**
     * Met à jour les contrôles du lecteur
     */

    private void updatePlayerUi(
            Integer index,
            int count,
            String title,
            int repeatIndex,
            int speedIndex
    ) {
        // A null title shows a placeholder so the previous track's title does not remain.
        titleText.setText(title != null ? title : "---");

        // Next is enabled only before the last track and previous only after the first: with count
        // 5, index 4 disables next and index 0 disables previous; a null index disables both.
        nextButton.setEnabled(index != null && index < count - 1);
        prevButton.setEnabled(index != null && index > 0);

        playPauseButton.setImageResource(isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play_arrow);

        // Both indices come from the player and index the label tables in PlaybackSpeeds directly,
        // so they must lie inside those arrays.
        repeatValue.setText(PlaybackSpeeds.shortLabels[repeatIndex]);
        speedValue.setText(PlaybackSpeeds.speedLabels[speedIndex]);

    }

    /**
     * cancel(true) may interrupt the worker thread; clearing the field makes isDownloading return
     * false at once.
     */
    void cancelDownloadTask() {
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }

    void closeDrawer() {
        drawerLayout.closeDrawer(navigationView);
    }

    /**
     * Resets to the -1 sentinel and redraws every row; needs ayaList to already have an adapter.
     */
    public void clearSelection() {
        selectedIndex = -1;
        ayaList.getAdapter().notifyDataSetChanged();
    }

    void clearSelectionIfIdle() {
        /* Only clear selection when in browse mode */
        if (actionMode == null) {
            clearSelection();
        }
    }

    private boolean canPlay() {
        return true;
    }

    /**
     * Picks the source for the files in surahs.first(), in this order: the download prompt on the
     * first pass, files already saved for the reciter, cached files, and last a network download
     * into the cache. selectedIndex is the track to start from.
     */
    void playOrDownload(
            Triple<String[], int[], int[]> surahs,
            int selectedIndex,
            boolean showDownloadPrompt
    ) {
        // The limit dialog offers a rewarded video; the play icon is restored because nothing
        // starts playing here.
        if (!canPlay()) {
            new AlertDialog.Builder(this)
                    .setMessage(
                            String.format(
                                    getResources().getString(R.string.error_message_limit_playback_reached),
                                    numberFormat.format(120L)
                            )
                    )
                    // Add action buttons
                    .setPositiveButton(R.string.dialog_preference_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            showRewardedVideo();
                        }
                    })
                    .setNegativeButton(R.string.dialog_preference_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();

            showPlayIcon();
            return;
        }

        // Read up front but consulted only when neither saved nor cached files exist.
        boolean isNetworkConnected = AppHelper.isNetworkConnected(this);
        String[] filePaths = FileUtils.getAudioPaths(this, reciter, surahs.first());
        // The prompt appears only when showDownloadPrompt is true and the preference allows it;
        // with the preference off, control falls through to the cache and download steps.
        if (filePaths == null && showDownloadPrompt) {
            boolean showAlert = preferences.getBoolean("SHOW_DOWNLOAD_ALERT", true);
            if (showAlert) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                applyCheckBox(builder);
                // The checkbox starts unchecked each time the dialog is shown, and
                // saveAlertPreference runs only on Yes.
                checkBox.setChecked(false);
                builder.setMessage(R.string.dialog_download_message)
                        // Add action buttons
                        .setPositiveButton(R.string.dialog_preference_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                saveAlertPreference();
                                Intent service = new Intent(QuranActivity.this, DownloadAudioService.class);
                                // Yes hands the whole list to DownloadAudioService for storage
                                // under the reciter directory; it does not start playback.
                                service.putExtra("INTENT_DOWNLOAD_ONLY_ONE_FILE", false);
                                service.putExtra("INTENT_DOWNLOAD_FORCE_DOWNLOAD", false);
                                service.putExtra("INTENT_DOWNLOAD_SUB_DIRECTORY", reciter);
                                service.putExtra("INTENT_DOWNLOAD_LIST_FILES", surahs.first());
                                startService(service);
                            }
                        })
                        .setNegativeButton(R.string.dialog_preference_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Cancel calls this method again with showDownloadPrompt false,
                                // which skips this dialog and continues with cached files or a
                                // cache download.
                                playOrDownload(surahs, selectedIndex, false);
                            }
                        })
                        .show();

                // The dialog does not block, so the play icon is restored now and the method
                // returns before any file lookup.
                showPlayIcon();
                return;
            }
        }
        //Vérifie si le fichier est déjà dans le cache
        if (filePaths == null) {
            String[] cachedFiles = FileUtils.getCachedPaths(this, reciter, surahs.first());
            if (cachedFiles == null) {
                if (isNetworkConnected) {
                    // forceDownload is true here, so the task writes into the audio cache
                    // directory instead of the reciter's audio folder.
                    this.downloadTask = new DownloadTask(this, surahs.first(), serverHost, reciter, selectedIndex, true);
                    downloadTask.execute();
                    onDownloadStarted();
                } else {
                    // With no saved files, no cached files and no network, nothing can play, so
                    // only a toast is shown.
                    showToast(getString(R.string.error_message_no_connection), Toast.LENGTH_SHORT);
                    showPlayIcon();
                }
            } else {
                startPlayerService(cachedFiles, selectedIndex);
            }
        } else {
            startPlayerService(filePaths, selectedIndex);
        }
    }

    void expandAppBar() {
        if (appBarLayout != null) {
            appBarLayout.setExpanded(true, true);
        }
    }

    void hideLoadingView() {
        loadingView.setVisibility(View.INVISIBLE);
        playStopButton.setVisibility(View.VISIBLE);
    }

    abstract int getSectionType();

    /**
     * Returns null by default, which makes startPlayerService leave out the completion range
     * extras.
     */
    QuranCompletion getCompletionRange() {
        return null;
    }

    abstract boolean isCompletionMode();

    abstract Triple<String[], int[], int[]> getPlaybackFiles();

    /**
     * True only while the task runs; a finished or cancelled task reports another status even
     * while still referenced.
     */
    boolean isDownloading() {
        return downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(navigationView);
    }

    /**
     * Asks the shared player about this screen's completion mode and section type; playStopTapped
     * and onResume use the answer to choose between stopping and starting.
     */
    boolean isPlaybackActive() {
        return AudioPlayer.getInstance(this)
                .isAyaPlaying(isCompletionMode(), getSectionType());
    }

    /**
     * Used only to choose the pause or play icon in the panel.
     */
    boolean isPlaying() {
        return AudioPlayer.getInstance(this)
                .isAyaAt(isCompletionMode(), getSectionType());
    }

    public void onDownloadStarted() {
        showLoadingView();
    }

    /**
     * Lets the player post its progress updates onto the UI thread.
     */
    @Override
    public void postProgressTask(Runnable task) {
        runOnUiThread(task);
    }

    /**
     * Called from setContentView, so the layout must contain every id looked up here. The panel
     * starts hidden, and both it and its button are brought to the front so they draw above the
     * list.
     */
    void bindViews() {
        this.playQuranButton = findViewById(R.id.play_quran_button);
        playQuranButton.bringToFront();

        this.audioManagerView = findViewById(R.id.audio_manager_view);
        audioManagerView.bringToFront();
        audioManagerView.setVisibility(View.GONE);

        playQuranButton.setOnClickListener(this::toggleAudioManager);

        this.hideButton = findViewById(R.id.hide_btn);
        this.titleText = findViewById(androidx.work.R.id.title);
        this.seekBar = findViewById(R.id.seekbar);
        this.repeatValue = findViewById(R.id.repeat_value);
        this.nextButton = findViewById(R.id.next_track);
        this.prevButton = findViewById(R.id.prev_track);
        this.playPauseButton = findViewById(R.id.play_pause);
        this.repeatFab = findViewById(R.id.fab_repeat);
        this.speedFab = findViewById(R.id.fab_speed);
        this.speedValue = findViewById(R.id.speed_value);

        // Speed controls appear only on API 23 and later; below that the speed button stays hidden
        // and gets no click handler.
        if (Build.VERSION.SDK_INT >= 23) {
            speedFab.setVisibility(View.VISIBLE);
            speedValue.setVisibility(View.VISIBLE);
            speedFab.setOnClickListener(this::openSpeedDialog);
        } else {
            speedFab.setVisibility(View.GONE);
            speedValue.setVisibility(View.GONE);
        }


        hideButton.setOnClickListener(this::hideAudioManager);

        // Actions
        playPauseButton.setOnClickListener(this::sendPlayAction);
        nextButton.setOnClickListener(this::sendNextAction);
        prevButton.setOnClickListener(this::sendPreviousAction);
        repeatFab.setOnClickListener(this::sendRepeatAction);
    }

    @Override
    public SeekBar getSeekBar() {
        // Exposes the panel's seek bar to the player for progress display.
        return seekBar;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the drawer toggle in step with the drawer after a configuration change such as
        // rotation.
        insetsHelper.syncState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serverHost = getString(R.string.server_host);

        // SNAP_TO_START makes each smooth scroll stop with the target aya at the top of the list
        // instead of at the nearest edge.
        smoothScroller = new LinearSmoothScroller(this) {
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };
    }

    @Override
    protected void onDestroy() {
        // Stops a running download before the activity goes away; the task also checks its weak
        // reference on its own.
        cancelDownloadTask();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected abstract void onListScrolled();

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer toggle once state is restored; insetsHelper must already be set by the
        // subclass.
        insetsHelper.syncState();
    }

    @Override
    protected void onResume() {
        // Callbacks may have been missed while the screen was away, so this activity registers
        // again as the player's listener and repaints the panel from the player's current state.
        if (isPlaybackActive()) {
            setPlayerControlsVisible(true);

            AudioPlayer.getInstance(this).setUiListener(this);
            updatePlayerUi(
                    AudioPlayer.getInstance(this).getCurrentIndex(),
                    AudioPlayer.getInstance(this).getCurrentCount(),
                    AudioPlayer.getInstance(this).getCurrentTitle(),
                    AudioPlayer.getInstance(this).getCurrentExtra(),
                    AudioPlayer.getInstance(this).getSpeedIndex()
            );

            // Reattaches the player's progress display to the seek bar of this newly resumed
            // screen.
            AudioPlayer.getInstance(this).attachProgressBar();
        } else {
            setPlayerControlsVisible(false);
        }
        super.onResume();
    }

    /**
     * One button with three outcomes: stop active playback, cancel a running download and reset
     * its indicator, or start the section from its first track with the download prompt enabled. A
     * null file set does nothing.
     */
    void playStopTapped() {
        if (isPlaybackActive()) {
            deletePlayback();
        } else if (isDownloading()) {
            hideLoadingView();
            cancelDownloadTask();
            showPlayIcon();
        } else {
            Triple<String[], int[], int[]> files = getPlaybackFiles();
            if (files != null) {
                playOrDownload(files, 0, true);
            }
        }
    }

    /**
     * status follows DownloadTask's result: "cancel" restores the play icon without a message, any
     * other non-null string is an error message shown as a toast, and null means success, so
     * playback starts from selectedIndex with the paths just downloaded.
     */
    public void onDownloadFinished(String status, String[] filePaths, int selectedIndex) {
        hideLoadingView();
        if (TextUtils.equals(status, "cancel")) {
            showPlayIcon();
        } else if (status != null) {
            showToast(status, Toast.LENGTH_SHORT);
            showPlayIcon();
        } else {
            startPlayerService(filePaths, selectedIndex);
            showStopIcon();
        }
    }

    public void selectAya(int position) {
        // Acts only in selection mode; the redraw and scroll are skipped until the list and its
        // adapter exist.
        if (selectionMode) {
            /* Close the contextual ActionMode */
            invalidateOptionsMenu();
            if (actionMode != null) {
                actionMode.finish();
            }
            selectedIndex = position;
            if (ayaList != null && ayaList.getAdapter() != null) {
                ayaList.getAdapter().notifyDataSetChanged();
                smoothScrollToAya(selectedIndex);
            }
        }
    }

    void showStopIcon() {
        playStopButton.setImageResource(R.drawable.ic_action_stop);
    }

    public void showPlayIcon() {
        playStopButton.setImageResource(R.drawable.ic_play_arrow);
    }

    /**
     * Overridden so views are bound by the same call: the two aya background drawables are read
     * from the theme, the TypedArray is recycled as the platform requires, and then the panel is
     * bound.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        TypedArray a = obtainStyledAttributes(new int[]{R.attr.ayaBackground, R.attr.ayaSecondBackground});
        ayaBackground = a.getDrawable(0);
        ayaSecondBackground = a.getDrawable(1);
        a.recycle();
        bindViews();
    }

    /**
     * Must run after setContentView and before any smooth scroll, since it creates layoutManager;
     * every scroll is forwarded to onListScrolled.
     */
    void setupList() {
        ayaList = findViewById(R.id.list_ayas_cards);
        ayaList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                onListScrolled();
            }
        });

        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip a
        // full relayout.
        ayaList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        ayaList.setLayoutManager(layoutManager);
    }

    public void startPlayerService(String[] files, int index) {
        // The listener is set before the service starts so that the first track callback reaches
        // this activity.
        AudioPlayer.getInstance(this).setUiListener(this);

        Intent service = new Intent(this, PlayerService.class);
        QuranCompletion completion = getCompletionRange();
        // Completion extras are added only when a range exists, which never happens in this
        // class's default getCompletionRange.
        if (completion != null) {
            service.putExtra("COMPLETION_AYA_START", completion.ayaBegin);
            service.putExtra("COMPLETION_AYA_END", completion.ayaEnd);
            service.putExtra("COMPLETION_SURAH_START", completion.suratBegin);
            service.putExtra("COMPLETION_SURAH_END", completion.suratEnd);
        }
        service.putExtra("PLAYER_TYPE", 2);
        service.putExtra("PLAYER_FILES", files);
        service.putExtra("QURAN_RECITER", reciter);
        service.putExtra("QURAN_INDEX", index);
        service.putExtra("QURAN_COMPLETION", isCompletionMode());
        service.putExtra("QURAN_SECTION", getSectionType());
        // The surah and aya arrays come from fresh getPlaybackFiles calls, while files may be
        // paths that a download has just produced.
        service.putExtra("QURAN_SURAHS", getPlaybackFiles().second());
        service.putExtra("QURAN_AYAS", getPlaybackFiles().third());
        service.setAction("inc.youbo.playerservice.FOREGROUND");
        // ContextCompat uses startForegroundService on Android 8.0 and later and plain
        // startService before that.
        ContextCompat.startForegroundService(this, service);
        showStopIcon();
    }

    /**
     * Sends DELETE to the service and also stops the shared player directly when it still plays
     * this section, so the icon and highlight can be reset right away.
     */
    void deletePlayback() {
        Intent service = new Intent(this, PlayerService.class);
        service.setAction("inc.youbo.playerservice.DELETE");
        startService(service);
        if (AudioPlayer.getInstance(this).isAyaPlaying(isCompletionMode(), getSectionType())) {
            AudioPlayer.getInstance(this).stopIfMode(AudioPlayer.PlaybackMode.AYA_LIST);
        }
        showPlayIcon();
        clearSelection();
    }

    /**
     * Downloads the section's files one at a time on a worker thread and returns null on success,
     * "cancel" when stopped, or the first error message. It holds the activity through a weak
     * reference, so the download does not keep a closed screen in memory.
     */
    private static class DownloadTask extends AsyncTask<Void, Integer, String> {
        private final String[] files;
        private final String baseUrl;
        private final String subDirectory;
        private final boolean forceDownload;
        private final WeakReference<QuranActivity> activityRef;
        /**
         * Filled in order as each file succeeds; after an early return the later slots stay null.
         */
        private String[] downloadedPaths = null;
        private final int selectedIndex;

        DownloadTask(
                QuranActivity activity,
                String[] files,
                String baseUrl,
                String subDirectory,
                int selectedIndex,
                boolean forceDownload
        ) {
            this.files = files;
            this.baseUrl = baseUrl;
            this.subDirectory = subDirectory;
            this.forceDownload = forceDownload;
            this.selectedIndex = selectedIndex;
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Maps a file name to where it was saved: the audio cache directory when forceDownload is
         * set, otherwise the reciter's audio folder.
         */
        private String localFilePath(String file) {
            if (forceDownload) {
                File f = new File(
                        FileUtils.getAudioCacheDirFor(activityRef.get(), subDirectory),
                        file
                );
                return f.getAbsolutePath();
            } else {
                File f = new File(
                        FileUtils.getAudioPath(
                                activityRef.get(),
                                subDirectory
                        ), file);
                return f.getAbsolutePath();
            }
        }

        /**
         * Checked before and after each file, so a cancel or a collected activity stops the loop
         * between downloads.
         */
        boolean isAborted() {
            return isCancelled() || activityRef.get() == null;
        }


        @Override
        protected String doInBackground(Void... params) {
            int totalFiles = files.length;
            downloadedPaths = new String[totalFiles];

            // Resets the displayed progress to 0 before the first file.
            publishProgress(0);

            for (int i = 0; i < totalFiles; ++i) {
                if (isAborted()) {
                    return "cancel";
                }

                String errorMsg = QuranDownloader.downloadFileTo(
                        activityRef.get(),
                        subDirectory,
                        baseUrl + subDirectory + "/" + files[i],
                        files[i],
                        forceDownload
                );

                if (errorMsg != null) {
                    return errorMsg;
                }

                // Integer percent of files done: with 3 files, progress reads 33, 66 and 100. An
                // empty list skips the loop and returns null with an empty path array.
                int total = ((i + 1) * 100) / totalFiles;
                publishProgress(total);

                if (isAborted()) {
                    return "cancel";
                }
                downloadedPaths[i] = localFilePath(files[i]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // If the activity is gone, the result is dropped.
            if (activityRef.get() != null) {
                activityRef.get().onDownloadFinished(result, downloadedPaths, selectedIndex);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... params) {
            // Writes the bare percent number into the activity's progressText, skipped once
            // aborted.
            if (!isAborted()) {
                activityRef.get().progressText.setText(String.valueOf(params[0]));
            }
        }
    }

}
