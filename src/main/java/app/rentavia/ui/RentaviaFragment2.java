/*
 * Shows a list of supplications and drives their audio playback through the shared AudioPlayer and
 * through PlayerService, which is started with action intents. Tapping the play menu item checks
 * notification permission, then plays local audio files or cached files, or starts a background
 * DownloadTask whose result feeds startForegroundPlayback. AudioPlayer reports back through the
 * PlaybackListener and ProgressListener methods, which forward state to the adapter, auto-scroll
 * the list and refresh the audio control panel. Subclasses supply the supplication type, the
 * title, adapter creation and listener registration, and bindViews must run before the panel is
 * shown or updated. buildSupplicationData assembles each supplication's texts from typed-array
 * resources and switches locale to read the translation.
 */
package app.rentavia.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.quran.adapters.AbstractSelectionAdapter;
import app.ayah.model.AyaLists;
import app.ayah.model.AyaLocation;
import app.settings.SupplicationCategory;
import app.viewmodel.DayViewModel;
import app.audio.player.AudioPlayer;
import app.database.entity.SupplicationEntry;
import app.util.AppHelper;
import app.util.FileDownloader;
import app.util.FileUtils;
import app.util.LocaleManager;
import app.util.PlaybackSpeeds;
import app.util.RtlHelper;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity2;
import inc.com.youbo.invocationsquotidiennes.main.service.PlayerService;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements both AudioPlayer listener interfaces, so the same instance is handed to the player as
 * the playback callback in startPlayback and onResume and as the UI listener in
 * startForegroundPlayback and onResume.
 */
public abstract class RentaviaFragment2 extends ElevatedFragment implements AudioPlayer.PlaybackListener, AudioPlayer.ProgressListener {

    RecyclerView recyclerView;
    boolean isLargeScreen;
    /**
     * Holds the layout manager's saved state between saveScrollState and restoreScrollState, so
     * refreshState can rebuild the adapter and keep the list where it was.
     */
    Parcelable layoutState;

    @Nullable
    private FloatingActionButton playRentaviaButton;
    private String[] languageNames;
    private String[] languageKeys;

    /**
     * A value of -1 means no pending target. scrollToIfAutoScroll sets it, and resetScrollPosition
     * clears it when the track index becomes null.
     */
    private int pendingScrollPosition = -1;
    private String shareText = null;
    private String defaultLanguage = null;
    /**
     * The running DownloadTask, if any. A second tap on play while it runs cancels it instead of
     * starting another download.
     */
    private AsyncTask<Void, Void, String> loadTask;
    /**
     * The collapsible control panel. It starts hidden in bindViews, and playRentaviaButton toggles
     * it.
     */
    private View audioManagerView;

    @Nullable
    private SeekBar seekBar;
    @Nullable
    private TextView titleView;
    @Nullable
    private TextView repeatValueView;
    @Nullable
    private ImageView nextButton;
    @Nullable
    private ImageView previousButton;
    @Nullable
    private ImageView playPauseButton;
    @Nullable
    private ImageView hideButton;
    @Nullable
    private FloatingActionButton repeatButton;
    @Nullable
    private FloatingActionButton speedButton;
    @Nullable
    private TextView speedValueView;


    /**
     * Stays null until a subclass's initAdapter sets it, which is why every player callback checks
     * it before forwarding.
     */
    AbstractSelectionAdapter adapter = null;
    SupplicationCategory supplicationProvider = null;
    MenuItem playMenuItem;
    DayViewModel viewModel;
    /**
     * Sent to the player service as the SUPP_PLAYER_INDEX extra.
     */
    int currentIndex = 0;

    /**
     * Re-read from preferences on every onResume and defaults to true. When false, track changes
     * never move the list.
     */
    private boolean autoScroll = false;
    private SharedPreferences preferences;
    /**
     * Built once in onActivityCreated and reused for each target, with only its target position
     * changed per scroll.
     */
    private RecyclerView.SmoothScroller smoothScroller;

