/*
 * Helpers shared by the settings and widget tests. returningUser resets state, openSettings
 * reaches the settings activity through the main drawer, and pref, click and choose act on
 * whichever preference fragment is in content_frame. Every helper that taps idles the paused main
 * looper, so the tap's effects have run by the time it returns.
 */
package app.settings;

import android.app.*;
import android.content.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.*;

import org.robolectric.shadows.*;

import app.util.LocaleManager;

import inc.com.youbo.invocationsquotidiennes.main.activity.*;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the settings tests share: a returning user, the settings screens, dialogs, notification intents. */
final class SettingsTestSupport {

    private SettingsTestSupport() {
    }

    /** A returning user, a fresh database; LocaleManager keeps the interface language of its first caller. */
    static void returningUser(Context context) throws Exception {
        // The singleton is cleared first, so this test's first caller sets the interface language
        // again.
        forgetStatic(LocaleManager.class, "instance");
        forgetDatabase();
        returningUserPrefs(context);
    }

    static MainActivity main() {
        return start(MainActivity.class, null);
    }

    /** Taps a drawer row; returns the activity it started, if any. */
    static Intent drawer(MainActivity main, int position) {
        clickDrawerItem(main, position);
        return shadowOf(main).getNextStartedActivity();
    }

    /** MainActivity, drawer item 10, then the SettingsActivity that it starts. */
    static SettingsActivity openSettings() {
        // Drawer row 10 must start the settings activity; the started intent is then used to build
        // it, so its extras reach the activity.
        Intent started = drawer(main(), 10);
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        return start(SettingsActivity.class, started);
    }

    @SuppressWarnings("unchecked")
    static <T extends Preference> T pref(SettingsActivity settings, int keyRes) {
        // Looks only in the fragment now shown in content_frame, so a key that belongs to another
        // screen fails assertNotNull with the key text as the message.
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
        // The index is read before the tap and used as the clicked list position; a value that is
        // not in the list gives -1.
        int index = list.findIndexOfValue(value);
        click(settings, keyRes);
        dialog().getListView().performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    /** The last intent of a notification's PendingIntent (a task stack has several). */
    static Intent opened(PendingIntent pending) {
        // An empty array of saved intents would throw ArrayIndexOutOfBoundsException here.
        Intent[] intents = shadowOf(pending).getSavedIntents();
        return intents[intents.length - 1];
    }
}
