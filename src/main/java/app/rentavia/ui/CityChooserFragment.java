/*
 * Lets the user pick a city in one country. A background task reads the country's
 * semicolon-separated asset file and fills a searchable list. The chosen city's name and
 * coordinates, plus the country, go back to the host activity as a result, and the host is then
 * finished. While loading, each normalized first letter is mapped to the index range of the cities
 * that start with it, so the prefix search only scans that range. The search menu is built only
 * after loading sets optionsReady and invalidates the options menu, because its listeners use the
 * filter that loading creates.
 */
package app.rentavia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import app.util.AppHelper;
import inc.com.youbo.invocationsquotidiennes.main.activity.SettingsActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class CityChooserFragment extends ElevatedFragment {

    private Comparator<String> nameComparator = (a, b) -> AppHelper.normalizeSearchText(a).compareTo(AppHelper.normalizeSearchText(b));

    private ListView listView;
    private ProgressBar progressBar;

    private SearchView searchView;
    private CityAdapter cityAdapter;
    private Filter filter;

    /**
     * Stays false until loading has produced the adapter and its filter; onCreateOptionsMenu adds
     * the search menu only when it is true.
     */
    private boolean optionsReady = false;

    /**
     * Read from the fragment arguments in onCreateView; countryCode also names the asset file, and
     * both values are returned with the selected city.
     */
    private String countryCode;
    private String countryName;

    /**
     * One parsed line of the city file: the display name plus the coordinates passed back to the
     * caller.
     */
    class City {
        private String name;
        private double latitude;
        private double longitude;

        City(String name, double latitude, double longitude) {
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        double getLatitude() {
            return latitude;
        }

        double getLongitude() {
            return longitude;
        }

        String getName() {
            return name;
        }
    }

    /**
     * Inclusive range of positions in the full city list for one initial. An endIndex of -1 marks
     * the last initial seen while loading; its end is set to the list's last position on the first
     * search that reaches it.
     */
    class CityIndex {
        int startIndex;
        int endIndex = -1;

        CityIndex(int start, int end) {
            this.startIndex = start;
            this.endIndex = end;
        }
        CityIndex(int start) {
            this.startIndex = start;
        }
    }

    /**
     * Shows and filters cities. cities is the full loaded list in file order, filteredCities is
     * what the list currently shows, and indexByLetter holds the per-initial ranges into cities.
     */
    class CityAdapter extends ArrayAdapter<City> {
        private Context context;
        private List<City> cities;
        private List<City> filteredCities;
        private Map<String, CityIndex> indexByLetter;

        CityAdapter(Context context, int layoutResourceId, List<City> cities, Map<String, CityIndex> indexByLetter) {
            super(context, layoutResourceId, cities);
            this.context = context;
            this.cities = cities;
            // Starts unfiltered, so both fields point to the same list until a filter result is
            // published.
            this.filteredCities = cities;
            this.indexByLetter = indexByLetter;
        }

        @Override
        public int getCount() {
            // Counts and items come from the filtered list, so list positions, including those
            // given to the click listener, refer to the current search result.
            return filteredCities.size();
        }

        @Override
        public City getItem(int i) {
            return filteredCities.get(i);
        }

        @NonNull
        @Override
        public View getView(int position, View view, @NonNull ViewGroup parent) {
            // Reuses the recycled row when one is given; only its text is reset.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent,false);
            }
            TextView item = view.findViewById(android.R.id.text1);
            item.setText(filteredCities.get(position).getName());
            return view;
        }

        @NonNull
        @Override
        public Filter getFilter() {
            // A new Filter is made on each call; the fragment keeps the one obtained after loading
            // and sends every query to it.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults filterResults = new FilterResults();

                    // An empty query restores the full list.
                    if (TextUtils.isEmpty(charSequence)) {
                        filterResults.values = cities;
                        filterResults.count = cities.size();
                    } else {
                        // The query is normalized the same way as the index keys and city names so
                        // that comparisons match; if nothing remains after normalizing, the full
                        // list is shown.
                        String trimmedCharSequenceChar = AppHelper.normalizeSearchText(charSequence);
                        if (trimmedCharSequenceChar.isEmpty()) {
                            filterResults.values = cities;
                            filterResults.count = cities.size();
                            return filterResults;
                        }
                        // Only the initial of the normalized query selects the range to scan.
                        String firstLetter = trimmedCharSequenceChar.substring(0, 1);

                        CityIndex charIndex = indexByLetter.get(firstLetter);
                        List<City> searchterms = new ArrayList<>();
                        // No city starts with that initial, so the result is empty without any
                        // scan.
                        if (charIndex == null) {
                            filterResults.values = searchterms;
                            filterResults.count = 0;
                            return filterResults;
                        }
                        // The last initial's range was left open while loading. It is closed here
                        // at the last position and stored in the shared index entry, so later
                        // searches reuse it. Example: with 120 cities, an open range starting at
                        // 117 becomes 117 to 119.
                        if (charIndex.endIndex == -1) {
                            charIndex.endIndex = cities.size() - 1;
                        }
                        // Prefix match within the range. Example: cities Aba, Abu, Bali give A the
                        // range 0 to 1; the query ab scans positions 0 and 1 and keeps both.
                        for (int j = charIndex.startIndex; j <= charIndex.endIndex; j++) {
                            String formName = AppHelper.normalizeSearchText(cities.get(j).getName());
                            if (formName.startsWith(trimmedCharSequenceChar)) {
                                searchterms.add(cities.get(j));
                            }
                        }

                        filterResults.values = searchterms;
                        filterResults.count = searchterms.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // A zero count publishes a fresh empty list rather than the result's values.
                    if (filterResults.count == 0) {
                        filteredCities = new ArrayList<>();
                    } else {
                        filteredCities = (List<City>) filterResults.values;
                    }
                    // Makes the ListView read getCount and getView again against the new list.
                    notifyDataSetChanged();
                }
            };
        }
    }

    /**
     * Reads the asset named by its single argument off the main thread and builds the adapter,
     * then wires the list and menu on the main thread.
     */
    private class CityLoadTask extends AsyncTask<String, Long, Long> {

        @Override
        protected Long doInBackground(String... strings) {
            long numLines = 0;

            List<City> loadedCities = new ArrayList<>();
            Map<String, CityIndex> indexByLetter = new HashMap<>();

            // Without a host there is no asset access; the task returns 0 and no adapter is built.
            if (host != null) {
                try {
                    InputStreamReader istream = new InputStreamReader(host.getAssets().open(strings[0]));
                    Scanner scanner = new Scanner(istream);

                    String lastInitial = null;
                    while (scanner.hasNext()) {
                        // Each line is name;latitude;longitude. Lines with fewer than three fields
                        // are skipped and not counted.
                        String[] parts = scanner.nextLine().split(";");
                        if (parts.length >= 3) {
                            numLines++;

                            String cityName = parts[0];
                            double cityLatitude = Double.parseDouble(parts[1]);
                            double cityLongitude = Double.parseDouble(parts[2]);
                            loadedCities.add(new City(cityName, cityLatitude, cityLongitude));

                            // Update index
                            String cityNameInitial = AppHelper.normalizeSearchText(cityName.substring(0, 1));
                            // When the initial changes, the previous initial's range is closed at
                            // the position before the city just added. Example: after Aba and Abu,
                            // adding Bali makes the size 3, so A closes at 3 - 1 - 1 = 1 and B
                            // opens at 2. The ranges rely on the file grouping cities by initial;
                            // a letter seen again later keeps its first start.
                            if (lastInitial != null && !lastInitial.equals(cityNameInitial)) {
                                int charEnd = loadedCities.size() - 1 - 1;
                                int charStart = indexByLetter.get(lastInitial).startIndex;
                                indexByLetter.put(lastInitial, new CityIndex(charStart, charEnd));
                            }
                            // Only the first city with a given initial opens its range, leaving
                            // endIndex at -1 until another initial follows.
                            if (!indexByLetter.containsKey(cityNameInitial)) {
                                indexByLetter.put(cityNameInitial, new CityIndex(loadedCities.size() - 1));
                            }
                            lastInitial = cityNameInitial;
                        }
                    }

                    // Assigned on the background thread and read in onPostExecute; it is built
                    // only when the whole file was read without an IOException.
                    cityAdapter = new CityAdapter(host, android.R.layout.simple_list_item_1, loadedCities,
                            indexByLetter);

                    scanner.close();
                } catch (IOException e) {
                    // On a read failure the adapter is not replaced, and the list gets no new
                    // cities.
                    e.printStackTrace();
                }
            }

            // The count of accepted lines is passed to onPostExecute, which does not use it.
            return numLines;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // no need to be implemented
        }

        @Override
        protected void onPostExecute(Long aLong) {
            if (host != null) {

                // Runs on the main thread; the spinner is hidden even when loading failed.
                listView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // Without an adapter there is no filter, so the list, click handling and search
                // menu are left unwired.
                if (cityAdapter == null) {
                    return;
                }
                listView.setAdapter(cityAdapter);
                filter = cityAdapter.getFilter();
                listView.setOnItemClickListener((adapterView, view, position, id) -> {
                    // getItem reads the filtered list, so the position maps to the city shown in
                    // the current search result.
                    City selectedCity = cityAdapter.getItem(position);

                    // The result Intent carries the city and country back to whatever started the
                    // host; finishing the host closes the chooser.
                    Intent returnIntent = new Intent(host, SettingsActivity.class);
                    returnIntent.putExtra("NAME_SELECTED_CITY_NAME", selectedCity.getName());
                    returnIntent.putExtra("NAME_SELECTED_CITY_LAT", selectedCity.getLatitude());
                    returnIntent.putExtra("NAME_SELECTED_CITY_LONG", selectedCity.getLongitude());
                    returnIntent.putExtra("NAME_SELECTED_COUNTRY_NAME", countryName);
                    returnIntent.putExtra("NAME_SELECTED_COUNTRY_CODE", countryCode);

                    host.setResult(Activity.RESULT_OK, returnIntent);
                    host.finish();
                });

                listView.setFastScrollEnabled(true);
                listView.setFastScrollAlwaysVisible(true);

                // Set before invalidateOptionsMenu so the rebuilt menu includes the search view,
                // whose listeners need filter.
                optionsReady = true;
                host.invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Until loading finishes the menu stays empty.
        if (optionsReady) {
            inflater.inflate(R.menu.options_menu, menu);

            // Retrieve the SearchView
            MenuItem item = menu.findItem(R.id.search_rentavia);
            searchView = (SearchView) item.getActionView();
            searchView.setIconifiedByDefault(false);
            searchView.setSubmitButtonEnabled(false);
            searchView.setQueryHint(getResources().getString(R.string.search_city_hint));

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting filters only queries of at least three characters; typing already
                    // filters on each change.
                    if (!TextUtils.isEmpty(query)) {
                        if (query.length() >= 3) {
                            filter.filter(query);
                        }
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Every change, including clearing the text, goes to the filter; an empty
                    // query restores the full list.
                    filter.filter(newText);
                    return true;
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        refreshHost();

        View view = inflater.inflate(R.layout.city_chooser_list_layout, container, false);

        listView = view.findViewById(android.R.id.list);
        progressBar = view.findViewById(R.id.progress_bar);

        // Recover country from params
        Bundle bundle = getArguments();
        // getArguments must not be null, so the fragment has to be created with a COUNTRY_CODE and
        // COUNTRY_NAME bundle, as CountryChooserFragment does.
        countryCode = bundle.getString("COUNTRY_CODE");
        countryName = bundle.getString("COUNTRY_NAME");

        // Loads on every view creation, including after a state restore, so the list and search
        // menu are rebuilt.
        if (host != null) {
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);

                // For example, a code XY loads XY.csv from the assets.
                new CityLoadTask().execute(countryCode + ".csv");
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is the country chosen on the previous screen.
        refreshHost();
        if (host != null)
            host.setTitle(countryName);
    }
}
