/*
 * Shows a grid of supplication categories with a search box and, above it, a card with either the
 * next prayer time or imsak/iftar times, plus the hijri date. onCreateView inflates the views,
 * reads preferences into flags, builds the grid adapter and the suggestion adapter, and calls
 * updatePrayerViews to pick which card is visible. onResume re-reads preferences, refreshes the
 * cards only when a flag changed, updates the date and times, and registers a time-tick receiver
 * when the next-prayer card is shown; onPause unregisters it. Typing in the search view filters
 * the grid and, with advanced search on, lazily builds searchable entries and a suggestion cursor
 * whose rows map back to categories through suggestionPositions. When no town name is stored and
 * the network is up, a background geocoder lookup writes the town, the country code and possibly
 * calculation settings back to preferences.
 */
package app.rentavia.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.widget.TextViewCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import app.quran.adapters.CategoryGridAdapter;
import app.ayah.model.AyaLocation;
import app.settings.CountryWeekend;
import app.settings.SupplicationCategory;
import app.util.LocaleManager;
import app.util.PrayerUtils;
import app.util.AppHelper;
import app.util.ImageLoader;
import app.util.SupplicationNavigator;
import app.util.DateTimeFormatter;
import app.util.PrayerTimesCache;
import app.util.PrayerTimesCache.PrayerSchedule;
import app.calendar.IslamicHolidays;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.alarm.AlarmReceiver;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Uses the inherited host activity, re-read by refreshHost, and casts it to MainActivity for
 * drawer actions.
 */
public class RentaviaFragment3 extends ElevatedFragment {

    /**
     * Filter of the grid adapter; every query text change and every non-blank submit is passed to
     * it.
     */
    private Filter adapterFilter;
    /**
     * Set only by updatePrayerViews, and true only while the next-prayer card is visible; onResume
     * registers and onPause unregisters the tick receiver only when it is true.
     */
    private boolean receiverRegistered = false;
    /**
     * Lazily built cache of searchable texts; null means it must be rebuilt on the next query,
     * which setChosenTown and setTranslationEnabled force when their inputs change.
     */
    private List<SearchEntry> searchEntries = null;
    /**
     * Parallel to the rows of the current suggestion cursor: entry n describes row n as (category
     * position, item index), with -1 as the item index for a row that stands for a whole category
     * item list match.
     */
    private List<Pair<Integer, Integer>> suggestionPositions;
    private ImageLoader imageLoader;
    /**
     * Indexed by the schedule's next-prayer index, so its six names must stay in the order the
     * schedule uses.
     */
    private String[] prayerNames;
    private View warningPrayerView;
    private TextView prayerTimeText;
    private TextView prayerNameText;
    private TextView imsakTimeText;
    private TextView iftarTimeText;
    private TextView prayerLocationText;
    private TextView ramadanLocationText;
    private View prayerTimesView;
    private View ramadanTimesView;
    private View prayerTimesContent;
    private View ramadanTimesContent;
    private boolean showOnHome;
    private boolean advancedSearch;
    private ImageView prayerSettingsImage;
    private ImageView ramadanSettingsImage;
    private TextView hijriDateText;
    private TextView ramadanHijriDateText;
    private int textColor;
    private SupplicationCategory[] categories;
    private BroadcastReceiver timeTickReceiver = null;
    private IntentFilter timeTickFilter = null;
    /**
     * Last schedule shown; the tick receiver compares its next time with the clock to know when to
     * recompute.
     */
    private PrayerSchedule currentPrayerTimes = null;

    /**
     * True when the coordinates stored under key_choose_town cannot be parsed into an array.
     */
    private boolean noChosenTown;
    private boolean warningBox;
    /**
     * Holds the language override returned by readLanguageOverride, or null when the default
     * language is chosen; buildSearchEntries uses it as the locale for the alternate text.
     */
    private String chosenTownName = null;
    /**
     * Whether translation strings are loaded into search entries; starts true so the first
     * setTranslationEnabled call only resets the cache if the preference is off.
     */
    private boolean translationEnabled2 = true;
    private String defaultLanguageName = null;
    private String languageKey = null;
    /**
     * Result of IslamicHolidays.isRamadanMonth for the configured correction; when true the
     * imsak/iftar card replaces the next-prayer card.
     */
    private boolean hijriCorrected = false;
    /**
     * Feeds the search view's suggestion list; its cursor is swapped on every query when advanced
     * search is on.
     */
    private SimpleCursorAdapter suggestionsAdapter;

