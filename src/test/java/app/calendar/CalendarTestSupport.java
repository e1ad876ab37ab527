/*
 * Static helpers that Robolectric tests use to seed preferences, open a MainActivity drawer
 * screen, fetch the resumed fragment and drive the hijri month grid. The grid helpers build on
 * each other. cells flattens the grid rows, and cell finds a day by its label prefix. hijriOf
 * shifts an ISO day by the correction and reads it in the Islamic chronology, and pick counts
 * month steps from today's hijri month before clicking the target cell. Preferences are committed
 * synchronously, so an activity built afterwards already sees them.
 */
package app.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.joda.time.LocalDate;
import org.joda.time.chrono.IslamicChronology;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.util.PrayerUtils;
import inc.com.youbo.invocationsquotidiennes.main.TestSupport;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static org.junit.Assert.assertTrue;

/** What the calendar, progress, tasbih, names and qibla tests share. */
final class CalendarTestSupport {

    /**
     * Paris coordinates, stored as the town by returningUser and reused by tests that compute
     * prayer times or the qibla bearing for it.
     */
    static final double PARIS_LAT = 48.8566;
    static final double PARIS_LNG = 2.3522;

    private CalendarTestSupport() {
    }

    /** A returning user's prefs, with Paris as the stored town when withTown. */
    static void returningUser(Context context, boolean withTown) {
        SharedPreferences prefs = TestSupport.returningUserPrefs(context);
        if (withTown) {
            // The town is one string of both coordinates joined by PrayerUtils, plus a display
            // name; commit rather than apply writes them before any activity starts.
            prefs.edit().putString(context.getString(R.string.key_choose_town), PrayerUtils.joinDoubles(PARIS_LAT, PARIS_LNG))
                    .putString(context.getString(R.string.key_chosen_town_default_name), "Paris, France").commit();
        }
    }

    static void setCorrection(Context context, int days) {
        // The correction is stored as a string of whole days, for example "-1", not as an int.
        TestSupport.prefs().edit().putString(context.getString(R.string.key_hijri_correction), String.valueOf(days)).commit();
    }

    /** MainActivity, then the drawer item at position. */
    static ActivityController<MainActivity> openDrawerItem(int position) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // With the looper paused, posted work runs only when it idles, so setup work is flushed
        // before the drawer click.
        ShadowLooper.idleMainLooper();
        TestSupport.clickDrawerItem(controller.get(), position);
        return controller;
    }

    static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Fails unless the content frame holds a resumed fragment of that exact type; the message
        // is the fragment or "null".
        assertTrue(String.valueOf(fragment), type.isInstance(fragment) && fragment.isResumed());
        return type.cast(fragment);
    }

    /** The day cells of a month grid (calendar_grid, header row left out), in order. */
    static List<TextView> cells(View root) {
        ViewGroup grid = root.findViewById(R.id.calendar_grid);
        List<TextView> cells = new ArrayList<>();
        // Starts at 1 because row 0 is the header; later rows are read left to right, so any blank
        // leading cells are included.
        for (int r = 1; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) cells.add((TextView) row.getChildAt(c));
        }
        return cells;
    }

    /** The cell showing that hijri day of the month shown. */
    static TextView cell(View root, int hijriDay) {
        for (TextView cell : cells(root)) {
            // A cell's text begins with the hijri day then a newline, so "1\n" matches day 1 and
            // never 10 to 19.
            if (cell.getText().toString().startsWith(hijriDay + "\n")) return cell;
        }
        throw new AssertionError("no cell for day " + hijriDay);
    }

    /** The hijri day that an ISO day is, with the correction. */
    static LocalDate hijriOf(LocalDate day, int correction) {
        // Adds the correction in days to the start of the ISO day, then reads that instant in the
        // Islamic chronology; a correction of 1 gives tomorrow's hijri date.
        return new LocalDate(day.toDateTimeAtStartOfDay().plusDays(correction), IslamicChronology.getInstance());
    }

    /** From the month of today, moves the grid to the month of that ISO day and clicks it. */
    static void pick(View root, LocalDate day, int correction) {
        LocalDate today = hijriOf(LocalDate.now(), correction);
        LocalDate hijri = hijriOf(day, correction);
        // Both months are flattened to year*12+month; target 1446/01 against today 1445/12 gives
        // 17353 - 17352 = 1, one tap on next.
        int months = hijri.getYear() * 12 + hijri.getMonthOfYear() - today.getYear() * 12 - today.getMonthOfYear();
        for (int i = 0; i < Math.abs(months); i++) root.findViewById(months > 0 ? R.id.calendar_next : R.id.calendar_prev).performClick();
        // The search runs after the moves, so it sees the target month; idling then runs the work
        // the selection posted.
        cell(root, hijri.getDayOfMonth()).performClick();
        ShadowLooper.idleMainLooper();
    }
}
