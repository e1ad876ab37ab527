/*
 * Shows a scrolling list of surat and juz rows, optionally headed by a row for the last saved
 * page, and opens MushafSuratActivity at a chosen page when a row is tapped. onCreateView reads
 * the saved page from default preferences and starts a background task that reads all juz records
 * and interleaves them with surat numbers into pageRows. When the task finishes, updateAdapter
 * copies those rows into visibleRows, adding a key-0 row if a saved page exists, and installs a
 * new adapter. onResume re-reads the saved page and, if it changed, rebuilds the adapter while
 * keeping the scroll position.
 */
package app.rentavia.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.entity.Juz;
import app.util.AppHelper;
import app.util.MushafPages;
import app.util.ViewHolderUtils;

import inc.com.youbo.invocationsquotidiennes.main.activity.MushafSuratActivity;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class MushafFragment extends ElevatedFragment {
    private RecyclerView suratList;
    private RecyclerView.LayoutManager layoutManager;

    private SharedPreferences prefs;

    private List<Juz> dbEntries;

    /**
     * Rows keyed by display order: key 0 is reserved for the last-page row and keys from 1 upward
     * are filled by buildRows.
     */
    private SortedMap<Integer, PageRow> pageRows;
    /**
     * Copy of pageRows that the adapter reads; a new map is made on each updateAdapter call.
     */
    private SortedMap<Integer, PageRow> visibleRows;

    private String[] suratArabicNames;
    /**
     * -1 means no page has been saved yet.
     */
    private int lastPage;

    /**
     * These values are both the adapter view types and indexes into layoutIds, so they must match
     * the order of that array.
     */
    private final int TYPE_SURAT = 0;
    private final int TYPE_JUZ = 1;
    private final int TYPE_LAST_AYA = 2;

    /**
     * Holds the scroll state while refreshList swaps the adapter.
     */
    private Parcelable savedLayoutState = null;

    /**
     * Maps juz ids 1 to 30 to the page opened for a juz row; SparseIntArray.get returns 0 for a
     * key that was never put.
     */
    private static SparseIntArray suratStartPages = new SparseIntArray();

    static {
        suratStartPages.put(1, 1);
        suratStartPages.put(2, 22);
        suratStartPages.put(3, 42);
        suratStartPages.put(4, 62);
        suratStartPages.put(5, 82);
        suratStartPages.put(6, 102);
        suratStartPages.put(7, 121);
        suratStartPages.put(8, 142);
        suratStartPages.put(9, 162);
        suratStartPages.put(10, 182);
        suratStartPages.put(11, 201);
        suratStartPages.put(12, 222);
        suratStartPages.put(13, 242);
        suratStartPages.put(14, 262);
        suratStartPages.put(15, 282);
        suratStartPages.put(16, 302);
        suratStartPages.put(17, 322);
        suratStartPages.put(18, 342);
        suratStartPages.put(19, 362);
        suratStartPages.put(20, 382);
        suratStartPages.put(21, 402);
        suratStartPages.put(22, 422);
        suratStartPages.put(23, 442);
        suratStartPages.put(24, 462);
        suratStartPages.put(25, 482);
        suratStartPages.put(26, 502);
        suratStartPages.put(27, 522);
        suratStartPages.put(28, 542);
        suratStartPages.put(29, 562);
        suratStartPages.put(30, 582);
    }

    private boolean hasLastPage() {
        return lastPage != -1;
    }

    /**
     * Must run on the main thread after buildRows has filled pageRows, because it sets the
     * adapter. A fresh adapter resets the scroll position, which is why refreshList saves and
     * restores it around this call.
     */
    private void updateAdapter() {
        visibleRows = new TreeMap<>();

        // Key 0 is added while a saved page exists and removed when the saved page becomes -1,
        // so the position shift in the adapter lines up with the keys.
        if (lastPage != -1)
            pageRows.put(0, new PageRow(-1, TYPE_LAST_AYA));
        else
            pageRows.remove(0);

        // putAll copies the entries, so later puts or removes on pageRows do not change the map
        // the current adapter reads.
        visibleRows.putAll(pageRows);

        SuratAdapter suratAdapter = new SuratAdapter(host);
        suratList.setAdapter(suratAdapter);
    }

    /**
     * The layout state is captured before the adapter is replaced and reapplied afterwards, so the
     * list stays where the user left it.
     */
    private void refreshList() {
        if (layoutManager != null)
            savedLayoutState = layoutManager.onSaveInstanceState();

        updateAdapter();

        if (savedLayoutState != null && layoutManager != null)
            layoutManager.onRestoreInstanceState(savedLayoutState);
    }

    /**
     * Walks juz records in the order returned. For each one it adds surat rows up to the juz's
     * starting surat, adds that surat too when the juz starts past aya 1, then adds the juz row.
     * Example: with suratNumber 1 and a juz at surat 2, aya 10, it puts surat 1, then surat 2,
     * then the juz row, and suratNumber becomes 3. A juz starting at aya 1 gets its row before its
     * surat, which is added on the next pass.
     */
    private void buildRows() {
        int index = 1;
        int suratNumber = 1;

        // Blocking database read, so this method is only called from the task's background step.
        dbEntries = AppDatabase.getInstance(host).quranDao().getAllJuz();

        for (Juz juz : dbEntries) {
            int startAya = juz.aya;
            int startSurat = juz.suratNumber;

            while (suratNumber < startSurat) {
                pageRows.put(index, new PageRow(suratNumber, TYPE_SURAT));
                ++index;
                ++suratNumber;
            }

            if (startSurat == suratNumber && startAya > 1) {
                pageRows.put(index, new PageRow(suratNumber, TYPE_SURAT));
                ++index;
                ++suratNumber;
            }

            pageRows.put(index, new PageRow(juz.juzId, TYPE_JUZ));
            ++index;
        }

        // If suratNumber is still below 114, a row is added for each remaining surat up to and
        // including 114.
        if (suratNumber < 114) {
            while (suratNumber <= 114) {
                pageRows.put(index, new PageRow(suratNumber, TYPE_SURAT));
                ++index;
                ++suratNumber;
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshHost();

        // The layout manager is created only here, after onCreateView has already started the
        // task, so refreshList checks it for null.
        layoutManager = new LinearLayoutManager(host);
        suratList.setLayoutManager(layoutManager);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        refreshHost();

        // Kept in a field so onResume can read the saved page again.
        prefs = PreferenceManager.getDefaultSharedPreferences(host);

        View view = inflater.inflate(R.layout.quran_mushaf_fragment, container, false);

        suratList = view.findViewById(R.id.list_surats_cards);
        suratList.setHasFixedSize(true);

        // Read before the task runs because updateAdapter uses it to decide whether key 0 exists.
        lastPage = prefs.getInt(getString(R.string.key_quran_last_page), -1);

        suratArabicNames = getResources().getStringArray(R.array.surat_arabic_names);
        pageRows = new TreeMap<>();

        // Rows are built off the main thread, and the list has no adapter until onPostExecute.
        LoadSuratsTask suratsTask = new LoadSuratsTask(this);
        suratsTask.execute();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshHost();

        // The saved page may have been changed by the page viewer, so the list is rebuilt only
        // when the value differs.
        int updatedLastPage = prefs.getInt(getString(R.string.key_quran_last_page), -1);

        if (updatedLastPage != lastPage) {
            lastPage = updatedLastPage;
            refreshList();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * pageNumber holds the surat number for surat rows, the juz id for juz rows, and -1 for the
     * last-page row.
     */
    private class PageRow {
        int pageNumber;
        int type;

        PageRow(int pageNumber, int type) {
            this.pageNumber = pageNumber;
            this.type = type;
        }
    }

    class SuratAdapter extends RecyclerView.Adapter<SuratAdapter.SuratViewHolder> {
        private Typeface typeface;
        private int[] layoutIds = new int[]{R.layout.quran_mushaf_surat_layout, R.layout.quran_mushaf_juz_layout,
                R.layout.quran_regular_last_aya_item_layout};

        private String juzPlaceholder;
        private String completionPlaceholder;

        /**
         * The font preference is stored as a string and parsed as an int with "1" as the default;
         * a stored value that is not a number makes parseInt throw NumberFormatException.
         */
        SuratAdapter(Context context) {
            SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            typeface = AppHelper.getBundledFont(context, Integer.parseInt(defaultPreferences.getString(
                                    context.getString(R.string.key_font_quran), "1")));
            juzPlaceholder = context.getString(R.string.juz_number_placeholder);
            completionPlaceholder = context.getString(R.string.quran_completion_last_page_placeholder);
        }

        @Override
        public void onBindViewHolder(@NonNull SuratViewHolder holder, int position) {
            // With no saved page there is no key 0, so position 0 maps to key 1. With a saved
            // page, position 0 maps to key 0, the last-page row.
            int realPosition = hasLastPage() ? position : position + 1;

            PageRow pageRow = visibleRows.get(realPosition);

            if (pageRow.type == TYPE_LAST_AYA) {
                holder.lastAyaText.setText(String.format(completionPlaceholder, lastPage));
            } else {
                // Which text views exist depends on the inflated layout, so the null checks decide
                // what gets filled.
                if (holder.suratName != null && holder.suratNumber != null) {
                    int suratNumber = pageRow.pageNumber;
                    // Surat numbers start at 1 while the array index starts at 0.
                    holder.suratName.setText(AppHelper.identity(suratArabicNames[suratNumber - 1]));
                    holder.suratNumber.setText(numberFormat.format(suratNumber));
                }

                if (holder.juzNumber != null) {
                    holder.juzNumber.setText(String.format(juzPlaceholder, numberFormat.format(pageRow.pageNumber)));
                }
            }
        }

        @NonNull
        @Override
        public SuratViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // viewType comes from getItemViewType, so it is one of the TYPE_ values.
            int id = layoutIds[viewType];

            return new SuratViewHolder(LayoutInflater.from(parent.getContext()).inflate(id, parent, false));
        }

        @Override
        public int getItemCount() {
            // This count includes the last-page row when one is present.
            return visibleRows.size();
        }

        @Override
        public int getItemViewType(int position) {
            int realPosition = hasLastPage() ? position : position + 1;
            return visibleRows.get(realPosition).type;
        }

        public class SuratViewHolder extends RecyclerView.ViewHolder {
            private View container;
            private TextView suratName;
            private TextView suratNumber;
            private TextView juzNumber;
            private TextView lastAyaText;

            SuratViewHolder(View view) {
                super(view);

                lastAyaText = view.findViewById(R.id.last_aya_text);

                // Only the last-page layout has last_aya_text. Its click listener is attached only
                // if a page was saved when the holder was made, and it reads lastPage at click
                // time.
                if (lastAyaText != null) {
                    if (lastPage != -1)
                        view.findViewById(R.id.last_aya_container).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent mushafSuratIntent = new Intent(host, MushafSuratActivity.class);
                                mushafSuratIntent.putExtra("MUSHAF_PAGE_INTENT", lastPage);
                                startActivity(mushafSuratIntent);
                            }
                        });
                } else {
                    container = view.findViewById(R.id.container);
                    suratName = view.findViewById(R.id.surat_name);
                    suratNumber = view.findViewById(R.id.surat_number);
                    juzNumber = view.findViewById(R.id.juz_number);

                    if (suratName != null && typeface != null) {
                        suratName.setTypeface(typeface);
                    }

                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The adapter position goes through the same key shift used in
                            // onBindViewHolder.
                            int position = ViewHolderUtils.getSafePosition(SuratViewHolder.this);

                            int realPosition = hasLastPage() ? position : position + 1;

                            PageRow pageRow = visibleRows.get(realPosition);

                            int type = pageRow.type;

                            // Juz rows open at the start page from suratStartPages. Surat rows
                            // open at the page given by MushafPages.breakpoints for the surat
                            // number.
                            if (type == TYPE_JUZ) {
                                int pageNumber = pageRow.pageNumber;
                                // A juz id missing from the table yields page 0.
                                int breakPoint = suratStartPages.get(pageNumber);

                                Intent mushafSuratIntent = new Intent(host, MushafSuratActivity.class);
                                mushafSuratIntent.putExtra("MUSHAF_PAGE_INTENT", breakPoint);
                                startActivity(mushafSuratIntent);
                            } else {
                                Intent mushafSuratIntent = new Intent(host, MushafSuratActivity.class);
                                mushafSuratIntent.putExtra("MUSHAF_PAGE_INTENT",
                                        MushafPages.breakpoints.get(pageRow.pageNumber));
                                startActivity(mushafSuratIntent);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Holds the fragment weakly so a pending task does not keep a destroyed fragment alive. Both
     * steps return early if the fragment is gone or no longer added.
     */
    private static class LoadSuratsTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<MushafFragment> fragmentRef = null;

        LoadSuratsTask(MushafFragment fragment) {
            attach(fragment);
        }

        private void attach(MushafFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... params) {
            MushafFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded())
                return null;
            fragment.buildRows();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            MushafFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded())
                return;
            fragment.updateAdapter();
        }
    }
}
