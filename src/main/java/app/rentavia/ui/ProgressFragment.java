/*
 * Shows a month calendar above a three-page tab pager and pushes the stored progress record for
 * the picked day into whichever page is on screen. In onAttach a view model's reminder list is
 * observed; each emission rebuilds a map from date string to record, redraws the calendar marks
 * and refreshes the current page. Calendar taps and page swipes update selectedDate or currentPage
 * and then call refreshSelectedDay, which looks up the record and hands it to the pager adapter.
 * Edits made in the child pages come back through two listeners that forward to the view model.
 * The calendar's visible month and chosen day go into the instance-state bundle and are put back
 * in onResume.
 */
package app.rentavia.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.calendar.IslamicHolidays;
import app.database.entity.DailyProgress;
import app.util.DateTimeFormatter;
import app.util.SupplicationNavigator;
import app.viewmodel.ReminderViewModel;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity2;
import inc.com.youbo.invocationsquotidiennes.main.view.BasePrayerView;
import inc.com.youbo.invocationsquotidiennes.main.view.ProgressCalendarView;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Hosts a calendar and a three-tab pager (prayer, fasting, rentavia) that show progress for
 * the day picked on the calendar.
 */
public class ProgressFragment
extends ElevatedFragment {
    /**
     * Page order of the pager: index 0 is prayer, 1 fasting, 2 the page titled by
     * title_main_activity. The adapter picks each page's fragment type and tab text from this
     * array, so reordering it reorders the tabs.
     */
    private static int[] pageTitles = new int[]{R.string.drawer_item_prayer, R.string.progress_fasting, R.string.title_main_activity};
    private ProgressCalendarView calendarView;
    /**
     * Index into pageTitles of the page on screen; updateFragment sends data only to this page.
     */
    private int currentPage;
    private FastingListener toggleListener;
    private PrayerSelectionListener itemListener;
    private TextView dateTextView;
    private ReminderViewModel viewModel;
    private ProgressPagerAdapter pagerAdapter;
    /**
     * Day whose record is shown; it starts as the moment of construction and is replaced in
     * onDateSelected.
     */
    private Date selectedDate;
    /**
     * Format string read from resources in onAttach; onSelectionChanged fills it with the
     * formatted date and a label text.
     */
    private String dateFormat;
    /**
     * Calendar state kept across recreation; -1 in savedCurrentMonth means there is nothing to
     * restore, which onResume checks.
     */
    private int savedCurrentMonth;
    private int savedCurrentYear;
    private int savedSelDay;
    private int savedSelMonth;
    private int savedSelYear;
    /**
     * Records keyed by their date string, rebuilt as a new map on each view model emission and
     * read by both getRecordForDate and the calendar's data provider.
     */
    private Map<String, DailyProgress> dayRecords;

    public ProgressFragment() {
        this.selectedDate = new Date();
        this.dayRecords = new HashMap<>();
        this.savedCurrentMonth = -1;
        this.savedCurrentYear = -1;
        this.savedSelDay = -1;
        this.savedSelMonth = -1;
        this.savedSelYear = -1;
    }

    /**
     * The key is a four-digit year, two-digit month and two-digit day joined by hyphens, in the
     * default time zone and with US digits so it doesn't vary with the device locale. A record is
     * found only if its date string has that same form; otherwise null is returned.
     */
    private DailyProgress getRecordForDate(Date date) {
        String key = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
        return this.dayRecords.get(key);
    }

    /**
     * Passes the selected day's record, which may be null, to the adapter, which updates only the
     * page at currentPage.
     */
    private void refreshSelectedDay(boolean isFirstPage) {
        DailyProgress record = this.getRecordForDate(this.selectedDate);
        this.pagerAdapter.updateFragment(record, this.selectedDate);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle bundle) {
        super.onActivityCreated(bundle);
        // The bundle is non-null only on recreation; the values read here are applied later in
        // onResume, which runs after this callback.
        if (bundle != null) {
            this.savedCurrentMonth = bundle.getInt("CURRENT_MONTH");
            this.savedCurrentYear = bundle.getInt("CURRENT_YEAR");
            this.savedSelDay = bundle.getInt("SEL_DAY");
            this.savedSelMonth = bundle.getInt("SEL_MONTH");
            this.savedSelYear = bundle.getInt("SEL_YEAR");
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.dateFormat = this.getString(R.string.parenthesis_string);
        this.currentPage = 0;
        // A fresh map on each attach, so records from an earlier attachment don't linger until the
        // first emission.
        this.dayRecords = new HashMap<>();
        this.pagerAdapter = new ProgressPagerAdapter(this.getChildFragmentManager());
        // The view model is scoped to this fragment and the observer is tied to its lifecycle, so
        // LiveData delivers lists only while the fragment is started, after onCreateView has set
        // calendarView.
        this.viewModel = ViewModelProviders.of(this).get(ReminderViewModel.class);
        this.viewModel.getReminders().observe(this, list -> {
            // Replacing the map instead of clearing it means readers of the field see either the
            // old or the new full set; a later row with the same date string overwrites an earlier
            // one.
            this.dayRecords = new HashMap<>();
            int size = list.size();
            for (int i = 0; i < size; ++i) {
                DailyProgress row = list.get(i);
                this.dayRecords.put(row.date, row);
            }
            // Calendar first so its day marks use the new map, then the visible page.
            ProgressFragment.this.calendarView.refreshEvents();
            ProgressFragment.this.refreshSelectedDay(true);
        });
        // Both listeners are built here, before getItem hands them to the prayer and fasting
        // pages.
        this.itemListener = (tag, date, progress) -> this.viewModel.deleteReminder(tag, date, progress);
        this.toggleListener = (isChecked, date, progress) -> this.viewModel.saveReminder(isChecked, date, progress);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.progress_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.setHasOptionsMenu(true);
        this.refreshHost();
        View decorView = layoutInflater.inflate(R.layout.progress_fragment, viewGroup, false);
        this.calendarView = decorView.findViewById(R.id.calendar_view);
        // Lets the calendar read records by key straight from this fragment; the field is read on
        // each call, so every rebuilt map is seen.
        this.calendarView.setListener(new BasePrayerView.DayDataProvider() {
            @Override
            public DailyProgress getRecord(String key) {
                return ProgressFragment.this.dayRecords.get(key);
            }
        });
        this.dateTextView = decorView.findViewById(R.id.gregorian_date);
        TabLayout tabLayout = decorView.findViewById(R.id.pager_tab_strip);
        // -1 is the ARGB int 0xFFFFFFFF, an opaque white indicator.
        tabLayout.setSelectedTabIndicatorColor(-1);
        ViewPager viewPager = decorView.findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Recording the page before refreshSelectedDay matters, because updateFragment
                // picks its target fragment from currentPage.
                ProgressFragment.this.currentPage = position;
                ProgressFragment.this.calendarView.setPosition(ProgressFragment.this.currentPage);
                ProgressFragment.this.calendarView.setSelectionVisible(true);
                ProgressFragment.this.refreshSelectedDay(false);
            }
        });
        // The calendar gets the page first, then the adapter is set and the current item restored,
        // and only then are the tabs bound so they take their titles from getPageTitle.
        this.calendarView.setPosition(this.currentPage);
        viewPager.setAdapter(this.pagerAdapter);
        viewPager.setCurrentItem(this.currentPage);
        tabLayout.setupWithViewPager(viewPager);
        // A second listener of a different type on the same calendar, for selection and date
        // events.
        this.calendarView.setListener(new ProgressCalendarView.CalendarEventListener() {

            @Override
            public void onSelectionChanged(boolean showLabel, int labelRes) {
                if (ProgressFragment.this.dateTextView != null) {
                    // showLabel picks between the date followed by the text of labelRes and the
                    // date alone.
                    if (showLabel) {
                        ProgressFragment.this.dateTextView.setText(String.format(ProgressFragment.this.dateFormat, DateTimeFormatter.formatDate(ProgressFragment.this.selectedDate), ProgressFragment.this.getResources().getString(labelRes)));
                    } else {
                        ProgressFragment.this.dateTextView.setText(DateTimeFormatter.formatDate(ProgressFragment.this.selectedDate));
                    }
                }
            }

            @Override
            public void onDateSelected(Date date) {
                // Stored before the refresh because refreshSelectedDay and onSelectionChanged read
                // selectedDate, not the argument.
                ProgressFragment.this.selectedDate = date;
                ProgressFragment.this.dateTextView.setText(DateTimeFormatter.formatDate(ProgressFragment.this.selectedDate));
                ProgressFragment.this.refreshSelectedDay(false);
            }
        });
        return decorView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // The today action moves the calendar to the current day; the calendar settings action
        // opens settings for the hijri preference key; any other item goes to the superclass.
        if (itemId != R.id.action_settings_calendar) {
            if (itemId != R.id.action_today) {
                return super.onOptionsItemSelected(menuItem);
            }
            this.calendarView.goToToday();
            return true;
        }
        MainActivity2 host = this.host;
        // Passes the position value 28 as given.
        SupplicationNavigator.openSettingsAtPosition(host, host.getString(R.string.key_hijri_pref), 28);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Everything below needs the host activity; the cast requires it to be a MainActivity.
        if (this.host != null) {
            this.host.setTitle(this.getResources().getString(R.string.drawer_item_progress));
            ((MainActivity)this.host).enableDrawerIndicator();
            // Month names are set before the restore and reload so the reload draws with them.
            this.calendarView.setMonthNames(IslamicHolidays.getMonthNameList(this.getResources()));
            // Restores only when a saved state exists; otherwise the calendar keeps its own
            // default month.
            if (this.savedCurrentMonth != -1) {
                this.calendarView.restoreSelection(this.savedCurrentMonth, this.savedCurrentYear, this.savedSelDay, this.savedSelMonth, this.savedSelYear);
            }
            // Selection is hidden on each resume until a page change shows it again in
            // onPageSelected.
            this.calendarView.setSelectionVisible(false);
            this.calendarView.reload();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Without a view the last known values are written again, so a state restored earlier
        // survives a second save made before the view exists.
        if (this.calendarView != null) {
            this.savedCurrentMonth = this.calendarView.getCurrentMonth();
            this.savedCurrentYear = this.calendarView.getCurrentYear();
            this.savedSelDay = this.calendarView.getChosenDay();
            this.savedSelMonth = this.calendarView.getChosenMonth();
            this.savedSelYear = this.calendarView.getChosenYear();
        }
        bundle.putInt("CURRENT_MONTH", this.savedCurrentMonth);
        bundle.putInt("CURRENT_YEAR", this.savedCurrentYear);
        bundle.putInt("SEL_DAY", this.savedSelDay);
        bundle.putInt("SEL_MONTH", this.savedSelMonth);
        bundle.putInt("SEL_YEAR", this.savedSelYear);
    }

    /**
     * Manages the three page fragments itself through the child fragment manager, keeping at most
     * one instance per page in the three fields; a field is null until its page is first
     * instantiated and again after destroyItem removes it.
     */
    class ProgressPagerAdapter
    extends PagerAdapter {
        private RentaviaProgressFragment yearFragment = null;
        private PrayerProgressFragment prayerFragment = null;
        private FastingFragment otherFragment = null;
        private FragmentManager fragmentManager;

        ProgressPagerAdapter(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        /**
         * Chooses by the page's title resource, not the raw position; any title other than the two
         * tested gets the fasting fragment. Existing instances are reused, and the prayer and
         * fasting pages get their listener on each call so a recovered instance is wired too.
         */
        private Fragment getItem(int position) {
            int titleRes = pageTitles[position];
            if (titleRes == R.string.title_main_activity) {
                if (this.yearFragment == null) {
                    this.yearFragment = (RentaviaProgressFragment) this.fragmentManager
                            .getFragmentFactory()
                            .instantiate(ProgressFragment.this.host.getClassLoader(), RentaviaProgressFragment.class.getName());
                }
                return this.yearFragment;
            }
            if (titleRes == R.string.drawer_item_prayer) {
                if (this.prayerFragment == null) {
                    this.prayerFragment = (PrayerProgressFragment) this.fragmentManager
                            .getFragmentFactory()
                            .instantiate(ProgressFragment.this.host.getClassLoader(), PrayerProgressFragment.class.getName());
                }
                this.prayerFragment.setListener(ProgressFragment.this.itemListener);
                return this.prayerFragment;
            }
            if (this.otherFragment == null) {
                this.otherFragment = (FastingFragment) this.fragmentManager
                        .getFragmentFactory()
                        .instantiate(ProgressFragment.this.host.getClassLoader(), FastingFragment.class.getName());
            }
            this.otherFragment.setListener(ProgressFragment.this.toggleListener);
            return this.otherFragment;
        }

        /**
         * Only the page at currentPage is updated, and nothing happens if its fragment doesn't
         * exist yet; other pages get data when selected, through onPageSelected. Example: with
         * currentPage 1 the title is progress_fasting, so the last branch sends the record to the
         * fasting fragment.
         */
        void updateFragment(DailyProgress dailyProgress, Date date) {
            int titleRes = pageTitles[ProgressFragment.this.currentPage];
            if (titleRes == R.string.title_main_activity) {
                if (this.yearFragment != null) {
                    this.yearFragment.setData(dailyProgress, date);
                }
            } else if (titleRes == R.string.drawer_item_prayer) {
                if (this.prayerFragment != null) {
                    this.prayerFragment.setPrayerData(dailyProgress, date);
                }
            } else if (this.otherFragment != null) {
                this.otherFragment.setData(dailyProgress, date);
            }
        }

        @Override
        public void destroyItem(@NonNull ViewGroup viewGroup, int position, @NonNull Object object) {
            Fragment fragment;
            // Out-of-range positions are ignored. The fragment is removed in its own committed
            // transaction and its field cleared, so the next instantiateItem for that page
            // recovers or creates a new one.
            if (position >= 0 && position < pageTitles.length) {
                int titleRes = pageTitles[position];
                FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();
                if (titleRes == R.string.title_main_activity) {
                    fragment = this.yearFragment;
                    if (fragment != null) {
                        fragmentTransaction.remove(fragment);
                        this.yearFragment = null;
                    }
                } else if (titleRes == R.string.drawer_item_prayer) {
                    fragment = this.prayerFragment;
                    if (fragment != null) {
                        fragmentTransaction.remove(fragment);
                        this.prayerFragment = null;
                    }
                } else {
                    fragment = this.otherFragment;
                    if (fragment != null) {
                        fragmentTransaction.remove(fragment);
                        this.otherFragment = null;
                    }
                }
                fragmentTransaction.commit();
            }
        }

        @Override
        public int getCount() {
            return pageTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return ProgressFragment.this.getString(pageTitles[position]);
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup viewGroup, int position) {
            // After recreation the fragment manager may still hold a fragment added under "tag"
            // plus the position, such as tag1 for the fasting page; it is adopted into the
            // matching empty field so getItem reuses it instead of creating a second one.
            Fragment restored = this.fragmentManager.findFragmentByTag("tag" + position);
            if (this.yearFragment == null && restored instanceof RentaviaProgressFragment) {
                this.yearFragment = (RentaviaProgressFragment) restored;
            } else if (this.prayerFragment == null && restored instanceof PrayerProgressFragment) {
                this.prayerFragment = (PrayerProgressFragment) restored;
            } else if (this.otherFragment == null && restored instanceof FastingFragment) {
                this.otherFragment = (FastingFragment) restored;
            }
            Fragment fragment = this.getItem(position);
            FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();
            // Added to the pager's container under the same tag the lookup above uses; an
            // already-added fragment is left as it is.
            if (!fragment.isAdded()) {
                fragmentTransaction.add(viewGroup.getId(), fragment, "tag" + position);
            }
            fragmentTransaction.commit();
            return fragment;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // A page matches when the fragment's root view is the view being asked about.
            return ((Fragment)object).getView() == view;
        }
    }

    /**
     * Callback from the fasting page; this fragment forwards it to the view model's saveReminder.
     */
    interface FastingListener {
        void onFastingChanged(boolean checked, Date date, DailyProgress progress);
    }

    /**
     * Callback from the prayer page; this fragment forwards it to the view model's deleteReminder.
     */
    interface PrayerSelectionListener {
        void onItemAction(int action, Date date, DailyProgress progress);
    }
}
