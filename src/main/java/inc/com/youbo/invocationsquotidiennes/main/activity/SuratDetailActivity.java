/*
 * Shows one surah of the Quran as a scrolling list of ayas, with optional transliteration and
 * translation lines, and a right-hand drawer that holds reading settings and shortcuts to the
 * bookmark, favorites, notes and juz starts. onCreate reads the preferences and resource arrays,
 * builds the drawer, and starts background tasks that load juz, bookmark, favorite, note and text
 * data from the Room database. Each task hands its result back on the main thread to a setter that
 * rebuilds the matching adapter. The ayas arrive through a LiveData from the view model and are
 * shown by AyaAdapter, whose positions shift by one when a bismillah row heads the list. Drawer
 * changes are committed to SharedPreferences and then routed through onSettingChanged, which
 * either recreates the activity or rereads the setting and installs a fresh aya adapter while
 * keeping the scroll position.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;

import app.audio.player.AudioPlayer;
import app.database.entity.ArabicAya;
import app.database.entity.AyaTransliteration;
import app.database.entity.AyaTranslation;
import app.database.entity.Juz;
import app.database.entity.SurahJuz;
import app.settings.AppThemeOption;
import app.util.AppHelper;
import app.util.LocaleManager;
import app.util.QuranDownloader;
import app.util.Triple;
import app.util.ViewHolderUtils;
import app.viewmodel.TagViewModel;

import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.main.view.DrawerToggle;
import inc.com.youbo.invocationsquotidiennes.main.view.ToolbarSpinner;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Extends QuranActivity, whose inherited members used here include preferences, ayaList,
 * layoutManager, selectedIndex, reciter, sectionIndex, selectionMode, the toolbar views and the
 * playback and drawer helpers.
 */
public class SuratDetailActivity extends QuranActivity{

    /**
     * The code reads translations, transliterations and ayas with the same index, so entry i of
     * each list has to describe the same aya.
     */
    private List<AyaTransliteration> transliterations;
    private List<AyaTranslation> translations;
    /**
     * ayas holds only real ayas. The bismillah row exists only inside the adapter, so when
     * hasBismillah is true an adapter position is one ahead of the matching index here.
     */
    private List<ArabicAya> ayas;
    private AyaAdapter ayaAdapter;
    private boolean customTheme;
    private boolean nightMode;
    private int suratNumber;
    /**
     * registered tracks whether downloadReceiver is registered with LocalBroadcastManager, so
     * registering and unregistering each happen at most once. hasDownload marks a translation
     * download that is still awaited. Both flags are kept across recreation through the saved
     * instance state.
     */
    private boolean registered = false;
    private boolean hasDownload = false;
    private String suratName;
    /**
     * Holds the layout manager's saved state between saveScrollPosition and restoreScrollPosition.
     * It also carries the position across recreation, either through the bundle or through the
     * SCROLL_POSITION intent extra.
     */
    private Parcelable scrollState;

    private TagViewModel viewModel;

    private ToolbarSpinner ayaSpinner;
    /**
     * The ayaId stored under BOOKMARK_AYA, or -1 when no aya is bookmarked.
     */
    private int bookmarkAya;
    /**
     * translationEnabled is never stored. loadLanguageSettings derives it as true whenever the
     * chosen language key differs from defaultLanguage.
     */
    private boolean translationEnabled;
    private boolean transliterationEnabled;

    private boolean useArabicNames;
    private String[] languageKeys;
    private String[] languageNames;
    /**
     * Indexes both languageNames and languageKeys, which are parallel resource arrays. It stays 0
     * if the saved key matches no entry.
     */
    private int languageIndex;
    private String quranLanguageKey;
    private ImageView nextButton;
    private ImageView prevButton;
    private ProgressBar progressBar;
    private TextView subSubtitleView;
    /**
     * Built once in onCreate from the surah number, the bismillah flag and the aya count. It is
     * handed to playback through getPlaybackFiles and the row play buttons.
     */
    private Triple<String[], int[], int[]> playbackFiles;

    private String[] textSizes;



    private String[] surahArabicNames, surahTransliterations;
    private String bismillahText;

    /**
     * Target view ids for SimpleExpandableListAdapter: the NAME_GROUP value is bound into
     * expandable_header and each NAME_CHILD value into expandable_child.
     */
    private int[] headerIds = new int[]{R.id.expandable_header};
    private int[] childIds  = new int[] {R.id.expandable_child};

    private int[] surahTypes;
    private String[] surahTypeNames;
    /**
     * Stays -1 until setJuzStarts receives data. updateJuzLabel does nothing while it holds -1.
     */
    private int currentJuz = -1;

    private AppThemeOption appThemeOption;
    private int bookmarkColor, favoriteColor, iconTint;
    private String fontIndexText;
    /**
     * fontIndex indexes fontNames and is also passed to AppHelper.getBundledFont. The preference
     * stores it as a string, so loadFont parses it back and the font dialog writes it as text.
     */
    private int fontIndex;
    private Typeface fontTypeface;
    /**
     * Selects both the label in textSizes and the factor in sizeMultipliers. sizeMultipliers has
     * three entries, so only 0 to 2 are valid.
     */
    private int fontSizeIndex;

    private String[] reciterNames, reciterKeys;
    private int[] fontKeys;
    private String[] fontNames;
    private NumberFormat numberFormat;
    private String juzFormat, ayaFormat;
    private String textSizeKey;

    /**
     * Each drawer adapter is rebuilt rather than updated, because it keeps the child list it was
     * built with, and the set*Group methods replace that list with a new one.
     */
    private DrawerExpandableAdapter juzAdapter, bookmarkAdapter, favoriteAdapter, notesAdapter;




    /**
     * The loaded aya behind bookmarkAya, or null. The bookmark drawer child opens this aya.
     */
    private ArabicAya bookmark;
    private ExpandableListView juzListView, bookmarkListView, favoriteListView;
    private DrawerAdapter drawerAdapter;

    private TextView languageValueView, fontValueView, sizeValueView, reciterValueView;


    /**
     * Both lists keep the same order as the children shown in their drawer groups, so a child
     * position indexes them directly.
     */
    private List<ArabicAya> favorites, notes;
    /**
     * Read from the surat_has_bismillah resource for this surah. It decides the one-row offset
     * between adapter positions and aya indexes used throughout the class.
     */
    private boolean hasBismillah;
    private ExpandableListView notesListView;

    /**
     * In custom theme mode the special theme is applied and the window background also gets the
     * ayaBackground color. Otherwise the option's theme without an action bar is used, with no
     * color change.
     */
    private void applyThemeStyle(){
        if(customTheme) {
            setTheme(appThemeOption.getSpecialThemeRes());
            getWindow().getDecorView().setBackgroundColor(
                    ContextCompat.getColor(this, R.color.ayaBackground)
            );
        }
        else setTheme(appThemeOption.getNoActionBarThemeRes());
    }



    /**
     * The first argument goes into subtitleText and the second into detailText, the two custom
     * text views in the toolbar.
     */
    private void setToolbarTitles(String title, String subtitle) {
        subtitleText.setText(title);
        detailText.setText(subtitle);
    }

    /**
     * Queries the database, so it is only called from JuzLoadTask's background thread. The other
     * quranDao load methods below are likewise only called from their tasks' doInBackground.
     */
    private List<Juz> loadJuzList(){
        return AppDatabase.getInstance(this).quranDao().getJuzList();
    }

    /**
     * Skipped when no layout manager exists, which leaves any earlier saved state in place.
     */
    private void saveScrollPosition(){
        if(layoutManager != null) scrollState = layoutManager.onSaveInstanceState();
    }

    /**
     * Needs both a saved state and a layout manager. Otherwise the list keeps its current
     * position.
     */
    private void restoreScrollPosition(){
        if(scrollState != null && layoutManager != null){
            layoutManager.onRestoreInstanceState(scrollState);
        }
    }