    /**
     * Builds one SearchEntry per string of every location in every visible category. For each
     * location it reads the text array and the translation array under the default language, then
     * reads the same text array again under the override language as alternate text, and finally
     * restores the system locale. Because getResources resolves arrays against whichever locale
     * was set last, the order of the setLanguage calls and the reads decides which language each
     * field gets.
     */
    private void buildSearchEntries() {
        searchEntries = new ArrayList<SearchEntry>();

        for (SupplicationCategory category : categories) {
            if (category.isHidden()) {
                continue;
            }

            // The category's title resource id is stored as the entry's section position.
            int sectionPosition = category.getTitleRes();
            AyaLocation[] locations = category.getItems();

        	for (AyaLocation location : locations) {
                int sectionResId = location.getHizb();
                int categoryPosition = location.getSurat();

        		// Reset to the default language for each location, because the alternate-text read
        		// below leaves the override locale active.
        		LocaleManager.setLanguage(host, defaultLanguageName);
        		TypedArray arabicAllText = getResources()
        				.obtainTypedArray(location.getAya());
                TypedArray translationAllText = null;
                if (translationEnabled2) {
                    translationAllText = getResources()
                            .obtainTypedArray(location.getJuz());
                }
        		TypedArray romanAllText = null;
    			if (chosenTownName != null) {
    				LocaleManager.setLanguage(host, chosenTownName);
    				romanAllText = getResources().obtainTypedArray(
                            location.getAya());
    			}

    			// Index i is used in all three arrays, so an entry's name, alternate text and
    			// translation are paired by position.
    			for (int i = 0; i < arabicAllText.length(); i++) {
    				SearchEntry entry = new SearchEntry();
    				entry.sectionPosition = sectionPosition;
    				entry.sectionResId = sectionResId;
    				entry.categoryPosition = categoryPosition;
    				entry.itemPosition = i;
    				entry.name = arabicAllText.getString(i);
    				entry.normalizedName = AppHelper.normalizeText(entry.name);
    				if (romanAllText != null) {
    					entry.altName = romanAllText.getString(i);
    					entry.normalizedAltName = AppHelper.normalizeText(entry.altName);
    				}
                    if (translationAllText != null) {
                        entry.translation = translationAllText.getString(i);
                        // A missing translation becomes an empty string so normalizeText always
                        // gets a non-null value.
                        if (entry.translation == null) {
                            entry.translation = "";
                        }
                        entry.normalizedTranslation = AppHelper.normalizeText(entry.translation);
                    }
    				searchEntries.add(entry);
    			}

    			// Each TypedArray is recycled as soon as its strings are copied, as the TypedArray
    			// contract requires.
    			arabicAllText.recycle();
    			if (translationAllText != null) {
                    translationAllText.recycle();
                }
    			if (romanAllText != null) {
    				romanAllText.recycle();
    			}
        	}
        }

		// Restores the system locale so the rest of the UI is not left in the last language used
		// for loading.
		LocaleManager.applySystemLocale(host);
	}

	/**
	 * Invalidates the cache only on a real change; TextUtils.equals treats two nulls as equal, so
	 * staying on the default language keeps the built entries.
	 */
	private void setChosenTown(String value) {
		if (!TextUtils.equals(chosenTownName, value)) {
			chosenTownName = value;
			searchEntries = null;
		}
	}

    /**
     * Like setChosenTown, drops the cached entries only when the flag actually flips.
     */
    private void setTranslationEnabled(boolean enabled) {
        if (translationEnabled2 != enabled) {
            translationEnabled2 = enabled;
            searchEntries = null;
        }
    }

    /**
     * Returns null for the default language. Example: a missing key falls back to
     * defaultLanguageName and also yields null; any other stored value is returned as the
     * override.
     */
    private String readLanguageOverride(SharedPreferences preferences) {
		String language = preferences.getString(languageKey, defaultLanguageName);
		return TextUtils.equals(language, defaultLanguageName) ? null : language;
	}

