/*
 * Runs a four-page first-run wizard in a ViewPager: a translation language list, a transliteration
 * switch, font and text-size previews, and a prayer-times page with a link to the prayer settings.
 * Each page writes its choices to the preferences object as soon as the user changes them, so
 * leaving early keeps whatever was already picked. The pager adapter builds each page on demand
 * and stores that page's widgets in activity fields, which refreshPrayerTimes and updateFontsPage
 * then use; those fields stay null until their page has been built. The page-change listener keeps
 * currentPosition in step, and goNext, goPrevious and the buttons read it. Finishing from the last
 * page, or the close icon, marks the wizard done and ends the activity.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.util.AppHelper;
import app.util.DateTimeFormatter;
import app.util.LocaleManager;
import app.util.PrayerTimesCalculator;
import app.util.SupplicationNavigator;
import app.util.PrayerUtils;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.Calendar;

public class InitActivity extends MainActivity2
{

    /**
     * Page layouts in display order. The adapter's page count, isLastPage, goNext and
     * onCreateOptionsMenu all derive from this array. It is static, so it is shared by every
     * instance and reassigned in each onCreate.
     */
    private static int[] initLayouts;
    private TextView nextButton;
    private TextView prevButton;
    private ViewPager pager;
    /**
     * Navigation target. goNext and goPrevious first copy currentPosition into it and then move
     * it. It is the value saved to and restored from the instance state.
     */
    private int currentPage;
    /**
     * Index of the page the pager last reported as selected. It is updated by the page-change
     * listener and read by the button and fonts-page logic.
     */
    private int currentPosition;
    private String[] languageNames;
    private String[] languageKeys;
    /**
     * Index into languageKeys and languageNames of the chosen translation language. The list
     * adapter bolds and check-marks this row.
     */
    private int selectedLanguage;
    private ArrayAdapter<String> languagesAdapter;
    private CheckBox transliterationCheckBox;
    private TextView suppTranslationExample;
    private TextView suppTransliterationExample;
    /**
     * Scale factors applied to a 25 sp base size for the Quran preview. For example, index 1 gives
     * 1.2 * 25 = 30 sp.
     */
    private double[] quranSizeMultipliers = new double[]{1.0,
            1.2,
            1.5,};
    /**
     * Prayer-page widgets from here to locationText are assigned only when the adapter builds that
     * page. refreshPrayerTimes treats a null locationText as "page not built yet".
     */
    private TextView fajrTime;
    private TextView shuruqTime;
    private TextView dhuhrTime;
    private TextView asrTime;
    private TextView maghribTime;
    private TextView ishaTime;
    private View prayerTimesView;
    private TextView locationText;
    private SeekBar translationSeekBar;
    /**
     * Size and font arrays are loaded from resources in onCreate. Each size array is indexed
     * directly by the matching seek bar's progress.
     */
    private int[] textSizes;
    private String[] supplicationFonts;
    private String[] quranFonts;
    private int[] quranSizes;
    private int[] translationSizes;

    /**
     * Consumes every touch event on the given view.
     */
    private static void interceptTouch(View v)
    {
        // Returning true consumes every touch, so a tapped pager dot never switches the page. The
        // dots only show the position.
        v.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // consume the event so the view does not react to it
                return true;
            }
        });
    }

    /**
     * Clears three flags in one editor. commit writes synchronously, so the values are stored
     * before the finish() calls that follow markInitDone.
     */
    private void markInitDone()
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("SHOULD_SHOW_INIT_DIALOG", false);
        editor.putBoolean("SHOW_TASBIH_NOTIFICATION", false);
        editor.putBoolean("SHOW_PROGRESS_NOTIFICATION", false);
        editor.commit();
    }

    /**
     * Returns true only when the prayer page exists and a non-empty location name is stored;
     * otherwise it returns false. The location name defaults to "0" and
     * PrayerUtils.isEmptyLocation decides whether it counts as set. With shouldUpdateTimes false
     * it only shows the times block, which lets the button logic ask whether times are available
     * without recomputing them.
     */
    private boolean refreshPrayerTimes(boolean shouldUpdateTimes)
    {
        if (locationText != null) {
            String locationName = this.preferences.getString(getResources().getString(R.string.key_chosen_town_default_name), "0");
            if (!PrayerUtils.isEmptyLocation(locationName)) {
                prayerTimesView.setVisibility(View.VISIBLE);
                if (shouldUpdateTimes) {
                    locationText.setText(locationName);
                    // If the stored coordinates cannot be parsed, the times keep their old text,
                    // but the method still returns true because a location name exists.
                    double[] coordinates = PrayerUtils.parseDoubleArray(this.preferences.getString(this.getString(R.string.key_choose_town), null));
                    if (coordinates != null) {
                        Calendar calendar = Calendar.getInstance();
                        double latitude = coordinates[0];
                        double longitude = coordinates[1];
                        // The calculation and juristic method preferences are stored as numeric
                        // strings defaulting to "0"; parseInt throws on any non-numeric value.
                        int method = Integer.parseInt(this.preferences.getString(getString(R.string.key_calc_method), "0"));
                        int juristicmethod = Integer.parseInt(this.preferences.getString(getString(R.string.key_juristic_method), "0"));
                        String manualAdjustments = this.preferences.getString(getString(R.string.key_manual_change_prayer), getString(R.string.manual_adjs_default_value));
                        // Times are computed for the current moment. The returned array is read in
                        // the order fajr, shuruq, dhuhr, asr, maghrib, isha (indexes 0 to 5).
                        String[] prayerTimes = PrayerTimesCalculator.computePrayerTimes(calendar.getTime(),
                                latitude,
                                longitude,
                                method,
                                juristicmethod,
                                AppHelper.parseTimeList(manualAdjustments));
                        fajrTime.setText(DateTimeFormatter.formatTimeString(this, prayerTimes[0]));
                        shuruqTime.setText(DateTimeFormatter.formatTimeString(this, prayerTimes[1]));
                        dhuhrTime.setText(DateTimeFormatter.formatTimeString(this, prayerTimes[2]));
                        asrTime.setText(DateTimeFormatter.formatTimeString(this, prayerTimes[3]));
                        maghribTime.setText(DateTimeFormatter.formatTimeString(this, prayerTimes[4]));
                        ishaTime.setText(DateTimeFormatter.formatTimeString(this, prayerTimes[5]));
                    }
                }
                return true;
            } else {
                prayerTimesView.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * Compares against the pager's reported position, not currentPage.
     */
    private boolean isLastPage()
    {
        return this.currentPosition == initLayouts.length - 1;
    }

    /**
     * Starts from currentPosition so that a page reached by swiping is respected. On the last page
     * it finishes the wizard instead of moving. With four pages at position 3, 3 + 1 < 4 is false,
     * so it marks the wizard done and finishes.
     */
    private void goNext()
    {
        currentPage = currentPosition;
        int itemCount = initLayouts.length;
        if (currentPage + 1 < itemCount) {
            currentPage++;
            pager.setCurrentItem(currentPage, true);
        } else {
            markInitDone();
            finish();
        }
    }

    /**
     * On the first page nothing happens. Together with onBackPressed, this means the back key
     * cannot leave the wizard from page 0.
     */
    private void goPrevious()
    {
        currentPage = currentPosition;
        if (currentPage > 0) {
            currentPage--;
            pager.setCurrentItem(currentPage, true);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the previous button's space, so the next button does not
     * shift on page 0. On the prayer page the label depends on whether times can be shown: with no
     * location the user is offered "ignore" instead of "next".
     */
    private void updateNextButton()
    {
        prevButton.setVisibility(currentPosition == 0 ? View.INVISIBLE : View.VISIBLE);
        if (initLayouts[currentPosition] == R.layout.prayer_settings_init_layout) {
            // prayer times display page, if there was a location, display
            // "NEXT" (or "OK" on the last page), else "IGNORE"
            boolean displayed = refreshPrayerTimes(false);
            nextButton.setText(displayed ? (isLastPage() ? R.string.dialog_preference_ok : R.string.dialog_preference_next) : R.string.dialog_preference_ignore);
        } else {
            if (isLastPage()) nextButton.setText(R.string.dialog_preference_ok);
            else nextButton.setText(R.string.dialog_preference_next);
        }
    }

    /**
     * Only acts while the fonts page is selected. The transliteration default of true matches the
     * default used by the transliteration checkbox, so both pages agree before the user picks
     * anything.
     */
    private void updateFontsPage()
    {
        if (initLayouts[currentPosition] == R.layout.fonts_init_layout) {
            boolean hasTranlit = preferences.getBoolean(getString(R.string.key_language_transl_checkbox), true);
            suppTransliterationExample.setVisibility(hasTranlit ? View.VISIBLE : View.GONE);
            String transLang = preferences.getString(getString(R.string.key_language_rentavia), defaultLanguage);
            // A translation is shown only when the stored language differs from the default
            // language.
            boolean hasTranslation = !TextUtils.equals(transLang, defaultLanguage);
            if (hasTranslation) {
                // temporarily switch locale to translate the string
                LocaleManager.setLanguage(this, transLang);
                suppTranslationExample.setText(R.string.morning_rentavia_20);
                LocaleManager.applySystemLocale(this);
                suppTranslationExample.setVisibility(View.VISIBLE);
            } else {
                suppTranslationExample.setVisibility(View.GONE);
            }

            // The translation size bar applies to both the translation and transliteration
            // examples, so it is hidden only when neither example is shown.
            translationSeekBar.setVisibility(hasTranslation || hasTranlit ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 2017 is the request code the prayer page's settings button passes. Passing true re-reads
        // the location name and recomputes the times before the button label is recalculated.
        if (resultCode == RESULT_CANCELED && requestCode == 2017) {
            // location was possibly set, update the displayed times and the button
            boolean timesDisplayed = refreshPrayerTimes(true);
            nextButton.setText(timesDisplayed ? (isLastPage() ? R.string.dialog_preference_ok : R.string.dialog_preference_next) : R.string.dialog_preference_ignore);
        }
    }

    @Override
    public void onBackPressed()
    {
        goPrevious();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.init_activity);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up button shows a close icon. onOptionsItemSelected treats it as "skip the rest
            // and mark done".
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close);
        }

        // The order here is the page order. The adapter reads this array when it builds pages, so
        // the array is assigned before the adapter is set.
        initLayouts = new int[]{
                R.layout.translation_init_layout,
                R.layout.transliteration_init_layout,
                R.layout.fonts_init_layout,
                R.layout.prayer_settings_init_layout
        };

        nextButton = findViewById(R.id.init_next_btn);
        prevButton = findViewById(R.id.init_prev_btn);
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // on the transliteration page, apply the checkbox state to rentavia and Quran
                if (initLayouts[currentPosition] == R.layout.transliteration_init_layout) {
                    boolean isSelected = transliterationCheckBox.isChecked();
                    preferences.edit().putBoolean(getString(R.string.key_language_transl_checkbox), isSelected).apply();
                    preferences.edit().putBoolean(getString(R.string.key_quran_language_transl_checkbox), isSelected).apply();
                }
                goNext();
            }
        });
        nextButton.setText(R.string.dialog_preference_next);

        prevButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goPrevious();
            }
        });

        // The fonts page reads these arrays when it is built, both for seek-bar ranges and for
        // preview sizes.
        this.quranSizes = getResources().getIntArray(R.array.quran_sizes_values_keys);
        this.textSizes = getResources().getIntArray(R.array.text_sizes_values_keys);
        this.translationSizes = getResources().getIntArray(R.array.text_translation_sizes_values_keys);


        this.pager = findViewById(R.id.init_pager);
        TabLayout dots = findViewById(R.id.init_pager_dots);
        InitPagerAdapter adapter = new InitPagerAdapter(this);
        pager.setAdapter(adapter);
        // Creates one tab per page as the position dots. The second argument makes the tabs follow
        // later changes to the adapter.
        dots.setupWithViewPager(pager, true);

        // The TabLayout's first child is the strip holding the tab views. Each tab view gets the
        // touch blocker so the dots are display-only.
        LinearLayout linear = (LinearLayout) dots.getChildAt(0);
        // disable touch events for the dots
        int size = linear.getChildCount();
        for (int i = 0; i < size; i++) {
            View dot = linear.getChildAt(i);
            interceptTouch(dot);
        }

        // mark the interstitial ad as last loaded ten minutes ago
        this.preferences.edit().putLong("PREF_INTERSTITIAL_AD_LAST_LOAD", Calendar.getInstance().getTimeInMillis() - 600000L).apply();

        supplicationFonts = this.getResources().getStringArray(R.array.fonts_supplication);
        quranFonts = this.getResources().getStringArray(R.array.fonts_quran);
        languageKeys = this.getResources().getStringArray(R.array.languages_rentavia_keys);
        languageNames = this.getResources().getStringArray(R.array.languages_rentavia);

        // On a fresh start the language index is looked up from the stored key. If the key matches
        // no entry, selectedLanguage keeps its field default of 0. For example, a stored key equal
        // to languageKeys[3] selects row 3.
        if (savedInstanceState == null) {
            // find current language
            String chosenLanguage = this.preferences.getString(getString(R.string.key_language_rentavia), defaultLanguage);
            if (!TextUtils.equals(chosenLanguage, defaultLanguage)) {
                for (int i = 0; i < languageKeys.length; i++) {
                    if (TextUtils.equals(chosenLanguage, languageKeys[i])) {
                        selectedLanguage = i;
                        break;
                    }
                }
            } else {
                //default
                selectedLanguage = 0;
            }

            currentPage = 0;
        } else {
            selectedLanguage = savedInstanceState.getInt("SELECTED_ITEM");
            currentPage = savedInstanceState.getInt("CURR_ITEM");
        }

        // The page-change listener is attached only after setCurrentItem, so it does not fire for
        // this initial jump; currentPosition is therefore set here by hand.
        currentPosition = currentPage;
        pager.setCurrentItem(currentPage);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                // The menu is rebuilt so onCreateOptionsMenu can re-decide whether to show the
                // done item. currentPosition is assigned before the two update calls because both
                // read it.
                invalidateOptionsMenu();
                currentPosition = position;
                updateNextButton();
                updateFontsPage();
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });

        // List adapter for the language page. Row views are reused through convertView, so every
        // call resets the weight and check mark, or a recycled row would keep a stale selection.
        // INVISIBLE keeps unselected rows aligned with the selected one.
        languagesAdapter = new ArrayAdapter<String>(this, R.layout.selectable_item_layout, this.languageNames)
        {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
            {
                if (convertView == null) {
                    convertView = LayoutInflater.from(InitActivity.this).inflate(R.layout.selectable_item_layout, parent, false);
                }
                boolean selected = position == selectedLanguage;
                TextView tv = convertView.findViewById(R.id.textView);
                tv.setText(languageNames[position]);
                tv.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
                tv.setTextColor(Color.WHITE);

                ImageView checkedView = convertView.findViewById(R.id.image_selected);
                checkedView.setColorFilter(Color.WHITE);
                checkedView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

                return convertView;
            }
        };

        // Sets the initial button labels, since the listener was not fired for the starting page.
        updateNextButton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The done item is offered only when currentPage is the last index.
        if (currentPage == initLayouts.length - 1) {
            getMenuInflater().inflate(R.menu.init_prefs_menu, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                markInitDone();
                finish();
                return true;
            }
            case R.id.done:
                goNext();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves under the keys that onCreate reads back when the instance state is not null.
        outState.putInt("SELECTED_ITEM", selectedLanguage);
        outState.putInt("CURR_ITEM", currentPage);
    }

    /**
     * Builds each page's view on demand and wires its controls to the preferences. It also stores
     * widget references in the activity fields. After destroyItem those fields still point at the
     * removed views until the page is built again.
     */
    private class InitPagerAdapter extends PagerAdapter
    {
        private Context context;

        InitPagerAdapter(Context context)
        {
            super();
            this.context = context;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }

        @Override
        public int getCount()
        {
            return initLayouts.length;
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position)
        {

            LayoutInflater inflater = LayoutInflater.from(context);

            // The layout resource chosen for this position decides which wiring branch runs. A
            // layout with no branch is only inflated and added.
            int layout = initLayouts[position];
            ViewGroup typedView = (ViewGroup) inflater.inflate(layout, container, false);
            if (layout == R.layout.translation_init_layout) {
                ListView listView = typedView.findViewById(R.id.list_translations);
                listView.setAdapter(languagesAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // The choice is saved at once and the list is redrawn so the bold and
                        // check mark move to the tapped row.
                        selectedLanguage = position;
                        languagesAdapter.notifyDataSetChanged();
                        preferences.edit().putString(getString(R.string.key_language_rentavia), languageKeys[selectedLanguage]).apply();
                    }
                });
            } else if (layout == R.layout.transliteration_init_layout) {
                transliterationCheckBox = typedView.findViewById(R.id.activate_transliteration);
                final View transliterationEg = typedView.findViewById(R.id.text_transliteration);
                // The listener is attached before setChecked, so restoring a stored true state
                // (the box starts unchecked) triggers it and writes the same value back. The
                // explicit text and visibility lines below cover the case where setChecked changes
                // nothing and the listener does not fire.
                transliterationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        transliterationCheckBox.setText(isChecked ? R.string.languages_checkbox_transl_summary_on : R.string.languages_checkbox_transl_summary_off);
                        transliterationEg.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        preferences.edit().putBoolean(getString(R.string.key_language_transl_checkbox), isChecked).commit();
                    }
                });
                final boolean isTranslChecked = preferences.getBoolean(getString(R.string.key_language_transl_checkbox), true);
                transliterationCheckBox.setChecked(isTranslChecked);
                transliterationCheckBox.setText(isTranslChecked ? R.string.languages_checkbox_transl_summary_on : R.string.languages_checkbox_transl_summary_off);
                transliterationEg.setVisibility(isTranslChecked ? View.VISIBLE : View.GONE);
            } else if (layout == R.layout.prayer_settings_init_layout) {
                View paramsButton = typedView.findViewById(R.id.params);
                prayerTimesView = typedView.findViewById(R.id.init_prayer_times);
                fajrTime = typedView.findViewById(R.id.fajr_prayer_time);
                shuruqTime = typedView.findViewById(R.id.shuruq_prayer_time);
                dhuhrTime = typedView.findViewById(R.id.duhr_prayer_time);
                asrTime = typedView.findViewById(R.id.asr_prayer_time);
                maghribTime = typedView.findViewById(R.id.maghrib_prayer_time);
                ishaTime = typedView.findViewById(R.id.isha_prayer_time);

                paramsButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Opens the prayer-time settings screen with request code 2017, which
                        // onActivityResult matches to refresh the times.
                        SupplicationNavigator.openSettingsForResult(InitActivity.this, getResources().getString(R.string.key_pray_time_screen), 2017);
                    }
                });
                locationText = typedView.findViewById(R.id.location_text);
                // Fills the location and times as soon as the page is built, rather than waiting
                // for a settings result.
                refreshPrayerTimes(true);
            } else if (layout == R.layout.fonts_init_layout) {
                final TextView suppExample = typedView.findViewById(R.id.supp_example);
                final TextView quranExample = typedView.findViewById(R.id.quran_example);
                suppTranslationExample = typedView.findViewById(R.id.supp_translation_example);
                suppTransliterationExample = typedView.findViewById(R.id.supp_transliteration_example);
                SeekBar suppSeekBar = typedView.findViewById(R.id.seekbar_rentavia);
                translationSeekBar = typedView.findViewById(R.id.seekbar_trans_ions);
                // The maximum is length - 1 so every progress value is a valid array index. For
                // example, five sizes allow progress 0 to 4.
                suppSeekBar.setMax(textSizes.length - 1);
                suppSeekBar.incrementProgressBy(1);
                translationSeekBar.setMax(translationSizes.length - 1);
                translationSeekBar.incrementProgressBy(1);

                SeekBar quranSeekBar = typedView.findViewById(R.id.seekbar_quran);
                quranSeekBar.setMax(quranSizes.length - 1);
                quranSeekBar.incrementProgressBy(1);

                Spinner suppFontList = typedView.findViewById(R.id.list_fonts_rentavia);
                ArrayAdapter suppSpinAdapterF = new ArrayAdapter(context, R.layout.simple_dropdown_item_dark_1line, supplicationFonts);
                suppFontList.setAdapter(suppSpinAdapterF);
                // The font index is stored as a string, with "1" as the default. No typeface is
                // applied here; the preview's typeface is only set inside the selection listener.
                final int selectedIndex = Integer.parseInt(preferences.getString(getString(R.string.key_supplication_font), "1"));
                suppFontList.setSelection(selectedIndex);
                suppFontList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        preferences.edit().putString(getString(R.string.key_supplication_font), String.valueOf(position)).commit();
                        Typeface typeFace = AppHelper.getFontByIndex(context, position);
                        suppExample.setTypeface(typeFace);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }
                });

                // Stored size indexes default to 0 and index the size arrays directly.
                int selectedSizeIndex = preferences.getInt(getString(R.string.key_supplication_size_int), 0);
                suppExample.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizes[selectedSizeIndex]);
                int selectedQuranSizeIndex = preferences.getInt(getString(R.string.key_quran_text_size_int), 0);
                // Uses the value stored in quranSizes as the multiplier index. For example, if
                // quranSizes[1] is 2, the preview becomes 1.5 * 25 = 37.5, cast to 37 sp.
                int quranSize = (int) (quranSizeMultipliers[quranSizes[selectedQuranSizeIndex]] * 25);
                quranExample.setTextSize(TypedValue.COMPLEX_UNIT_SP, quranSize);

                int selectedTranslSizeIndex = preferences.getInt(getString(R.string.key_supplication_translation_size_int), 0);
                int selectedTransSizeValue = translationSizes[selectedTranslSizeIndex];
                // The translation and transliteration examples share one size preference.
                suppTranslationExample.setTextSize(TypedValue.COMPLEX_UNIT_SP, selectedTransSizeValue);
                suppTransliterationExample.setTextSize(TypedValue.COMPLEX_UNIT_SP, selectedTransSizeValue);

                // Progress is set before the listener is attached, so restoring the saved index
                // writes nothing back.
                suppSeekBar.setProgress(selectedSizeIndex);
                suppSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        preferences.edit().putInt(getString(R.string.key_supplication_size_int), progress).apply();
                        suppExample.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizes[progress]);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                translationSeekBar.setProgress(selectedTranslSizeIndex);
                translationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        preferences.edit().putInt(getString(R.string.key_supplication_translation_size_int), progress).apply();
                        suppTransliterationExample.setTextSize(TypedValue.COMPLEX_UNIT_SP, translationSizes[progress]);
                        suppTranslationExample.setTextSize(TypedValue.COMPLEX_UNIT_SP, translationSizes[progress]);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                quranSeekBar.setProgress(selectedQuranSizeIndex);
                quranSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        preferences.edit().putInt(getString(R.string.key_quran_text_size_int), progress).apply();
                        // Here the raw progress is the multiplier index. Progress 2 gives (int)
                        // (1.5 * 25) = 37 sp.
                        int quranSize = (int) (quranSizeMultipliers[progress] * 25);
                        quranExample.setTextSize(TypedValue.COMPLEX_UNIT_SP, quranSize);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                Spinner quranFontList = typedView.findViewById(R.id.list_fonts_quran);
                ArrayAdapter quranSpinAdapterF = new ArrayAdapter(context, R.layout.simple_dropdown_item_dark_1line, quranFonts);
                quranFontList.setAdapter(quranSpinAdapterF);
                final int selectedQuranFontIndex = Integer.parseInt(preferences.getString(getString(R.string.key_font_quran), "1"));
                quranFontList.setSelection(selectedQuranFontIndex);
                quranFontList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        preferences.edit().putString(getString(R.string.key_font_quran), String.valueOf(position)).commit();
                        // The Quran preview loads its typeface through getBundledFont, not the
                        // getFontByIndex helper used for supplications.
                        Typeface typeFace = AppHelper.getBundledFont(context, position);
                        quranExample.setTypeface(typeFace);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }
                });

                // Runs after the example views and translation bar are assigned, so their
                // visibility is correct as soon as the page exists. It does nothing unless the
                // fonts page is the selected one.
                updateFontsPage();
            }

            container.addView(typedView);
            return typedView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough here.
            return view == object;
        }
    }
}
