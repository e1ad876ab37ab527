package app.rentavia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.chrono.IslamicChronology;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.util.PrayerUtils;
import inc.com.youbo.invocationsquotidiennes.main.activity.ImsakIftarActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.ManualAdjustmentActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.SettingsActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PrayerSettingsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

    @After
    public void tearDown() {
        PrayerTestSupport.restoreZone();
    }

    /** Job 4: method, juristic method, manual adjustment and imsak offset each change the times shown. */
    @Test
    public void methodJuristicManualAdjustmentAndImsakChangeTheTimes() throws Exception {
        PrayerTestSupport.townAt(ctx, 1.0, true);
        ShadowPausedAsyncTask.overrideExecutor(PrayerTestSupport::runAndWait);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(ctx, SettingsActivity.class)
                .putExtra("FRAGMENT_KEY", ctx.getString(R.string.key_pray_time_screen))).setup().get();
        ShadowLooper.idleMainLooper();
        PrayerSettingsFragment fragment = (PrayerSettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertSummary(fragment, 0, 0, null);

        ((ListPreference) fragment.findPreference(ctx.getString(R.string.key_calc_method))).setValue("3");
        ShadowLooper.idleMainLooper();
        assertSummary(fragment, 3, 0, null);
        ((ListPreference) fragment.findPreference(ctx.getString(R.string.key_juristic_method))).setValue("1");
        ShadowLooper.idleMainLooper();
        assertSummary(fragment, 3, 1, null);

        fragment.findPreference(ctx.getString(R.string.key_manual_change_prayer)).performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        Activity manual = Robolectric.buildActivity(ManualAdjustmentActivity.class, request.intent).setup().get();
        pick(manual, 3, 65);
        manual.onBackPressed();
        shadowOf(settings).receiveResult(request.intent, shadowOf(manual).getResultCode(), shadowOf(manual).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals("0:0:0:5:0:0", prefs.getString(ctx.getString(R.string.key_manual_change_prayer), null));
        assertSummary(fragment, 3, 1, Arrays.asList(0, 0, 0, 5, 0, 0));

        // the imsak offset: the home card shows it in Ramadan
        DateTime hijri = DateTime.now(IslamicChronology.getInstance());
        DateTime ramadan = hijri.withMonthOfYear(9).withDayOfMonth(15);
        if (ramadan.isBefore(hijri)) ramadan = ramadan.plusYears(1);
        prefs.edit().putString(ctx.getString(R.string.key_hijri_correction), String.valueOf(Days.daysBetween(hijri, ramadan).getDays())).commit();
        fragment.findPreference(ctx.getString(R.string.key_imsak_iftar_adjs)).performClick();
        request = shadowOf(settings).getNextStartedActivityForResult();
        Activity imsak = Robolectric.buildActivity(ImsakIftarActivity.class, request.intent).setup().get();
        pick(imsak, 0, 40);
        imsak.onBackPressed();
        shadowOf(settings).receiveResult(request.intent, shadowOf(imsak).getResultCode(), shadowOf(imsak).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals("20", prefs.getString(ctx.getString(R.string.key_imsak_iftar_adjs), null));
        Calendar expected = PrayerTestSupport.at(PrayerTestSupport.today(3, 1, Arrays.asList(0, 0, 0, 5, 0, 0))[0]);
        expected.add(Calendar.MINUTE, -20);
        assertEquals(expected.getTimeInMillis(), PrayerTestSupport.alarmFor(ctx, -55558565));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(app.util.DateTimeFormatter.formatTime(ctx, expected.get(Calendar.HOUR_OF_DAY), expected.get(Calendar.MINUTE)),
                PrayerScreenTest.text(main, R.id.imsak_time));
    }

    /** The automatic per-country settings: on, the country's method and colon-separated adjustments rule the times and alarms, and lock the lists; off, unlock them. */
    @Test
    public void automaticCountrySettings() throws Exception {
        PrayerTestSupport.townAt(ctx, 1.0, true);
        prefs.edit().putString(ctx.getString(R.string.key_chosen_country_code), "FR").commit();
        ShadowPausedAsyncTask.overrideExecutor(PrayerTestSupport::runAndWait);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(ctx, SettingsActivity.class)
                .putExtra("FRAGMENT_KEY", ctx.getString(R.string.key_pray_time_screen))).setup().get();
        ShadowLooper.idleMainLooper();
        PrayerSettingsFragment fragment = (PrayerSettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        androidx.preference.Preference auto = fragment.findPreference(ctx.getString(R.string.key_prayer_calc_auto));
        androidx.preference.Preference method = fragment.findPreference(ctx.getString(R.string.key_calc_method));
        assertTrue(auto.isEnabled());
        auto.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("8", prefs.getString(ctx.getString(R.string.key_calc_method), null));
        assertEquals("-5:0:5:0:5:5", prefs.getString(ctx.getString(R.string.key_manual_change_prayer), null));
        List<Integer> france = Arrays.asList(-5, 0, 5, 0, 5, 5);
        assertSummary(fragment, 8, 0, france);
        assertFalse(method.isEnabled());
        assertEquals(PrayerTestSupport.at(PrayerTestSupport.today(8, 0, france)[5]).getTimeInMillis(), PrayerTestSupport.alarmFor(ctx, 196));
        auto.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(method.isEnabled());
        assertEquals("8", prefs.getString(ctx.getString(R.string.key_calc_method), null));
    }

    /** Taps row of the adjustment list, then the dialog's choice. */
    private static void pick(Activity activity, int row, int choice) {
        ListView list = activity.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(row);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, choice, choice);
        ShadowLooper.idleMainLooper();
    }

    private void assertSummary(PrayerSettingsFragment fragment, int method, int juristic, List<Integer> adjustments) {
        String[] times = PrayerTestSupport.today(method, juristic, adjustments);
        assertEquals(PrayerUtils.getPrayerTimeSummary(ctx, times, ctx.getResources()),
                fragment.findPreference(ctx.getString(R.string.key_prayer_time_resume)).getSummary().toString());
    }
}
