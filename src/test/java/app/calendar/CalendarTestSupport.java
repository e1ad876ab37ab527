package app.calendar;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.joda.time.LocalDate;
import org.joda.time.chrono.IslamicChronology;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.util.PrayerUtils;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static org.junit.Assert.assertTrue;

/** What the calendar, progress, tasbih, names and qibla tests share. */
final class CalendarTestSupport {

    static final double PARIS_LAT = 48.8566;
    static final double PARIS_LNG = 2.3522;

    private CalendarTestSupport() {
    }

    /** AppDatabase keeps its instance in a static field, which outlives Robolectric's per-test files. */
    static void forgetDatabase() throws Exception {
        java.lang.reflect.Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) ((AppDatabase) instance.get(null)).close();
        instance.set(null, null);
    }

    /** A returning user's prefs, with Paris as the stored town when withTown. */
    static void returningUser(Context context, boolean withTown) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("INIT_RENTAVIA", false).putBoolean("INIT_NOTES", false)
                .putBoolean("PREF_QURAN_DOWNLOADED", true).putBoolean("SHOULD_SHOW_INIT_DIALOG", false);
        if (withTown) {
            editor.putString(context.getString(R.string.key_choose_town), PrayerUtils.joinDoubles(PARIS_LAT, PARIS_LNG))
                    .putString(context.getString(R.string.key_chosen_town_default_name), "Paris, France");
        }
        editor.commit();
    }

    static void setCorrection(Context context, int days) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.key_hijri_correction), String.valueOf(days)).commit();
    }

    /** MainActivity, then the drawer item at position. */
    static ActivityController<MainActivity> openDrawerItem(int position) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        ListView drawer = controller.get().findViewById(R.id.left_drawer);
        drawer.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(String.valueOf(fragment), type.isInstance(fragment) && fragment.isResumed());
        return type.cast(fragment);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The day cells of a month grid (calendar_grid, header row left out), in order. */
    static List<TextView> cells(View root) {
        ViewGroup grid = root.findViewById(R.id.calendar_grid);
        List<TextView> cells = new ArrayList<>();
        for (int r = 1; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) cells.add((TextView) row.getChildAt(c));
        }
        return cells;
    }

    /** The cell showing that hijri day of the month shown. */
    static TextView cell(View root, int hijriDay) {
        for (TextView cell : cells(root)) {
            if (cell.getText().toString().startsWith(hijriDay + "\n")) return cell;
        }
        throw new AssertionError("no cell for day " + hijriDay);
    }

    /** The hijri day that an ISO day is, with the correction. */
    static LocalDate hijriOf(LocalDate day, int correction) {
        return new LocalDate(day.toDateTimeAtStartOfDay().plusDays(correction), IslamicChronology.getInstance());
    }

    /** From the month of today, moves the grid to the month of that ISO day and clicks it. */
    static void pick(View root, LocalDate day, int correction) {
        LocalDate today = hijriOf(LocalDate.now(), correction);
        LocalDate hijri = hijriOf(day, correction);
        int months = hijri.getYear() * 12 + hijri.getMonthOfYear() - today.getYear() * 12 - today.getMonthOfYear();
        for (int i = 0; i < Math.abs(months); i++) root.findViewById(months > 0 ? R.id.calendar_next : R.id.calendar_prev).performClick();
        cell(root, hijri.getDayOfMonth()).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Room refuses the main thread, which is the test thread. */
    static <T> T onWorker(Callable<T> work) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                result.set(work.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        thread.start();
        thread.join(30_000);
        if (thread.isAlive()) throw new AssertionError("worker did not finish");
        if (failure.get() != null) throw failure.get();
        return result.get();
    }
}
