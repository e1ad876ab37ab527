/*
 * Shows one plan part as a list of ayas with per-aya audio, plus a drawer that lists every part
 * with its day and read mark. onCreate reads the range and part index from the intent, computes
 * the part dates, wires the views, sets an empty adapter and starts LoadPartTask. loadPart runs on
 * a worker thread, fetching all parts and building the rows and playback files, and showPart then
 * installs the adapters and scrolls to the last read aya. The done-reading action runs
 * MarkCompletedTask, which marks the part read and finishes. onPause either saves the resume point
 * or clears it when finishing, and a drawer tap restarts this activity on another part.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import app.calendar.IslamicHolidays;
import app.database.entity.ArabicAya;
import app.database.entity.AyaTranslation;
import app.database.entity.AyaTransliteration;
import app.database.entity.QuranCompletion;
import app.util.DateTimeFormatter;
import app.util.LocaleManager;
import app.util.QuranDownloader;
import app.util.Triple;
import app.util.ViewHolderUtils;

import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.QuranDao;
import inc.com.youbo.invocationsquotidiennes.main.view.DrawerToggle;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDate;

/**
 * Reader of one completion part given as an aya range, from RANGE_SURAT_BEGIN/RANGE_AYA_BEGIN to
 * RANGE_SURAT_END/RANGE_AYA_END, with its index RANGE_PART_POS. The page-based parts are read in
 * RangeMushafActivity. A drawer lists every part.
 */
public class RangeAyaActivity extends QuranActivity {

    /**
     * One row of the part. A row with ayaId -1 is the bismillah before a surat (arabicText set) or
     * the a3odobillah that opens a part starting inside a surat (arabicText null).
     */
    public static class AyaItem {
        /**
         * Database id of the aya, or -1 for an opening row; the view type and the resume logic
         * both test for -1.
         */
        public int ayaId;
        public int suratNumber;
        public int ayaNumber;
        public String arabicText;
        String transliteration;
        String translation;
    }

    /**
     * Rows shown by the list. It starts empty so the adapter set in onCreate shows nothing until
     * loadPart replaces the whole list.
     */
    private List<AyaItem> items = new ArrayList<>();
    /**
     * All stored parts, indexed by drawer position; null until loadPart has run.
     */
    private List<QuranCompletion> ranges;
    /**
     * The part being read, built from the intent extras rather than read back from the database.
     */
    private QuranCompletion range;
    /**
     * Audio file lists built from the same rows; the play button passes an adapter position into
     * them.
     */
    private Triple<String[], int[], int[]> playbackFiles;
    private int partPos;
    /**
     * ayaId to scroll to after loading. The default -1 matches the opening row that every part
     * starts with, so the list stays at the top.
     */
    private int lastReadAya;
    /**
     * Whether this part was already marked read; it stops the part from being marked a second
     * time.
     */
    private boolean completed;
    /**
     * Set just before finish after marking, so onPause clears the resume point instead of saving
     * it.
     */
    private boolean finishing = false;
    private String[] surahNames;
    private NumberFormat numberFormat;
    private ListView drawerList;
    /**
     * Day of each part: entry i is the Ramadan start plus i days.
     */
    private LocalDate[] dates;
    private int textColor2, primaryColor, drawerBackgroundColor;

    private static class LoadPartTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<RangeAyaActivity> activityRef;