	/**
	 * Builds the suggestion rows in two passes, first category texts and then search entries, and
	 * appends one pair to suggestionPositions for each row added, so a row position is also an
	 * index into that list. Callers must clear suggestionPositions first, since this only appends.
	 * An empty query matches everything, because contains("") is always true.
	 */
	private MatrixCursor buildSuggestionCursor(SupplicationCategory[] categories, String query) {
        MatrixCursor suggestionCursor = new MatrixCursor(new String[]
        		{ "_id", "name", "type" });
        Resources res = host.getResources();
    	// Running row id for the _id column, which cursor adapters need; it also counts rows so
    	// far.
    	int fakeCursorPos = 0;

        String titleFormat = getString(R.string.ios_section_number_placeholder);
        String[] row = new String[3];
        // The query is normalized the same way as the stored texts so the contains checks compare
        // like with like.
        query = AppHelper.normalizeText(query);
    	for (SupplicationCategory category : categories) {
            if (category.isHidden()) {
                continue;
            }

    		String sectionTextA = res.getString(category.getTitleRes());
    		String sectionTextB = AppHelper.normalizeText(sectionTextA);
    		// A title match adds every item of the category with the title as the second line.
    		// Example: a category with 4 items whose title contains the query adds 4 rows and 4
    		// pairs; otherwise only the items whose own text matches are added.
    		if (sectionTextB.contains(query)) {
        		row[2] = sectionTextA;
        		for (int catItemPos = 0; catItemPos < category.getItems().length; catItemPos++) {
                	row[0] = Integer.toString(fakeCursorPos);
                	row[1] = res.getString(category.getDetailRes(catItemPos));
            		suggestionCursor.addRow(row);
            		int catPos = category.getItemId(catItemPos);
                	// The pair stores the category's item id, not the loop index, and -1 marks a
                	// category-level row.
                	suggestionPositions.add(new Pair<Integer, Integer>(catPos, -1));
                	fakeCursorPos++;
        		}
    		} else {
        		// Item texts are checked only when the title did not match, so a category's items
        		// are never added twice.
        		for (int catItemPos = 0; catItemPos < category.getItems().length; catItemPos++) {
                	String itemTextA = res.getString(category.getDetailRes(catItemPos));
                	String itemTextB = AppHelper.normalizeText(itemTextA);
                	if (itemTextB.contains(query)) {
                		row[2] = sectionTextA;
                    	row[0] = Integer.toString(fakeCursorPos);
                    	row[1] = itemTextA;
                		suggestionCursor.addRow(row);
                		int catPos = category.getItemId(catItemPos);
                    	suggestionPositions.add(new Pair<Integer, Integer>(catPos, -1));
                    	fakeCursorPos++;
                	}
        		}
    		}
    	}

    	// Each entry adds at most one row, checked in order: main text, then alternate text, then
    	// translation.
    	for (SearchEntry entry : searchEntries) {
    		if (entry.normalizedName.contains(query)) {
            	row[0] = Integer.toString(fakeCursorPos);
            	row[1] = entry.name;
            	// The second line is the section string and a 1-based item number; itemPosition 2
            	// is shown as 3.
            	row[2] = String.format(titleFormat, getString(entry.sectionResId), 1 + entry.itemPosition);
        		suggestionCursor.addRow(row);
            	suggestionPositions.add(new Pair<Integer, Integer>(entry.categoryPosition, entry.itemPosition));
            	fakeCursorPos++;
    		} else if (entry.normalizedAltName != null
                    && entry.normalizedAltName.contains(query)) {
            	row[0] = Integer.toString(fakeCursorPos);
            	row[1] = entry.altName;
            	row[2] = String.format(titleFormat, getString(entry.sectionResId), 1 + entry.itemPosition);
        		suggestionCursor.addRow(row);
            	suggestionPositions.add(new Pair<Integer, Integer>(entry.categoryPosition, entry.itemPosition));
            	fakeCursorPos++;
    		} else if (entry.normalizedTranslation != null
                    && entry.normalizedTranslation.contains(query)) {
                row[0] = Integer.toString(fakeCursorPos);
                row[1] = entry.translation;
                row[2] = String.format(titleFormat, getString(entry.sectionResId), 1 + entry.itemPosition);
                suggestionCursor.addRow(row);
                suggestionPositions.add(new Pair<Integer, Integer>(entry.categoryPosition, entry.itemPosition));
                fakeCursorPos++;
            }
    	}

        return suggestionCursor;
	}

    /**
     * Chooses among three states: no stored coordinates hides both cards and shows the warning
     * only if it was not dismissed; showing on home picks the imsak/iftar card when hijriCorrected
     * and the next-prayer card otherwise; with show-on-home off both cards are hidden.
     */
    private void updatePrayerViews() {
        final Resources res = host.getResources();
        if (noChosenTown) {
    		prayerTimesView.setVisibility(View.GONE);
    		ramadanTimesView.setVisibility(View.GONE);
    		warningPrayerView.setVisibility(warningBox ? View.VISIBLE : View.GONE);
    		receiverRegistered = false;
    	} else {
    		warningPrayerView.setVisibility(View.GONE);
    		// Click listeners are attached again on each call; tapping a card opens drawer item 4
    		// and the settings icon opens the prayer-time settings screen.
    		if (showOnHome) {
    			if (hijriCorrected) {
    				prayerTimesView.setVisibility(View.GONE);
    				ramadanTimesView.setVisibility(View.VISIBLE);
    				ramadanTimesContent.setOnClickListener(new OnClickListener() {
	    				@Override
	    				public void onClick(View view) {
	    					((MainActivity) host).onDrawerItemClick(4);
	    				}
	    			});
    				ramadanSettingsImage.setOnClickListener(new OnClickListener() {
    					@Override
    					public void onClick(View view) {
    						SupplicationNavigator.openSettings(host,
                                    res.getString(R.string.key_pray_time_screen));
    					}
    				});
    	    		receiverRegistered = false;
    			} else {
    				ramadanTimesView.setVisibility(View.GONE);
    	    		prayerTimesView.setVisibility(View.VISIBLE);
            	    prayerTimesContent.setOnClickListener(new OnClickListener() {
        				@Override
        				public void onClick(View view) {
        					((MainActivity) host).onDrawerItemClick(4);
        				}
        			});
            	    prayerSettingsImage.setOnClickListener(new OnClickListener() {
    					@Override
    					public void onClick(View view) {
    						SupplicationNavigator.openSettings(host,
                                    res.getString(R.string.key_pray_time_screen));
    					}
    				});
    	    		// Only this state needs minute ticks, because only the next-prayer card
    	    		// changes as time passes.
    	    		receiverRegistered = true;
    			}
    		} else {
    			prayerTimesView.setVisibility(View.GONE);
    			ramadanTimesView.setVisibility(View.GONE);
    	    	receiverRegistered = false;
    		}
    	}
	}

