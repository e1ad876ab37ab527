package app.settings;

import android.app.*;
import android.content.*;
import android.preference.PreferenceManager;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.*;

import org.robolectric.Robolectric;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;

import app.rentavia.ui.NotesTestSupport;
import app.util.LocaleManager;

import inc.com.youbo.invocationsquotidiennes.main.activity.*;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the settings tests share: a returning user, the settings screens, dialogs, alarms. */
final class SettingsTestSupport {

    private SettingsTestSupport() {
    }

    static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** A returning user as the first start leaves one (no seeding, no preference migration). */
    static void returningUser(Context context) throws Exception {
        forgetLocale();
        NotesTestSupport.forgetDatabase();
        NotesTestSupport.returningUser(context, false);
        prefs(context).edit().putInt("OLD_DB_VERSION", 2).commit();
    }

    /** LocaleManager keeps the interface language of its first caller in a static field. */
    static void forgetLocale() throws Exception {
        Field instance = LocaleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static MainActivity main() {
        return start(MainActivity.class, null);
    }

    /** Taps a drawer row; returns the activity it started, if any. */
    static Intent drawer(MainActivity main, int position) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivity();
    }

    /** MainActivity, drawer item 10, then the SettingsActivity that it starts. */
    static SettingsActivity openSettings() {
        Intent started = drawer(main(), 10);
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        return start(SettingsActivity.class, started);
    }

    @SuppressWarnings("unchecked")
    static <T extends Preference> T pref(SettingsActivity settings, int keyRes) {
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        Preference preference = screen.findPreference(settings.getString(keyRes));
        assertNotNull(settings.getString(keyRes), preference);
        return (T) preference;
    }

    /** Taps the preference of this key on the screen shown. */
    static void click(SettingsActivity settings, int keyRes) {
        pref(settings, keyRes).performClick();
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the list's dialog and picks the entry of this value, as a tap does. */
    static void choose(SettingsActivity settings, int keyRes, String value) {
        ListPreference list = pref(settings, keyRes);
        int index = list.findIndexOfValue(value);
        click(settings, keyRes);
        dialog().getListView().performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    /** The alarm whose broadcast carries this ID_NOTIF, or null. */
    static ScheduledAlarm alarm(Context context, int idNotif) {
        for (ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getIntExtra("ID_NOTIF", -1) == idNotif) {
                return alarm;
            }
        }
        return null;
    }

    /** The last intent of a notification's PendingIntent (a task stack has several). */
    static Intent opened(PendingIntent pending) {
        Intent[] intents = shadowOf(pending).getSavedIntents();
        return intents[intents.length - 1];
    }
}