    /**
     * Maps an aya number inside this surah to the juz that starts there. TreeMap keeps the keys
     * ascending, so updateJuzLabel can walk them in order.
     */
    private SortedMap<Integer, Integer> juzStarts = new TreeMap<>();
    /**
     * Labels the toolbar with the juz of the last visible aya. It walks juzStarts in ascending
     * order and keeps the value of the last start not beyond that aya. Example: starts {1: 3, 93:
     * 4} with a bismillah row. At last visible position 100 (aya 100), key 1 gives 3 and key 93
     * gives 4, so juz 4 is shown. At position 50 the walk stops at 93 and juz 3 is shown.
     */
    private void updateJuzLabel() {
        if(currentJuz == -1) return;
        int pos = layoutManager.findLastVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION) return;
        // Converts the adapter position to an aya number. With a bismillah row, position p is aya
        // p; without one it is aya p + 1.
        int ayaIndex = hasBismillah ? pos : pos + 1;
        // Fallback kept when the aya lies before the first start key.
        int juz = currentJuz;
        for (int start : juzStarts.keySet()) {
            if (ayaIndex < start) break;
            juz = juzStarts.get(start);
        }
        String juzLabel = getString(R.string.juz_number_placeholder);
        subSubtitleView.setText(String.format(juzLabel, numberFormat.format(juz)));
    }

    /**
     * Maps an aya number in this surah to the juz that begins at it. A present key makes that row
     * use a juz layout. It starts empty and is refilled by refreshJuzMapping.
     */
    private SparseIntArray juzByAya = new SparseIntArray();

    /**
     * Loads the juz start rows of this surah off the main thread and passes them to setJuzStarts.
     * The weak reference lets a finished activity be collected, and both steps skip their work
     * once it is gone.
     */
    private static class JuzStartLoadTask
            extends AsyncTask<Void, Void, List<SurahJuz>> {
        private WeakReference<SuratDetailActivity> activityRef = null;
        JuzStartLoadTask(SuratDetailActivity activity) { attach(activity); }

        private void attach(SuratDetailActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<SurahJuz> doInBackground(Void... voids){
            return activityRef.get() != null ? activityRef.get().loadJuzStarts() : null;
        }

        @Override
        protected void onPostExecute(List<SurahJuz> starts){
            // A null list, which the background step returns when the activity was already gone,
            // is dropped here.
            if(activityRef.get() != null && starts != null) activityRef.get().setJuzStarts(starts);
        }
    }

    /**
     * Loads the full juz table off the main thread and hands it to setJuzList. That method feeds
     * both the juz drawer group and the per-aya juz mapping.
     */
    private static class JuzLoadTask
            extends AsyncTask<Void, Void, List<Juz>> {
        private WeakReference<SuratDetailActivity> activityRef = null;
        JuzLoadTask(SuratDetailActivity activity) {
            attach(activity);
        }

        private void attach(SuratDetailActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<Juz> doInBackground(Void... voids){
            if(activityRef.get() == null) return null;
            return activityRef.get().loadJuzList();
        }

        @Override
        protected void onPostExecute(List<Juz> juzList){
            if(activityRef.get() != null) {
                activityRef.get().setJuzList(juzList);
            }
        }
    }

    /**
     * Text size factors indexed by fontSizeIndex. The base sizes in onBindViewHolder are 25 sp for
     * Arabic and 14 sp for the transliteration and translation lines.
     */
    private double[] sizeMultipliers = {1.0, 1.2, 1.5};
    /**
     * Adapter for the aya list. Position 0 is a bismillah row when hasBismillah is true, and every
     * other position maps into ayas one index lower; without bismillah, positions map to the same
     * index. Rows alternate between primary and secondary layouts by index parity, and use a juz
     * layout where a juz begins.
     */
    private class AyaAdapter extends RecyclerView.Adapter<AyaAdapter.AyaViewHolder> {
        /**
         * View type codes returned by getItemViewType and mapped to layouts in onCreateViewHolder.
         */
        private final int typeBismillah = 0;
        private final int typeAya = 1;
        private final int typeAyaJuz = 2;
        private final int typeAyaSecondary = 3;
        private final int typeAyaJuzSecondary = 4;
        /**
         * Synthetic row built from bismillahText with ayaId -1. It is not stored in ayas and only
         * exists when hasBismillah is true.
         */
        private ArabicAya bismillahAya;

        AyaAdapter(){
            super();
            if(hasBismillah) {
                bismillahAya = new ArabicAya();
                bismillahAya.ayaId = -1;
                bismillahAya.text = bismillahText;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull AyaViewHolder holder, int position) {
            boolean isBismillahView = getItemViewType(position) == typeBismillah;
            int ayaPosition = hasBismillah ? position - 1 : position;
            ArabicAya aya = isBismillahView ? bismillahAya: ayas.get(ayaPosition);
            int ayaNumber = hasBismillah ? position : position + 1;

            // The number, icons and container are looked up per layout and may be absent from some
            // layouts, so each is bound only when found.
            if (holder.numberText != null) {
                holder.numberText.setText(numberFormat.format(ayaNumber));
            }

            boolean isBookmark = aya.ayaId == bookmarkAya;

            if(holder.bookmarkIcon != null){
                if(isBookmark){
                    holder.bookmarkIcon.setImageResource(R.drawable.ic_bookmark_black_24dp);
                    holder.bookmarkIcon.setColorFilter(bookmarkColor);
                } else {
                    holder.bookmarkIcon.setImageResource(R.drawable.ic_bookmark_border_black_24dp);
                    holder.bookmarkIcon.setColorFilter(iconTint);
                }
            }

            if(holder.favoriteIcon != null){
                // favorite is an int flag where 1 means favorite. note is null when the aya has no
                // note.
                if(aya.favorite == 1){
                    holder.favoriteIcon.setImageResource(R.drawable.ic_favorite_black_24dp);
                    holder.favoriteIcon.setColorFilter(favoriteColor);
                } else {
                    holder.favoriteIcon.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                    holder.favoriteIcon.setColorFilter(iconTint);
                }
            }

            if(holder.noteIcon != null){
                if(aya.note != null) {
                    holder.noteIcon.setImageResource(R.drawable.ic_create_black_24dp);
                    holder.noteIcon.setColorFilter(bookmarkColor);
                }
                else {
                    holder.noteIcon.setImageResource(R.drawable.ic_create_empty_black_24dp);
                    holder.noteIcon.setColorFilter(iconTint);
                }
            }

            holder.arabicText.setText(AppHelper.identity(aya.text));

            // Arabic text becomes 25, 30 or 37 sp for the factors 1.0, 1.2 and 1.5, because the
            // product is truncated to int (37.5 becomes 37).
            double sizeMultiplier = sizeMultipliers[fontSizeIndex];
            if(holder.container != null){
                // selectedIndex is compared with the adapter position, not with the ayas index.
                holder.container.setSelected(selectedIndex == position);
                // The bismillah row keeps the text size from its layout.
                if(!isBismillahView) holder.arabicText.setTextSize(
                        TypedValue.COMPLEX_UNIT_SP, (int)(25*sizeMultiplier));
            }

            if(!isBismillahView) {
                // resetData starts from empty lists, so the size checks skip these lines until the
                // load tasks deliver. The line is read at ayaPosition, the same index as the
                // Arabic text. Example: at factor 1.2, 14 sp becomes 16 sp after truncation.
                if (transliterationEnabled && transliterations.size() > 0) {
                    AyaTransliteration transliteration = transliterations.get(ayaPosition);
                    holder.transliterationText.setText(transliteration.text);
                    holder.transliterationText.setTextSize(
                            TypedValue.COMPLEX_UNIT_SP, (int) (14 * sizeMultiplier));
                }

                if (translationEnabled && translations.size() > 0) {
                    AyaTranslation translation = translations.get(ayaPosition);
                    holder.translationText.setText(translation.text);
                    holder.translationText.setTextSize(
                            TypedValue.COMPLEX_UNIT_SP, (int) (14 * sizeMultiplier));
                }

                // The juz label uses the juz stored for this aya number. SparseIntArray.get
                // returns 0 for a missing key.
                if (holder.juzText != null && juzByAya.size() > 0){
                    holder.juzText.setText(String.format(
                            getString(R.string.juz_number_placeholder),
                            numberFormat.format(juzByAya.get(ayaNumber))));
                }
            }
        }

        /**
         * Chooses the layout from the view type. Any code not listed falls back to the primary aya
         * layout. Example: typeAyaJuzSecondary (4) inflates aya_juz_item_layout_secondary.
         */
        @NonNull
        @Override
        public AyaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int layoutId;
            if (viewType == typeBismillah) {
                layoutId = R.layout.bismillah_item_layout;
            } else if (viewType == typeAyaJuz) {
                layoutId = R.layout.aya_juz_item_layout;
            } else if (viewType == typeAyaJuzSecondary) {
                layoutId = R.layout.aya_juz_item_layout_secondary;
            } else if (viewType == typeAyaSecondary) {
                layoutId = R.layout.aya_item_layout_secondary;
            } else {
                layoutId = R.layout.aya_item_layout;
            }
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    layoutId, parent, false
            );
            return new AyaViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Adds one row for the bismillah when present.
            return hasBismillah ? ayas.size() + 1 : ayas.size();
        }

        /**
         * Picks the row type from aya number and index parity. Example without bismillah: position
         * 0 is aya 1 at index 0, which is even, so typeAya, or typeAyaJuz if juzByAya has key 1.
         * Position 1 is index 1, odd, so typeAyaSecondary. With bismillah, parity uses position -
         * 1, so aya 1 is still even.
         */
        @Override
        public int getItemViewType(int position) {
            int ayaNum = hasBismillah ? position : position + 1;
            int ayaPosition = hasBismillah ? position - 1 : position;
            boolean isEven = ayaPosition % 2 == 0;
            // Checked before the juz lookup because position 0 with a bismillah row would
            // otherwise be treated as aya 0 at index -1.
            if(hasBismillah && position == 0) return typeBismillah;
            if(juzByAya.indexOfKey(ayaNum) >= 0) return isEven ? typeAyaJuz : typeAyaJuzSecondary;
            else return isEven ? typeAya : typeAyaSecondary;

        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        /**
         * Looks up the row views and installs the click handlers once per holder. Each handler
         * reads the holder's position at click time, so a recycled holder acts on the aya it
         * currently shows.
         */
        class AyaViewHolder extends RecyclerView.ViewHolder {
            TextView arabicText, transliterationText, translationText, numberText, juzText;
            View container;
            ImageView bookmarkIcon, playIcon, noteIcon, shareIcon, favoriteIcon;

            AyaViewHolder(@NonNull View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.container);
                bookmarkIcon = itemView.findViewById(R.id.aya_bookmark);

                if(bookmarkIcon != null) {
                    bookmarkIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Shifts the adapter position to an ayas index before the aya-level
                            // action. The favorite, note and share handlers apply the same shift.
                            int pos = ViewHolderUtils.getSafePosition(AyaViewHolder.this);
                            pos = hasBismillah ? pos - 1 : pos;
                            setBookmark(pos);
                        }
                    });
                }

                favoriteIcon = itemView.findViewById(R.id.aya_favorite);

                if(favoriteIcon != null) {
                    favoriteIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int pos = ViewHolderUtils.getSafePosition(AyaViewHolder.this);
                            pos = hasBismillah ? pos - 1 : pos;
                            toggleFavorite(pos);
                        }
                    });
                }

                noteIcon = itemView.findViewById(R.id.aya_note);
                if(noteIcon != null){
                    noteIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the note editor with request code 1114. AYA_POS carries the
                            // ayas index, so onActivityResult can find the same aya when the
                            // editor returns.
                            Intent intent = new Intent(
                                    SuratDetailActivity.this, SuratNoteActivity.class
                            );
                            int position = ViewHolderUtils.getSafePosition(AyaViewHolder.this);
                            position = hasBismillah ? position - 1 : position;
                            ArabicAya aya = ayas.get(position);
                            intent.putExtra("AYA_ID", aya.ayaId);
                            intent.putExtra("SURAT", suratName);
                            intent.putExtra("AYA_NOTE", aya.note);
                            intent.putExtra("AYA_POS", position);
                            intent.putExtra("AYA_NUMBER", aya.ayaNumber);

                            startActivityForResult(intent, 1114);
                        }
                    });
                }

                shareIcon = itemView.findViewById(R.id.aya_share);
                if(shareIcon != null){
                    shareIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int pos = ViewHolderUtils.getSafePosition(AyaViewHolder.this);
                            pos = hasBismillah ? pos - 1 : pos;
                            shareAya(pos);
                        }
                    });
                }

                playIcon = itemView.findViewById(R.id.aya_play);
                if(playIcon != null) {
                    playIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes the adapter position without the bismillah shift. Running
                            // playback is deleted first. A download in progress is cancelled and
                            // the play icon restored instead of starting again.
                            int position = ViewHolderUtils.getSafePosition(AyaViewHolder.this);
                            if(isPlaying()) deletePlayback();
                            if(isDownloading()) {
                                hideLoadingView();
                                cancelDownloadTask();
                                showPlayIcon();
                            }
                            else playOrDownload(playbackFiles, position, true);
                        }
                    });
                }

                arabicText = itemView.findViewById(R.id.text);
                // The typeface and the visibility of the extra lines are applied once, when the
                // holder is created. A font or language change therefore needs new holders, which
                // onSettingChanged gets by installing a new adapter.
                if(fontTypeface != null) arabicText.setTypeface(fontTypeface);
                transliterationText = itemView.findViewById(R.id.transliteration);
                translationText = itemView.findViewById(R.id.translation);
                if(transliterationEnabled && transliterationText != null) {
                    transliterationText.setVisibility(View.VISIBLE);
                }
                if(translationEnabled && translationText != null) {
                    translationText.setVisibility(View.VISIBLE);
                }
                numberText = itemView.findViewById(R.id.number);
                juzText = itemView.findViewById(R.id.juz_aya);

            }
        }
    }

    /**
     * Holds the aya number from the launching intent until the first aya list arrives, since
     * scrolling earlier would target an empty list.
     */
    private Integer pendingScroll = null;
    /**
     * Scrolls to an aya number by converting it to an adapter position: with bismillah, aya 5 is
     * position 5; without it, position 4. With rebind, the adapter is reattached first so fresh
     * data is laid out before the jump. Otherwise the offset form places the aya at the top edge.
     */
    private void scrollToAya(int ayaNumber, boolean rebind){
        int ayaPosition = hasBismillah ? ayaNumber : ayaNumber - 1;
        if(rebind) {
            ayaList.setAdapter(ayaAdapter);
            ayaList.scrollToPosition(ayaPosition);
        } else {
            if (layoutManager != null)
                layoutManager.scrollToPositionWithOffset(ayaPosition, 0);
            else ayaList.scrollToPosition(ayaPosition);
        }
    }

    /**
     * Looks up the aya whose id is bookmarkAya. BookmarkLoadTask calls it off the main thread.
     */
    private ArabicAya loadBookmark(){
        return AppDatabase.getInstance(this).quranDao().getAyaById(bookmarkAya);
    }

    /**
     * Translations are filtered by the surah and the chosen language key, so quranLanguageKey must
     * be loaded first.
     */
    private List<AyaTranslation> loadTranslations(){
        return AppDatabase.getInstance(this).quranDao()
                .getTranslationsOfSurat(suratNumber, quranLanguageKey);
    }

    private List<AyaTransliteration> loadTransliterations(){
        return AppDatabase.getInstance(this).quranDao().getTransliterationsOfSurat(suratNumber);
    }

    private List<ArabicAya> loadFavorites(){
        return AppDatabase.getInstance(this).quranDao().getFavoriteAyas();
    }

    private List<ArabicAya> loadNotes(){
        return AppDatabase.getInstance(this).quranDao().getNotedAyas();
    }

    private List<SurahJuz> loadJuzStarts(){
        return AppDatabase.getInstance(this).quranDao().getSuratJuz(suratNumber);
    }

    /**
     * Each drawer group list holds a single inner list, the children of group 0. Each child is a
     * map with one NAME_CHILD label.
     */
    private List<Juz> juzList = new ArrayList<>();
    private List<List<Map<String, String>>> juzGroups = new ArrayList<>();
    private List<List<Map<String, String>>> bookmarkGroups = new ArrayList<>();
    private List<List<Map<String, String>>> favoriteGroups = new ArrayList<>();
    private List<List<Map<String, String>>> notesGroups = new ArrayList<>();

    /**
     * Installing a new adapter, rather than notifying the old one, makes every row get a fresh
     * holder, which picks up font and visibility changes.
     */
    private void resetAdapter(){
        ayaAdapter = new AyaAdapter();
        ayaList.setAdapter(ayaAdapter);
    }

    /**
     * Starts from empty lists so binding sees valid, empty data while the load tasks run. The
     * tasks later replace the lists and notify the adapter installed here.
     */
    private void resetData(){

        ayas = new ArrayList<>();

        translations = new ArrayList<>();
        transliterations = new ArrayList<>();
        if(transliterationEnabled) new TransliterationLoadTask(this).execute();

        if(translationEnabled) new TranslationLoadTask(this).execute();
        ayaAdapter = new AyaAdapter();
        ayaList.setAdapter(ayaAdapter);
    }

    /**
     * Builds the bookmark drawer adapter from a single NAME_GROUP header and the current
     * bookmarkGroups. It reads the field at call time, so setBookmarkGroup assigns the field
     * before rebuilding. The favorite, juz and notes builders follow the same pattern.
     */
    private void buildBookmarkGroup(){
        List<Map<String, String>> groupDataList = new ArrayList<>();
        Map<String, String> map;
        map = new HashMap<>();
        map.put("NAME_GROUP", getString(R.string.bookmark_text));
        groupDataList.add(map);
        bookmarkAdapter = new DrawerExpandableAdapter(
                this,
                groupDataList,
                R.layout.drawer_expandable_header_item,
                new String[]{"NAME_GROUP"},
                headerIds,
                bookmarkGroups,
                R.layout.drawer_expandable_child_item,
                new String[]{"NAME_CHILD"},
                childIds);

    }

    /**
     * Reads -1 when nothing is bookmarked.
     */
    private void loadBookmarkAya() {
        bookmarkAya = preferences.getInt("BOOKMARK_AYA", -1);
    }

    private void buildFavoriteGroup(){
        List<Map<String, String>> groupDataList = new ArrayList<>();
        Map<String, String> map;
        map = new HashMap<>();
        map.put("NAME_GROUP", getString(R.string.favorite_text));
        groupDataList.add(map);
        favoriteAdapter = new DrawerExpandableAdapter(
                this,
                groupDataList,
                R.layout.drawer_expandable_header_item,
                new String[]{"NAME_GROUP"},
                headerIds,
                favoriteGroups,
                R.layout.drawer_expandable_child_item,
                new String[]{"NAME_CHILD"},
                childIds);
    }

    /**
     * The font preference is a string holding an index, with "1" as the default. It is parsed to
     * int here and used to fetch the bundled typeface.
     */
    private void loadFont() {
        fontIndexText = preferences.getString(getString(R.string.key_font_quran), "1");
        fontIndex = Integer.parseInt(fontIndexText);
        fontTypeface = AppHelper.getBundledFont(this, fontIndex);
    }

    private void buildJuzGroup(){
        List<Map<String, String>> groupDataList = new ArrayList<>();
        Map<String, String> map;
        map = new HashMap<>();
        map.put("NAME_GROUP", getString(R.string.juz));
        groupDataList.add(map);
        juzAdapter = new DrawerExpandableAdapter(
                this,
                groupDataList,
                R.layout.drawer_expandable_header_item,
                new String[]{"NAME_GROUP"},
                headerIds,
                juzGroups,
                R.layout.drawer_expandable_child_item,
                new String[]{"NAME_CHILD"},
                childIds);

    }

    /**
     * Transliteration defaults to on. Translation is on whenever the chosen language differs from
     * defaultLanguage, so picking the default language turns the translation line off.
     */
    private  void loadLanguageSettings(){
        transliterationEnabled = preferences.getBoolean(
                getString(R.string.key_quran_language_transl_checkbox), true
        );

        quranLanguageKey = preferences.getString(
                getString(R.string.key_language_quran), defaultLanguage
        );

        translationEnabled = !TextUtils.equals(quranLanguageKey, defaultLanguage);

    }

    private void loadNightMode() {
        nightMode = preferences.getBoolean(
                getString(R.string.key_night_mode), false
        );
    }

    private void buildNotesGroup() {
        List<Map<String, String>> groupDataList = new ArrayList<>();
        Map<String, String> map;
        map = new HashMap<>();
        map.put("NAME_GROUP", getString(R.string.help_notes_title));
        groupDataList.add(map);
        notesAdapter = new DrawerExpandableAdapter(
                this,
                groupDataList,
                R.layout.drawer_expandable_header_item,
                new String[]{"NAME_GROUP"},
                headerIds,
                notesGroups,
                R.layout.drawer_expandable_child_item,
                new String[]{"NAME_CHILD"},
                childIds);

    }

    /**
     * Fills the inherited reciter key. onCreate then finds its index in reciterKeys for the drawer
     * label and dialog.
     */
    private void loadReciter() {
        reciter = preferences.getString(
                getString(R.string.key_reciter_quran), getString(R.string.reciter_default_value)
        );
    }

    /**
     * textSizeKey must already be set, which onCreate does before calling this.
     */
    private void loadTextSize() {
        fontSizeIndex = preferences.getInt(textSizeKey, 0);
    }



    private void loadCustomTheme() {
        customTheme = preferences.getBoolean(
                getString(R.string.key_quran_custom_theme_checkbox), false
        );
    }


    /**
     * Keeps the option so applyThemeStyle can choose between its special style and its
     * no-action-bar style.
     */
    @Override
    protected void setThemeFor(AppThemeOption appThemeOption) {
        this.appThemeOption = appThemeOption;
        applyThemeStyle();
    }

    // Hides the selected item's label so the spinner only shows its icon
    private static class SpinnerAdapter<T> extends ArrayAdapter<String>{

        SpinnerAdapter(@NonNull Context context, int resource, @NonNull String[] objects) {
            super(context, resource, objects);
        }

        /**
         * Only the collapsed view is blanked. getDropDownView is not overridden, so the open list
         * still shows the aya labels.
         */
        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ((TextView)view.findViewById(android.R.id.text1)).setText("");
            return view;
        }
    }

    /**
     * Rebuilds the bookmark group with one child for a bookmark, or none for null. The group
     * itself always exists, so its header still shows. Surah names are indexed by suratNumber - 1.
     * Example: a bookmark in surah 2, aya 255 reads name index 1, and both values are formatted
     * through ayaFormat.
     */
    private void setBookmarkGroup(ArabicAya aya){
        bookmark = aya;
        bookmarkGroups = new ArrayList<>();
        List<Map<String, String>> ayaList = new ArrayList<>();
        Map<String, String> ayaMap;
        if (bookmark != null) {
            ayaMap = new HashMap<>();
            int surahNumber = bookmark.suratNumber - 1;
            String suratName = useArabicNames ?
                    surahArabicNames[surahNumber] :
                    surahTransliterations[surahNumber];
            ayaMap.put("NAME_CHILD", String.format(ayaFormat, suratName,
                    numberFormat.format(bookmark.ayaNumber))
            );
            ayaList.add(ayaMap);
        }
        bookmarkGroups.add(ayaList);
        refreshBookmarkGroup();
    }

    /**
     * Same shape as the bookmark group but with one child per favorite, in list order. That order
     * lets child clicks index favorites directly.
     */
    private void setFavoriteGroup(List<ArabicAya> favorites){
        favoriteGroups = new ArrayList<>();
        this.favorites = favorites;
        List<Map<String, String>> ayaList = new ArrayList<>();
        Map<String, String> ayaMap;
        int surahNumber;
        for (ArabicAya aya : this.favorites) {
            ayaMap = new HashMap<>();
            surahNumber = aya.suratNumber - 1;
            String surahName = useArabicNames ?
                    surahArabicNames[surahNumber] :
                    surahTransliterations[surahNumber];
            ayaMap.put("NAME_CHILD", String.format(
                    ayaFormat,
                    surahName,
                    numberFormat.format(aya.ayaNumber))
            );
            ayaList.add(ayaMap);
        }
        favoriteGroups.add(ayaList);

        refreshFavoriteGroup();
    }

    /**
     * Builds one child per noted aya, in list order. notes is kept so that child clicks and
     * onActivityResult work on the same list.
     */
    private void setNotesGroup(List<ArabicAya> notes){

        notesGroups = new ArrayList<>();
        this.notes = notes;
        List<Map<String, String>> ayaList = new ArrayList<>();
        Map<String, String> ayaMap;
        int surahNumber;
        for (ArabicAya aya : this.notes) {
            ayaMap = new HashMap<>();
            surahNumber = aya.suratNumber - 1;
            String surahName = useArabicNames ?
                    surahArabicNames[surahNumber] :
                    surahTransliterations[surahNumber];
            ayaMap.put("NAME_CHILD", String.format(ayaFormat, surahName,
                    numberFormat.format(aya.ayaNumber))
            );
            ayaList.add(ayaMap);
        }
        notesGroups.add(ayaList);
        refreshNotesGroup();
    }

    /**
     * Rebuilds the notes adapter. Once the drawer row exists, it reattaches the adapter collapsed
     * and resizes the list to the header alone. The juz, bookmark and favorite refreshers do the
     * same.
     */
    private void refreshNotesGroup(){
        buildNotesGroup();
        if(notesListView != null){
            notesListView.setAdapter(notesAdapter);
            notesListView.collapseGroup(0);
            updateFirstGroupHeight(notesListView);
        }
    }

    /**
     * Replaces the juz starts with fresh entries keyed by aya number. The first entry's aya value
     * goes into currentJuz, which lifts the -1 guard before the label is recomputed.
     */
    private void setJuzStarts(List<SurahJuz> juzList) {
        juzStarts = new TreeMap<>();
        int size = juzList.size();
        for (int i = 0; i < size; ++i) {
            SurahJuz surahJuz = juzList.get(i);
            if (i == 0) currentJuz = surahJuz.aya;
            juzStarts.put(surahJuz.aya, surahJuz.juz);
        }
        updateJuzLabel();
    }

    /**
     * Formats one drawer child per juz, giving its number, starting surah name and starting aya
     * through juzFormat. It then refreshes the drawer group and the per-aya mapping for this
     * surah.
     */
    private void setJuzList(List<Juz> juzList){
        juzGroups = new ArrayList<>();
        this.juzList = juzList;
        List<Map<String, String>> juzDataList = new ArrayList<>();
        Map<String, String> juzMap;
        int surahNumber;
        for (Juz juz : this.juzList) {
            juzMap = new HashMap<>();
            surahNumber = juz.suratNumber - 1;
            String surahName = useArabicNames ?
                    surahArabicNames[surahNumber] : surahTransliterations[surahNumber];
            juzMap.put("NAME_CHILD", String.format(juzFormat, numberFormat.format(juz.juzId),
                    surahName, numberFormat.format(juz.aya))
            );
            juzDataList.add(juzMap);
        }
        juzGroups.add(juzDataList);

        refreshJuzGroup();
        refreshJuzMapping();

    }

    private void refreshJuzGroup(){
        buildJuzGroup();
        if(juzListView != null){
            juzListView.setAdapter(juzAdapter);
            juzListView.collapseGroup(0);
            updateFirstGroupHeight(juzListView);
        }
    }

    /**
     * Keeps only juz that start inside this surah, keyed by aya number, then notifies the adapter
     * so those rows switch to juz layouts. Example: a juz whose start is surah 2, aya 142 adds key
     * 142 while surah 2 is shown and nothing otherwise.
     */
    private void refreshJuzMapping(){
        juzByAya = new SparseIntArray();
        for(Juz juz : this.juzList){
            if(juz.suratNumber == suratNumber) juzByAya.put(juz.aya, juz.juzId);
        }
        ayaAdapter.notifyDataSetChanged();
    }

    private void refreshBookmarkGroup(){
        buildBookmarkGroup();
        if(bookmarkListView != null){
            bookmarkListView.setAdapter(bookmarkAdapter);
            bookmarkListView.collapseGroup(0);
            updateFirstGroupHeight(bookmarkListView);
        }
    }

    private void refreshFavoriteGroup(){
        buildFavoriteGroup();
        if(favoriteListView != null){
            favoriteListView.setAdapter(favoriteAdapter);
            favoriteListView.collapseGroup(0);
            updateFirstGroupHeight(favoriteListView);
        }
    }

    // Sizes the list to its content since it sits inside the drawer's ListView
    private void updateListHeight(ExpandableListView expandableListView,
                                  int groupPosition, boolean isExpanding){
        ExpandableListAdapter listAdapter = expandableListView.getExpandableListAdapter();
        // Measures the group header at the list's exact width and, when expanding, every child
        // plus one divider each. It then adds one divider per extra group. Example: a 48 px
        // header, two 40 px children and 1 px dividers in a one-group list give 48 + 41 + 41 + 0 =
        // 130 px.
        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(
                expandableListView.getWidth(), View.MeasureSpec.EXACTLY
        );
        View groupItem = listAdapter.getGroupView(
                groupPosition, false, null, expandableListView
        );
        groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
        totalHeight += groupItem.getMeasuredHeight();
        int itemCount = listAdapter.getGroupCount();
        if (itemCount > 0 && isExpanding)
        for (int i = 0; i < listAdapter.getChildrenCount(groupPosition); i++) {
            View listItem = listAdapter.getChildView(
                    groupPosition, i, false, null, expandableListView
            );
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight()
                    + expandableListView.getDividerHeight();
        }
        int height = totalHeight
                + (expandableListView.getDividerHeight() * (itemCount - 1));
        ViewGroup.LayoutParams params = expandableListView.getLayoutParams();
        params.height = height;
        expandableListView.setLayoutParams(params);
        expandableListView.requestLayout();
    }

    /**
     * Used after an adapter is rebuilt or a row rebinds, keeping whatever expanded state the list
     * reports for group 0.
     */
    private void updateFirstGroupHeight(ExpandableListView expandableListView){
        boolean isExpanded = expandableListView.isGroupExpanded(0);
        updateListHeight(expandableListView, 0, isExpanded);
    }

    /**
     * Called from onGroupClick, which runs before the list changes state. The height is therefore
     * computed for the state the group is about to enter.
     */
    private void toggleGroupHeight(ExpandableListView expandableListView, int groupPosition){
        boolean willExpand = !expandableListView.isGroupExpanded(groupPosition);
        updateListHeight(expandableListView, groupPosition, willExpand);
    }

    /**
     * Adds an expand or collapse arrow to each group header, on top of the plain text binding of
     * SimpleExpandableListAdapter.
     */
    private class DrawerExpandableAdapter extends SimpleExpandableListAdapter{

        Context context;

        DrawerExpandableAdapter(Context context, List<? extends Map<String, ?>> groupData, int groupLayout, String[] groupFrom, int[] groupTo, List<? extends List<? extends Map<String, ?>>> childData, int childLayout, String[] childFrom, int[] childTo) {
            super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
            this.context = context;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view = super.getGroupView(groupPosition, isExpanded, convertView, parent);
            ImageView groupIcon = view.findViewById(R.id.expandable_icon);
            int resId = isExpanded ? R.drawable.ic_expand_less_black_18dp :
                    R.drawable.ic_expand_more_black_18dp;
            groupIcon.setImageResource(resId);
            return view;
        }
    }

    /**
     * Builds the fixed drawer menu: one header, four switches, four value rows that open choice
     * dialogs, and four expandable lists. rowTypes fixes the order: 0 header, 1 transliteration, 2
     * language, 3 text size, 4 font, 5 reciter, 6 auto scroll, 7 night mode, 8 custom theme, 9
     * bookmark, 10 favorites, 11 notes, 12 juz.
     */
    private class DrawerAdapter extends BaseAdapter{

        private Context context;
        private final int[] layoutIds = new int[]{
                R.layout.drawer_switch_item,
                R.layout.drawer_expendable_listview_item,
                R.layout.drawer_header_item,
                R.layout.drawer_regular_item
        };
        /**
         * The view type codes also index layoutIds, so the two arrays must stay in the same order.
         */
        private final int[] viewTypes = new int[]{0, 1, 2, 3};
        private final int typeSwitch = viewTypes[0];
        private final int typeExpandable = viewTypes[1];
        private final int typeHeader = viewTypes[2];
        private final int typeRegular = viewTypes[3];

        private final int row1 = 1, row2 = 2, row3 = 3, row4 = 4, row5 = 5, row6 = 6, row7 = 7,
        row8 = 8, row9 = 9, row10 = 10, row11 = 11, row12 = 12;

        /**
         * One entry per drawer row, and getCount returns its length. A new row needs both a type
         * here and a branch in getView.
         */
        private final int[] rowTypes = new int[]{
                typeHeader, typeSwitch, typeRegular, typeRegular,
                typeRegular, typeRegular, typeSwitch, typeSwitch, typeSwitch,
                typeExpandable, typeExpandable, typeExpandable, typeExpandable
        };

        private String sectionTitle;


        DrawerAdapter(Context context, String normalSectionTitle){
            this.context = context;
            this.sectionTitle = normalSectionTitle;
        }

        @Override
        public int getCount() {
            return rowTypes.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return viewTypes.length;
        }

        @Override
        public int getItemViewType(int position) {
            return rowTypes[position];
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);

            if(convertView == null) {
               // Inflated without a parent, so the layout params of the XML root are not applied.
               convertView = LayoutInflater.from(context).inflate(layoutIds[viewType], null);
            }

            // Each bind of an expandable row stores its list view in a field and attaches the
            // current adapter. Later refreshes then reach the visible list.
            if(viewType == typeExpandable){
                ExpandableListView expandableListView = (ExpandableListView) convertView
                        .findViewById(R.id.expendable_listview);
                expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView expandableListView, View view,
                                                int groupPosition, long id) {
                        toggleGroupHeight(expandableListView, groupPosition);
                        // Returning false leaves the default expand or collapse to the list.
                        return false;
                    }
                });
                if(position == row9){
                    bookmarkListView = expandableListView;
                    bookmarkListView.setAdapter(bookmarkAdapter);
                    bookmarkListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int pos, long l) {
                            closeDrawer();
                            // bookmark is null before BookmarkLoadTask ends or after the bookmark
                            // is cleared. In that case the drawer just closes.
                            if(bookmark != null) {
                                int ayaNum = bookmark.ayaNumber;
                                int suatNum = bookmark.suratNumber;
                                openAya(suatNum, ayaNum);
                            }
                            return false;
                        }
                    });
                } else if(position == row10){
                    favoriteListView = expandableListView;
                    favoriteListView.setAdapter(favoriteAdapter);
                    favoriteListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                            closeDrawer();
                            ArabicAya favorite = favorites.get(childPosition);
                            int ayaNum = favorite.ayaNumber;
                            int suatNum = favorite.suratNumber;
                            openAya(suatNum, ayaNum);

                            return false;
                        }
                    });
                } else if(position == row12){
                    juzListView = expandableListView;
                    juzListView.setAdapter(juzAdapter);
                    juzListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                            closeDrawer();
                            // Child position p is read as juz id p + 1. juzList is then searched
                            // for that id, and its first aya is opened.
                            int juzId = childPosition + 1;
                            for(int i = 0; i < juzList.size(); ++i){
                                if(juzList.get(i).juzId == juzId) {
                                    Juz juz = juzList.get(i);
                                    int ayaNum = juz.aya;
                                    int suatNum = juz.suratNumber;
                                    openAya(suatNum, ayaNum);
                                    break;
                                }
                            }
                            return false;
                        }
                    });
                }
                else if(position == row11){
                    notesListView = expandableListView;
                    notesListView.setAdapter(notesAdapter);
                    notesListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int pos, long l) {
                            closeDrawer();
                            // pos is the child position, which indexes notes because the group was
                            // built in the same order.
                            ArabicAya note = notes.get(pos);
                            int ayaNum = note.ayaNumber;
                            int suatNum = note.suratNumber;
                            openAya(suatNum, ayaNum);
                            return false;
                        }
                    });
                }
                updateFirstGroupHeight(expandableListView);
            } else if(viewType == typeHeader){
                // The empty listener makes the header clickable, so it consumes its own clicks.
                TextView textView = convertView.findViewById(R.id.section_header);
                textView.setText(sectionTitle);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

            } else if(viewType == typeSwitch){
                SwitchCompat switchCompat = convertView.findViewById(R.id.drawer_switch);
                // The listener is removed before setChecked, so rebinding a recycled switch does
                // not fire the previous row's handler.
                switchCompat.setOnCheckedChangeListener(null);
                if(position == row1) {
                    switchCompat.setText(R.string.languages_checkbox_transl_title);
                    switchCompat.setChecked(transliterationEnabled);
                    switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                            // commit writes synchronously, so onSettingChanged, which rereads the
                            // preference, sees the new value.
                            preferences.edit().putBoolean(
                                    getString(R.string.key_quran_language_transl_checkbox), checked
                            ).commit();

                            onSettingChanged(SettingChange.TRANSLITERATION);

                        }
                    });
                }
                else if(position ==  row8){
                    switchCompat.setText(R.string.quran_use_special_theme);
                    switchCompat.setChecked(customTheme);
                    switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            preferences.edit().putBoolean(
                                    getString(R.string.key_quran_custom_theme_checkbox), b
                            ).commit();

                            // While night mode is on the choice is only saved. It takes effect
                            // when the activity is next recreated.
                            if(!nightMode) onSettingChanged(SettingChange.THEME);
                        }
                    });

                } else if(position == row7){
                    switchCompat.setText(R.string.night_mode_title);
                    switchCompat.setChecked(nightMode);
                    switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            preferences.edit().putBoolean(
                                    getString(R.string.key_night_mode), b
                            ).commit();

                            onSettingChanged(SettingChange.NIGHTMODE);
                        }
                    });
                } else if(position == row6){
                    switchCompat.setText(R.string.auto_scroll_quran_title);
                    switchCompat.setChecked(selectionMode);
                    switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            // Updates the inherited selectionMode at once and saves it. Turning it
                            // off also calls clearSelectionIfIdle.
                            selectionMode = b;
                            preferences.edit().putBoolean(
                                    getString(R.string.key_auto_scroll_quran), b
                            ).commit();
                            if(!b) clearSelectionIfIdle();
                        }
                    });
                }
            } else if(viewType == typeRegular){
                View container = convertView.findViewById(R.id.regular_item_container);
                TextView drawerItem = convertView.findViewById(R.id.drawer_item);
                TextView drawerSubitem =  convertView.findViewById(R.id.drawer_subitem);
                if(position == row3){
                    drawerItem.setText(R.string.size_quran_text);
                    sizeValueView = drawerSubitem;
                    sizeValueView.setText(textSizes[fontSizeIndex]);
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SuratDetailActivity.this);
                            builder.setTitle(getString(R.string.size_quran_text));
                            builder.setSingleChoiceItems(textSizes, fontSizeIndex,  new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int index) {
                                    // Saves the chosen index, then rebuilds the adapter through
                                    // onSettingChanged. The subtitle is refreshed afterwards from
                                    // the same index.
                                    fontSizeIndex = index;

                                    preferences.edit().putInt(
                                           textSizeKey, fontSizeIndex
                                    ).commit();

                                    onSettingChanged(SettingChange.SIZE);

                                    sizeValueView.setText(textSizes[index]);
                                    dialogInterface.dismiss();
                                }
                            });
                            builder.setNegativeButton(getString(R.string.dialog_preference_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int index) {
                                    dialogInterface.dismiss();
                                }
                            });
                            builder.setCancelable(false);
                            builder.show();
                        }
                    });
                } else if(position == row2){
                    drawerItem.setText(R.string.languages_rentavia_title);
                    languageValueView = drawerSubitem;
                    languageValueView.setText(languageNames[languageIndex]);
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SuratDetailActivity.this);
                            builder.setTitle(getString(R.string.details_rentavia_translation));
                            builder.setSingleChoiceItems(languageNames, languageIndex, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int index) {
                                    // languageKeys and languageNames are parallel, so the dialog
                                    // index maps straight to a key.
                                    final String key = languageKeys[index];
                                    // A non-default translation has to be downloaded before it can be used
                                    if(!TextUtils.equals(defaultLanguage, key) &&
                                            !preferences.getBoolean(
                                                    String.format("PREF_QURAN_DOWNLOADED_%s", key), false)){
                                        dialogInterface.dismiss();
                                        new AlertDialog.Builder(SuratDetailActivity.this)
                                                .setMessage(R.string.quran_db_not_translated_message)
                                                .setPositiveButton(R.string.dialog_preference_ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int which) {
                                                        dialogInterface.dismiss();
                                                        // The key and dialog index go to the downloader. The
                                                        // receiver later reads a language index from the
                                                        // success broadcast.
                                                        downloadLanguage(key, index);
                                                    }
                                                })
                                                .setNegativeButton(R.string.dialog_preference_cancel, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int which) {
                                                        dialogInterface.dismiss();
                                                    }
                                                }).show();
                                    }
                                    else {
                                        languageIndex = index;

                                        preferences.edit().putString(
                                                getString(R.string.key_language_quran), languageKeys[languageIndex]
                                        ).commit();

                                        onSettingChanged(SettingChange.LANGUAGE);


                                        languageValueView.setText(languageNames[languageIndex]);
                                        dialogInterface.dismiss();

                                    }

                                }
                            });
                            builder.setNegativeButton(getString(R.string.dialog_preference_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int index) {
                                    dialogInterface.dismiss();
                                }
                            });
                            builder.setCancelable(false);
                            builder.show();
                        }
                    });
                } else if(position == row5) {
                    drawerItem.setText(R.string.reciter_quran_text);
                    reciterValueView = drawerSubitem;
                    reciterValueView.setText(reciterNames[sectionIndex]);
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SuratDetailActivity.this);
                            builder.setTitle(getString(R.string.reciter_quran_text));
                            builder.setSingleChoiceItems(reciterNames, sectionIndex, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int index) {
                                    // Reselecting the current reciter does nothing. A new one
                                    // deletes the current playback first. No adapter rebuild
                                    // follows, since the text is unchanged.
                                    if(index != sectionIndex){
                                        sectionIndex = index;
                                        SuratDetailActivity.this.deletePlayback();
                                        SuratDetailActivity.this.reciter = reciterKeys[sectionIndex];
                                        preferences.edit().putString(
                                                getString(R.string.key_reciter_quran), SuratDetailActivity.this.reciter
                                        ).commit();

                                        reciterValueView.setText(reciterNames[sectionIndex]);
                                    }
                                    dialogInterface.dismiss();
                                }
                            });
                            builder.setNegativeButton(getString(R.string.dialog_preference_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int index) {
                                    dialogInterface.dismiss();
                                }
                            });
                            builder.setCancelable(false);
                            builder.show();
                        }
                    });
                } else if(position == row4){
                    drawerItem.setText(R.string.quran_font_text);
                    fontValueView = drawerSubitem;
                    fontValueView.setText(fontNames[fontIndex]);
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SuratDetailActivity.this);
                            builder.setTitle(getString(R.string.quran_font_text));
                            builder.setSingleChoiceItems(fontNames, fontIndex, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int index) {
                                    // Picking the same font skips the rebuild. The index is saved
                                    // as a string because loadFont parses a string preference.
                                    if(index != fontIndex) {
                                        fontIndex = index;
                                        fontIndexText = String.valueOf(fontIndex);
                                        preferences.edit().putString(
                                                getString(R.string.key_font_quran), fontIndexText
                                        ).commit();

                                        onSettingChanged(SettingChange.FONT);

                                        fontValueView.setText(fontNames[index]);
                                    }

                                    dialogInterface.dismiss();
                                }
                            });
                            builder.setNegativeButton(getString(R.string.dialog_preference_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int index) {
                                    dialogInterface.dismiss();
                                }
                            });
                            builder.setCancelable(false);
                            builder.show();
                        }
                    });
                }

            }
            return convertView;
        }

    }

    /**
     * Runs on the main thread from the load task. The notify rebinds visible rows with the new
     * lines.
     */
    private void setTranslations(List<AyaTranslation> translations){
        this.translations = translations;
        ayaAdapter.notifyDataSetChanged();
    }

    private void setTransliterations(List<AyaTransliteration> transliterations){
        this.transliterations = transliterations;
        ayaAdapter.notifyDataSetChanged();
    }

    /**
     * Loads the translations for this surah off the main thread.
     */
    private static class TranslationLoadTask
            extends AsyncTask<Void, Void, List<AyaTranslation>>{
        private WeakReference<SuratDetailActivity> activityRef = null;
        TranslationLoadTask(SuratDetailActivity activity){ attach(activity); }

        private void attach(SuratDetailActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<AyaTranslation> doInBackground(Void... voids){
            SuratDetailActivity activity = activityRef.get();
            return activity != null ? activity.loadTranslations() : null;
        }

        @Override
        protected void onPostExecute(List<AyaTranslation> translations){
            SuratDetailActivity activity = activityRef.get();
            // Null means the activity was gone or the query returned nothing, so no list is set.
            if(activity != null && translations != null) activity.setTranslations(translations);
        }
    }

    /**
     * Loads the favorite ayas of all surahs for the drawer group, then builds that group on the
     * main thread.
     */
    private static class FavoritesLoadTask
            extends AsyncTask<Void, Void, List<ArabicAya>>{
        private WeakReference<SuratDetailActivity> activityRef = null;
        FavoritesLoadTask(SuratDetailActivity activity){
            attach(activity);
        }

        private void attach(SuratDetailActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<ArabicAya> doInBackground(Void... voids){
            SuratDetailActivity activity = activityRef.get();
            return activity != null ? activity.loadFavorites() : null;
        }

        @Override
        protected void onPostExecute(List<ArabicAya> favorites){
            SuratDetailActivity activity = activityRef.get();
            if(activity != null && favorites != null) activity.setFavoriteGroup(favorites);
        }

    }

    /**
     * Loads the ayas that carry notes, across all surahs, and hands the result to setNotesGroup.
     */
    private static class NotesLoadTask
            extends AsyncTask<Void, Void, List<ArabicAya>>{
        private WeakReference<SuratDetailActivity> activityRef = null;
        NotesLoadTask(SuratDetailActivity activity){
            attach(activity);
        }

        private void attach(SuratDetailActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<ArabicAya> doInBackground(Void... voids){
            return activityRef.get() != null ? activityRef.get().loadNotes() : null;
        }

        @Override
        protected void onPostExecute(List<ArabicAya> notes){
            if(activityRef.get() != null) activityRef.get().setNotesGroup(notes);
        }

    }

    /**
     * Loads this surah's transliterations off the main thread. A non-null result replaces the list
     * and refreshes the rows.
     */
    private static class TransliterationLoadTask
            extends AsyncTask<Void, Void, List<AyaTransliteration>>{
        private WeakReference<SuratDetailActivity> activityRef = null;
        TransliterationLoadTask(SuratDetailActivity activity){ attach(activity); }

        private void attach(SuratDetailActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<AyaTransliteration> doInBackground(Void... voids){
            return activityRef.get() != null ?
                    activityRef.get().loadTransliterations() : null;
        }

        @Override
        protected void onPostExecute(List<AyaTransliteration> transliterations){
            if(activityRef.get() != null && transliterations != null) {
                activityRef.get().setTransliterations(transliterations);
            }
        }
    }


    /**
     * Flips favorite between 0 and 1, hands the changed aya to the view model, and mirrors the
     * change in the local favorites list instead of reloading it. Example: favorite 1 becomes (1 +
     * 1) % 2 = 0, so the entry with the same ayaId is removed. The match uses equals because ayaId
     * is a boxed Integer.
     */
    private void toggleFavorite(int pos){
        ArabicAya aya = ayas.get(pos);
        aya.favorite = (aya.favorite + 1) % 2;
        viewModel.updateEvent(aya);

        // favorites is null until FavoritesLoadTask finishes.
        if(favorites == null) favorites = new ArrayList<>();
        if(aya.favorite == 1){
            favorites.add(aya);
        } else {
            for(int i = 0; i < favorites.size(); ++i){
                if(aya.ayaId.equals(favorites.get(i).ayaId)) {
                    favorites.remove(i);
                    break;
                }
            }
        }

        setFavoriteGroup(favorites);

    }

    /**
     * Loads the bookmarked aya by id. A null result still reaches setBookmarkGroup, which shows an
     * empty group.
     */
    private static class BookmarkLoadTask
            extends AsyncTask<Void, Void, ArabicAya> {
        private WeakReference<SuratDetailActivity> activityRef = null;
        BookmarkLoadTask(SuratDetailActivity activity) { attach(activity); }

        private void attach(SuratDetailActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected ArabicAya doInBackground(Void... voids){
            SuratDetailActivity activity = activityRef.get();
            return activity != null ? activity.loadBookmark() : null;
        }

        @Override
        protected void onPostExecute(ArabicAya bookmark){
            SuratDetailActivity activity = activityRef.get();
            if(activity != null) activity.setBookmarkGroup(bookmark);
        }

    }

    /**
     * Tapping the bookmarked aya clears the bookmark to -1; tapping another aya moves the bookmark
     * there. The preference is committed first, and onSettingChanged reloads bookmarkAya and
     * rebuilds the adapter to redraw the icons. The null check below therefore sees the new id.
     */
    private void setBookmark(int pos){
        ArabicAya bookmarked = ayas.get(pos);
        boolean isBookmark = bookmarked.ayaId == bookmarkAya;
        int ayaId = isBookmark ? -1 : bookmarked.ayaId;
        preferences.edit().putInt("BOOKMARK_AYA", ayaId).commit();

        onSettingChanged(SettingChange.BOOKMARK);

        bookmark = bookmarkAya == -1 ? null : bookmarked;
        setBookmarkGroup(bookmark);
    }

    /**
     * Shares the aya with its translation and transliteration lines when they are loaded, each
     * read at the same ayas index. The subject always uses the Arabic surah name, whatever
     * useArabicNames says.
     */
    private void shareAya(int position){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        ArabicAya aya = ayas.get(position);
        int ayaNumber = aya.ayaNumber;
        String text = aya.text
                + (translations.size() > 0 ? "\n" + translations.get(position).text : "");
        text = text
                + (transliterations.size() > 0 ? "\n" + transliterations.get(position).text : "");
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.number_string),
                surahArabicNames[suratNumber - 1], numberFormat.format(ayaNumber)));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(Intent.createChooser(intent, getString(R.string.rentavia_share_text)));
    }

    /**
     * Within this surah it scrolls in place. For another surah it finishes this activity and
     * starts one for that surah and aya, with REORDER_TO_FRONT set.
     */
    private void openAya(int surat, int aya){
        if(suratNumber == surat) {
            scrollToAya(aya, false);
        } else {
            Intent intent = AppHelper.createSuratAyaIntent(this, surat, aya);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            finish();
            startActivity(intent);
        }
    }

    /**
     * Receives each emission of the aya LiveData and replaces ayas. If a chosen aya is pending, it
     * scrolls there with a rebind and clears it. Otherwise the rows are refreshed, and only on the
     * first such load is the saved scroll position restored.
     */
    private void onAyasLoaded(List aya){
        ayas = aya;
        if(pendingScroll != null){
             scrollToAya(pendingScroll, true);
             pendingScroll = null;
        }
        else {

            ayaAdapter.notifyDataSetChanged();
            if (firstLoad) {
                restoreScrollPosition();
                firstLoad = false;
            }
        }

    }

    /**
     * Starts only the loads the current flags need. A disabled line keeps its old list but is not
     * drawn, because binding checks the flags.
     */
    private void loadTranslationData(){
        if(transliterationEnabled) {
            new TransliterationLoadTask(this).execute();
        }

        if(translationEnabled){
            new TranslationLoadTask(this).execute();
        }
    }

    /**
     * Registers for the completion broadcast only when the downloader reports true. hasDownload is
     * set in every case, so onResume registers again after a pause.
     */
    private void downloadLanguage(String key, int index){
        Boolean downloaded = QuranDownloader.downloadTranslation(this, key, index);
        if(downloaded != null && downloaded) registerDownloadReceiver();
        hasDownload = true;
    }

    /**
     * Guarded by registered, which also guards unregistering, so the receiver is never added
     * twice.
     */
    private void registerDownloadReceiver(){
        if(!registered){
            LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver,
                    new IntentFilter("LOCAL_INTENT_DOWNLOAD_SUCCESS"));
            registered = true;
        }
    }

    /**
     * THEME and NIGHTMODE change the window theme, which needs a new activity, so both reload
     * their flag and recreate. Every other change saves the scroll position, rereads its own
     * preference, installs a fresh adapter and restores the position. Example: a size change
     * rereads fontSizeIndex, and the new adapter's rows use the new factor.
     */
    private void onSettingChanged(SettingChange settingChange){
        if(SettingChange.THEME.equals(settingChange)){
            loadCustomTheme();
            recreateActivity();
            return;
        }
        if(SettingChange.NIGHTMODE.equals(settingChange)){
            loadNightMode();
            recreateActivity();
            return;
        }

        // Saved before the adapter swap so restoreScrollPosition can return to the same place
        // afterwards.
        saveScrollPosition();

        if(SettingChange.LANGUAGE.equals(settingChange)
                || SettingChange.TRANSLITERATION.equals(settingChange)) {
            loadLanguageSettings();
            loadTranslationData();
        } else if(SettingChange.SIZE.equals(settingChange)) loadTextSize();
        else if(SettingChange.BOOKMARK.equals(settingChange)) {
            loadBookmarkAya();
        } else if(SettingChange.FONT.equals(settingChange)) loadFont();



        resetAdapter();
        restoreScrollPosition();

    }

    // Restarts the activity without animation, keeping the current scroll position
    private void recreateActivity(){
        if(isDrawerOpen()) closeDrawer();
        finish();
        overridePendingTransition(0, 0);
        Intent intent = getIntent();
        // The launching intent is reused, so the surah number carries over. The scroll state
        // travels as an extra, which onCreate reads when there is no saved bundle.
        scrollState = layoutManager.onSaveInstanceState();
        intent.putExtra("SCROLL_POSITION", scrollState);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * The surah screen never runs in completion mode.
     */
    @Override
    boolean isCompletionMode(){ return false; }

    @Override
    Triple<String[], int[], int[]> getPlaybackFiles(){
        return playbackFiles;
    }

    /**
     * Keeps the juz label in step with the list as it scrolls.
     */
    @Override
    protected void onListScrolled(){
        updateJuzLabel();
    }

    /**
     * The section type of this screen is the surah number itself.
     */
    @Override
    int getSectionType(){
        return suratNumber;
    }

    /**
     * Safe to call repeatedly: it acts only while registered is true and then clears it.
     */
    private void unregisterDownloadReceiver(){
        if(registered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
            registered = false;
        }
    }

    /**
     * Limits the scroll restore in onAyasLoaded to the first aya delivery.
     */
    private boolean firstLoad = true;
    /**
     * On a success broadcast that carries a language index, saves that language and applies it as
     * a language change, updating the drawer label if it exists. Whatever the outcome, it clears
     * hasDownload and unregisters, so a single broadcast ends the wait.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.hasExtra("QURAN_DOWNLOAD_SUCCESS_STATUS")
                    && intent.getBooleanExtra("QURAN_DOWNLOAD_SUCCESS_STATUS", false)){
                if(intent.hasExtra("QURAN_TRANS_DOWNLOAD_INDEX_INTENT")) {
                    languageIndex = intent.getIntExtra("QURAN_TRANS_DOWNLOAD_INDEX_INTENT", -1);
                    preferences.edit().putString(
                            getString(R.string.key_language_quran), languageKeys[languageIndex]
                    ).commit();

                    onSettingChanged(SettingChange.LANGUAGE);


                    if(languageValueView != null)
                        languageValueView.setText(languageNames[languageIndex]);
                }
            }

            hasDownload = false;

            unregisterDownloadReceiver();

        }
    };

    /**
     * Reads every preference first, since the layout, drawer and adapter depend on them. It then
     * sets the layout, wires the toolbar, buttons and drawer, builds placeholder drawer groups and
     * starts their load tasks. The aya LiveData is observed only after resetData has installed an
     * adapter, because onAyasLoaded notifies it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getResources();
        numberFormat = NumberFormat.getInstance();

        textSizeKey = getString(R.string.key_quran_text_size_int);

        loadLanguageSettings();
        loadTextSize();
        loadReciter();
        loadFont();
        loadCustomTheme();
        loadNightMode();
        loadBookmarkAya();

        selectionMode = preferences.getBoolean(
                getString(R.string.key_auto_scroll_quran),
                true
        );


        Intent intent = getIntent();

        // A missing extra falls back to surah 1. suratIndex is zero-based for the resource arrays,
        // so surah 114 reads index 113.
        suratNumber = intent.getIntExtra("DETAIL_SURAT_NUMBER", 1);
        int suratIndex = suratNumber - 1;
        int ayaCount = res.getIntArray(R.array.surat_ayas_nb)[suratIndex];
        int bismillahCode = res.getIntArray(R.array.surat_has_bismillah)[suratIndex];
        hasBismillah = bismillahCode == 1;
        // Built before any view, from resource data alone, so the play buttons have files as soon
        // as they are wired.
        playbackFiles = QuranDownloader.buildSuraFiles(
                suratNumber, hasBismillah, ayaCount
        );

        new JuzStartLoadTask(this).execute();

        surahTypes = res.getIntArray(R.array.surat_type);
        surahTypeNames = new String[]{
                getString(R.string.surat_mekka_type),
                getString(R.string.surat_medina_type)
        };

        // surat_type holds an index into the two-entry surahTypeNames array, so each value must be
        // 0 or 1.
        String type = surahTypeNames[surahTypes[suratIndex]];

        useCustomTheme = true;

        setContentView(R.layout.surat_detail_activity);

        bookmarkColor = ContextCompat.getColor(this, R.color.bookmark_color);
        favoriteColor = ContextCompat.getColor(this, R.color.favorite_color);
        TypedValue iconTintTypedValue = new TypedValue();
        // Resolves favIconTint from the current theme, so inactive bookmark, favorite and note
        // icons match it.
        getTheme().resolveAttribute(R.attr.favIconTint, iconTintTypedValue, true);
        iconTint = iconTintTypedValue.data;

        surahArabicNames = res.getStringArray(R.array.surat_arabic_names);
        toolbar = findViewById(R.id.toolbar);
        ayaSpinner = findViewById(R.id.aya_spinner_nav);
        subtitleText = findViewById(R.id.custom_toolbar_title);
        playStopButton = findViewById(R.id.surat_play);
        progressText = findViewById(R.id.surat_progress_text);
        loadingView = findViewById(R.id.progress_container);

        appBarLayout = findViewById(R.id.app_bar);

        progressBar = findViewById(R.id.surat_progress);
        // Tints the indeterminate spinner white: before Lollipop through a wrapped drawable, later
        // through an SRC_IN color filter.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            Drawable progressDrawable = DrawableCompat.wrap(
                    progressBar.getIndeterminateDrawable()
            );
            DrawableCompat.setTint(progressDrawable, ContextCompat.getColor(this, android.R.color.white));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(progressDrawable));
        } else {
            Drawable progressDrawable = progressBar.getIndeterminateDrawable();
            progressDrawable.setColorFilter(
                    ContextCompat.getColor(this, android.R.color.white),
                    PorterDuff.Mode.SRC_IN);
        }

        // Tapping the loading overlay cancels a running download and restores the play icon.
        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isDownloading()) {
                    hideLoadingView();
                    cancelDownloadTask();
                    showPlayIcon();
                }
            }
        });

        ayaFormat = getString(R.string.surat_aya_placeholder);

        playStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playStopTapped();
            }
        });

        nextButton = findViewById(R.id.next_button);
        prevButton = findViewById(R.id.prev_button);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Surah 114 is the last one, so the next button does nothing there, and surah 1
                // stops the previous button the same way.
                if(suratNumber == 114) return;
                Intent intent = AppHelper.createSuratIntent(
                        SuratDetailActivity.this, suratNumber + 1
                );
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Any download is cancelled before leaving. The slide animation matches the
                // direction of travel.
                cancelDownloadTask();
                finish();
                startActivity(intent);
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(suratNumber == 1) return;
                Intent intent = AppHelper.createSuratIntent(
                        SuratDetailActivity.this, suratNumber - 1
                );
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                cancelDownloadTask();
                finish();
                startActivity(intent);
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            }
        });

        detailText = findViewById(R.id.custom_toolbar_subtitle);
        subSubtitleView = findViewById(R.id.custom_toolbar_subsubtitle);

        String ayaPlaceHolder = getString(R.string.aya_placeholder);

        // Spinner labels: entry i - 1 is the label for aya i, so spinner position p means aya p +
        // 1.
        String[] ayaArray = new String[ayaCount];

        for (int i = 1; i <= ayaCount;++i){
            ayaArray[i - 1] = String.format(ayaPlaceHolder,  numberFormat.format(i));
        }

        setSupportActionBar(toolbar);
        navigationView = findViewById(R.id.right_drawer);
        ListView drawerItemList = findViewById(R.id.drawer_list);

        drawerLayout = findViewById(R.id.quran_drawer_layout);
        // Opening the drawer finishes any action mode. Both opening and closing rebuild the
        // options menu.
        insetsHelper = new DrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(final View drawerView) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(final View drawerView) {
                invalidateOptionsMenu();
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        };

        drawerAdapter = new DrawerAdapter(this, getString(R.string.title_settings_activity));

        drawerLayout.addDrawerListener(insetsHelper);

        drawerItemList.setAdapter(drawerAdapter);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        languageNames = res.getStringArray(R.array.languages_quran);
        languageKeys = res.getStringArray(R.array.languages_quran_keys);
        // Finds the saved language key. If none matches, languageIndex stays 0.
        for(int i = 0 ; i < languageKeys.length; ++i){
            if(TextUtils.equals(languageKeys[i], quranLanguageKey)){
                languageIndex = i;
                break;
            }
        }

        reciterNames = res.getStringArray(R.array.reciters_quran);
        reciterKeys = res.getStringArray(R.array.reciters_quran_keys);
        for(int i = 0;  i < reciterKeys.length; ++i){
            if(TextUtils.equals(reciterKeys[i], reciter)){
                sectionIndex = i;
                break;
            }
        }

        fontNames = res.getStringArray(R.array.fonts_quran);
        fontKeys = res.getIntArray(R.array.fonts_quran_keys);



        surahTransliterations = res.getStringArray(R.array.surat_transliterations);

        // Arabic surah names are used when the system language equals defaultLanguage; otherwise
        // the transliterated names are used.
        useArabicNames = TextUtils.equals(
                defaultLanguage,
                LocaleManager.getInstance(this).getSystemLanguage()
        );

        bismillahText = getString(R.string.bismillah_text);

        textSizes = res.getStringArray(R.array.text_sizes);

        setupList();

        // Returns at once while currentJuz is still -1, which holds until JuzStartLoadTask has
        // delivered.
        updateJuzLabel();

        // 0 when no aya was chosen.
        int ayaNumber = intent.hasExtra("DETAIL_CHOSEN_AYA") ?
                intent.getIntExtra("DETAIL_CHOSEN_AYA", 0) : 0;

        setTitle("");
        suratName = useArabicNames ?
                surahArabicNames[suratIndex]
                : surahTransliterations[suratIndex];
        String title = String.format(getString(R.string.surat_name_placeholder),
                numberFormat.format(suratNumber),
                suratName);

        String subtitle = String.format(getString(R.string.parenthesis_string),
                type, numberFormat.format(ayaCount));

        setToolbarTitles(title, subtitle);
        juzFormat = getString(R.string.juz_surat_number_placeholder);

        // Each group starts with one empty child list, so the drawer can show its header before
        // the load task returns.
        juzGroups = new ArrayList<>();
        juzGroups.add(new ArrayList<Map<String, String>>());
        buildJuzGroup();
        new JuzLoadTask(this).execute();

        bookmarkGroups = new ArrayList<>();
        bookmarkGroups.add(new ArrayList<Map<String, String>>());
        buildBookmarkGroup();
        new BookmarkLoadTask(this).execute();

        favoriteGroups = new ArrayList<>();
        favoriteGroups.add(new ArrayList<Map<String, String>>());
        buildFavoriteGroup();
        new FavoritesLoadTask(this).execute();

        notesGroups = new ArrayList<>();
        notesGroups.add(new ArrayList<Map<String, String>>());
        buildNotesGroup();
        new NotesLoadTask(this).execute();

        resetData();

        viewModel = new ViewModelProvider(this).get(TagViewModel.class);
        // Observed after resetData, so ayaAdapter exists when onAyasLoaded notifies it. Each
        // emission replaces ayas.
        viewModel.getEventsOfYear(suratNumber).observe(this, aya -> onAyasLoaded(aya));

        SpinnerAdapter spinnerAdapter = new SpinnerAdapter (this,
                R.layout.simple_dropfown_center_item_1line, ayaArray);
        ayaSpinner.setAdapter(spinnerAdapter);
        SpinnerListener listener = new SpinnerListener();
        ayaSpinner.setOnItemSelectedListener(listener);
        ayaSpinner.setOnTouchListener(listener);

        // The restore source is chosen in order: saved instance state first, then the intent extra
        // set by recreateActivity, and only otherwise the chosen aya as a pending scroll.
        if(savedInstanceState != null) {
            hasDownload = savedInstanceState.getBoolean("HAS_DOWNLOAD");
            registered = savedInstanceState.getBoolean("HAS_REGISTERED");
            scrollState = savedInstanceState.getParcelable("SCROLL_POSITION");
        } else if(intent.hasExtra("SCROLL_POSITION")) {
            scrollState = intent.getParcelableExtra("SCROLL_POSITION");
        } else {
            pendingScroll = ayaNumber;
        }

        // If playback is already running, the stop icon is shown. After recreation, the aya at the
        // player's current index is selected again.
        if(isPlaybackActive()) {
            showStopIcon();
            if(savedInstanceState != null){
                Integer index = AudioPlayer.getInstance(this).getCurrentIndex();
                if(index != null) selectAya(index);
            }
        } else showPlayIcon();

    }

    /**
     * Back closes an open drawer instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if(isDrawerOpen()){
            closeDrawer();
            return;
        }

        super.onBackPressed();

    }

    /**
     * Night mode uses the dark no-action-bar theme and, from Lollipop on, the status bar color.
     * Otherwise the superclass theme applies.
     */
    @Override
    void applyTheme() {
        if (preferences.getBoolean(getString(R.string.key_night_mode), false)) {
            setTheme(R.style.AppTheme_Base_NoActionBar_DarkTheme);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                applyStatusBarColor();
            }
        } else {
            super.applyTheme();
        }
    }

    // Scrolls only when the selection comes from the user touching the spinner
    private class SpinnerListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {
        boolean touched = false;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Selections not preceded by a touch, such as the spinner's own initial selection, are
            // ignored. Spinner position p is aya p + 1.
            if(touched) {
                scrollToAya(position + 1, false);
                touched = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        @Override
        public boolean onTouch(View v, MotionEvent event){
            touched = true;
            // Returns false so the spinner still handles the touch itself.
            return false;
        }
    }

    /**
     * Applies the note editor's result to the local notes list. A null note removes the aya's
     * entry. A note for an aya not yet listed adds it. An edited note leaves the list as it is.
     * The notes group is then rebuilt. AYA_POS is the ayas index sent when the editor opened.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1114 && resultCode == RESULT_OK && data != null){
            int position = data.getIntExtra("AYA_POS", -1);
            if(position != -1){
                String noteString = data.getStringExtra("AYA_NOTE");
                ArabicAya aya = ayas.get(position);
                boolean found = false;
                for(int i = 0; i < notes.size(); ++i){
                    if(aya.ayaId.equals(notes.get(i).ayaId)) {
                       if(noteString == null) notes.remove(i);

                        found = true;
                        break;
                    }
                }
                if(!found && noteString != null) notes.add(aya);
                setNotesGroup(notes);
            }
        }
    }

    /**
     * onPause unregisters the receiver, so a download that is still pending registers it again
     * here.
     */
    @Override
    protected void onResume(){
        if(hasDownload) registerDownloadReceiver();
        super.onResume();
    }

    /**
     * Saves the scroll state and both download flags so onCreate can restore them.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        saveScrollPosition();
        outState.putParcelable("SCROLL_POSITION", scrollState);
        outState.putBoolean("HAS_DOWNLOAD", hasDownload);
        outState.putBoolean("HAS_REGISTERED", registered);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        unregisterDownloadReceiver();

        // Remembers the first visible aya as the last read one
        int pos = -1;
        if(layoutManager != null) pos = layoutManager.findFirstVisibleItemPosition();
        // Stops early when nothing is visible or the position falls outside the ayas list.
        if(pos < 0 || pos >= ayas.size()) {
            super.onPause();
            return;
        }
        // Maps the adapter position to an ayas index, with the bismillah row at position 0 mapping
        // to the first aya. Example: with bismillah, position 4 reads ayas[3], the fourth aya.
        int ayaPos = hasBismillah && pos > 0 ? pos - 1 : pos;

        int ayaId = ayas.get(ayaPos).ayaId;
        // An id of -1 makes it fall back to the following entry when one exists.
        if(ayaId == -1){
            pos++;
            if(pos < ayas.size()) ayaId = ayas.get(pos).ayaId;
        }

        // apply writes in the background, so saving the last aya does not block the pause.
        preferences.edit()
                .putInt(getString(R.string.key_quran_last_aya), ayaId)
                .apply();

        super.onPause();
    }

    /**
     * Kinds of change routed through onSettingChanged. THEME and NIGHTMODE recreate the activity;
     * the rest rebuild the aya adapter in place.
     */
    private enum SettingChange {
        LANGUAGE,
        SIZE,
        TRANSLITERATION,
        THEME,
        NIGHTMODE,
        BOOKMARK,
        FONT
    }
}