    /**
     * Fills the visible card's times and location; does nothing unless the card is shown and
     * coordinates exist. Callers pass the same coordinates from which noChosenTown was derived, so
     * the array is non-null whenever the guard passes.
     */
    private void updatePrayerTimes(final double[] currentLocation,
                                   boolean internetSearch) {
        final Resources res = host.getResources();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(host);

        if (showOnHome && !noChosenTown) {
        	// Calculation settings are stored as strings and parsed here, with 0 as the default.
        	int currentCalcMethod = Integer.parseInt(sp.getString(
        			res.getString(R.string.key_calc_method),
                    "0"));
        	int currentJuristicMethod = Integer.parseInt(sp.getString(
        			res.getString(R.string.key_juristic_method),
                    "0"));
			String currentManualChanges = sp.getString(
					res.getString(R.string.key_manual_change_prayer),
                    res.getString(R.string.manual_adjs_default_value));
			String chosenTown = sp.getString(
					res.getString(R.string.key_chosen_town_default_name),
                    "0");
			boolean emptyTown = PrayerUtils.isEmptyLocation(chosenTown);

			// Only onResume passes true; the lookup's callback passes false, so a resolved address
			// does not start another lookup.
			if (internetSearch && emptyTown && AppHelper.isNetworkConnected(host)) {
				new LocationLookupTask(this,
                        currentLocation[0], currentLocation[1]).execute();
			}

			if (hijriCorrected) {
    	    	PrayerTimesCache cache = PrayerTimesCache.getInstance(host);
				// Row 1 of the table returned by getTimes is used as today; its element 0 drives
				// imsak and element 4 is shown as iftar.
				String[] today = cache.getTimes(
                        currentLocation[0], currentLocation[1],
                        currentCalcMethod, currentJuristicMethod,
                        currentManualChanges, false)[1];
				List<Integer> imsakIftarAdjs = AppHelper.parseIntegerList(sp.getString(
						getResources().getString(R.string.key_imsak_iftar_adjs),
                        getResources().getString(R.string.imsak_iftar_adjs_default_value)));
				// The first value of the stored list is the imsak adjustment in minutes.
				int imsakAdj = imsakIftarAdjs.get(0);
	            String fajrTime = today[0];
	            // imsak is shown as the first time of the day moved back by the configured adjustment
	            Calendar cal = Calendar.getInstance();
	            cal.set(Calendar.HOUR_OF_DAY, DateTimeFormatter.getHour(fajrTime));
	            cal.set(Calendar.MINUTE, DateTimeFormatter.getMinute(fajrTime));
	            // Calendar.add carries across midnight: a first time of 00:05 with an adjustment
	            // of 10 gives 23:55, and only hour and minute are shown.
	            cal.add(Calendar.MINUTE, -imsakAdj);
	            imsakTimeText.setText(DateTimeFormatter.formatTime(host,
                        cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
	            iftarTimeText.setText(DateTimeFormatter.formatTimeString(host, today[4]));
	            ramadanLocationText.setText(emptyTown ? "" : chosenTown);
			} else {
				// The next-prayer card is computed from the current moment, which also stores the
				// schedule for the tick receiver.
				showPrayerTimes(Calendar.getInstance(),
						currentLocation[0], currentLocation[1],
						currentCalcMethod, currentJuristicMethod,
						currentManualChanges);
				prayerLocationText.setText(emptyTown ? "" : chosenTown);
			}
        }
	}

	/**
	 * Reverse-geocodes coordinates off the main thread and hands the first address back to the
	 * fragment.
	 */
	static class LocationLookupTask extends AsyncTask<Void, Void, Address> {
        private double latitude;
        private double longitude;
        /**
         * A weak reference, so a pending lookup does not keep a destroyed fragment alive; both
         * callbacks check it.
         */
        private WeakReference<RentaviaFragment3> fragmentRef;

        LocationLookupTask(RentaviaFragment3 f, double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.fragmentRef = new WeakReference<RentaviaFragment3>(f);
        }

        @Override
        protected Address doInBackground(Void... params) {
        	// Skips the lookup if the fragment is already gone.
        	if (fragmentRef.get() == null) return null;

            Geocoder geocoder = new Geocoder(fragmentRef.get().host, Locale.getDefault());
            Address address = null;
            try {
                // Asks for at most one result; an IOException leaves the address null, so nothing
                // is written.
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses.size() > 0) {
                    address = addresses.get(0);
                }
            } catch (IOException e) {
            }
            return address;
        }

        @Override
        protected void onPostExecute(Address address) {
        	// Runs on the main thread and calls back only when the fragment still exists and an
        	// address was found.
        	if (fragmentRef.get() != null && address != null) {
        		fragmentRef.get().onAddressResolved(address);
        	}
        }
    }

	/**
	 * Gets the schedule for the given moment from the shared cache, keeps it for the tick
	 * receiver, and shows its next time and prayer name.
	 */
	private void showPrayerTimes(Calendar currentCal,
			double latitude, double longitude,
			int calcMethod, int juristicMethod, String manualChanges) {
		PrayerTimesCache cache = PrayerTimesCache.getInstance(host);
		currentPrayerTimes = cache.getSchedule(currentCal, latitude, longitude, calcMethod, juristicMethod, manualChanges);
		int hour = currentPrayerTimes.nextTime.get(Calendar.HOUR_OF_DAY);
		int minute = currentPrayerTimes.nextTime.get(Calendar.MINUTE);
		prayerTimeText.setText(DateTimeFormatter.formatTime(host, hour, minute));
		// When the next prayer falls tomorrow, index 0, the first name, is shown instead of
		// nextIndex.
		int prayerIndex = currentPrayerTimes.isTomorrow ? 0 : currentPrayerTimes.nextIndex;
    	prayerNameText.setText(prayerNames[prayerIndex]);
    }

    /**
     * Stores a town label and country code from the resolved address; for a country that
     * CountryWeekend knows, it also turns on automatic calculation, stores its values as
     * calculation method, juristic method and manual changes, and, if coordinates are stored,
     * refreshes the cached times and reschedules all prayer alarms with them.
     */
    private void onAddressResolved(@NonNull Address address) {
        // The fragment may have lost its activity while the lookup ran.
        if (host == null) return;
        Resources res = host.getResources();

        String localityName = address.getLocality();
        // Falls back to the admin area when the address has no locality.
        if (localityName == null) localityName = address.getAdminArea();
        String countryName = address.getCountryName();
        String countryCode = address.getCountryCode();
        String chosenTown = String.format(res.getString(R.string.comma_string), localityName, countryName);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(host);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString(res.getString(R.string.key_chosen_town_default_name), chosenTown);
        spe.putString(res.getString(R.string.key_chosen_country_code), countryCode);

        double[] currentLocation = PrayerUtils.parseDoubleArray(sp
                .getString(res.getString(R.string.key_choose_town), null));

        // fromCode returns null for countries without an entry, and then only the town and country
        // code are saved.
        CountryWeekend weekend = CountryWeekend.fromCode(countryCode);
        if (weekend != null) {
        	spe.putBoolean(res.getString(R.string.key_prayer_calc_auto), true);

        	int calcCode = weekend.getFirstDay();
        	int juristicCode = weekend.getDayOffset();
        	String manualPattern = weekend.getPattern();

        	spe.putString(res.getString(R.string.key_calc_method), String.valueOf(calcCode));
        	spe.putString(res.getString(R.string.key_juristic_method), String.valueOf(juristicCode));
        	spe.putString(res.getString(R.string.key_manual_change_prayer), manualPattern);

        	if (currentLocation != null) {
        		double latitude = currentLocation[0];
        		double longitude = currentLocation[1];
        		PrayerTimesCache cache = PrayerTimesCache.getInstance(host);
        		// Uses the new values directly, since the editor has not been applied yet; true is
        		// passed as the last argument, unlike the false used in updatePrayerTimes.
        		cache.getTimes(latitude, longitude, calcCode, juristicCode, manualPattern, true);

        		AlarmReceiver receiver = new AlarmReceiver();
        		receiver.scheduleAllPrayerAlarms(host, latitude, longitude, calcCode, juristicCode, manualPattern);
        	}
        }
        // All edits are applied at once; apply updates the in-memory preferences right away, so
        // updatePrayerTimes below reads the new town and methods.
        spe.apply();

        // Refreshes the card with internetSearch false, so the new town label is shown without
        // another lookup.
        if (currentLocation != null) {
        	updatePrayerTimes(currentLocation, false);
        }
    }

    @Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives configuration changes, so fields such as the cached search entries
		// and the image loader are kept, while onCreateView still runs again.
		setRetainInstance(true);
	}

