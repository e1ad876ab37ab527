/*
 * Robolectric tests of the first-start wizard, InitActivity, with the main looper paused so that
 * posted work runs only when a test idles it. Each test first commits preferences that mark the
 * database seeding and migration as done, then drives the wizard with clicks and checks both its
 * views and the preferences it writes. One test follows MainActivity opening the wizard, walks its
 * four pages and checks the saved choices, and confirms the wizard does not open again. Another
 * covers back, recreation and closing, and the last checks that a theme restart starts nothing.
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
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

import inc.com.youbo.invocationsquotidiennes.pro.R;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class InitActivityTest {

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles so that handlers posted by the click run before the test checks the page.
        ShadowLooper.idleMainLooper();
    }

    private static SharedPreferences seeded(android.content.Context context) {
        // Unlike TestSupport.returningUserPrefs, this leaves SHOULD_SHOW_INIT_DIALOG unset, so
        // MainActivity still opens the wizard.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The database seeding of a first start is not this job's.
        prefs.edit().putBoolean("INIT_RENTAVIA", false).putBoolean("INIT_NOTES", false).putInt("OLD_DB_VERSION", 2)
                .putBoolean("PREF_QURAN_DOWNLOADED", true).commit();
        return prefs;
    }

    @Test
    public void firstLaunchOpensTheWizardWhichSavesTheChoicesAndDoesNotOpenAgain() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = seeded(context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getNextStartedActivity removes the intent it returns from the shadow's queue.
        Intent wizard = shadowOf(main).getNextStartedActivity();
        assertEquals(InitActivity.class.getName(), wizard.getComponent().getClassName());
        // Resolving the intent checks that the wizard is declared in the manifest.
        assertNotNull(context.getPackageManager().resolveActivity(wizard, 0));

        // The wizard is built with the same intent MainActivity sent.
        InitActivity init = Robolectric.buildActivity(InitActivity.class, wizard).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = init.findViewById(R.id.init_pager);
        TextView next = init.findViewById(R.id.init_next_btn);
        assertEquals(4, pager.getAdapter().getCount());

        // 1: the supplication translation language
        String[] keys = context.getResources().getStringArray(R.array.languages_rentavia_keys);
        ListView languages = init.findViewById(R.id.list_translations);
        // Chooses position 1. The end of the test expects keys[1] to be saved, so the rows follow
        // the order of languages_rentavia_keys.
        languages.performItemClick(null, 1, 1);
        // Freshly built rows show the mark from the adapter's state: on for row 1 and off for row
        // 0.
        assertEquals(View.VISIBLE, languages.getAdapter().getView(1, null, languages).findViewById(R.id.image_selected).getVisibility());
        assertEquals(View.INVISIBLE, languages.getAdapter().getView(0, null, languages).findViewById(R.id.image_selected).getVisibility());
        tap(init, R.id.init_next_btn);
        assertEquals(1, pager.getCurrentItem());

        // 2: transliteration off, for the supplications and the Quran
        CheckBox transliteration = init.findViewById(R.id.activate_transliteration);
        // Transliteration starts checked.
        assertTrue(transliteration.isChecked());
        // Unchecking it hides the transliteration example on the same page.
        transliteration.performClick();
        assertEquals(View.GONE, init.findViewById(R.id.text_transliteration).getVisibility());
        tap(init, R.id.init_next_btn);
        assertEquals(2, pager.getCurrentItem());

        // 3: fonts and sizes; the example shows the chosen translation
        TextView translation = init.findViewById(R.id.supp_translation_example);
        assertEquals(View.VISIBLE, translation.getVisibility());
        // The expected text is morning_rentavia_20 resolved under the chosen language keys[1], so
        // the example follows the wizard's choice and not the device locale.
        Configuration french = new Configuration(context.getResources().getConfiguration());
        french.setLocale(new Locale(keys[1]));
        assertEquals(context.createConfigurationContext(french).getString(R.string.morning_rentavia_20),
                translation.getText().toString());
        // The transliteration choice from page 2 carries over to this page's example.
        assertEquals(View.GONE, init.findViewById(R.id.supp_transliteration_example).getVisibility());
        Spinner fonts = init.findViewById(R.id.list_fonts_rentavia);
        // Font position 2 is saved later as the string "2".
        fonts.setSelection(2);
        ((SeekBar) init.findViewById(R.id.seekbar_rentavia)).setProgress(1);
        // Idles so that the spinner's selection listener, posted on the looper, runs before the
        // page is left.
        ShadowLooper.idleMainLooper();
        tap(init, R.id.init_next_btn);
        assertEquals(3, pager.getCurrentItem());

        // 4: no town yet; the settings button opens the prayer settings, a town comes back
        assertEquals(View.GONE, init.findViewById(R.id.init_prayer_times).getVisibility());
        // With no town chosen, the button reads as "ignore" rather than "OK".
        assertEquals(context.getString(R.string.dialog_preference_ignore), next.getText().toString());
        tap(init, R.id.params);
        ShadowActivity.IntentForResult settings = shadowOf(init).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // The request code 2017 and the FRAGMENT_KEY extra are what the wizard sends to open the
        // prayer-time settings.
        assertEquals(2017, settings.requestCode);
        assertEquals(context.getString(R.string.key_pray_time_screen), settings.intent.getStringExtra("FRAGMENT_KEY"));
        // Stands in for the settings screen by writing a town before the result returns.
        prefs.edit().putString(context.getString(R.string.key_chosen_town_default_name), "Paris")
                .putString(context.getString(R.string.key_choose_town), "48.85SEP2.35").commit();
        // Even a cancelled result makes the wizard reread the town from the preferences.
        shadowOf(init).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, init.findViewById(R.id.init_prayer_times).getVisibility());
        assertEquals("Paris", ((TextView) init.findViewById(R.id.location_text)).getText().toString());
        // Only the shape of the time is checked: a digit, a colon and two digits somewhere in the
        // fajr text.
        assertTrue(((TextView) init.findViewById(R.id.fajr_prayer_time)).getText().toString().matches(".*\\d:\\d\\d.*"));
        assertEquals(context.getString(R.string.dialog_preference_ok), next.getText().toString());
        tap(init, R.id.init_next_btn);

        // Next on the last page finishes the wizard and saves the choices checked below.
        assertTrue(init.isFinishing());
        assertEquals(keys[1], prefs.getString(context.getString(R.string.key_language_rentavia), null));
        // The single checkbox on page 2 has turned off translation for both the supplications and
        // the Quran.
        assertFalse(prefs.getBoolean(context.getString(R.string.key_language_transl_checkbox), true));
        assertFalse(prefs.getBoolean(context.getString(R.string.key_quran_language_transl_checkbox), true));
        assertEquals("2", prefs.getString(context.getString(R.string.key_supplication_font), null));
        assertEquals(1, prefs.getInt(context.getString(R.string.key_supplication_size_int), 0));
        assertFalse(prefs.getBoolean("SHOULD_SHOW_INIT_DIALOG", true));

        // Empties the started-activity queue; the wizard must not open again below.
        shadowOf(init).clearNextStartedActivities();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // SHOULD_SHOW_INIT_DIALOG is now false, so a new MainActivity starts nothing.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void backStepsBackAPageAndCloseEndsTheWizard() {
        SharedPreferences prefs = seeded(RuntimeEnvironment.getApplication());
        // The wizard is built directly, with SHOULD_NOT_DOWNLOAD set to true.
        ActivityController<InitActivity> controller = Robolectric.buildActivity(InitActivity.class,
                new Intent().putExtra("SHOULD_NOT_DOWNLOAD", true)).setup();
        InitActivity init = controller.get();
        ShadowLooper.idleMainLooper();
        // Back on the first page neither moves nor finishes.
        init.onBackPressed();
        assertFalse(init.isFinishing());
        tap(init, R.id.init_next_btn);
        // Two taps leave the wizard on page 2.
        tap(init, R.id.init_next_btn);
        // A recreated wizard stays on its page.
        controller.recreate();
        // After recreate, the controller holds the new instance; the old reference must not be
        // used.
        init = controller.get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = init.findViewById(R.id.init_pager);
        assertEquals(2, pager.getCurrentItem());
        // Back steps one page back instead of finishing.
        init.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
        assertFalse(init.isFinishing());
        // Swiped to a page, Next goes on from the page shown.
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        tap(init, R.id.init_next_btn);
        assertEquals(3, pager.getCurrentItem());
        // The close (X) shows as the action bar's navigation button, and a tap ends the wizard.
        Toolbar bar = init.findViewById(androidx.appcompat.R.id.action_bar);
        assertNotNull(bar.getNavigationIcon());
        // Clicks every ImageButton in the toolbar, which holds only the navigation button here.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
        assertTrue(init.isFinishing());
        // Closing also marks the wizard as done, just as finishing the last page does.
        assertFalse(prefs.getBoolean("SHOULD_SHOW_INIT_DIALOG", true));
    }

    @Test
    public void aThemeRestartOpensNeitherTheWizardNorTheReminders() {
        SharedPreferences prefs = seeded(RuntimeEnvironment.getApplication());
        // THEME_CHANGE makes MainActivity skip the wizard and the prompts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("THEME_CHANGE", true)).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
        // launch_count was never written, so the start was not counted.
        assertEquals(0, prefs.getLong("launch_count", 0));
    }
}
