/*
 * Robolectric tests of MainActivity for a returning user, whose preferences are committed before
 * each test so the wizard and the seeding stay off. The tests cover navigation by drawer rows and
 * by start extras, drawer badges, themes, recreation, and the rate and battery-optimisation
 * prompts that a start may show. The main looper is paused, so the helpers idle it before reading
 * the fragment in content_frame. Dialogs are read through ShadowDialog's latest dialog, which the
 * tests reset between launches so that an earlier dialog is not mistaken for a new one.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.chrono.IslamicChronology;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import app.rentavia.ui.CalendarFragment;
import app.rentavia.ui.CommentsFragment;
import app.rentavia.ui.ListFragment;
import app.rentavia.ui.NotesFragment;
import app.rentavia.ui.PrayerFragment;
import app.rentavia.ui.ProgressFragment;
import app.rentavia.ui.QuranFragment;
import app.rentavia.ui.RentaviaFragment;
import app.rentavia.ui.RentaviaFragment3;
import app.rentavia.ui.RentaviaPagerFragment;
import app.settings.AppThemeOption;
import app.settings.SupplicationCategory;
import inc.com.youbo.invocationsquotidiennes.main.TestSupport;
import inc.com.youbo.invocationsquotidiennes.main.view.ThemedArrowDrawable;
import app.rentavia.ui.TasbihFragment;
import inc.com.youbo.invocationsquotidiennes.pro.R;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainActivityTest {

    private SharedPreferences prefs;

    @Before
    public void returningUser() {
        // Runs before every test; each test gets a fresh application and so fresh preferences.
        prefs = TestSupport.returningUserPrefs(RuntimeEnvironment.getApplication());
    }

    static Fragment shown(Activity activity) {
        // Idles first so that pending fragment transactions are committed before the lookup.
        ShadowLooper.idleMainLooper();
        return ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
    }

    private static void tapDrawerRow(MainActivity activity, int row) {
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        ListView list = activity.findViewById(R.id.left_drawer);
        // Opens without animation, so the list is ready once the looper idles.
        drawerLayout.openDrawer(list, false);
        ShadowLooper.idleMainLooper();
        list.performItemClick(null, row, row);
        // The row waits for the drawer to close; the close animation ends at once here.
        drawerLayout.closeDrawer(list, false);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void launchShowsHomeGridAndEachDrawerRowOpensItsScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment home = shown(activity);
        assertTrue(home instanceof RentaviaFragment3);
        GridView grid = home.getView().findViewById(R.id.categories_rentavia_grid);
        assertTrue(grid.getAdapter().getCount() > 0);
        // The daily update and alarm jobs are scheduled at the start.
        java.util.List<Integer> jobs = new java.util.ArrayList<>();
        // Collects the ids of every pending job so that the check below does not depend on order.
        for (JobInfo job : activity.getSystemService(JobScheduler.class).getAllPendingJobs()) jobs.add(job.getId());
        assertTrue(jobs.contains(12) && jobs.contains(15));

        ListView list = activity.findViewById(R.id.left_drawer);
        String[] titles = activity.getResources().getStringArray(R.array.drawer_list_items);
        // No Play services here: the rate row (14) is dropped.
        assertEquals(titles.length - 1, list.getAdapter().getCount());
        // Rows 0 to 13 come before the dropped row, so their titles line up with the string array
        // index for index.
        for (int i = 0; i < 14; i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.title_item_drawer);
            assertEquals(titles[i], title.getText().toString());
        }

        // Each pair gives a drawer row and the fragment or activity it must open; row 0 comes last
        // and brings the home grid back.
        Object[][] rows = {{1, ListFragment.class}, {2, QuranFragment.class}, {3, NamesActivity.class},
                {4, PrayerFragment.class}, {5, QiblaActivity.class}, {6, TasbihFragment.class},
                {7, CalendarFragment.class}, {8, ProgressFragment.class}, {9, NotesFragment.class},
                {10, SettingsActivity.class}, {11, HelpActivity.class}, {12, CommentsFragment.class},
                {0, RentaviaFragment3.class}};
        for (Object[] row : rows) {
            tapDrawerRow(activity, (Integer) row[0]);
            Class<?> target = (Class<?>) row[1];
            // A fragment row is checked in content_frame, an activity row by the intent it
            // started.
            if (Fragment.class.isAssignableFrom(target)) {
                assertEquals("row " + row[0], target, shown(activity).getClass());
            } else {
                // Each activity row must have started exactly one intent, which this call removes
                // from the queue.
                Intent started = shadowOf(activity).getNextStartedActivity();
                assertEquals("row " + row[0], target.getName(), started.getComponent().getClassName());
                // Resolving the intent checks that the activity is declared in the manifest.
                assertNotNull("row " + row[0], activity.getPackageManager().resolveActivity(started, 0));
            }
        }
        tapDrawerRow(activity, 13);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps an ACTION_SEND intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The share row started only the chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Ads stay off: the layout without the ad view.
        assertNull(activity.findViewById(R.id.adView));
        // Back at home leaves the app.
        activity.onBackPressed();
        // Back from the home screen finishes the activity instead of changing the fragment.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachStartExtraOpensItsScreenOverHomeAndBackReturnsHome() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // A notification is posted under id 12821 beforehand; the last check expects the starts to
        // have removed it.
        notifications.notify(12821, new Notification());
        // Each row gives the extra's name and value, the expected fragment, the drawer row that
        // must be checked, and an optional SUPPLICATION_NOTIF_INDEX.
        Object[][] extras = {{"FAV_SUPPLICATION_NOTIF_NAME", true, ListFragment.class, 1},
                {"SUPPLICATION_NOTIF_NAME", SupplicationCategory.PRAISING, RentaviaFragment.class, 0},
                {"SUPPLICATION_NOTIF_NAME", SupplicationCategory.PRAISING, RentaviaPagerFragment.class, 0, -1},
                {"NOTE_NOTIF_ID", 205, NotesFragment.class, 9},
                {"QURAN_FROM_NOTIFICATION", 205, QuranFragment.class, 2},
                {"PRAYER_FROM_NOTIF", 190, PrayerFragment.class, 4},
                {"EVENT_FROM_NOTIFICATION", -5554, CalendarFragment.class, 7},
                {"REWARDED_VID_FROM_NOTIFICATION", true, RentaviaFragment3.class, 0}};
        for (Object[] extra : extras) {
            Intent intent = new Intent(context, MainActivity.class)
                    .putExtra("SUPPLICATION_NOTIF_INDEX", extra.length > 4 ? (Integer) extra[4] : 1);
            // Picks the putExtra overload that matches the value's type, so the activity can read
            // the extra with the matching getter.
            if (extra[1] instanceof Boolean) intent.putExtra((String) extra[0], (Boolean) extra[1]);
            else if (extra[1] instanceof Integer) intent.putExtra((String) extra[0], (Integer) extra[1]);
            else intent.putExtra((String) extra[0], (SupplicationCategory) extra[1]);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            ListView list = activity.findViewById(R.id.left_drawer);
            assertEquals((String) extra[0], extra[2], shown(activity).getClass());
            assertEquals((String) extra[0], extra[3], list.getCheckedItemPosition());
            // The home row is not stepped back from, since back at home finishes the activity.
            if (extra[2] != RentaviaFragment3.class) {
                activity.onBackPressed();
                assertEquals((String) extra[0], RentaviaFragment3.class, shown(activity).getClass());
                // Coming back home also moves the drawer's check back to row 0.
                assertEquals(0, list.getCheckedItemPosition());
                assertTrue(!activity.isFinishing());
            }
        }
        assertEquals(0, shadowOf(notifications).size());
    }

    private static boolean badge(ListView list, int row) {
        // Builds a fresh row view, so the badge shown reflects the current state.
        View title = list.getAdapter().getView(row, null, list).findViewById(R.id.title_item_drawer);
        // A badged row's title shares its parent with two other views; a plain row has fewer.
        return ((ViewGroup) title.getParent()).getChildCount() == 3;
    }

    @Test
    public void drawerBadgesStayUntilTheirScreenIsOpened() {
        // Within five days of Ramadan 1448 the Quran row proposes the completion plan.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(1448, 8, 27, 12, 0, IslamicChronology.getInstance()).getMillis());
        // The finally block puts the system clock back even when an assertion fails, so later
        // tests are not affected.
        try {
            prefs.edit().putBoolean("SHOW_IPHONE_NOTIFICATION", false).commit();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            ListView list = activity.findViewById(R.id.left_drawer);
            // At this date, rows 2, 6 and 8 carry badges.
            assertTrue(badge(list, 2) && badge(list, 6) && badge(list, 8));
            assertFalse(badge(list, 0) || badge(list, 4) || badge(list, 9) || badge(list, 10));
            // While any badge shows, the drawer toggle uses ThemedArrowDrawable.
            assertTrue(activity.drawerToggle.getDrawerArrowDrawable() instanceof ThemedArrowDrawable);
            // Opening rows 6 and 8 clears their badges; row 2's badge ends through the preference
            // set below.
            tapDrawerRow(activity, 6);
            tapDrawerRow(activity, 8);
            prefs.edit().putBoolean("PREF_CAN_SHOW_PROPOSAL1448", false).commit();
            // Pausing and resuming makes the activity refresh the badges on the same list, which
            // is why the list reference found earlier is still valid.
            controller.pause().resume();
            assertFalse(badge(list, 2) || badge(list, 6) || badge(list, 8));
            assertFalse(activity.drawerToggle.getDrawerArrowDrawable() instanceof ThemedArrowDrawable);
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    @Test
    public void eachThemeGivesItsColoursAndTheDrawerIcons() {
        Context context = RuntimeEnvironment.getApplication();
        for (AppThemeOption theme : AppThemeOption.values()) {
            // The theme preference holds the theme's display name, read from its string resource.
            prefs.edit().putString(context.getString(R.string.key_themes_screen), context.getString(theme.getNameRes())).commit();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            TypedValue primary = new TypedValue();
            // With resolveRefs true, the data field holds the colour value itself rather than a
            // resource reference.
            activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
            assertEquals(theme.name(), context.getColor(theme.getPrimaryColorRes()), primary.data);
            ListView list = activity.findViewById(R.id.left_drawer);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                // Every row must have an icon under every theme.
                assertNotNull(theme.name() + " " + i, ((ImageView) row.findViewById(R.id.image_item_drawer)).getDrawable());
            }
        }
    }

    @Test
    public void recreatedActivityKeepsItsScreenAndRow() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        tapDrawerRow(controller.get(), 4);
        // Recreation must restore both the shown fragment and the checked drawer row.
        controller.recreate();
        MainActivity activity = controller.get();
        assertEquals(PrayerFragment.class, shown(activity).getClass());
        assertEquals(4, ((ListView) activity.findViewById(R.id.left_drawer)).getCheckedItemPosition());
        // Back from the restored screen returns home instead of finishing.
        activity.onBackPressed();
        assertEquals(RentaviaFragment3.class, shown(activity).getClass());
        assertFalse(activity.isFinishing());
    }

    private static AlertDialog launchAndGetDialog() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Returns the latest dialog since the last reset, possibly from an earlier launch, or null
        // if none was shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void ratePromptComesAfterFiveLaunchesAndEightDays() {
        Context context = RuntimeEnvironment.getApplication();
        // Marks the app as ignoring battery optimisations so that only the rate prompt can appear.
        shadowOf(context.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(context.getPackageName(), true);
        // One day in milliseconds: 86 400 000.
        long day = 24 * 3600 * 1000L;
        // Each launch adds one to the count. Launch 4 with 9 days gives no prompt, launch 5 with 7
        // days gives none, and launch 6 with 9 days shows the prompt.
        prefs.edit().putLong("launch_count", 3).putLong("date_firstlaunch", System.currentTimeMillis() - 9 * day).commit();
        assertNull(launchAndGetDialog());
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 7 * day).commit();
        assertNull(launchAndGetDialog());
        assertEquals(5, prefs.getLong("launch_count", 0));
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 9 * day).commit();
        AlertDialog rate = launchAndGetDialog();
        assertEquals(context.getString(R.string.alert_dialog_rate_message),
                ((TextView) rate.findViewById(android.R.id.message)).getText().toString());
        // "Later" starts the days again, "No" stops the prompt and the count.
        rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // "Later" sets the first-launch date to 0; with that date, the following launch shows no
        // prompt.
        assertEquals(0, prefs.getLong("date_firstlaunch", -1));
        // Resets so that getLatestDialog returns null unless the next launch shows a dialog.
        ShadowDialog.reset();
        assertNull(launchAndGetDialog());
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 9 * day).commit();
        launchAndGetDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // "No" sets dontshowagain, and from then on launches are no longer counted.
        assertTrue(prefs.getBoolean("dontshowagain", false));
        long count = prefs.getLong("launch_count", 0);
        ShadowDialog.reset();
        assertNull(launchAndGetDialog());
        assertEquals(count, prefs.getLong("launch_count", 0));
    }

    @Test
    public void batteryPromptLeadsToTheSettingsAndThenRearmsTheAlarms() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // Battery optimisation is not marked as ignored, so the start shows the battery prompt.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog battery = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.notification_may_not_work),
                ((TextView) battery.findViewById(android.R.id.message)).getText().toString());
        // The neutral button leads to a second dialog, whose positive button opens the system
        // settings.
        battery.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, settings.intent.getAction());
        // The settings screen is opened for result with request code 1254.
        assertEquals(1254, settings.requestCode);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // No alarm is scheduled before the settings result arrives.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // Even a cancelled result makes the activity set the alarms again.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        String done = context.getString(R.string.notifications_other_caliber_success);
        // The rearming finishes asynchronously, so the test waits for its toast.
        TestSupport.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(done, ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // "Don't remind" ends the prompt.
        ShadowDialog.reset();
        // The battery prompt is back on the next launch; its negative button stops further
        // prompts.
        launchAndGetDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.reset();
        assertNull(launchAndGetDialog());
    }

    @Test
    public void withoutRecentPrayerNotificationsTheBatteryPromptComesBack() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(context.getPackageName(), true);
        // Moves the system clock six days on before the activity starts.
        ShadowSystemClock.advanceBy(Duration.ofDays(6));
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String lastNotification = context.getString(R.string.key_date_last_prayer_notif);
        // With a town chosen and a prayer notification dated today, the stale
        // PREF_DATE_NOTIF_DIALOG alone does not bring the prompt.
        prefs.edit().putString("PREF_DATE_NOTIF_DIALOG", "2020-01-01")
                .putString(context.getString(R.string.key_choose_town), "48.85SEP2.35")
                .putString(lastNotification, today).commit();
        assertNull(launchAndGetDialog());
        // An old date for the last prayer notification brings the battery prompt back, even though
        // battery optimisation is ignored.
        prefs.edit().putString(lastNotification, "2020-01-01").commit();
        AlertDialog battery = launchAndGetDialog();
        assertEquals(context.getString(R.string.notification_may_not_work),
                ((TextView) battery.findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.reset();
        // With ASR_ACTIVATION set to the no-notification index, the old notification date no
        // longer brings the prompt.
        prefs.edit().putInt("ASR_ACTIVATION", context.getResources().getInteger(R.integer.no_notification_index)).commit();
        assertNull(launchAndGetDialog());
    }
}
