/*
 * Drives the settings screen under Robolectric with a paused main looper to check that a chosen
 * theme, night mode or interface language is stored in the shared preferences and ends in a
 * restart of MainActivity. Each test opens settings and works a chooser activity started from the
 * recorded intent. It feeds the chooser's result back by hand, then starts MainActivity from the
 * restart intent to inspect the applied look. The helpers restarted, pickTheme, languages and pick
 * carry that chain. setUp and tearDown clear the AppCompat and LocaleManager statics and put back
 * the default Locale and night mode, so no test inherits another's appearance.
 */
package app.settings;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.util.*;

import app.lang.LocaleResolver;
import app.util.LocaleManager;

import inc.com.youbo.invocationsquotidiennes.main.activity.*;
import inc.com.youbo.invocationsquotidiennes.main.widget.*;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static app.settings.SettingsTestSupport.*;
import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Theme, night mode and app language: saved, then the app restarts on them. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppearanceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test changes the default, so tearDown
     * can restore it.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        returningUser(context);
        // Also cleared before each test, since a night mode change here would otherwise recreate
        // activities left by earlier tests.
        forgetStatic(AppCompatDelegate.class, "sActivityDelegates");
    }

    /**
     * The next tests must not inherit the language, the default Locale or the night mode (AppCompat keeps
     * all activities' delegates in a static set; a night mode change recreates them all).
     */
    @After
    public void tearDown() throws Exception {
        forgetStatic(LocaleManager.class, "instance");
        Locale.setDefault(locale);
        forgetStatic(AppCompatDelegate.class, "sActivityDelegates");
        // FOLLOW_SYSTEM is put back because the night mode test makes MODE_NIGHT_YES the
        // process-wide default.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** Settings restarted MainActivity as a theme change and asked both kinds of widget to redraw. */
    private MainActivity restarted(SettingsActivity settings) {
        // Settings must finish itself. The restart is the next activity it started, flagged to
        // clear the stack down to MainActivity in a new task.
        assertTrue(settings.isFinishing());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertTrue(restart.getBooleanExtra("THEME_CHANGE", false));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
        List<String> redrawn = new ArrayList<>();
        // Collects the class names of all APPWIDGET_UPDATE broadcasts sent so far; containsAll
        // lets other broadcasts and repeats pass.
        for (Intent broadcast : shadowOf(context).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(broadcast.getAction())) redrawn.add(broadcast.getComponent().getClassName());
        }
        assertTrue(redrawn.containsAll(List.of(DailyAppWidget.class.getName(), PrayerAppWidget.class.getName())));
        // launch_count is read before MainActivity starts and compared after, so a THEME_CHANGE
        // start must not count as a launch. That count is what moves the prompts checked in
        // CommentsTest.
        long launches = prefs().getLong("launch_count", 0);
        MainActivity main = start(MainActivity.class, restart);
        assertEquals("no reminder prompts on a theme restart", launches, prefs().getLong("launch_count", 0));
        return main;
    }

    /**
     * Opens the theme chooser from the intent settings started for a result and taps the grid cell
     * at the theme's ordinal. It then hands the chooser's result code and intent back to settings.
     * Idling the main looper lets settings act on that result before the caller checks it.
     */
    private void pickTheme(SettingsActivity settings, AppThemeOption theme) {
        click(settings, R.string.key_themes_screen);
        IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        // Cleared so that getNextStartedActivity in restarted finds the restart and not this
        // chooser request.
        shadowOf(settings).clearNextStartedActivities();
        ThemeChooserActivity chooser = start(ThemeChooserActivity.class, request.intent);
        GridView grid = chooser.findViewById(R.id.themes_grid);
        // One cell per AppThemeOption, so the enum ordinal doubles as the grid position.
        assertEquals(AppThemeOption.values().length, grid.getAdapter().getCount());
        grid.performItemClick(null, theme.ordinal(), grid.getAdapter().getItemId(theme.ordinal()));
        assertTrue(chooser.isFinishing());
        shadowOf(settings).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void chosenThemeIsSavedAndTheAppRestartsOnIt() {
        SettingsActivity settings = openSettings();
        // The first pick is the theme already in use, so only the second pick can save and
        // restart.
        pickTheme(settings, AppThemeOption.THEME_3);
        assertFalse("the theme in use changes nothing", settings.isFinishing());
        pickTheme(settings, AppThemeOption.THEME_6);
        assertEquals(context.getString(R.string.value_theme_6), prefs().getString(context.getString(R.string.key_themes_screen), null));
        TypedValue primary = new TypedValue();
        // colorPrimary is resolved through the restarted activity's own theme, so the new theme
        // must be applied when that activity is created, not only stored.
        restarted(settings).getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
        assertEquals(ContextCompat.getColor(context, R.color.primaryColorB), primary.data);
    }

    @Test
    public void nightModeChoiceIsSavedAppliedAndRestartsTheApp() {
        SettingsActivity settings = openSettings();
        // The list value "2" must map to MODE_NIGHT_YES, and the default mode changes at once,
        // before any restart.
        choose(settings, R.string.key_night_mode_global, "2");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        MainActivity main = restarted(settings);
        // Masking uiMode with UI_MODE_NIGHT_MASK keeps only the night bits, which the restarted
        // activity's configuration must carry.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, main.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    /** Opens the chooser from settings; returns its laid out list. */
    private RecyclerView languages(SettingsActivity settings) {
        click(settings, R.string.key_language_interface);
        AppLanguageChooserActivity chooser = start(AppLanguageChooserActivity.class, shadowOf(settings).getNextStartedActivity());
        RecyclerView list = chooser.findViewById(R.id.recycler_view);
        // Measured and laid out by hand at 480 by 2400 pixels, because nothing lays the list out
        // in this test. The height leaves room for the four rows read, so the child index equals
        // the row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2400);
        return list;
    }

    /**
     * Reads the text view with the given id from every laid-out child, in on-screen order.
     */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) texts.add(text(list.getChildAt(i), id));
        return texts;
    }

    /** Taps the row; returns MainActivity as the chooser restarts it. */
    private MainActivity pick(RecyclerView list, int row) {
        list.getChildAt(row).performClick();
        // The row's context is the chooser activity, which lets the helper reach it without having
        // it passed in.
        AppLanguageChooserActivity chooser = (AppLanguageChooserActivity) list.getContext();
        assertTrue(chooser.isFinishing());
        Intent restart = shadowOf(chooser).getNextStartedActivity();
        assertTrue(restart.getBooleanExtra("THEME_CHANGE", false));
        return start(MainActivity.class, restart);
    }

    private static String title(MainActivity main) {
        return main.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void languageIsNamedInItsOwnTongueSavedAndTheAppRestartsInIt() {
        SettingsActivity settings = openSettings();
        assertEquals(context.getString(R.string.device_language), pref(settings, R.string.key_language_interface).getSummary());
        RecyclerView list = languages(settings);
        // Each language is named in its own tongue, while the secondary line follows the current
        // language; English appears twice, for the device row and for the English row.
        assertEquals(List.of(context.getString(R.string.device_language), "Français", "English", "العربية"), texts(list, R.id.primary_text));
        assertEquals(List.of("English", "French", "English", "Arabic"), texts(list, R.id.secondary_text));
        // Row 1, French, gives the French app title and stores the code "fr".
        assertEquals("Invocations", title(pick(list, 1)));
        assertEquals("fr", prefs().getString(context.getString(R.string.key_language_interface), null));

        settings = openSettings();
        assertEquals("Français", pref(settings, R.string.key_language_interface).getSummary());
        list = languages(settings);
        // After the restart in French the secondary names are French, which shows the stored
        // language took effect.
        assertEquals(List.of("Anglais", "Français", "Anglais", "Arabe"), texts(list, R.id.secondary_text));
        // Row 0 returns to the device language, stored as "system"; under the default English
        // qualifiers the title is the English one.
        assertEquals("Supplications", title(pick(list, 0)));
        assertEquals("system", prefs().getString(context.getString(R.string.key_language_interface), null));
        // Switching the device qualifiers to French shows that "system" follows the device, giving
        // the French title again.
        RuntimeEnvironment.setQualifiers("fr-rFR");
        assertEquals("Invocations", title(main()));
    }

    @Test
    public void languageCodesBecomeLocales() {
        // Both the underscore and the hyphen are accepted between language and country.
        assertEquals(new Locale("fr"), LocaleResolver.toLocale("fr"));
        assertEquals(new Locale("pt", "BR"), LocaleResolver.toLocale("pt_BR"));
        assertEquals(new Locale("pt", "BR"), LocaleResolver.toLocale("pt-BR"));
    }
}
