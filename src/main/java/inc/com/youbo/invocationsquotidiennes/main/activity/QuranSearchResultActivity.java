/*
 * Searches the Quran for the query carried by a search intent, lists the matching verses with
 * their surah name and verse number, and opens a verse when it is tapped. handleIntent starts
 * SearchTask. Its background step, performSearch, fills the shared results map keyed by aya id and
 * then builds resultKeys as a position index. Its main-thread step attaches the adapter, refreshes
 * the menu count and sets resultsObtained. The adapter and the menu both read results and
 * resultKeys, so resultKeys must be rebuilt after every change to results. Saved state keeps the
 * map, the flag and the scroll position, so a recreated activity can skip the search.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.entity.ArabicAya;
import app.database.entity.AyaItem;
import app.database.entity.AyaTranslation;
import app.database.entity.AyaTransliteration;
import app.util.AppHelper;
import app.util.LocaleManager;

import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QuranSearchResultActivity extends AppBaseActivity {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager = null;
    private Parcelable layoutState;
    /**
     * Matches keyed by aya id. It is always a TreeMap or a restored SortedMap, so its keys iterate
     * in ascending id order.
     */
    private SortedMap<Integer, AyaItem> results;
    /**
     * Ascending snapshot of the keys of results, so adapter position n is the n-th smallest aya
     * id; for example, keys {3, 17, 250} give position 1 -> id 17.
     */
    private List<Integer> resultKeys;
    private TextView emptyView;
    private ProgressBar progressBar;
    /**
     * Null when the stored Quran language equals defaultLanguage, otherwise the stored language;
     * it is passed to the DAO translation query.
     */
    private String languageCode = null;
    private boolean translationEnabled;
    /**
     * True only once a search has finished or a finished one was restored; it is saved so that
     * only a completed map is reused after recreation.
     */
    private boolean resultsObtained = false;
    private NumberFormat numberFormat;
    /**
     * Indexed by surah number minus one; onCreate fills it with either the Arabic names or the
     * transliterations.
     */
    private String[] surahNames;

    /**
     * Runs performSearch off the main thread and then updates the views. It holds the activity
     * weakly, and a collected activity ends each callback.
     */
    private static class SearchTask extends AsyncTask<String, Void, Void> {
        private WeakReference<QuranSearchResultActivity> activityRef;

        SearchTask(QuranSearchResultActivity context) {activityRef = new WeakReference<>(context);}

        @Override
        protected Void doInBackground(String... params) {
            QuranSearchResultActivity activity = activityRef.get();
            // Runs on the worker thread, so the writes to results and resultKeys in performSearch
            // happen off the main thread.
            if (activity != null) activity.performSearch(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            QuranSearchResultActivity activity = activityRef.get();
            if (activity == null) return;
            // The adapter is attached before refreshMenu, whose menu rebuild reads results.size()
            // for the count title.
            activity.showResults();
            activity.refreshMenu();
            activity.progressBar.setVisibility(View.GONE);
            activity.resultsObtained = true;
        }

    }

    class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ResultViewHolder> {

        public class ResultViewHolder extends RecyclerView.ViewHolder {
            TextView surahView;
            TextView ayaNumberView;
            TextView ayaTextView;

            ResultViewHolder(View v) {
                super(v);
                surahView = v.findViewById(R.id.surat);
                ayaNumberView = v.findViewById(R.id.aya_number);
                ayaTextView = v.findViewById(R.id.aya_text);
            }
        }

        private Context context;

        SearchResultAdapter(Context c) {
            context = c;
        }

        @Override
        public void onBindViewHolder(@NonNull ResultViewHolder vh, int position) {
            // An adapter position is turned into an aya id through resultKeys, and that id is then
            // looked up in the map.
            AyaItem item = results.get(resultKeys.get(position));
            // Surah numbers start at 1, so surah 1 reads surahNames[0].
            vh.surahView.setText(surahNames[item.suratNumber - 1]);
            vh.ayaNumberView.setText(numberFormat.format(item.ayaNumber));
            vh.ayaTextView.setText(item.text);
        }

        @Override
        public @NonNull ResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            View v = LayoutInflater.from(
                    parent.getContext()).inflate(R.layout.aya_result_layout, parent, false);
            // Every row shares one listener, which finds its item from the clicked view's layout
            // position.
            v.setOnClickListener(clickListener);

            return new ResultViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return results.size();
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int itemPos = recyclerView.getChildLayoutPosition(view);
                AyaItem aya = results.get(resultKeys.get(itemPos));
                Intent intent = AppHelper.createSuratAyaIntent(context, aya.suratNumber, aya.ayaNumber);
                // REORDER_TO_FRONT brings an existing instance of the target activity forward
                // instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);
            }
        };
    }

    /**
     * The first match for an aya id keeps its own text. A later match for the same id changes the
     * kept item only when addTextElseLanguage is true, and then its text goes into language. For
     * example, if aya 5 matches in the transliteration (false) and then in the translation (true),
     * the item shows the transliteration and holds the translation in language.
     */
    private void addResult(AyaItem item, boolean addTextElseLanguage) {
        // an aya already listed only gets the text attached, if requested
        if (!results.containsKey(item.ayaId)) {
            results.put(item.ayaId, item);
        } else {
            if (addTextElseLanguage)
                results.get(item.ayaId).language = item.text;
        }
    }

    /**
     * Only ACTION_SEARCH intents start a search; any other action starts nothing.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            new SearchTask(this).execute(query);
        }
    }

    /**
     * Each call builds a fresh adapter but reuses the single layoutManager, so a scroll state
     * restored into it stays in effect.
     */
    private void showResults() {
        recyclerView.setLayoutManager(layoutManager);
        SearchResultAdapter resultAdapter = new SearchResultAdapter(this);
        recyclerView.setAdapter(resultAdapter);

        emptyView.setVisibility(results.size() == 0 ? View.VISIBLE : View.GONE);
    }

    // true if any code point lies in the Arabic Unicode range
    private static boolean containsArabic(String query) {
        // The index advances by the code point's char count, so a surrogate pair is read as one
        // code point.
        for (int i = 0; i < query.length(); ) {
            int cp = query.codePointAt(i);
            i += Character.charCount(cp);
            // Both bounds are inclusive: 0x600 and 0x6E0 both count.
            if (cp >= 0x600 && cp <= 0x6E0) return true;
        }
        return false;
    }

    private void refreshMenu() {
        invalidateOptionsMenu();
    }

    private void performSearch(String queryText) {
        // A single matching code point sends the whole query to the Arabic-text search only.
        // Otherwise the transliterations and translations are searched. In both branches the query
        // and the stored text go through AppHelper.normalizeText before a plain substring test.
        boolean isArabic = containsArabic(queryText);
        String searchText = AppHelper.normalizeText(queryText);
        // search in arabic
        if (isArabic) {
            AppDatabase db = AppDatabase.getInstance(this);
            List<ArabicAya> ayas = db.quranDao().getAllAyas();
            for (int i = 0; i < ayas.size(); i++) {
                // search against normalized aya from database
                String dbText = AppHelper.normalizeText(ayas.get(i).text);
                if (dbText.contains(searchText)) {
                    addResult(AyaItem.fromArabicAya(ayas.get(i)), false);
                }
            }
        }
        // search in romanization and translation
        else {
            AppDatabase db = AppDatabase.getInstance(this);
            // The DAO is given translationEnabled and languageCode, and either list may come back
            // empty.
            Pair<List<AyaTransliteration>, List<AyaTranslation>> ayasPair = db.quranDao().getAyasWithTranslations(translationEnabled, languageCode);

            List<AyaTransliteration> transliterations = ayasPair.first;
            List<AyaTranslation> translations = ayasPair.second;

            // When both lists are present, they are walked with the same index. The
            // transliteration is tested first, so a verse that matches in both keeps the
            // transliteration text and gets the translation through addResult's language path.
            if (transliterations.size() > 0 && translations.size() > 0) {
                for (int i = 0; i < transliterations.size(); i++) {
                    // search against normalized aya from database
                    String dbText = AppHelper.normalizeText(transliterations.get(i).text);
                    if (dbText.contains(searchText))
                        addResult(AyaItem.fromTransliteration(transliterations.get(i)), false);

                    // translation
                    dbText = AppHelper.normalizeText(translations.get(i).text);
                    if (dbText.contains(searchText))
                        addResult(AyaItem.fromTranslation(translations.get(i)), true);
                }
            } else if (transliterations.size() > 0) {
                for (AyaTransliteration t : transliterations) {
                    // search against normalized aya from database
                    String dbText = AppHelper.normalizeText(t.text);
                    if (dbText.contains(searchText))
                        addResult(AyaItem.fromTransliteration(t), false);
                }
            } else if (translations.size() > 0) {
                // With translations alone, matches are added with false, so the translation is the
                // item's own text.
                for (AyaTranslation t : translations) {
                    // search against normalized aya from database
                    String dbText = AppHelper.normalizeText(t.text);
                    if (dbText.contains(searchText))
                        addResult(AyaItem.fromTranslation(t), false);
                }
            }
        }

        // Rebuilt after results is filled, so adapter positions line up with the final ascending
        // key order.
        resultKeys = new ArrayList<>(results.keySet());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quran_search_result_activity);

        recyclerView = findViewById(R.id.quran_search_result);
        // Created once here and reused by every showResults call and by state save and restore.
        layoutManager = new LinearLayoutManager(this);

        progressBar = findViewById(R.id.progress_bar);
        emptyView = findViewById(R.id.no_items_view);
        emptyView.setVisibility(View.GONE);

        // Empty until a search or a restore fills it, so getItemCount and the menu see zero rather
        // than null.
        results = new TreeMap<>();

        // get user set language from shared preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String defLanguage = defaultLanguage;
        String language = preferences.getString(getString(R.string.key_language_quran), defLanguage);
        languageCode = TextUtils.equals(language, defLanguage) ? null : language;

        // When the preference was never set, the translation search is on.
        translationEnabled = preferences.getBoolean(getString(R.string.key_quran_language_transl_checkbox), true);

        numberFormat = NumberFormat.getInstance();

        String systemLang = LocaleManager.getInstance(this).getSystemLanguage();
        // The Arabic surah names are used only when the system language equals defaultLanguage;
        // every other language gets the transliterations.
        if (TextUtils.equals(defaultLanguage, systemLang))
            surahNames = getResources().getStringArray(R.array.surat_arabic_names);
        else
            surahNames = getResources().getStringArray(R.array.surat_transliterations);

        Intent intent = getIntent();
        String query = intent.getStringExtra(SearchManager.QUERY);

        // A fresh start always searches. After recreation, the saved map is reused only when a
        // search had finished and the saved object is a SortedMap; otherwise the query from the
        // intent is searched again.
        if (savedInstanceState == null) {
            progressBar.setVisibility(View.VISIBLE);
            handleIntent(intent);
        } else {
            layoutState = savedInstanceState.getParcelable("LAYOUT_STATE");
            resultsObtained = savedInstanceState.getBoolean("RESULTS_OBTAINED");
            Serializable obj = savedInstanceState.getSerializable("ITEMS");
            if (resultsObtained && obj != null && obj instanceof SortedMap) {
                results = (SortedMap<Integer, AyaItem>)obj;
                resultKeys = new ArrayList<>(results.keySet());
                progressBar.setVisibility(View.GONE);
                showResults();
                // The scroll position is restored only after showResults has attached the layout
                // manager and the adapter.
                if (layoutState != null)
                    layoutManager.onRestoreInstanceState(layoutState);
            }
            else {
                progressBar.setVisibility(View.VISIBLE);
                handleIntent(intent);
            }
        }

        setTitle(query);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.quran_search_result_menu, menu);
        MenuItem item = menu.findItem(R.id.res_item);
        // With zero results the menu item keeps its layout title. One result uses the singular
        // string; otherwise the plural string gets the formatted count.
        if (results.size() > 0) {
            if (results.size() == 1)
                item.setTitle(String.format(getString(R.string.result_placeholder), numberFormat.format(1)));
            else
                item.setTitle(String.format(getString(R.string.results_placeholder), numberFormat.format(results.size())));
        }

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new search replaces the shown one. Its results start empty, and no adapter reads them
        // while the search fills them off the main thread.
        setIntent(intent);
        setTitle(intent.getStringExtra(SearchManager.QUERY));
        recyclerView.setAdapter(null);
        results = new TreeMap<>();
        resultsObtained = false;
        progressBar.setVisibility(View.VISIBLE);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean("RESULTS_OBTAINED", resultsObtained);
        // The cast holds because results is always a TreeMap or a restored SortedMap, and TreeMap
        // is Serializable.
        outState.putSerializable("ITEMS", (Serializable)results);
        // save state of layout manager
        layoutState = layoutManager.onSaveInstanceState();
        outState.putParcelable("LAYOUT_STATE", layoutState);

        super.onSaveInstanceState(outState);
    }
}
