/*
 * Shows the Hijri date for today, shifted by the user's correction, alongside today's Gregorian
 * date. It also refreshes the month view and lists every holiday of the corrected Hijri year with
 * its Gregorian date. All of this is rebuilt in onResume, so a correction changed in settings
 * shows up when the user returns. The menu offers a jump to today and the calendar settings.
 */
package app.rentavia.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import app.calendar.Holiday;
import app.calendar.IslamicHolidays;
import app.util.DateTimeFormatter;
import app.util.SupplicationNavigator;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.view.CalendarView;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Today's Hijri date, the Hijri month with the prayer times of the chosen day, and the holidays
 * of the current Hijri year.
 */
public class CalendarFragment extends ElevatedFragment {

    private CalendarView calendarView;
    private TextView hijriDateView;
    private TextView gregorianDateView;
    private LinearLayout holidaysLayout;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated before calling super, so its items come before any the parent adds.
        inflater.inflate(R.menu.progress_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host is set here because onCreateView can run before onResume refreshes it, and the
        // settings action uses it.
        setHasOptionsMenu(true);
        refreshHost();
        View view = inflater.inflate(R.layout.calendar_fragment, container, false);
        calendarView = view.findViewById(R.id.calendar_view);
        hijriDateView = view.findViewById(R.id.hijri_date);
        gregorianDateView = view.findViewById(R.id.gregorian_date);
        holidaysLayout = view.findViewById(R.id.holidays_list);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_today) {
            calendarView.goToToday();
            return true;
        } else if (id == R.id.action_settings_calendar) {
            // Opens the settings at the Hijri preference key.
            SupplicationNavigator.openSettings(host, getString(R.string.key_hijri_pref));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshHost();
        // host is null while detached, and in that case nothing is refreshed.
        if (host != null) {
            host.setTitle(getResources().getString(R.string.drawer_item_calendar));
            ((MainActivity) host).enableDrawerIndicator();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host);
            // The correction is stored as a string and defaults to "0". islamicNowPlusDays moves
            // today's Hijri date by that many days.
            int hijriCorrection = Integer.parseInt(prefs.getString(getString(R.string.key_hijri_correction), "0"));
            List<String> months = IslamicHolidays.getMonthNameList(getResources());
            DateTime today = IslamicHolidays.islamicNowPlusDays(hijriCorrection);
            hijriDateView.setText(IslamicHolidays.formatDateTime(today, months));
            gregorianDateView.setText(DateTimeFormatter.formatDate(new Date()));

            calendarView.setMonthNames(months);
            calendarView.reload();
            // The holiday year comes from the corrected date, so near a year boundary the
            // correction can change which year's holidays appear.
            showHolidays(today.getYear(), hijriCorrection, months);
        }
    }

    private void showHolidays(int year, int hijriCorrection, List<String> months) {
        // Clearing the list first keeps repeated onResume calls from adding duplicate rows.
        holidaysLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(host);
        // SparseArray is walked by index with valueAt, which follows ascending key order.
        SparseArray<List<Holiday>> holidays = IslamicHolidays.getAllHolidays(year);
        for (int i = 0; i < holidays.size(); i++) {
            for (Holiday holiday : holidays.valueAt(i)) {
                // Each row is inflated with attachToRoot false and then added explicitly.
                View row = inflater.inflate(android.R.layout.simple_list_item_2, holidaysLayout, false);
                ((TextView) row.findViewById(android.R.id.text1)).setText(holiday.getTitleId());
                // The holiday date and the correction go through minusDaysFromLocalDate, so a
                // correction of 1 moves the Gregorian date shown by one day against the holiday's
                // Hijri date.
                Date gregorian = IslamicHolidays.minusDaysFromLocalDate(holiday.getDate(), hijriCorrection).toDate();
                ((TextView) row.findViewById(android.R.id.text2)).setText(String.format(getString(R.string.parenthesis_string),
                        IslamicHolidays.formatLocalDate(holiday.getDate(), months), DateTimeFormatter.formatDate(gregorian)));
                holidaysLayout.addView(row);
            }
        }
    }
}
