/*
 * Pages through supplication entries from DayViewModel LiveData, taken from all days for
 * favourites or from one itemId, and plays their audio through the shared AudioPlayer. The pages
 * query the activity through PagerHost for the position and audio state. As the player's
 * PlaybackListener, the activity refreshes the current page's progress on each event. onCompleted
 * moves to the next page and plays it, stopping after the last page, which gives continuous
 * playback. group tells the player which sessions belong to this pager.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MenuItem;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import app.audio.player.AudioPlayer;
import app.database.entity.SupplicationEntry;
import app.quran.adapters.SupplicationPagerAdapter;
import app.rentavia.ui.SupplicationFragment;
import app.viewmodel.DayViewModel;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.List;

/**
 * Pager over the supplications of one item (or over the favourites), one SupplicationFragment per
 * page. Play runs the current page's audio and then the following pages.
 */
public class SupplicationDetailActivity extends AppBaseActivity
        implements SupplicationPagerAdapter.PagerHost, AudioPlayer.PlaybackListener {

    private ViewPager viewPager;
    private SupplicationPagerAdapter adapter;
    // Player group of the pages: the item id, or -1 for the favourites as in their list.
    private int group;
    private boolean positioned = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.supplication_detail_activity);
        configureActionBarElevation();
        Intent intent = getIntent();
        boolean isFavourite = intent.getBooleanExtra("SUPP_IS_FAV", false);
        int itemId = intent.getIntExtra("RENTAVIA_TYPE", -1);
        group = isFavourite ? -1 : itemId;
        // Initial page, final so the LiveData observer can use it.
        final int position = intent.getIntExtra("RENTAVIA_POS", 0);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Resources res = getResources();
        // The stored index picks a size from the resource array; the default 0 takes the first
        // entry.
        int arabicSize = res.getIntArray(R.array.text_sizes_values_keys)[prefs.getInt(
                res.getString(R.string.key_supplication_size_int), 0)];
        int translationSize = res.getIntArray(R.array.text_translation_sizes_values_keys)[prefs.getInt(
                res.getString(R.string.key_supplication_translation_size_int), 0)];
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.rentavia_text_color, typedValue, true);
        int textColor = typedValue.data;
        getTheme().resolveAttribute(R.attr.colorPrimaryOnClear, typedValue, true);
        int primaryColor = typedValue.data;

        viewPager = findViewById(R.id.supplication_detail_pager);
        adapter = new SupplicationPagerAdapter(this, getSupportFragmentManager(), this,
                R.drawable.ic_play_arrow, R.drawable.ic_pause, translationSize, arabicSize,
                textColor, primaryColor,
                prefs.getBoolean(res.getString(R.string.key_language_transl_checkbox), true),
                intent.getBooleanExtra("SUPP_IS_DAILY", false), isFavourite, itemId,
                intent.getIntExtra("SUPP_SECTION_ID", 0),
                getString(intent.getIntExtra("RENTAVIA_TITLE_ID", R.string.drawer_item_favorites)));
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                // Keeps the title in step with the new page and makes the adapter refresh its
                // pages.
                adapter.updateTitle();
                adapter.notifyDataSetChanged();
            }
        });

        DayViewModel viewModel = ViewModelProviders.of(this).get(DayViewModel.class);
        LiveData<List<SupplicationEntry>> entries = isFavourite
                ? viewModel.getAllDays() : viewModel.getDaysForYear(itemId);
        // The observer runs on every data change; positioned makes the initial page apply only
        // once, so later updates don't jump back.
        entries.observe(this, list -> {
            adapter.setItems(list);
            if (!positioned) {
                positioned = true;
                // false moves to the page without a scroll animation.
                viewPager.setCurrentItem(position, false);
                adapter.updateTitle();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is reattached only when the player's session belongs to this group, so
        // another screen's playback does not drive these pages.
        if (AudioPlayer.getInstance(this).isSupplicationGroupAt(group)) {
            AudioPlayer.getInstance(this).setListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }

    @Override
    public int getSelectedId() {
        // Both the selected id and the position are the current page index.
        return viewPager.getCurrentItem();
    }

    @Override
    public int getPosition() {
        return viewPager.getCurrentItem();
    }

    public boolean isCurrentPageAudioPlaying() {
        // True only while the player is playing this group at this very page.
        return AudioPlayer.getInstance(this).isSupplicationPlayingAt(group, viewPager.getCurrentItem());
    }

    public boolean isCurrentPageAudioPaused() {
        AudioPlayer player = AudioPlayer.getInstance(this);
        int page = viewPager.getCurrentItem();
        // Paused means the player is on this page of this group but not playing.
        return player.isSupplicationAt(group, page) && !player.isSupplicationPlayingAt(group, page);
    }

    public void stopAudioPlayback() {
        // Stops the player only when it is in supplication mode, leaving other playback alone.
        AudioPlayer.getInstance(this).stopIfMode(AudioPlayer.PlaybackMode.SUPPLICATION);
    }

    public void playAllAudio() {
        // Hands the player every audio from the current page on, with this activity as the
        // listener that receives the events.
        AudioPlayer.getInstance(this).playSupplication(viewPager.getCurrentItem(), group,
                adapter.getAudios().toArray(new String[0]), this);
    }

    private void updateCurrentPage(boolean loading) {
        // The fragment may not exist yet for the current page; then nothing is updated.
        SupplicationFragment fragment = adapter.getFragment(viewPager.getCurrentItem());
        if (fragment != null) {
            fragment.setActive();
            if (loading) {
                fragment.showProgress();
            } else {
                fragment.hideProgress();
            }
        }
    }

    @Override
    public void onTrackReady() {
        updateCurrentPage(true);
    }

    @Override
    public void onPreparedReady() {
        updateCurrentPage(false);
    }

    @Override
    public void onStateChanged(int playState) {
        updateCurrentPage(false);
    }

    @Override
    public void onPausedAt(int pausedAtPosition) {
        updateCurrentPage(false);
    }

    @Override
    public void onResumed() {
        updateCurrentPage(false);
    }

    @Override
    public void onStopped() {
        updateCurrentPage(false);
    }

    @Override
    public void onReleased() {
    }

    @Override
    public void onCompleted() {
        // Example: with 5 pages, finishing page 4 gives next = 5, which is not below 5, so
        // playback stops.
        int next = viewPager.getCurrentItem() + 1;
        if (next < adapter.getCount()) {
            viewPager.setCurrentItem(next);
            playAllAudio();
        } else {
            stopAudioPlayback();
        }
    }
}
