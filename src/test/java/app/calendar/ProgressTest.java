package app.calendar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.joda.time.LocalDate;
import org.joda.time.chrono.IslamicChronology;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import app.rentavia.ui.ProgressFragment;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static app.calendar.CalendarTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProgressTest {

    private static final int POSITIVE = 0xFF09D88C;
    private static final int[] CONTAINERS = {R.id.fajr_container, R.id.duhr_container, R.id.asr_container,
            R.id.maghrib_container, R.id.isha_container};
    private static final int[] ICONS = {R.id.fajr_icon, R.id.duhr_icon, R.id.asr_icon, R.id.maghrib_icon, R.id.isha_icon};

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final String todayKey = LocalDate.now().toString();

    @Before
    public void setUp() throws Exception {
        forgetDatabase();
        returningUser(ctx, false);
        // Framework code (DateUtils.isToday) reads Robolectric's clock: set it to the real time.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** The stored row of a day: fasted, fajr, duhr, asr, maghrib, isha, morning, evening, night; null when none. */
    private String row(String date) throws Exception {
        return onWorker(() -> {
            try (android.database.Cursor c = AppDatabase.getInstance(ctx).getOpenHelper().getReadableDatabase().query(
                    "SELECT fasted, fajr, duhr, asr, maghrib, isha, morning, evening, night FROM progress WHERE date = ?",
                    new Object[]{date})) {
                if (!c.moveToFirst()) return null;
                StringBuilder values = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) values.append(i == 0 ? "" : ",").append(c.getInt(i));
                return values.toString();
            }
        });
    }

    private static int dayColor(View root, LocalDate day) {
        int hijriDay = new LocalDate(day.toDateTimeAtStartOfDay(), IslamicChronology.getInstance()).getDayOfMonth();
        return ((GradientDrawable) cell(root, hijriDay).getBackground()).getColor().getDefaultColor();
    }

    private static int iconRes(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Job 2: drawer 8 marks the five prayers and a fast of today, shows the adhkar done; the calendar colours the day; rows in progress. */
    @Test
    public void progressMarksPrayersAndFastAndShowsAdhkar() throws Exception {
        // The adhkar counts, as the supplication screens store them.
        onWorker(() -> {
            AppDatabase.getInstance(ctx).progressDao().updateValue(3, 1, todayKey);
            AppDatabase.getInstance(ctx).progressDao().updateValue(2, 3, todayKey);
            return null;
        });
        MainActivity main = openDrawerItem(8).get();
        View root = shown(main, ProgressFragment.class).getView();
        ViewPager pager = root.findViewById(R.id.viewpager);
        for (int i = 0; i < 5; i++) {
            root.findViewById(CONTAINERS[i]).performClick();
            final int done = i + 1;
            waitFor(() -> iconRes(root, ICONS[done - 1]) == R.drawable.ic_check_circle_black);
        }
        assertEquals(POSITIVE, dayColor(root, LocalDate.now()));
        assertEquals("0,1,1,1,1,1,3,0,2", row(todayKey));

        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(ctx.getString(R.string.progress_fast_today), text(root, R.id.fast_text));
        assertEquals(0, dayColor(root, LocalDate.now()));
        root.findViewById(R.id.fast_yes).performClick();
        waitFor(() -> dayColor(root, LocalDate.now()) == POSITIVE);
        assertEquals("1,1,1,1,1,1,3,0,2", row(todayKey));

        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        int morning = ctx.getResources().getStringArray(R.array.morning_rentavia).length;
        int evening = ctx.getResources().getStringArray(R.array.evening_rentavia).length;
        int night = ctx.getResources().getStringArray(R.array.sleep_rentavia).length;
        assertEquals("3/" + morning, text(root, R.id.morning_value));
        assertEquals("0/" + evening, text(root, R.id.evening_value));
        assertEquals("2/" + night, text(root, R.id.night_value));
        assertEquals(500 / (morning + evening + night) + "%", text(root, R.id.total_percent));
    }
}