        LoadPartTask(RangeAyaActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // loadPart queries the database, so it runs here; the fields it writes are read on the
            // main thread only from onPostExecute onward.
            activityRef.get().loadPart();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (activityRef.get() != null)
                activityRef.get().showPart();
        }
    }

    private static class MarkCompletedTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<RangeAyaActivity> activityRef;

        MarkCompletedTask(RangeAyaActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Marks by partPos, which equals the completionId the plan stored for this part.
            AppDatabase.getInstance(activityRef.get()).quranCompletionDao().markAsRead(activityRef.get().partPos);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (activityRef.get() != null) {
                // The flag has to be set before finish so the coming onPause sees it.
                activityRef.get().finishing = true;
                activityRef.get().finish();
            }
        }
    }

    /**
     * A null text marks the a3odobillah row; the adapter substitutes its text when binding.
     */
    private AyaItem openingItem(int surat, String text) {
        AyaItem item = new AyaItem();
        item.ayaId = -1;
        item.suratNumber = surat;
        item.arabicText = text;
        return item;
    }

    private void loadPart() {
        AppDatabase db = AppDatabase.getInstance(this);
        QuranDao dao = db.quranDao();
        ranges = db.quranCompletionDao().getAll();
        // The size check makes a partPos beyond the stored parts, for example with no plan stored,
        // count as not read.
        completed = partPos < ranges.size() && ranges.get(partPos).isRead == 1;

        String language = preferences.getString(getString(R.string.key_language_quran), defaultLanguage);
        // Translations are loaded only when the chosen Quran language differs from
        // defaultLanguage.
        boolean translationEnabled = !TextUtils.equals(language, defaultLanguage);
        boolean transliterationEnabled = preferences.getBoolean(getString(R.string.key_quran_language_transl_checkbox), true);
        int[] ayaCounts = getResources().getIntArray(R.array.surat_ayas_nb);
        int[] hasBismillah = getResources().getIntArray(R.array.surat_has_bismillah);

        List<AyaItem> list = new ArrayList<>();
        // The first and last surats are clipped to the range and the ones between are read whole.
        // Example: 2:142 to 3:92 gives surat 2 from aya 142 to its count in surat_ayas_nb, then
        // surat 3 from aya 1 to 92.
        for (int surat = range.suratBegin; surat <= range.suratEnd; surat++) {
            int begin = surat == range.suratBegin ? range.ayaBegin : 1;
            int end = surat == range.suratEnd ? range.ayaEnd : ayaCounts[surat - 1];
            // A surat read from its first aya gets a bismillah row when surat_has_bismillah marks
            // it; otherwise the part's first surat gets an a3odobillah row, so row 0 is always an
            // opening row.
            if (begin == 1 && hasBismillah[surat - 1] == 1)
                list.add(openingItem(surat, getString(R.string.bismillah_text)));
            else if (surat == range.suratBegin)
                list.add(openingItem(surat, null));

            // Texts are keyed by ayaId so each Arabic aya picks up its own; a missing one stays
            // null and the adapter hides that line.
            SparseArray<String> transliterations = new SparseArray<>();
            if (transliterationEnabled)
                for (AyaTransliteration t : dao.getTransliterationsInRange(surat, end, begin))
                    transliterations.put(t.ayaId, t.text);
            SparseArray<String> translations = new SparseArray<>();
            if (translationEnabled)
                for (AyaTranslation t : dao.getTranslationsInRange(surat, end, begin, language))
                    translations.put(t.ayaId, t.text);

            for (ArabicAya aya : dao.getAyasInRange(surat, begin, end)) {
                AyaItem item = new AyaItem();
                item.ayaId = aya.ayaId;
                item.suratNumber = aya.suratNumber;
                item.ayaNumber = aya.ayaNumber;
                item.arabicText = aya.text;
                item.transliteration = transliterations.get(aya.ayaId);
                item.translation = translations.get(aya.ayaId);
                list.add(item);
            }
        }
        playbackFiles = QuranDownloader.buildAyaFiles(list);
        // The rows are swapped in only after the list is complete.
        items = list;
    }

    private void showPart() {
        ayaList.setAdapter(new AyaAdapter());
        drawerList.setAdapter(new DrawerAdapter(this));
        // Keeps the current part visible in the drawer.
        drawerList.setSelection(partPos);
        for (int i = 0; i < items.size(); i++) {
            // Scrolls to the first row holding the saved ayaId; with no match the list stays at
            // the top.
            if (items.get(i).ayaId == lastReadAya) {
                layoutManager.scrollToPositionWithOffset(i, 0);
                break;
            }
        }
    }

    @Override
    int getSectionType() {
        // The base class receives the part index as its section type.
        return partPos;
    }

    @Override
    QuranCompletion getCompletionRange() {
        return range;
    }

    @Override
    boolean isCompletionMode() {
        return true;
    }

    @Override
    Triple<String[], int[], int[]> getPlaybackFiles() {
        return playbackFiles;
    }

    @Override
    protected void onListScrolled() {
    }

    @Override
    void applyTheme() {
        // Night mode uses the dark theme, and the status bar colour is applied only from Lollipop
        // on.
        if (preferences.getBoolean(getString(R.string.key_night_mode), false)) {
            setTheme(R.style.AppTheme_Base_NoActionBar_DarkTheme);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                applyStatusBarColor();
        } else
            super.applyTheme();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        range = new QuranCompletion();
        // Missing extras default to a range of one aya at 1:1.
        range.suratBegin = intent.getIntExtra("RANGE_SURAT_BEGIN", 1);
        range.ayaBegin = intent.getIntExtra("RANGE_AYA_BEGIN", 1);
        range.suratEnd = intent.getIntExtra("RANGE_SURAT_END", 1);
        range.ayaEnd = intent.getIntExtra("RANGE_AYA_END", 1);
        partPos = intent.getIntExtra("RANGE_PART_POS", 0);
        lastReadAya = intent.getIntExtra("RANGE_LAST_READ_AYA", -1);

        reciter = preferences.getString(getString(R.string.key_reciter_quran), getString(R.string.reciter_default_value));
        selectionMode = preferences.getBoolean(getString(R.string.key_auto_scroll_quran), true);
        numberFormat = NumberFormat.getInstance();
        // Arabic surah names are used when defaultLanguage equals the system language,
        // transliterated names otherwise.
        surahNames = getResources().getStringArray(TextUtils.equals(defaultLanguage,
                LocaleManager.getInstance(this).getSystemLanguage()) ? R.array.surat_arabic_names : R.array.surat_transliterations);

        // The toolbar theme, as in the other range reader.
        useCustomTheme = true;
        setContentView(R.layout.range_aya_activity);

        // One TypedValue is reused; each data value is copied into a field before the next resolve
        // overwrites it.
        TypedValue colorValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimaryOnClear, colorValue, true);
        primaryColor = colorValue.data;
        getTheme().resolveAttribute(R.attr.drawerBackgroundColor, colorValue, true);
        drawerBackgroundColor = colorValue.data;
        getTheme().resolveAttribute(R.attr.textPrimaryColor, colorValue, true);
        textColor2 = colorValue.data;

        // The Ramadan start is shifted by the user's hijri correction, and the 29 following days
        // become the day of each part.
        int hijriCorrection = Integer.parseInt(preferences.getString(getString(R.string.key_hijri_correction), "0"));
        LocalDate start = IslamicHolidays.minusDaysFromLocalDate(
                IslamicHolidays.getRamadanStartOffset(hijriCorrection).toLocalDate(), hijriCorrection).toLocalDate();
        // One date per part of the 29-part plan; DrawerAdapter reads dates[pos].
        dates = new LocalDate[29];
        for (int i = 0; i < dates.length; i++)
            dates[i] = start.plusDays(i);

        toolbar = findViewById(R.id.toolbar);
        // The title shows the 1-based part number.
        toolbar.setTitle(String.format(getString(R.string.quran_completion_array_item_title), partPos + 1));
        appBarLayout = findViewById(R.id.app_bar);
        playStopButton = findViewById(R.id.surat_play);
        progressText = findViewById(R.id.surat_progress_text);
        loadingView = findViewById(R.id.progress_container);
        playStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playStopTapped();
            }
        });
        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the loading view does something only while a download is running, and
                // then cancels it.
                if (isDownloading()) {
                    hideLoadingView();
                    cancelDownloadTask();
                    showPlayIcon();
                }
            }
        });

        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        navigationView = findViewById(R.id.right_drawer);
        drawerLayout = findViewById(R.id.quran_range_drawer_layout);
        // The options menu is rebuilt whenever the drawer opens or closes.
        insetsHelper = new DrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(insetsHelper);

        drawerList = findViewById(R.id.drawer_list);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long row) {
                // Starts a fresh instance on the chosen part without RANGE_LAST_READ_AYA, so it
                // opens at the top; ranges is set by then because the drawer gets its adapter only
                // in showPart.
                QuranCompletion completion = ranges.get(pos);
                Intent intent = new Intent(RangeAyaActivity.this, RangeAyaActivity.class);
                intent.putExtra("RANGE_AYA_BEGIN", completion.ayaBegin);
                intent.putExtra("RANGE_SURAT_BEGIN", completion.suratBegin);
                intent.putExtra("RANGE_AYA_END", completion.ayaEnd);
                intent.putExtra("RANGE_SURAT_END", completion.suratEnd);
                intent.putExtra("RANGE_PART_POS", pos);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The download for this part is cancelled before the screen closes, so it does not
                // continue for a part no longer shown.
                cancelDownloadTask();
                finish();
                startActivity(intent);
            }
        });

        setupList();
        // An empty adapter is attached first so the list has one before loading ends.
        ayaList.setAdapter(new AyaAdapter());
        // The icon reflects playback that may still be running when the screen opens.
        if (isPlaybackActive()) showStopIcon();
        else showPlayIcon();

        // Loading starts last, after every view that showPart uses exists.
        new LoadPartTask(this).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.quran_completion_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done_reading) {
            // A part already read is not marked again.
            if (!completed)
                new MarkCompletedTask(this).execute();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer before it leaves the screen.
        if (isDrawerOpen()) {
            closeDrawer();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // A finished part clears the resume point; otherwise the first aya shown is kept as
        // "<ayaId>_<part>_<surat>_<aya>".
        if (finishing)
            preferences.edit().putString(getString(R.string.key_quran_completion_last_aya), null).apply();
        else if (layoutManager != null) {
            // An opening row at the top is skipped in favour of the aya after it, so a real ayaId
            // is stored. Example: ayaId 250, part 3, surat 2, aya 243 is saved as "250_3_2_243",
            // with Locale.US keeping ASCII digits.
            int pos = layoutManager.findFirstVisibleItemPosition();
            if (pos >= 0 && pos < items.size() && items.get(pos).ayaId == -1) pos++;
            // The range check also covers an opening row that was the last item, where pos++ would
            // go past the list.
            if (pos >= 0 && pos < items.size()) {
                AyaItem item = items.get(pos);
                preferences.edit().putString(getString(R.string.key_quran_completion_last_aya), String.format(Locale.US,
                        "%d_%d_%d_%d", item.ayaId, partPos, item.suratNumber, item.ayaNumber)).apply();
            }
        }
        super.onPause();
    }

    private class AyaAdapter extends RecyclerView.Adapter<AyaAdapter.AyaViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // Type 0 inflates the bismillah layout for opening rows and type 1 the aya layout.
            return items.get(position).ayaId == -1 ? 0 : 1;
        }

        @NonNull
        @Override
        public AyaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AyaViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    viewType == 0 ? R.layout.bismillah_item_layout : R.layout.aya_item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull AyaViewHolder holder, int position) {
            AyaItem item = items.get(position);
            // The row at selectedIndex from the base class is highlighted.
            holder.container.setSelected(selectedIndex == position);
            holder.arabicText.setText(item.arabicText != null ? item.arabicText : getString(R.string.a3odobillah_text));
            // Only rows whose layout has a number view get the surah and aya label and the extra
            // texts, since opening rows carry no aya number.
            if (holder.numberText != null) {
                holder.numberText.setText(String.format(getString(R.string.surat_aya_placeholder),
                        surahNames[item.suratNumber - 1], numberFormat.format(item.ayaNumber)));
                holder.transliterationText.setText(item.transliteration);
                holder.transliterationText.setVisibility(item.transliteration != null ? View.VISIBLE : View.GONE);
                holder.translationText.setText(item.translation);
                holder.translationText.setVisibility(item.translation != null ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class AyaViewHolder extends RecyclerView.ViewHolder {
            View container;
            TextView arabicText, numberText, transliterationText, translationText;

            AyaViewHolder(@NonNull View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.container);
                arabicText = itemView.findViewById(R.id.text);
                numberText = itemView.findViewById(R.id.number);
                transliterationText = itemView.findViewById(R.id.transliteration);
                translationText = itemView.findViewById(R.id.translation);
                // Bookmarks, favourites, notes and sharing belong to the surah screen.
                for (int id : new int[]{R.id.aya_bookmark, R.id.aya_favorite, R.id.aya_note, R.id.aya_share}) {
                    View icon = itemView.findViewById(id);
                    if (icon != null) icon.setVisibility(View.GONE);
                }
                View playIcon = itemView.findViewById(R.id.aya_play);
                if (playIcon != null) {
                    playIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Any playback in progress is stopped, then a running download is
                            // cancelled; otherwise playback or download starts from this row.
                            int position = ViewHolderUtils.getSafePosition(AyaViewHolder.this);
                            if (isPlaying()) deletePlayback();
                            if (isDownloading()) {
                                hideLoadingView();
                                cancelDownloadTask();
                                showPlayIcon();
                            } else playOrDownload(playbackFiles, position, true);
                        }
                    });
                }
            }
        }
    }

    class DrawerAdapter extends BaseAdapter {
        private Context context;

        DrawerAdapter(Context c) {
            context = c;
        }

        @Override
        public int getCount() {
            // ranges is non-null here because this adapter is created only in showPart.
            return ranges.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null)
                view = LayoutInflater.from(context).inflate(R.layout.quran_completion_item_layout, parent, false);
            // The current part gets the primary colour with bold white text.
            boolean selected = partPos == pos;
            view.setBackgroundColor(selected ? primaryColor : drawerBackgroundColor);
            TextView title = view.findViewById(R.id.title_item_drawer);
            TextView subtitle = view.findViewById(R.id.subtitle_item_drawer);
            title.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            title.setTextColor(selected ? Color.WHITE : textColor2);
            title.setText(String.format(getString(R.string.quran_completion_array_item_title), pos + 1));
            subtitle.setTextColor(selected ? Color.WHITE : textColor2);
            subtitle.setText(DateTimeFormatter.formatDate(dates[pos].toDate()));
            ImageView icon = view.findViewById(R.id.image_item_drawer);
            icon.setColorFilter(selected ? Color.WHITE : primaryColor);
            // The read mark appears only for parts marked read; INVISIBLE keeps the row's layout
            // the same either way.
            icon.setVisibility(ranges.get(pos).isRead == 1 ? View.VISIBLE : View.INVISIBLE);
            return view;
        }
    }
}