    /**
     * When true, onCreateOptionsMenu skips inflating the menu.
     */
    boolean menuHidden = false;
    /**
     * Consumed once by showRentavia. Only positive values trigger a scroll, and the field is then
     * reset to 0.
     */
    int pendingRestorePosition = 0;
    RecyclerView.LayoutManager layoutManager = null;

    /**
     * Downloads the given audio files off the main thread. It holds the fragment only weakly, so a
     * download that outlives the fragment does not keep it in memory, and every step checks again
     * that the fragment is still there.
     */
    private static class DownloadTask extends AsyncTask<Void, Void, String> {
        String serverUrl;
        List<String> supplicationNames;
        boolean useFallbackSource;
        WeakReference<RentaviaFragment2> fragmentRef;

        DownloadTask(RentaviaFragment2 activity,
                     List<String> spplicationNames, String serverUrl, boolean fallback) {
            this.supplicationNames = spplicationNames;
            this.serverUrl = serverUrl;
            // True when startLoadTask was called with mode 0. The same flag later decides whether
            // the played paths come from the cache or from the audio directory.
            this.useFallbackSource = fallback;
            this.fragmentRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Void... nada) {
            if (fragmentRef.get() != null) {
                return FileDownloader.downloadFiles(fragmentRef.get().host, supplicationNames, serverUrl, useFallbackSource);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String errorId) {
            if (fragmentRef.get() == null) {
                return;
            }

            if (fragmentRef.get().playMenuItem != null) {
                fragmentRef.get().playMenuItem.getIcon().setAlpha(255);
            }

            if (errorId == null) {
                String[] result = useFallbackSource ?
                        FileUtils.getCachedPathList(fragmentRef.get().host, supplicationNames) :
                        FileUtils.getAudioPathList(fragmentRef.get().host, supplicationNames);
                fragmentRef.get().startForegroundPlayback(result);
            } else {
                MainActivity2 ctx = fragmentRef.get().host;
                ctx.showToast(errorId, 0);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (fragmentRef.get() != null &&
                    fragmentRef.get().playMenuItem != null) {
                fragmentRef.get().playMenuItem.getIcon().setAlpha(255);
            }
        }
    }

    private void cancelLoadTask() {
        if (loadTask != null) {
            // cancel(true) may interrupt the worker thread. Nulling the field makes isLoading
            // false immediately, even before the task actually stops.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    private void resetScrollPosition() {
        pendingScrollPosition = -1;
    }

    /**
     * Dims the play icon to alpha 100 out of 255 as a busy sign. Mode 0 sets useFallbackSource,
     * and any other mode uses the regular source. The server address comes from a string resource.
     */
    private void startLoadTask(List<String> supplicationNames, int mode) {
        if (playMenuItem != null) {
            playMenuItem.getIcon().setAlpha(100);
        }
        String name = host.getString(R.string.server_host);
        loadTask = new DownloadTask(this, supplicationNames, name, mode == 0);
        loadTask.execute();
    }

    private boolean isLoading() {
        // Only the RUNNING status counts, so a finished task still held in loadTask is treated as
        // idle.
        return loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    private void toggleAudioManager(View view) {
        if (audioManagerView.getVisibility() == View.VISIBLE) {
            audioManagerView.setVisibility(View.GONE);
        } else {
            audioManagerView.setVisibility(View.VISIBLE);
        }
    }

    private void onSpeedClick(View view) {
        AudioPlayer.getInstance(host).cycleSpeed();
    }

    private void hideAudioManager(View view) {
        audioManagerView.setVisibility(View.GONE);
    }

    /**
     * This handler and the next, previous and repeat handlers below only send an action intent to
     * PlayerService. The fragment never changes the player's state directly; it learns of changes
     * through the listener callbacks.
     */
    private void onPlayClick(View view) {
        Intent intent = new Intent(host, PlayerService.class);
        intent.setAction("inc.youbo.playerservice.PLAY");
        host.startService(intent);
    }

    private void onNextClick(View view) {
        Intent intent = new Intent(host, PlayerService.class);
        intent.setAction("inc.youbo.playerservice.NEXT");
        host.startService(intent);
    }

    private void onPreviousClick(View view) {
        Intent intent = new Intent(host, PlayerService.class);
        intent.setAction("inc.youbo.playerservice.PREVIOUS");
        host.startService(intent);
    }

    private void onRepeatClick(View view) {
        Intent intent = new Intent(host, PlayerService.class);
        intent.setAction("inc.youbo.playerservice.REPEAT");
        host.startService(intent);
    }

    /**
     * Registers this fragment as the playback listener and returns AudioPlayer's result, which
     * goes back to the adapter through SelectionListener.onPlay.
     */
    private boolean startPlayback(List<String> files, int index) {
        String[] array = files.toArray(new String[files.size()]);
        return AudioPlayer.getInstance(host).playSupplication(
                index,
                getSupplicationType(),
                array,
                this
        );
    }

    private void restoreScrollState() {
        // Does nothing until saveScrollState has stored a state and a layout manager exists.
        if (layoutState != null && layoutManager != null) {
            layoutManager.onRestoreInstanceState(layoutState);
        }
    }

    private void saveScrollState() {
        if (layoutManager != null) {
            layoutState = layoutManager.onSaveInstanceState();
        }
    }

    /**
     * The pending target is recorded only when auto-scroll is on. Otherwise the list stays where
     * the user left it.
     */
    private void scrollToIfAutoScroll(int position) {
        if (autoScroll) {
            pendingScrollPosition = position;
            smoothScrollTo(position);
        }
    }

    private boolean isNotificationLimitReached() {
        return true;
    }

    /**
     * This needs bindViews to have run, because playRentaviaButton and audioManagerView are
     * dereferenced without a check. Hiding the button also closes an open control panel, so the
     * panel cannot stay visible without its toggle.
     */
    private void setAudioManagerVisible(boolean visible) {
        playRentaviaButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (audioManagerView.getVisibility() == View.VISIBLE && !visible) {
            audioManagerView.setVisibility(View.GONE);
        }
    }

    /**
     * Needs smoothScroller from onActivityCreated and a non-null layoutManager, since neither is
     * checked here.
     */
    private void smoothScrollTo(int ayaPosition) {
        smoothScroller.setTargetPosition(ayaPosition);
        layoutManager.startSmoothScroll(smoothScroller);
    }

    private void startForegroundPlayback(String[] files) {
        // The UI listener is registered before the service starts, so control updates from the new
        // playback reach this fragment.
        AudioPlayer.getInstance(host).setUiListener(this);
        Intent intent = new Intent(host, PlayerService.class);
        intent.putExtra("PLAYER_TYPE", 1);
        intent.putExtra("PLAYER_FILES", files);
        intent.putExtra("SUPP_PLAYER_TITLE", getSupplicationTitle());
        intent.putExtra("SUPP_PLAYER_SUPPLICATION", supplicationProvider);
        intent.putExtra("SUPP_PLAYER_INDEX", currentIndex);
        intent.putExtra("SUPP_PLAYER_TYPE", getSupplicationType());
        intent.setAction("inc.youbo.playerservice.FOREGROUND");

        // ContextCompat picks startForegroundService on API 26 and above and plain startService
        // below. The panel is then shown right away.
        ContextCompat.startForegroundService(host, intent);
        setAudioManagerVisible(true);
    }

    private void shareSupplication(String title, String text) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The chooser title is shareText, loaded in onCreate.
        startActivity(Intent.createChooser(shareIntent, shareText));
    }

    /**
     * With true, the player is stopped only if it is playing this fragment's supplication type.
     * With false, any supplication playback is stopped. The service is sent its DELETE action in
     * both cases.
     */
    private void stopPlayback(boolean iforAllCollection) {
        if (iforAllCollection) {
            stopPlayerService();
            if (AudioPlayer.getInstance(host).isSupplicationPlaying(getSupplicationType())) {
                AudioPlayer.getInstance(host).stopIfMode(AudioPlayer.PlaybackMode.SUPPLICATION);
            }
        } else {
            stopPlayerService();
            AudioPlayer.getInstance(host).stopIfMode(AudioPlayer.PlaybackMode.SUPPLICATION);
        }
    }

    /**
     * The value is passed to the player service as the SUPP_PLAYER_TITLE extra.
     */
    protected abstract int getSupplicationTitle();

    private void stopPlayerService() {
        // Any exception from startService is swallowed, so a stop request never throws to its
        // caller.
        try {
            Intent playerService = new Intent(host, PlayerService.class);
            playerService.setAction("inc.youbo.playerservice.DELETE");
            host.startService(playerService);
        } catch (Exception e) {
            // do nothing
        }
    }

    private void refreshAdapter() {
        if (adapter != null) {
            // createAdapter runs before notifyDataSetChanged, so the notification goes to whatever
            // the adapter field holds after re-creation.
            createAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Looks up the control panel views and wires their click handlers. It has to run before
     * setAudioManagerVisible, updateControls or getSeekBar is used, because those rely on the
     * fields set here.
     */
    void bindViews(View fragmentView) {
        playRentaviaButton =
                fragmentView.findViewById(R.id.play_rentavia_button);
        audioManagerView = fragmentView.findViewById(R.id.audio_manager_view);
        audioManagerView.setVisibility(View.GONE);

        playRentaviaButton.setOnClickListener(v -> toggleAudioManager(v));

        hideButton = fragmentView.findViewById(R.id.hide_btn);
        titleView = fragmentView.findViewById(R.id.title);
        seekBar = fragmentView.findViewById(R.id.seekbar);
        repeatValueView = fragmentView.findViewById(R.id.repeat_value);
        nextButton = fragmentView.findViewById(R.id.next_track);
        previousButton = fragmentView.findViewById(R.id.prev_track);
        playPauseButton = fragmentView.findViewById(R.id.play_pause);
        repeatButton = fragmentView.findViewById(R.id.fab_repeat);
        speedButton = fragmentView.findViewById(R.id.fab_speed);
        speedValueView = fragmentView.findViewById(R.id.speed_value);

        // The speed control is offered only on API 23 and above. Below that, the button and its
        // label are hidden and the button gets no click listener.
        if (Build.VERSION.SDK_INT >= 23) {
            speedButton.setVisibility(View.VISIBLE);
            speedValueView.setVisibility(View.VISIBLE);
            speedButton.setOnClickListener(v -> onSpeedClick(v));
        } else {
            speedButton.setVisibility(View.GONE);
            speedValueView.setVisibility(View.GONE);
        }

        hideButton.setOnClickListener(v -> hideAudioManager(v));
        playPauseButton.setOnClickListener(v -> onPlayClick(v));
        nextButton.setOnClickListener(v -> onNextClick(v));
        previousButton.setOnClickListener(v -> onPreviousClick(v));
        repeatButton.setOnClickListener(v -> onRepeatClick(v));
    }

    /**
     * Builds the parallel text lists for one location. The default-language texts come from the
     * getAya and getPage arrays, a translation from getAya under the chosen language, and optional
     * extra text from getJuz. Each loop reads the getPage array with indices up to the getAya
     * array's length, so that array must have at least as many entries.
     */
    AyaLists buildSupplicationData(Context context, AyaLocation location) {
        Resources resources = getResources();
        String language = preferences.getString(
                resources.getString(R.string.key_language_rentavia),
                defaultLanguage
        );
        boolean isChecked = preferences.getBoolean(getString(R.string.key_language_transl_checkbox), true);
        // The locale is forced to the default language first, so the base texts are always read in
        // that language whatever the device locale is.
        LocaleManager.setLanguage(context, defaultLanguage);
        TypedArray ar = resources.obtainTypedArray(location.getAya());
        TypedArray arTl = resources.obtainTypedArray(location.getPage());
        ArrayList<String> arText = new ArrayList<>();
        ArrayList<String> trText = new ArrayList<>();
        ArrayList<String> tlText = new ArrayList<>();
        ArrayList<String> rText = new ArrayList<>();
        ArrayList<Integer> intgs1 = new ArrayList<>();
        ArrayList<Integer> intgs2 = new ArrayList<>();
        ArrayList<String> intgs3 = new ArrayList<>();
        ArrayList<String> intgs4 = new ArrayList<>();
        int suppCount = ar.length();
        String textS = "";
        int integ = 0;

        for (int i = 0; i < suppCount; i++) {
            arText.add(ar.getString(i));
            tlText.add(arTl.getString(i));
        }
        ar.recycle();
        arTl.recycle();

        // A translation is loaded only when the chosen language differs from the default.
        // Otherwise trText stays empty.
        if (!TextUtils.equals(defaultLanguage, language)) {
            // load the texts again in the chosen language
            LocaleManager.setLanguage(context, language);
            TypedArray br = resources.obtainTypedArray(location.getAya());

            for (int j = 0; j < br.length(); j++) {
                textS = br.getString(j);
                trText.add(textS);
            }
            br.recycle();

        }
        // Restores the system locale after the temporary switches, so later resource lookups are
        // not left in the chosen language.
        LocaleManager.applySystemLocale(context);

        // The getJuz texts are read only when the translation checkbox preference is on, which is
        // the default. Otherwise rText stays empty.
        if (isChecked) {
            TypedArray tr = resources.obtainTypedArray(location.getJuz());
            for (int k = 0; k < tr.length(); k++) {
                rText.add(tr.getString(k));
            }
            tr.recycle();
        }


        // Adds one entry per supplication: its index, the location's getSurat value and the
        // getHizb string. For example, 3 rentavia give lists of size 3 with indices 0, 1 and
        // 2.
        for (int m = 0; m < suppCount; m++) {
            integ = location.getSurat();
            intgs1.add(m);
            intgs2.add(integ);

            String suppPart = resources.getString(location.getHizb());
            intgs3.add(suppPart);
        }

        // A getSequence value of -1 means no sequence array. In that case intgs4 stays empty.
        if (location.getSequence() != -1) {
            TypedArray supp = resources.obtainTypedArray(location.getSequence());
            for (int n = 0; n < supp.length(); n++) {
                intgs4.add(supp.getString(n));
            }
            supp.recycle();
        }


        // The lists are passed in a fixed order that AyaLists receives positionally, so reordering
        // these arguments would swap fields.
        return new AyaLists(
                arText, trText, tlText, rText, intgs1, intgs2, intgs3, intgs4
        );
    }

    AyaLists buildSupplicationDataAt(Context context, SupplicationCategory entry, int ayaPosition) {
        // Resolves the category entry at the given position to its location, then builds its
        // texts.
        return buildSupplicationData(context, entry.getItem(ayaPosition));
    }

    @Override
    public void onPausedAt(int ayaPosition) {
        if (adapter != null) {
            adapter.markPaused(ayaPosition);
        }
    }

    @Override
    public void onTrackChanged(@Nullable Integer index, int count, String title, int speedIndex, int languageIndex) {
        if (index == null) {
            resetScrollPosition();
            setAudioManagerVisible(false);
        } else {
            scrollToIfAutoScroll(index);
            setAudioManagerVisible(true);
        }
        updateControls(index, count, title, speedIndex, languageIndex);
    }

    @Override
    public void onTrackReady() {
        // The adapter callbacks below are forwarded only once initAdapter has set the adapter.
        // Earlier events are dropped.
        if (adapter != null) {
            adapter.markReady();
        }
    }

    @Override
    public void onResumed() {
        if (adapter != null) {
            adapter.markResumed();
        }
    }

    @Override
    public void onPreparedReady() {
        if (adapter != null) {
            adapter.markPrepared();
        }
    }

    void refreshState() {
        // The steps run in this order so the scroll state is saved before the adapter is rebuilt
        // and reapplied after it.
        saveScrollState();
        refreshAdapter();
        restoreScrollState();
    }

    @Override
    public void postProgressTask(Runnable task) {
        // Progress tasks may come from a non-UI thread, so they are posted to the activity's main
        // thread.
        host.runOnUiThread(task);
    }

    @Override
    public void onStateChanged(int state) {
        final String PREF_SHOW_CACHE_INFO = "PREF_SHOW_CACHE_INFO";
        // In state 1 an indefinite snackbar about cached audio appears until the user taps OK,
        // which stores false and stops it from showing again. Any exception while showing it is
        // ignored, and the adapter is still notified afterwards.
        if (state == 1 && preferences.getBoolean(PREF_SHOW_CACHE_INFO, true)) {
            try {
                Snackbar.make(recyclerView, R.string.audio_saved_on_cache, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.dialog_preference_ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                preferences.edit().putBoolean(PREF_SHOW_CACHE_INFO, false).apply();
                            }
                        })
                        .show();
            } catch (Exception e) {
                // do nothing
            }
        }
        if (adapter != null) {
            adapter.markStateChanged();
        }
    }

    @Override
    public void onReleased() {
        if (adapter != null) {
            adapter.markReleased();
        }
    }

    @Override
    public void onCompleted() {
        // Passes false, so any supplication playback stops, not only this fragment's type.
        stopPlayback(false);
    }

    @Override
    @Nullable
    public SeekBar getSeekBar() {
        // Null until bindViews has run.
        return seekBar;
    }

    void showRentavia(List<SupplicationEntry> rentavia) {
        // The saved position is applied only after the adapter has the data, since the list needs
        // items before it can scroll to one.
        adapter.setRentavia(rentavia);
        if (pendingRestorePosition > 0) {
            recyclerView.scrollToPosition(pendingRestorePosition);
            pendingRestorePosition = 0;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host is refreshed first because registerAdapterListener receives it as the context.
        refreshHost();

        registerAdapterListener(host, new AbstractSelectionAdapter.SelectionListener() {
            @Override
            public void onShare(String title, String text) {
                shareSupplication(title, text);
            }

            @Override
            public boolean onPlay(List<String> files, int index) {
                return startPlayback(files, index);
            }

            @Override
            public void onDayChanged(int year, int month, int day) {
                // viewModel is read when this callback fires, not when it is registered, so it is
                // assigned a few lines below.
                viewModel.updateDay(year, month, day);
            }

            @Override
            public void onDayStateChanged(SupplicationEntry entry, int dayState) {
                viewModel.setDayState(entry, dayState);
            }

            @Override
            public void launchIntent(Intent intent) {
                startActivity(intent);
            }

            @Override
            public void stop() {
                stopPlayback(true);
            }
        });

        // Assigned before initAdapter, so the subclass's adapter setup runs with the view model
        // available.
        viewModel = ViewModelProviders.of(this).get(DayViewModel.class);
        initAdapter();

        smoothScroller = new LinearSmoothScroller(host) {
            @Override
            protected int getVerticalSnapPreference() {
                // SNAP_TO_START aligns the target item with the top of the list instead of
                // scrolling it just into view.
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Preferences and the default language are set here, before onCreate, and
        // buildSupplicationData depends on both.
        isLargeScreen = RtlHelper.isRtl(getResources());
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        defaultLanguage = getResources().getString(R.string.language_default_ar);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shareText = getResources().getString(R.string.rentavia_share_text);
        // Names and keys are used as parallel arrays by showLanguageDialog, so each index must
        // match across the two resources.
        languageNames = getResources().getStringArray(R.array.languages_rentavia);
        languageKeys = getResources().getStringArray(R.array.languages_rentavia_keys);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Even when the menu is not inflated, findItem still runs, and playMenuItem can then be
        // null. Every use of it checks for that.
        if (!menuHidden && !isNoElevation() && host != null) {
            inflater.inflate(R.menu.supp_menu, menu);
        }

        playMenuItem = menu.findItem(R.id.action_play);
        optionsMenuCreated = true;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_play) {
            if (playMenuItem == null) {
                // Adopts the clicked item when onCreateOptionsMenu did not find one, so the
                // download's alpha changes have an icon to act on.
                playMenuItem = item;
            }

            if (!NotificationManagerCompat.from(host).areNotificationsEnabled()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(host);

                builder.setMessage(host.getResources().getString(R.string.notifications_disabled_message))
                        .setPositiveButton(R.string.dialog_preference_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                try {
                                    Intent intent = new Intent();
                                    // API 26 and above use the documented package extra. API 21 to
                                    // 25 use the app_package and app_uid extras. Older versions
                                    // open the app details screen. If the activity cannot start,
                                    // the general settings screen opens instead.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, host.getPackageName());
                                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                        intent.putExtra("app_package", host.getPackageName());
                                        intent.putExtra("app_uid", host.getApplicationInfo().uid);
                                    } else {
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.setData(Uri.parse("package:" + host.getPackageName()));
                                    }
                                    startActivity(intent);
                                } catch (Exception e) {
                                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                    startActivity(intent);
                                }
                            }
                        })
                        .setNegativeButton(R.string.dialog_preference_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .show();

            } else if (!isNotificationLimitReached()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(host);
                long timeLimit = 120;

                builder.setMessage(String.format(host.getResources().getString(R.string.error_message_limit_playback_reached), numberFormat.format(timeLimit)))
                        .setPositiveButton(R.string.dialog_preference_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                ((MainActivity) host).onPlaybackLimitReached();
                            }
                        })
                        .setNegativeButton(R.string.dialog_preference_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .show();

            } else if (isLoading()) {
                // A tap while the download runs acts as cancel.
                cancelLoadTask();

            } else if (adapter != null && adapter.getCurrentItem() != null) {
                ArrayList<String> supplicationNames = adapter.getCurrentItem().getFileNames();
                // nothing to play unless at least one file name is set
                boolean voidFileNames;

                if (supplicationNames == null) {
                    voidFileNames = true;
                } else {
                    voidFileNames = true;
                    for (String name : supplicationNames) {
                        if (name != null) {
                            voidFileNames = false;
                            break;
                        }
                    }
                }

                if (voidFileNames) {
                    return true;
                } else {
                    ensureHost();
                    boolean isConnected = AppHelper.isNetworkConnected(host);
                    // With local files present, they play straight away. If none exist and the
                    // download alert is turned off, cached files are tried, and without them the
                    // result is a no-connection toast or a download with mode 0. If the alert is
                    // on, a dialog asks first. Example: no local files, alert on, and the user
                    // cancels, so startLoadTask(names, 0) downloads to the cached source and then
                    // plays from getCachedPathList.
                    String[] result = FileUtils.getAudioPathList(host, supplicationNames);

                    if (result != null || !preferences.getBoolean("SHOW_DOWNLOAD_ALERT", true)) {
                        if (result == null) {
                            String[] fallback = FileUtils.getCachedPathList(host, supplicationNames);

                            if (fallback == null) {
                                if (!isConnected) {
                                    final int duration = 0;
                                    String message = host.getResources().getString(R.string.error_message_no_connection);
                                    host.showToast(message, duration);
                                } else {
                                    startLoadTask(supplicationNames, 0);
                                }
                            } else {
                                startForegroundPlayback(fallback);
                            }
                        } else {
                            startForegroundPlayback(result);
                        }
                    } else {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(host);
                        // The activity adds its checkbox to the dialog, and saveAlertPreference on
                        // "yes" stores the user's choice for the SHOW_DOWNLOAD_ALERT check above.
                        host.applyCheckBox(alertBuilder);
                        alertBuilder.setMessage(R.string.dialog_download_message)
                                .setPositiveButton(R.string.dialog_preference_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        host.saveAlertPreference();
                                        // "Yes" uses mode 1, the regular audio location, while
                                        // cancel uses mode 0, the cached source. Both start a
                                        // download.
                                        startLoadTask(supplicationNames, 1);
                                    }
                                })
                                .setNegativeButton(R.string.dialog_preference_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        startLoadTask(supplicationNames, 0);
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }
            }

            return true;
        } else if (!isNoElevation() && item.getItemId() == R.id.action_translation) {
            showLanguageDialog(host, languageNames, languageKeys, true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshHost();
        autoScroll = preferences.getBoolean(getString(R.string.key_auto_scroll_rentavia), true);

        // The playback listener is re-attached only when the player's current group is this
        // fragment's type, so another fragment's playback keeps its own listener.
        if (AudioPlayer.getInstance(host).isSupplicationGroupAt(getSupplicationType())) {
            AudioPlayer.getInstance(host).setListener(this);
        }

        if (AudioPlayer.getInstance(host).isSupplicationListIndex(getSupplicationType())) {
            setAudioManagerVisible(true);
            AudioPlayer.getInstance(host).setUiListener(this);
            updateControls(
                    AudioPlayer.getInstance(host).getCurrentIndex(),
                    AudioPlayer.getInstance(host).getCurrentCount(),
                    AudioPlayer.getInstance(host).getCurrentTitle(),
                    AudioPlayer.getInstance(host).getCurrentExtra(),
                    AudioPlayer.getInstance(host).getSpeedIndex()
            );
            AudioPlayer.getInstance(host).attachProgressBar();
        } else {
            setAudioManagerVisible(false);
        }

        if (adapter != null) {
            resetAdapter();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @SuppressLint("RestrictedApi")
    private void updateControls(@Nullable Integer index, int count, String title, int speedIndex, int languageIndex) {
        // A null title shows "---".
        titleView.setText(title == null ? "---" : title);
        nextButton.setEnabled(index != null && index < count - 1);
        previousButton.setEnabled(index != null && index > 0);
        boolean isPlaying = AudioPlayer.getInstance(host).isSupplicationListAt(getSupplicationType());
        playPauseButton.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play_arrow);
        repeatValueView.setText(PlaybackSpeeds.shortLabels[speedIndex]);
        speedValueView.setText(PlaybackSpeeds.speedLabels[languageIndex]);
    }

    private void resetAdapter() {
        // The old adapter is reset before re-creation, and the list is then given the adapter
        // field's new value.
        adapter.reset();
        createAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onStopped() {
        if (adapter != null) {
            adapter.markStopped();
        }
    }

    @Override
    void onReload() {
        // A reload is handled the same way as refreshState: the adapter is rebuilt while the
        // scroll position is kept.
        refreshState();
    }

    /**
     * Compared with the player's current state in onResume, stopPlayback and updateControls, and
     * sent as the SUPP_PLAYER_TYPE extra. Each subclass must return a value distinct to its list.
     */
    abstract int getSupplicationType();

    /**
     * Called in onActivityCreated before initAdapter, with the host activity as the context.
     */
    protected abstract void registerAdapterListener(Context context, AbstractSelectionAdapter.SelectionListener listener);

    protected abstract void initAdapter();

    /**
     * Used by refreshAdapter and resetAdapter to rebuild the adapter for the current data.
     */
    protected abstract void createAdapter();
}
