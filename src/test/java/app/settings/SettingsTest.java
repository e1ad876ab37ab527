/*
 * Drives the settings activity through Robolectric as a returning user meets it. Each test opens
 * the hub from the main drawer and taps preferences through the shared helpers. It then checks
 * what the screens show, what is stored in shared preferences, and the side effects of the
 * changes: alarms, widget broadcasts, deleted files and a started download service. The main
 * looper is paused, so every helper that taps something idles it before a result is read. setUp
 * resets the locale singleton, the database and the preferences, so no stored choice carries from
 * one test to the next.
 */
package app.settings;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.net.*;
import android.text.TextUtils;

import androidx.preference.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import app.ayah.model.AyaLocation;
import app.util.*;

import inc.com.youbo.invocationsquotidiennes.main.TestSupport;
import inc.com.youbo.invocationsquotidiennes.main.activity.*;
import inc.com.youbo.invocationsquotidiennes.main.alarm.AlarmReceiver;
import inc.com.youbo.invocationsquotidiennes.main.service.DownloadAudioService;
import inc.com.youbo.invocationsquotidiennes.main.widget.DailyAppWidget;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static app.settings.SettingsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings hub, the rules of its screens, and storage. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsTest {
    /**
     * The Robolectric application that every helper and assertion below reads strings,
     * preferences, files and system services from.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Must run before any activity starts, because the activities opened below read the
        // preferences and database that this resets.
        returningUser(context);
    }

    /**
     * Resolves a string resource id to its text; the same text serves as a preference key and as
     * an expected title.
     */
    private String key(int keyRes) {
        return context.getString(keyRes);
    }

    /**
     * Pops the one screen that click pushed and checks that the hub title is back, so each loop
     * round starts from the hub; popBackStackImmediate runs the transaction at once instead of
     * waiting for the paused looper.
     */
    private void back(SettingsActivity settings) {
        settings.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(key(R.string.title_settings_activity), settings.getTitle().toString());
    }

    @Test
    public void hubOpensEachScreenAndItsSettingsAreStoredAndReadBack() throws Exception {
        SettingsActivity settings = openSettings();
        assertEquals(key(R.string.title_settings_activity), settings.getTitle().toString());
        assertEquals("3.9.8", pref(settings, R.string.key_version_app).getSummary());
        // each screen's link, its title, one of its settings
        int[][] screens = {
                {R.string.key_pray_time_screen, R.string.drawer_item_prayer, R.string.key_choose_town},
                {R.string.key_notifications_screen, R.string.layout_pref_daily_notifs, R.string.key_daily_show_detailed},
                {R.string.key_quran_pref, R.string.drawer_item_quran, R.string.key_font_quran},
                {R.string.key_supplication_pref, R.string.drawer_item_rentavia, R.string.key_supplication_size_int},
                {R.string.key_audio_pref, R.string.category_audio, R.string.key_use_cache_checkbox},
                {R.string.key_hijri_pref, R.string.layout_pref_hijri, R.string.key_hijri_correction},
                {R.string.key_notifs_pref, R.string.category_notifications, R.string.key_notification_other_caliber}};
        // Each row holds the hub link's key, the title the opened screen must show, and one of its
        // settings to change; the setting's type decides how it is changed.
        for (int[] screen : screens) {
            click(settings, screen[0]);
            assertEquals(key(screen[1]), settings.getTitle().toString());
            Preference setting = pref(settings, screen[2]);
            // Switches and checkboxes are toggled once, lists get the value "2" and must then show
            // that value's entry as their summary, and seek bars are pushed to their maximum.
            if (setting instanceof TwoStatePreference) {
                setting.performClick();
            } else if (setting instanceof ListPreference) {
                choose(settings, screen[2], "2");
                assertEquals(((ListPreference) setting).getEntries()[((ListPreference) setting).findIndexOfValue("2")],
                        setting.getSummary());
            } else if (setting instanceof SeekBarPreference) {
                ((SeekBarPreference) setting).setValue(((SeekBarPreference) setting).getMax());
            }
            // The seek bar branch changes state without going through click() or choose(), so the
            // looper is idled here before the checks.
            ShadowLooper.idleMainLooper();
            // Per-screen rules: with no town chosen the calculation method stays disabled, and on
            // the notifications screen the vibration and LED colour rows are hidden.
            if (screen[0] == R.string.key_pray_time_screen) {
                assertFalse("no town yet", pref(settings, R.string.key_calc_method).isEnabled());
            } else if (screen[0] == R.string.key_notifs_pref) {
                assertFalse("the system's", pref(settings, R.string.key_notification_vibration).isVisible());
                assertFalse(pref(settings, R.string.key_notification_led_color).isVisible());
            }
            back(settings);
        }
        // The values are read back from shared preferences rather than from the widgets, which
        // proves each change was stored. List values come back as strings that parse to 2. The
        // seek bar's maximum must equal the last index of text_sizes_values_keys. The use-cache
        // box reads false after one toggle, so it started checked.
        assertEquals(2, Integer.parseInt(prefs().getString(key(R.string.key_font_quran), null)));
        assertEquals(context.getResources().getIntArray(R.array.text_sizes_values_keys).length - 1,
                prefs().getInt(key(R.string.key_supplication_size_int), 0));
        assertFalse(prefs().getBoolean(key(R.string.key_use_cache_checkbox), true));
        assertEquals(2, Integer.parseInt(prefs().getString(key(R.string.key_hijri_correction), null)));

        // the reminder without a supplication in it opens its category on the home screen
        new AlarmReceiver().scheduleDailyPrayer(context, SupplicationCategory.MORNING, false);
        // The first scheduled alarm, id 1, is delivered to its receiver, and the job that receive
        // returns is run, which posts the morning reminder under id 5000.
        runSchedulerJob(receive(context, shadowOf(alarm(context, 1).operation).getSavedIntent()));
        Notification shown = notification(context, 5000);
        assertEquals(key(R.string.notification_morning_text), shown.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the reminder must open MainActivity with the category as a serializable extra.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(SupplicationCategory.MORNING, opens.getSerializableExtra("SUPPLICATION_NOTIF_NAME"));
    }

    /**
     * Counts which of the three event alarms exist. They are looked up under the ids event minus
     * 5555: event 1 gives -5554, then -5553 and -5552. Only a count above zero matters to the
     * test.
     */
    private int eventAlarms() {
        int count = 0;
        for (int event = 1; event <= 3; event++) {
            if (alarm(context, event - 5555) != null) count++;
        }
        return count;
    }

    @Test
    public void hijriCorrectionRearmsTheEventRemindersOnlyWhileTheyAreOn() {
        SettingsActivity settings = openSettings();
        click(settings, R.string.key_hijri_pref);
        // Changing the correction while event reminders are on reschedules them, so at least one
        // event alarm exists afterwards.
        choose(settings, R.string.key_hijri_correction, "1");
        assertTrue(eventAlarms() > 0);
        // Turning the events checkbox off must cancel all three.
        click(settings, R.string.key_notification_events_checkbox);
        assertEquals(0, eventAlarms());
        // A correction change while the reminders are off must not bring them back; turning them
        // on again re-arms them.
        choose(settings, R.string.key_hijri_correction, "-1");
        assertEquals(0, eventAlarms());
        click(settings, R.string.key_notification_events_checkbox);
        assertTrue(eventAlarms() > 0);
    }

    @Test
    public void widgetSettingsRedrawTheDailyWidget() {
        SettingsActivity settings = openSettings();
        click(settings, R.string.key_supplication_pref);
        // Three widget settings on the supplication screen: the translation checkbox, the widget
        // text size set directly on its seek bar, and the widget language.
        Runnable[] changes = {
                () -> click(settings, R.string.key_language_transl_checkbox),
                () -> ((SeekBarPreference) pref(settings, R.string.key_widget_text_size_int)).setValue(4),
                () -> choose(settings, R.string.key_widget_language, "en")};
        for (Runnable change : changes) {
            // Broadcasts are cleared first, so get(0) is the one caused by this change; if the
            // change sent none, get(0) throws and the test fails.
            shadowOf(context).clearBroadcastIntents();
            change.run();
            Intent update = shadowOf(context).getBroadcastIntents().get(0);
            assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
            assertEquals(DailyAppWidget.class.getName(), update.getComponent().getClassName());
        }
    }

    @Test
    public void autoCalculationFollowsTheTownsCountryAndLocksTheMethods() {
        // Seeds a chosen town before the activity opens: coordinates joined by
        // PrayerUtils.joinDoubles, a country code and a display name, committed synchronously so
        // the screen reads them when it is created.
        prefs().edit().putString(key(R.string.key_choose_town), PrayerUtils.joinDoubles(48.85, 2.35))
                .putString(key(R.string.key_chosen_country_code), "FR")
                .putString(key(R.string.key_chosen_town_default_name), "Paris, France").commit();
        SettingsActivity settings = openSettings();
        click(settings, R.string.key_pray_time_screen);
        assertEquals("Paris, France", pref(settings, R.string.key_choose_town).getSummary());
        TwoStatePreference auto = pref(settings, R.string.key_prayer_calc_auto);
        // A country with settings of its own makes the automatic switch available.
        assertTrue(auto.isEnabled());

        // Turning automatic on writes that country's method and adjustments, shows the adjustments
        // as the summary, and locks the method, juristic and adjustment rows.
        click(settings, R.string.key_prayer_calc_auto);
        assertEquals("8", prefs().getString(key(R.string.key_calc_method), null));
        assertEquals("-5, 0, 5, 0, 5, 5", pref(settings, R.string.key_manual_change_prayer).getSummary().toString());
        for (int locked : new int[]{R.string.key_calc_method, R.string.key_juristic_method, R.string.key_manual_change_prayer}) {
            assertFalse(pref(settings, locked).isEnabled());
        }
        click(settings, R.string.key_prayer_calc_auto);
        assertTrue(pref(settings, R.string.key_calc_method).isEnabled());

        // a country without settings of its own: the defaults, and no automatic choice
        click(settings, R.string.key_prayer_calc_auto);
        // Automatic is turned on again first, then the stored country code changes underneath it.
        // No looper idle follows, so the assertions need the screen to uncheck and disable the
        // switch and to reset the method and adjustments during commit itself.
        prefs().edit().putString(key(R.string.key_chosen_country_code), "ZZ").commit();
        assertFalse(auto.isChecked() || auto.isEnabled());
        assertEquals("0", prefs().getString(key(R.string.key_calc_method), null));
        assertEquals(key(R.string.manual_adjs_default_value), prefs().getString(key(R.string.key_manual_change_prayer), null));
    }

    /**
     * Creates the parent folders and writes three bytes, so the file exists with a non-zero
     * length, and returns it.
     */
    private static File file(File dir, String name) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), new byte[]{1, 2, 3}).toFile();
    }

    /** Taps the setting, confirms its dialog and waits for the toast of its task. */
    private void confirm(SettingsActivity settings, int keyRes, int messageRes, int doneRes) throws Exception {
        click(settings, keyRes);
        assertEquals(key(messageRes), message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Waits until the latest toast is this task's success message, since the task does not
        // finish within the button press.
        waitFor(() -> key(doneRes).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void clearingTheCacheAndTheDownloadsEmptiesEachItsOwnFolder() throws Exception {
        // One file each in the audio cache, the downloads folder and a reciter's audio folder.
        // Clearing the cache must remove only the cached file and keep the cache folder itself.
        File cache = FileUtils.getAudioCacheDir(context);
        File cached = file(cache, "reciter/001.mp3");
        File downloaded = file(new File(FileUtils.getAudioDir(context)), "morning_1.mp3");
        File quran = file(new File(FileUtils.getAudioPath(context, "reciter")), "002.mp3");
        SettingsActivity settings = openSettings();
        click(settings, R.string.key_audio_pref);
        confirm(settings, R.string.key_clear_cache, R.string.clear_cache_sure_message, R.string.clear_cache_success);
        assertFalse(cached.exists());
        assertTrue(cache.exists() && downloaded.exists());
        confirm(settings, R.string.key_clear_download, R.string.clear_download_sure_message, R.string.clear_download_success);
        // Clearing downloads removes both the downloaded supplication and the reciter's file.
        assertFalse(downloaded.exists() || quran.exists());
    }

    /**
     * Builds the service with the given intent and starts it, then polls every 20 ms until it
     * stops itself, failing after 90 seconds; destroy runs its teardown before the instance is
     * returned.
     */
    private DownloadAudioService download(Intent started) throws Exception {
        ServiceController<DownloadAudioService> service = Robolectric.buildService(DownloadAudioService.class, started).create().startCommand(0, 1);
        for (long end = System.currentTimeMillis() + 90_000; !shadowOf(service.get()).isStoppedBySelf(); Thread.sleep(20)) {
            assertTrue("download did not finish", System.currentTimeMillis() < end);
        }
        return service.destroy().get();
    }

    @Test
    public void downloadAllFetchesEverySupplicationAudioFromTheServerWhenOnlineWithRoom() throws Exception {
        // The service downloads from this local content server.
        TestSupport.startServer(context);
        SettingsActivity settings = openSettings();
        click(settings, R.string.key_audio_pref);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the tap must show the no-connection toast and start no service;
        // the saved network info is put back afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(settings, R.string.key_download_all_files);
        assertEquals(key(R.string.error_message_no_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(context).getNextStartedService());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        click(settings, R.string.key_download_all_files);
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(DownloadAudioService.class.getName(), started.getComponent().getClassName());

        // The expected names are every non-empty audio name of every selectable category's items,
        // read from the string array that each item's page points to. LinkedHashSet drops
        // duplicates and keeps insertion order, so the first name is always the same one.
        Set<String> expected = new LinkedHashSet<>();
        for (SupplicationCategory category : SupplicationCategory.getSelectableCategories()) {
            for (AyaLocation item : category.getItems()) {
                for (String name : context.getResources().getStringArray(item.getPage())) {
                    if (!TextUtils.isEmpty(name)) expected.add(name);
                }
            }
        }
        // The first run has no free space: notification 85488 must report no memory, and not even
        // the first file may be written.
        download(started);
        assertEquals(key(R.string.service_notification_no_memory), notification(context, 85488).extras.getString(Notification.EXTRA_TEXT));
        assertFalse(new File(FileUtils.getAudioDir(context), expected.iterator().next()).exists());

        // After giveFreeSpace, the same intent runs in a new service, and every expected file must
        // match the size of its copy under stubs/server-data.
        TestSupport.giveFreeSpace(context);
        download(started);
        for (String name : expected) {
            long size = new File(FileUtils.getAudioDir(context), name).length();
            assertTrue(name, size > 0);
            assertEquals(name, new File("stubs/server-data", name).length(), size);
        }
        assertEquals(key(R.string.service_download_success), notification(context, 85488).extras.getString(Notification.EXTRA_TEXT));
    }
}
