/*
 * Drives the prayer settings screen under Robolectric and checks that each setting reaches what
 * depends on it: the times summary, stored preferences, armed alarms, the home card and the adhan
 * sound. Each test places the town with townAt, opens the fragment with prayerSettings, changes a
 * preference or walks a sub-screen, idles the main looper, and compares against times computed
 * afresh with the same inputs. Sub-screens started for a result are built from the intent the
 * settings activity recorded, and adjust hands their result back by hand, since nothing here does
 * that by itself.
 */
package app.rentavia.ui;

import android.app.Activity;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.PrayerUtils;
import inc.com.youbo.invocationsquotidiennes.main.activity.AdhanChoiceActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.ImsakIftarActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.ManualAdjustmentActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PrayerSettingsTest extends PrayerTestBase {

    /** Method, juristic method, manual adjustment and imsak offset each change the times shown. */
    @Test
    public void methodJuristicManualAdjustmentAndImsakChangeTheTimes() throws Exception {
        // Local hour 1 with the town stored as chosen, so the screen has a place to compute times
        // for from the start.
        townAt(1.0, true);
        PrayerSettingsFragment fragment = prayerSettings();
        // Defaults are method 0, juristic 0 and no adjustments; the expected text is recomputed
        // for today, so the check holds on any date.
        assertSummary(fragment, 0, 0, null);
        ((ListPreference) fragment.findPreference(key(R.string.key_calc_method))).setValue("3");
        // Idles the main looper so that work queued by the preference change runs before the
        // summary is read again.
        ShadowLooper.idleMainLooper();
        assertSummary(fragment, 3, 0, null);
        ((ListPreference) fragment.findPreference(key(R.string.key_juristic_method))).setValue("1");
        ShadowLooper.idleMainLooper();
        assertSummary(fragment, 3, 1, null);

        // Row 3 with list item 65 must come back as +5 minutes in the fourth of the six
        // colon-separated slots, as the next assertion shows.
        adjust(fragment, R.string.key_manual_change_prayer, ManualAdjustmentActivity.class, 3, 65);
        assertEquals("0:0:0:5:0:0", prefs.getString(key(R.string.key_manual_change_prayer), null));
        List<Integer> asrPlus5 = Arrays.asList(0, 0, 0, 5, 0, 0);
        assertSummary(fragment, 3, 1, asrPlus5);

        // the imsak offset: its alarm, and the home card in Ramadan
        hijriMonth(9);
        // Row 0 with list item 40 stores an offset of 20, which is taken off the first of the
        // day's times.
        adjust(fragment, R.string.key_imsak_iftar_adjs, ImsakIftarActivity.class, 0, 40);
        assertEquals("20", prefs.getString(key(R.string.key_imsak_iftar_adjs), null));
        // Expected imsak is today's first time under method 3, juristic 1 and the Asr +5, less 20
        // minutes, formatted by %tR as HH:mm; for example 05:12 gives 04:52.
        String imsak = String.format("%tR", at(today(3, 1, asrPlus5)[0], -20));
        // at(imsak, 0) has no seconds, so the armed trigger time must fall exactly on that minute.
        assertEquals(at(imsak, 0).getTimeInMillis(), alarmFor(-55558565));
        assertEquals(shown(imsak), text(main(null), R.id.imsak_time));
    }

    /** Automatic per-country settings: on, the country's method and colon-separated adjustments rule the times and alarms, and lock the lists; off, unlock them. */
    @Test
    public void automaticCountrySettings() throws Exception {
        townAt(1.0, true);
        // The country code is stored before the screen opens, so the automatic switch is enabled
        // when the fragment builds.
        prefs.edit().putString(key(R.string.key_chosen_country_code), "FR").commit();
        PrayerSettingsFragment fragment = prayerSettings();
        Preference auto = fragment.findPreference(key(R.string.key_prayer_calc_auto));
        Preference method = fragment.findPreference(key(R.string.key_calc_method));
        assertTrue(auto.isEnabled());
        // The first click turns automatic settings on; France's method 8 and its offsets land
        // under the same keys that manual choices use.
        auto.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("8", prefs.getString(key(R.string.key_calc_method), null));
        assertEquals("-5:0:5:0:5:5", prefs.getString(key(R.string.key_manual_change_prayer), null));
        List<Integer> france = Arrays.asList(-5, 0, 5, 0, 5, 5);
        assertSummary(fragment, 8, 0, france);
        // While automatic is on, the method list is locked.
        assertFalse(method.isEnabled());
        // The alarm under request code 196 must trigger at the sixth of the day's times, computed
        // with France's method and offsets.
        assertEquals(at(today(8, 0, france)[5], 0).getTimeInMillis(), alarmFor(196));
        // The second click turns automatic off; only the unlocking of the method list is checked.
        auto.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(method.isEnabled());
    }

    /** A sound per prayer from the settings' adhan choice, previewed when picked, saved on OK. */
    @Test
    public void adhanChosenPreviewedAndSaved() throws Exception {
        townAt(1.0, true);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects every player the app creates, so the preview can be found as the last one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Each source reports 1000 ms of audio and no preparation delay, so players can prepare
        // and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        PrayerSettingsFragment fragment = prayerSettings();
        fragment.findPreference(key(R.string.key_adhan_choice)).performClick();
        // The click only records a start request; the adhan screen is built here from that
        // recorded intent.
        Activity adhan = Robolectric.buildActivity(AdhanChoiceActivity.class,
                shadowOf(fragment.getActivity()).getNextStartedActivityForResult().intent).setup().get();
        String[] sounds = ctx.getResources().getStringArray(R.array.prayer_notifications);
        ListView list = adhan.findViewById(android.R.id.list);
        // Six rows, each with the sound currently set for that prayer as its second line.
        assertEquals(6, list.getAdapter().getCount());
        // Rows 0 and 1 start with different sounds, items 2 and 0 of the prayer_notifications
        // array.
        assertEquals(sounds[2], secondLine(list, 0));
        assertEquals(sounds[0], secondLine(list, 1));

        // Row 3 opens a dialog of sounds; picking item 4 plays a preview at once, before any
        // confirmation.
        shadowOf(list).performItemClick(3);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 4, 4);
        ShadowLooper.idleMainLooper();
        ShadowMediaPlayer preview = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, preview.getState());
        assertEquals("android.resource://" + ctx.getPackageName() + "/raw/adhan_madinah", preview.getSourceUri().toString());
        // OK stops the preview, stores 4 under ASR_ACTIVATION and shows sounds[4] on row 3, so the
        // dialog's positions index that same array.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaPlayer.State.STOPPED, preview.getState());
        assertEquals(4, prefs.getInt("ASR_ACTIVATION", -1));
        assertEquals(sounds[4], secondLine(list, 3));
    }

    /** Opens the adjustment screen from its preference, taps a row and a choice, goes back with the result. */
    private void adjust(PrayerSettingsFragment fragment, int pref, Class<? extends Activity> screen, int row, int choice) {
        Activity settings = fragment.getActivity();
        fragment.findPreference(key(pref)).performClick();
        // Read right after the click: its intent is both the sub-screen's input and the key under
        // which the result is handed back.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        Activity activity = Robolectric.buildActivity(screen, request.intent).setup().get();
        shadowOf((ListView) activity.findViewById(android.R.id.list)).performItemClick(row);
        // Lets the row click show its dialog before getLatestDialog reads it.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, choice);
        ShadowLooper.idleMainLooper();
        // Back finishes the screen and leaves the result code and intent that are then delivered
        // to the settings activity by hand.
        activity.onBackPressed();
        shadowOf(settings).receiveResult(request.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /**
     * The expected text comes from the app's own summary formatter over freshly computed times, so
     * this checks which inputs the fragment used, not fixed hours.
     */
    private void assertSummary(PrayerSettingsFragment fragment, int method, int juristic, List<Integer> adjustments) {
        assertEquals(PrayerUtils.getPrayerTimeSummary(ctx, today(method, juristic, adjustments), ctx.getResources()),
                fragment.findPreference(key(R.string.key_prayer_time_resume)).getSummary().toString());
    }

    /**
     * Builds a fresh row, with no view to reuse, and reads its text2 line.
     */
    private static String secondLine(ListView list, int row) {
        return text(list.getAdapter().getView(row, null, list), android.R.id.text2);
    }
}
