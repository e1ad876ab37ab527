/*
 * Shows the Quran surah list and a juz index, and keeps the downloaded databases current. onAttach
 * builds the juz adapter, the surah adapter and the tag view model, whose observed Juz list
 * replaces juzs and redraws the index. onCreateView wires the list views, swipe-to-refresh and row
 * clicks, and onActivityCreated loads the language arrays and the layout manager. The last-read
 * aya id lives in preferences, with -2 meaning none; LastAyaLoadTask loads that aya off the main
 * thread and pushes it into the surah adapter. A refresh, by swipe or from the menu, checks remote
 * versions on a background thread and downloads whatever is outdated.
 */
package app.rentavia.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.database.entity.ArabicAya;
import app.database.entity.Juz;
import app.quran.adapters.SuratAdapter;
import app.util.AppHelper;
import app.util.QuranDownloader;
import app.viewmodel.TagViewModel;

import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuranFragment2 extends ElevatedFragment {

    private RecyclerView surahList;
    private String[] languageNames;
    private String[] languageKeys;
    private SuratAdapter surahAdapter;
    private NumberFormat numberFormat2;
    private SwipeRefreshLayout refreshLayout;
    private String defaultLanguage;
    private SharedPreferences preferences;
    private int lastAya;
    /**
     * Starts null, but onAttach replaces it with an empty list before the juz adapter can count
     * it. After that the view model observer only swaps in whole new lists; the list is never
     * edited in place.
     */
    private List<Juz> juzs = null;
    private ArrayAdapter<String> juzAdapter;
    private AppDatabase database;
    private TagViewModel viewModel;

    private AppDatabase getDatabase() {
        return database;
    }

    /**
     * Hides every item of menu except the given one. Nothing here shows them again; the collapse
     * listener rebuilds the whole menu through invalidateOptionsMenu instead.
     */
    private void hideOtherMenuItems(Menu menu, MenuItem except) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem other = menu.getItem(i);
            if (other != except) {
                other.setVisible(false);
            }
        }
    }

    private void attachAdapter() {
        surahList.setAdapter(surahAdapter);
    }

    private void setupSearch(MenuItem item) {
        final SearchManager searchManager =
                (SearchManager) host.getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) item.getActionView();

        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(host.getComponentName()));
        }
    }

    private void refreshData() {
        // Network checks and downloads run on a plain background thread. Both branches end by
        // posting setRefreshing(false) to the UI thread, so the spinner stops whether or not
        // anything was fetched, and also when the device is offline.
        if (AppHelper.isNetworkConnected(host)) {
            new Thread() {
                @Override
                public void run() {
                    // download latest databases info
                    Map<String, Integer> remoteVersions =
                            QuranDownloader.fetchRemoteVersions(host);
                    if (remoteVersions != null) {
                        List<String> outdatedDbs =
                                QuranDownloader.getOutdatedDbs(preferences, remoteVersions);
                        if (outdatedDbs.size() > 0) {
                            String serverHost = host.getString(R.string.server_host);
                            // Starts TRUE so that, when the arabic base database is up to date,
                            // only the translation results decide the outcome.
                            // downloadBaseDatabases may set it to false or null, and the combining
                            // step below treats null as a failure.
                            Boolean dataLoaded = true;

                            // update base arabic database if outdated
                            if (outdatedDbs.contains("arabic")) {
                                dataLoaded =
                                        QuranDownloader.downloadBaseDatabases(host, serverHost);
                            }
                            // update existing translations if outdated
                            String[] languageKeys = host.getResources().
                                    getStringArray(R.array.languages_quran_keys);
                            // Index 0 of languages_quran_keys is skipped. Only keys whose tag
                            // already exists locally and which are listed as outdated get
                            // imported.
                            for (int i = 1; i < languageKeys.length; i++) {
                                String dbName = languageKeys[i];
                                // check that this translation db exists in local storage
                                if (viewModel.tagExists(dbName)) {
                                    // update translation since outdated
                                    if (outdatedDbs.contains(dbName)) {
                                        Boolean translationLoaded =
                                                QuranDownloader.importTranslation
                                                        (host, serverHost, dbName);
                                        // Once any download is not TRUE, the flag stays false. For
                                        // example, arabic returning TRUE and one translation
                                        // returning FALSE gives false, so no versions are saved.
                                        dataLoaded = dataLoaded != null && dataLoaded &&
                                                Boolean.TRUE.equals(translationLoaded);

                                    }
                                }
                            }
                            // new versions are updated from remote to preferences
                            if (Boolean.TRUE.equals(dataLoaded)) {
                                // All remote versions are saved together, and only when every
                                // attempted download succeeded, so a partial failure leaves the
                                // stored versions unchanged.
                                QuranDownloader.saveAllVersions(preferences, remoteVersions);
                            }
                        }
                    }
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                        }
                    });
                }
            }.start();
        } else {
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            });
        }
    }

    private void loadLastAya() {
        // -2 is the default read from preferences when no last aya is stored. In that case no
        // lookup runs and the adapter keeps whatever last aya it already has.
        if (lastAya != -2) {
            LastAyaLoadTask lastAyaLoadTask = new LastAyaLoadTask(this);
            lastAyaLoadTask.execute();
        }
    }

    private void showAya(ArabicAya aya) {
        surahAdapter.setLastAya(aya);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        refreshHost();
        languageNames = getResources().getStringArray(R.array.languages_quran);
        languageKeys = getResources().getStringArray(R.array.languages_quran_keys);

        LinearLayoutManager manager = new LinearLayoutManager(host);
        surahList.setLayoutManager(manager);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        defaultLanguage = getString(R.string.language_default_ar);
        String[] suraNames = getResources().getStringArray(R.array.surat_arabic_names);
        String[] suraTypes = getResources().getStringArray(R.array.surat_transliterations);

        juzs = new ArrayList<>();

        // Index list with one extra row. Position 0 is a disabled header that uses the header
        // layout and the juz string. Positions 1..n use the regular layout and show the position
        // formatted by numberFormat2, so three juzs give four rows reading the header, 1, 2 and 3.
        juzAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item) {
            private final int headerType = 0;
            private final int regularType = 1;
            private int[] layouts = new int[]{
                    R.layout.item_juz_header_layout,
                    R.layout.item_juz_regular_layout
            };

            @Override
            public int getCount() {
                return juzs.size() + 1;
            }

            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                int viewType = getItemViewType(position);

                // A recycled view is only reused for a row of the same type, because
                // getViewTypeCount and getItemViewType tell the list which layout each position
                // uses.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).
                            inflate(layouts[viewType], parent, false);
                }

                TextView textView = convertView.findViewById(R.id.textView);
                String text;
                if (position == 0) {
                    text = getString(R.string.juz);
                } else {
                    // numberFormat2 is created in onCreateView before this adapter is attached to
                    // the list. The number shown is the row position itself, not a field of the
                    // Juz.
                    text = numberFormat2.format(position);
                }

                textView.setText(text);

                return convertView;
            }

            @Override
            public boolean isEnabled(int position) {
                return position > 0;
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                return position == 0 ? headerType : regularType;
            }
        };

        // Cached here so that onResume can compare it with the stored value and skip the reload
        // when it is unchanged.
        lastAya = preferences.getInt(getString(R.string.key_quran_last_aya), -2);
        int[] suraAyas = getResources().getIntArray(R.array.surat_ayas_nb);
        surahAdapter = new SuratAdapter(context, defaultLanguage, suraNames, suraTypes, suraAyas);
        viewModel = ViewModelProviders.of(this).get(TagViewModel.class);
        viewModel.getTags().observe(this, new Observer<List<Juz>>() {
            @Override
            public void onChanged(List<Juz> juzs) {
                QuranFragment2.this.juzs = juzs;
                juzAdapter.notifyDataSetChanged();
            }
        });
        // The database must be assigned before loadLastAya, because the background task reads it
        // through getDatabase.
        database = AppDatabase.getInstance(context);

        loadLastAya();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu,
                                    @NonNull MenuInflater inflater) {
        if (host != null) {
            inflater.inflate(R.menu.quran_menu, menu);
            final MenuItem searchItem = menu.findItem(R.id.search);
            setupSearch(searchItem);
            // Expanding the search view hides the other items, and collapsing it asks the host to
            // rebuild the whole menu, which brings them back.
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    host.invalidateOptionsMenu();
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    hideOtherMenuItems(menu, searchItem);
                    return true;
                }
            });
        }
        // Set before the superclass call, because LanguagePickerFragment's onCreateOptionsMenu
        // only adjusts the translation icon when this flag is true.
        translationEnabled = true;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        refreshHost();
        View view = inflater.inflate(R.layout.quran_regular_fragment, container, false);
        ListView listView = view.findViewById(R.id.list_juzs);
        refreshLayout = view.findViewById(R.id.swiperefresh);

        surahList =
                view.findViewById(R.id.list_surats_cards);

        numberFormat2 = NumberFormat.getNumberInstance();
        surahList.setHasFixedSize(true);
        registerForContextMenu(surahList);

        // The refresh spinner takes the theme's colorPrimary; resolveAttribute fills typed_value,
        // and its data field is used as the color int.
        TypedValue typed_value = new TypedValue();
        host.getTheme().resolveAttribute(
                androidx.preference.R.attr.colorPrimary, typed_value, true);
        final int color = typed_value.data;
        refreshLayout.setColorSchemeColors(color);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        listView.setAdapter(juzAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is the header, so row n opens juzs[n-1] at its surah and aya.
                // REORDER_TO_FRONT brings an already running instance of the target activity
                // forward instead of starting another one.
                if (position > 0) {
                    Juz juz = juzs.get(position - 1);
                    Intent intent = AppHelper.createSuratAyaIntent(host, juz.suratNumber, juz.aya);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    host.startActivity(intent);
                }
            }
        });

        attachAdapter();
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.search) {
            return true;
        } else if (item.getItemId() == R.id.refresh) {
            // Posting runs this on the UI thread after pending layout work, so setRefreshing(true)
            // takes effect before refreshData starts. refreshData turns the spinner off again when
            // it is done.
            refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                        refreshData();
                    }
                });
            return true;
        } else if (item.getItemId() == R.id.action_translation) {
            // false makes the dialog pass only the chosen row to onLanguageChosen instead of
            // saving the key itself.
            showLanguageDialog(host, languageNames,
                    languageKeys, false);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshHost();
        int lastAya = preferences.getInt(getString(R.string.key_quran_last_aya), -2);

        // Reload only if the last aya has changed
        if (lastAya != this.lastAya) {
            this.lastAya = lastAya;
            loadLastAya();
        }
    }

    @Override
    protected String getSelectedLanguage() {
        return preferences.getString(getResources().
                        getString(R.string.key_language_quran), defaultLanguage);
    }

    @Override
    void onLanguageChosen(int which) {
        final String languageKey = languageKeys[which];
        // A non-default language is stored only when its PREF_QURAN_DOWNLOADED_<key> flag is true.
        // Otherwise the user is asked to download it, and the preference stays unchanged whichever
        // button is pressed.
        if (!TextUtils.equals(defaultLanguage, languageKey)
                && !preferences.getBoolean(
                String.format("PREF_QURAN_DOWNLOADED_%s", languageKey), false)) {

            new AlertDialog.Builder(host).setMessage(R.string.quran_db_not_translated_message)
                    .setPositiveButton(R.string.dialog_preference_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    QuranDownloader.downloadTranslation(host, languageKey, -1);
                                }
                            })
                    .setNegativeButton(R.string.dialog_preference_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            })
                    .show();
        } else {
            // commit writes synchronously, so the menu rebuilt by the dialog's
            // invalidateOptionsMenu call reads the new key.
            preferences.edit().putString(getResources().getString
                    (R.string.key_language_quran),
                    languageKeys[which]).commit();
        }
    }

    /**
     * Looks up the last aya off the main thread and hands it to the fragment on the main thread.
     * The fragment is held weakly so a pending task does not keep it alive; if it is gone, the
     * lookup or the display is skipped.
     */
    private static class LastAyaLoadTask extends AsyncTask<Void, Void, ArabicAya> {
        private WeakReference<QuranFragment2> fragment = null;

        LastAyaLoadTask(QuranFragment2 fragment) {
            attach(fragment);
        }

        private void attach(QuranFragment2 fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        protected ArabicAya doInBackground(Void... voids) {
            ArabicAya aya = null;
            if (fragment.get() != null)
                aya = fragment.get().getDatabase().quranDao().getAyaById(fragment.get().lastAya);

            return aya;
        }

        @Override
        protected void onPostExecute(ArabicAya lastAya) {
           if (fragment.get() != null) {
               // The result is null when the fragment was gone during the lookup, and may also be
               // null from the DAO; showAya passes it on as it is.
               fragment.get().showAya(lastAya);
           }
        }
    }
}