	/**
	 * Builds the search action; its suggestion wiring depends on advancedSearch, and onResume
	 * invalidates the menu when that setting changes so this runs again.
	 */
	@Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.options_menu, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.search_rentavia).getActionView();
        searchView.setIconifiedByDefault(false);
        searchView.setOnSearchClickListener(new OnClickListener() {
			public void onClick(View v) {
				((MainActivity) host).closeDrawer();
			}
		});
        searchView.setSubmitButtonEnabled(false);
        searchView.setQueryHint(host.getString(R.string.search_hint));

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // The grid is filtered on every change, whether or not advanced search is on.
                adapterFilter.filter(newText);
                if (advancedSearch) {
                    // Cleared before rebuilding because buildSuggestionCursor only appends, which
                    // keeps row positions and pairs aligned.
                    suggestionPositions.clear();
                    if (searchEntries == null) {
                    	buildSearchEntries();
                    }
                    MatrixCursor c = buildSuggestionCursor(categories, newText);
                    suggestionsAdapter.swapCursor(c);
                }
	            return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
	        	// called when user hits the search button
	            if (!AppHelper.isBlank(query)) {
	                // Blank submissions are ignored; text changes have already filtered the grid.
	                adapterFilter.filter(query);
	            }
	            return true;
            }
		});

		// Without advanced search no suggestion adapter or listener is attached, so only grid
		// filtering happens.
		if (advancedSearch) {
			searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
				@Override
	            public boolean onSuggestionSelect(int position) {
	                return true;
	            }

	            @Override
	            public boolean onSuggestionClick(int position) {
	            	// Row positions index suggestionPositions directly because rows and pairs are
	            	// added in the same order.
	            	Pair<Integer, Integer> positions = suggestionPositions.get(position);
	            	int catPosition = positions.first;
	            	int itemPosition = positions.second;
	            	// A category-level row opens the category at its first item.
	            	if (itemPosition == -1) {
	            		itemPosition = 0;
	            	}
	            	SupplicationNavigator.showRentavia(catPosition, itemPosition,
                            getFragmentManager(), "CatRentaviaFragment");
	                return true;
	            }
			});
			searchView.setSuggestionsAdapter(suggestionsAdapter);
        }
	}

	@Override
	@Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // refreshHost runs first because everything below reads host.
        setHasOptionsMenu(true);
        refreshHost();

        final Resources res = host.getResources();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(host);

        View view = inflater.inflate(R.layout.category_fragment, container, false);

		// Order fixes the index each name has for showPrayerTimes.
		prayerNames = new String[] {
				res.getString(R.string.prayer_fajr_name),
				res.getString(R.string.prayer_shuruq_name),
				res.getString(R.string.prayer_duhr_name),
				res.getString(R.string.prayer_asr_name),
				res.getString(R.string.prayer_maghrib_name),
				res.getString(R.string.prayer_isha_name),
		};

        warningPrayerView = view.findViewById(R.id.warning_prayer);
        prayerTimesView = view.findViewById(R.id.times_prayer);
        ramadanTimesView = view.findViewById(R.id.times_ramadan);
        prayerTimesContent = view.findViewById(R.id.times_prayer_content);
        ramadanTimesContent = view.findViewById(R.id.times_ramadan_content);
        prayerTimeText = view.findViewById(R.id.prayer_time_text);
        prayerNameText = view.findViewById(R.id.prayer_name_text);
        imsakTimeText = view.findViewById(R.id.imsak_time);
        iftarTimeText = view.findViewById(R.id.iftar_time);
        prayerLocationText = view.findViewById(R.id.prayer_location_text);
        ramadanLocationText = view.findViewById(R.id.ramadan_location_text);
        hijriDateText = view.findViewById(R.id.hijri_date);
        ramadanHijriDateText = view.findViewById(R.id.ramadan_hijri_date);
        prayerSettingsImage = view.findViewById(R.id.prayer_settings_image);
    	ramadanSettingsImage = view.findViewById(R.id.ramadan_settings_image);

        Button button = view.findViewById(R.id.button_ok_warning_prayer);
        button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				warningPrayerView.setVisibility(View.GONE);
				// Dismissing persists false, so later onCreateView and onResume calls keep the
				// warning hidden.
				sp.edit().putBoolean("warning_box", false).apply();
			}
		});
        button = view.findViewById(R.id.button_settings_warning_prayer);
        button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				SupplicationNavigator.openSettings(host,
                        res.getString(R.string.key_pray_time_screen));
			}
		});

        // Created once and kept across view recreation, since the instance is retained.
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }

        GridView categoriesGrid = view.findViewById(R.id.categories_rentavia_grid);

        // The category set depends on whether the drawer is enabled.
        categories = SupplicationCategory.getCategories(
				((MainActivity) host).isDrawerEnabled());

        defaultLanguageName = getString(R.string.language_default_ar);
        languageKey = getString(R.string.key_language_rentavia);
        // Applies the stored language and translation choices before any query, dropping retained
        // entries built with other settings.
        String chosenTown = readLanguageOverride(sp);
        setChosenTown(chosenTown);
        boolean translationEnabled = sp.getBoolean(
                getString(R.string.key_language_transl_checkbox), true);
        setTranslationEnabled(translationEnabled);

		CategoryGridAdapter adapter = new CategoryGridAdapter(host, categories, imageLoader);
		categoriesGrid.setAdapter(adapter);
        adapterFilter = adapter.getFilter();
        // The grid's own text filter is off; filtering comes only from the search view through
        // adapterFilter.
        categoriesGrid.setTextFilterEnabled(false);
        categoriesGrid.setEmptyView(view.findViewById(android.R.id.empty));

        advancedSearch = sp.getBoolean(res.getString(R.string.key_advanced_search), true);
    	suggestionPositions = new ArrayList<Pair<Integer, Integer>>();
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = host.getTheme();
        // Resolves the theme's primary text color so suggestion rows match the current theme.
        theme.resolveAttribute(R.attr.textPrimaryColor, typedValue, true);
        textColor = typedValue.data;
        String[] from = new String[] { "name", "type" };
        int[] to = new int[] { android.R.id.text1, android.R.id.text2 };
        // Starts with no cursor; name goes to the first line and type to the second.
        suggestionsAdapter = new SimpleCursorAdapter(host, android.R.layout.simple_list_item_2, null, from, to,
        		0) {
        	// Styles each suggestion row from its pair: rows for a single item are italic, one
        	// line and ellipsized; category rows use normal text up to three lines; the second
        	// line is always bold. The size check treats a position with no pair as a category
        	// row.
        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
        		View view = super.getView(position, convertView, parent);
        		TextView tv1 = view.findViewById(android.R.id.text1);
        		TextView tv2 = view.findViewById(android.R.id.text2);
        		tv1.setTextColor(textColor);
        		tv2.setTextColor(textColor);
        		TextViewCompat.setTextAppearance(tv2, R.style.boldText);
                boolean isItem = suggestionPositions != null
                		&& suggestionPositions.size() > position
                		&& suggestionPositions.get(position).second != -1;
        		TextViewCompat.setTextAppearance(tv1, isItem ? R.style.italicText : R.style.normalText);
        		if (isItem) {
        			tv1.setMaxLines(1);
        			tv1.setEllipsize(TextUtils.TruncateAt.END);
        		} else {
        			tv1.setMaxLines(3);
        		}
        		TextViewCompat.setTextAppearance(tv1, isItem ? R.style.italicText : R.style.normalText);
        		return view;
        	}
		};

        // Coordinates are read from their own key; a missing or unparsable value means no town is
        // chosen.
        double[] currentLocation = PrayerUtils.parseDoubleArray(sp
                .getString(res.getString(R.string.key_choose_town), null));
        noChosenTown = currentLocation == null;
		// The warning stays visible until the OK button stores false under this key.
		warningBox = sp.getBoolean("warning_box", true);
        showOnHome = sp.getBoolean(
				res.getString(R.string.key_prayer_show_home_checkbox), true);
        int correction = Integer.parseInt(sp.getString(res.getString(R.string.key_hijri_correction), "0"));
        // The correction is a stored integer string, 0 by default, also used as the day offset for
        // the hijri date in onResume.
        hijriCorrected = IslamicHolidays.isRamadanMonth(correction);

        updatePrayerViews();

        // Once a minute, if the clock's hour and minute equal the shown next time, recomputes the
        // schedule so the card advances. Example: next time 13:15 and a tick at 13:15 trigger a
        // recompute, while a tick at 13:14 does nothing.
        timeTickReceiver = new BroadcastReceiver() {
        	@Override
        	public void onReceive(Context context, Intent intent) {
        		if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
        			if (currentPrayerTimes != null) {
                		Calendar currentTime = Calendar.getInstance();
        				// Only hour and minute are compared, so the recompute happens once, on the
        				// tick of that minute.
        				boolean needUpdate = currentPrayerTimes.nextTime.get(Calendar.HOUR_OF_DAY) == currentTime.get(Calendar.HOUR_OF_DAY)
        				&& currentPrayerTimes.nextTime.get(Calendar.MINUTE) == currentTime.get(Calendar.MINUTE);
        				if (needUpdate) {
                            double[] currentLocation = PrayerUtils.parseDoubleArray(sp
                                    .getString(res.getString(R.string.key_choose_town), null));
                            if (currentLocation != null) {
    	                    	int currentCalcMethod = Integer.parseInt(sp.getString(
    	                    			res.getString(R.string.key_calc_method),
                                        "0"));
    	                    	int currentJuristicMethod = Integer.parseInt(sp.getString(
    	                    			res.getString(R.string.key_juristic_method),
                                        "0"));
    							String currentManualChanges = sp.getString(
    									res.getString(R.string.key_manual_change_prayer),
                                        res.getString(R.string.manual_adjs_default_value));
                                // The time passed to showPrayerTimes is set one second into the
                                // current minute.
                                currentTime.set(Calendar.SECOND, 1);
        						showPrayerTimes(currentTime,
        								currentLocation[0], currentLocation[1],
        								currentCalcMethod, currentJuristicMethod,
        								currentManualChanges);
                            }
        				}
        			}
        		}
        	}
        };
        // ACTION_TIME_TICK is delivered only to receivers registered in code, which is why it is
        // registered in onResume rather than declared.
        timeTickFilter = new IntentFilter(Intent.ACTION_TIME_TICK);

        return view;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for other items lets other handlers process them.
        switch(item.getItemId()) {
        case R.id.search:
        	host.onSearchRequested();
        	return true;
        default:
        	return false;
        }
    }

    @Override
    public void onPause() {
        // Unregisters only under the same flag that onResume used to register.
        if (host != null && timeTickReceiver != null && receiverRegistered) {
        	host.unregisterReceiver(timeTickReceiver);
        }

		super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host is re-read on each resume and the rest is skipped if there is none.
        refreshHost();
        if (host == null) return;
        final Resources res = host.getResources();

        host.setTitle(res.getString(R.string.drawer_item_rentavia));
        ((MainActivity) host).enableDrawerIndicator();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(host);

        boolean advancedSearch2 = sp.getBoolean(res.getString(R.string.key_advanced_search), true);
		// A changed setting rebuilds the menu so the suggestion listener and adapter are attached
		// or left off to match.
		if (advancedSearch2 != advancedSearch) {
			advancedSearch = advancedSearch2;
			host.invalidateOptionsMenu();
		}

        // Re-reading here lets changes made in settings take effect on return, invalidating the
        // search cache if needed.
        String chosenTown = readLanguageOverride(sp);
        setChosenTown(chosenTown);
        boolean translationEnabled = sp.getBoolean(
				getString(R.string.key_language_transl_checkbox), true);
        setTranslationEnabled(translationEnabled);

		final double[] currentLocation = PrayerUtils.parseDoubleArray(sp
                .getString(res.getString(R.string.key_choose_town), null));
        int correction = Integer.parseInt(sp.getString(
                res.getString(R.string.key_hijri_correction), "0"));
        boolean hijriCorrected2 = IslamicHolidays.isRamadanMonth(correction);
		boolean noChosenTown2 = currentLocation == null;
		boolean warningBox2 = sp.getBoolean("warning_box", true);
        boolean showOnHome2 = sp.getBoolean(res
                .getString(R.string.key_prayer_show_home_checkbox), true);

        // The cards and listeners are rebuilt only when one of the four flags changed since the
        // last update.
        if (noChosenTown2 != noChosenTown
        		|| warningBox2 != warningBox
        		|| showOnHome2 != showOnHome
                || hijriCorrected2 != hijriCorrected) {
			noChosenTown = noChosenTown2;
	        warningBox = warningBox2;
	        showOnHome = showOnHome2;
	        hijriCorrected = hijriCorrected2;
	        updatePrayerViews();
        }

        // The hijri date is recomputed on every resume, shifted by the correction, and written to
        // both cards.
        List<String> monthNameList = IslamicHolidays.getMonthNameList(res);
        String hijriDateString = IslamicHolidays.formatDateTime(
				IslamicHolidays.islamicNowPlusDays(correction), monthNameList);
        hijriDateText.setText(hijriDateString);
        ramadanHijriDateText.setText(hijriDateString);
        // Passing true allows a network lookup of the town name when none is stored.
        updatePrayerTimes(currentLocation, true);

        // Registration happens last, after updatePrayerViews has set the flag for the current
        // state.
        if (timeTickReceiver != null && receiverRegistered) {
        	host.registerReceiver(timeTickReceiver, timeTickFilter);
        }
    }

	/**
	 * One searchable string with its normalized forms and the positions used to open it; alternate
	 * text and translation stay null when not loaded.
	 */
	class SearchEntry {
		/**
		 * Holds the category's title resource id.
		 */
		int sectionPosition;
		/**
		 * Holds location.getHizb(), used as a string resource id in the suggestion's second line.
		 */
		int sectionResId;
		/**
		 * Holds location.getSurat(), passed as the category position when a suggestion is opened.
		 */
		int categoryPosition;
		int itemPosition;
		String name = null;
		String normalizedName = null;
		String altName = null;
		String normalizedAltName = null;
        String translation = null;
        String normalizedTranslation = null;
	}
}
