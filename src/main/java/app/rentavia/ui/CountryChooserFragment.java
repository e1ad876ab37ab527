/*
 * Shows the first step of the location picker. A background task loads the country list from the
 * countries.csv asset, and the list is shown with a substring search. Tapping a country opens
 * CityChooserFragment for it in the same container, on the back stack. Loading sets the adapter
 * and filter before flagging the options menu ready and invalidating it, so the search view's
 * listeners are attached only once the filter exists.
 */
package app.rentavia.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppHelper;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class CountryChooserFragment extends ElevatedFragment {

    private ListView listView;
    private ProgressBar progressBar;

    private SearchView searchView;
    private CountryAdapter countryAdapter;
    private Filter filter;

    /**
     * False until the country list has loaded.
     */
    private boolean optionsReady = false;

    /**
     * The code is used by the city screen as its asset file name; the name is what the list shows.
     */
    class Country {
        private String code;
        private String name;

        Country(String code, String name) {
            this.code = code;
            this.name = name;
        }

        String getCode() {
            return code;
        }

        String getName() {
            return name;
        }
    }

    /**
     * Keeps the full list in countries and the shown subset in filteredCountries; both begin as
     * the same list.
     */
    class CountryAdapter extends ArrayAdapter<Country> {
        private Context context;
        private List<Country> countries;
        private List<Country> filteredCountries;

        CountryAdapter(Context context, int layoutResourceId, List<Country> countries) {
            super(context, layoutResourceId, countries);
            this.context = context;
            this.countries = countries;
            this.filteredCountries = countries;
        }

        @Override
        public int getCount() {
            // Sizes and items come from the filtered list, so click positions match what is shown.
            return filteredCountries.size();
        }

        @Override
        public Country getItem(int i) {
            return filteredCountries.get(i);
        }

        @NonNull
        @Override
        public View getView(int position, View view, @NonNull ViewGroup parent) {
            // Reuses the recycled row when one is given; only its text is reset.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent,false);
            }
            TextView item = view.findViewById(android.R.id.text1);
            item.setText(filteredCountries.get(position).getName());
            return view;
        }

        @NonNull
        @Override
        public Filter getFilter() {
            // Unlike the city search, matching here is a substring test over every country, with
            // no index.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults filterResults = new FilterResults();

                    // An empty query restores the full list.
                    if (TextUtils.isEmpty(charSequence)) {
                        filterResults.values = countries;
                        filterResults.count = countries.size();
                    } else {
                        String normalizedTerm = AppHelper.normalizeSearchText(charSequence);
                        List<Country> searchterms = new ArrayList<>();
                        for (Country c : countries) {
                            String name = AppHelper.normalizeSearchText(c.getName());
                            // Both sides are normalized the same way, and the match may fall
                            // anywhere in the name. A query that normalizes to ran keeps every
                            // country whose normalized name contains ran, not only names that
                            // start with it.
                            if (name.contains(normalizedTerm))
                                searchterms.add(c);
                        }

                        filterResults.values = searchterms;
                        filterResults.count = searchterms.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Zero matches publish a fresh empty list.
                    if (filterResults.count == 0) {
                        filteredCountries = new ArrayList<>();
                    } else {
                        filteredCountries = (List<Country>) filterResults.values;
                    }
                    notifyDataSetChanged();
                }
            };
        }
    }

    /**
     * Reads the asset off the main thread and builds the adapter; onPostExecute wires the list on
     * the main thread.
     */
    private class CountryLoadTask extends AsyncTask<String, Integer, Long> {

        @Override
        protected Long doInBackground(String... strings) {
            long numLines = 0;

            List<Country> grosCountries = new ArrayList<>();

            if (host != null) {
                try {
                    InputStreamReader istream = new InputStreamReader(host.getAssets().open(strings[0]));
                    Scanner scanner = new Scanner(istream);

                    // skip the header line
                    scanner.nextLine();
                    // The first line was taken as a header, so a file with only a header gives an
                    // empty list.
                    while (scanner.hasNext()) {
                        // Counts every line after the header, including lines without two fields.
                        numLines++;
                        String[] parts = scanner.nextLine().split(";");
                        // Each line is code;name, and lines without a separator are skipped.
                        if (parts.length > 1)
                            grosCountries.add(new Country(parts[0], parts[1]));
                    }

                    // Assigned on the background thread; after an IOException it is not assigned.
                    countryAdapter = new CountryAdapter(host, android.R.layout.simple_list_item_1, grosCountries);
                    scanner.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return numLines;
        }

        @Override
        protected void onPostExecute(Long aLong) {
            if (host != null) {

                listView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // Runs on the main thread: swaps the spinner for the list and attaches the adapter
                // and its filter.
                listView.setAdapter(countryAdapter);
                filter = countryAdapter.getFilter();
                listView.setOnItemClickListener((adapterView, view, position, id) -> {
                    // The position indexes the filtered list, so it refers to the country shown in
                    // the current search.
                    Country selectedCountry = countryAdapter.getItem(position);
                    // The code and name become the arguments CityChooserFragment reads in
                    // onCreateView, where the code picks the city file to load.
                    Bundle bundle = new Bundle();
                    bundle.putString("COUNTRY_CODE", selectedCountry.getCode());
                    bundle.putString("COUNTRY_NAME", selectedCountry.getName());

                    Fragment cityChooserFragment = new CityChooserFragment();
                    cityChooserFragment.setArguments(bundle);

                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // Putting the transaction on the back stack lets Back return to this country
                    // list instead of leaving the host.
                    fragmentTransaction.addToBackStack("CITY_TAG");
                    fragmentTransaction.replace(R.id.content_frame, cityChooserFragment);
                    // The open transition is set only when AppHelper.isApiAbove15 returns true.
                    if (AppHelper.isApiAbove15())
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    fragmentTransaction.commit();
                });

                listView.setFastScrollEnabled(true);
                listView.setFastScrollAlwaysVisible(true);

                // Set before invalidateOptionsMenu so the rebuilt menu includes the search view.
                optionsReady = true;
                host.invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (optionsReady) {
            inflater.inflate(R.menu.options_menu, menu);

            // Retrieve the SearchView
            MenuItem item = menu.findItem(R.id.search_rentavia);
            searchView = (SearchView) item.getActionView();
            searchView.setIconifiedByDefault(false);
            searchView.setSubmitButtonEnabled(false);
            searchView.setQueryHint(getResources().getString(R.string.search_country_hint));

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting an empty query does nothing; typing already filters on each
                    // change.
                    if (!TextUtils.isEmpty(query))
                        filter.filter(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Every text change runs the filter again, and clearing the text restores the
                    // full list.
                    filter.filter(newText);
                    return true;
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        refreshHost();

        // Uses the same layout as the city chooser, which holds the list and the progress bar.
        View view = inflater.inflate(R.layout.city_chooser_list_layout, container, false);

        listView = view.findViewById(android.R.id.list);
        progressBar = view.findViewById(R.id.progress_bar);

        if (host != null) {
            progressBar.setVisibility(View.VISIBLE);
            // The list stays hidden until loading finishes.
            listView.setVisibility(View.GONE);

            new CountryLoadTask().execute("countries.csv");
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshHost();
        if (host != null)
            host.setTitle(getResources().getString(R.string.category_address_prayer_time));
    }
}
