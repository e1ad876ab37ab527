/*
 * Checks that the first launch of MainActivity seeds every selectable supplication type, the two
 * built-in notes and the reminder alarms, and that a second launch leaves those rows alone. setUp
 * marks the Quran download as done so the launch only seeds. launchAndAwaitInit drives the
 * activity through its lifecycle and waits for its loading task. The test then reads rows through
 * the DAOs and raw queries, and reads scheduled alarms through the alarm manager's shadow.
 */
package inc.com.youbo.invocationsquotidiennes.main.roomdao;

import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static inc.com.youbo.invocationsquotidiennes.main.roomdao.DbTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPendingIntent;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import app.ayah.model.AyaLocation;
import app.ayah.model.AyaRange;
import app.database.entity.Note;
import app.database.entity.SupplicationEntry;
import app.settings.SupplicationCategory;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity2;

import static org.robolectric.Shadows.shadowOf;

/** The first start seeds the database once (MainActivity2.DatabaseInitTask). */
@RunWith(RobolectricTestRunner.class)
public class FirstStartSeedTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        forgetDatabase();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The Quran download is another job (and a slow one): a first start with it already done.
        prefs.edit().putBoolean("PREF_QURAN_DOWNLOADED", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        forgetDatabase();
    }

    /** Launches MainActivity and waits for the init task it starts, if any. */
    private void launchAndAwaitInit() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // loadTask is declared on MainActivity2, so it is read by reflection with access checks
        // turned off. The field is taken from the MainActivity instance the controller built.
        Field field = MainActivity2.class.getDeclaredField("loadTask");
        field.setAccessible(true);
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field.get(controller.get());
        // A null task means this launch had no init work. Otherwise get blocks for up to 60
        // seconds and throws if the task has not finished by then.
        if (task != null) task.get(60, TimeUnit.SECONDS);
        // Runs what the finished task posted to the main looper before any row is checked.
        ShadowLooper.idleMainLooper();
        // The activity is torn down so the second launch later in the test builds a new one.
        controller.pause().stop().destroy();
    }

    @Test
    public void firstStartSeedsTypesSupplicationsNotesAndAlarmsOnce() throws Exception {
        launchAndAwaitInit();
        AppDatabase db = AppDatabase.getInstance(app);
        Resources res = app.getResources();

        // items counts every item in every category, so the final COUNT(*) also proves there are
        // no extra supplication_type rows.
        int items = 0;
        for (SupplicationCategory category : SupplicationCategory.getSelectableCategories()) {
            for (int i = 0; i < category.getItems().length; i++) {
                int type = category.getItemId(i);
                AyaLocation item = category.getItems()[i];
                // One row is expected per string in the item's text array. For example, 10 strings
                // mean countByType returns 10, and the last row is fetched by id 9, that is texts
                // - 1.
                int texts = res.getStringArray(item.getAya()).length;
                items++;
                assertEquals("supplication_type " + type, 1,
                        queryInt(db, "SELECT default_supplication FROM supplication_type WHERE id = ?", type));
                assertEquals("rows of type " + type, texts,
                        (int) onWorker(() -> db.supplicationDao2().countByType(type)));
                // For a range item, both refNumber and number of the last row must equal the
                // end-number array at the same position, numbers[texts - 1].
                if (item instanceof AyaRange) {
                    int[] numbers = res.getIntArray(((AyaRange) item).getAyaEnd());
                    SupplicationEntry last = onWorker(() -> db.supplicationDao2().getByIdAndType(texts - 1, type));
                    assertEquals(numbers[texts - 1], last.refNumber);
                    assertEquals(numbers[texts - 1], last.number);
                }
            }
        }
        assertEquals(items, queryInt(db, "SELECT COUNT(*) FROM supplication_type"));

        Note first = onWorker(() -> db.noteDao().getNoteById(0));
        Note second = onWorker(() -> db.noteDao().getNoteById(1));
        assertEquals("notes_title_1", first.title);
        assertEquals("notes_content_2", second.content);
        assertEquals(1, second.builtIn);
        assertEquals(2, (int) onWorker(() -> db.noteDao().countNotes()));
        // The default true makes a missing preference fail the check, so both flags must have been
        // written as false.
        assertFalse(prefs.getBoolean("INIT_RENTAVIA", true));
        assertFalse(prefs.getBoolean("INIT_NOTES", true));

        // The reminders: thanking (189), Friday salat (188) and the three daily items.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        Set<Integer> codes = new TreeSet<>();
        // Only the request codes are kept. The TreeSet sorts them for a readable failure message,
        // and containsAll allows other alarms to exist alongside them.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ShadowPendingIntent pending = shadowOf(alarm.operation);
            codes.add(pending.getRequestCode());
        }
        assertTrue(codes.toString(), codes.containsAll(java.util.Arrays.asList(1, 2, 3, 188, 189)));

        // A count the user made survives the next start: seeding does not run again.
        run(() -> db.supplicationDao2().recordCount(0, 0, 1));
        // Exactly two notes and number 0 on row (0, type 1) after this restart show that the
        // second launch neither added rows nor rewrote the row changed through recordCount.
        forgetDatabase();
        launchAndAwaitInit();
        AppDatabase again = AppDatabase.getInstance(app);
        assertEquals(0, queryInt(again, "SELECT number FROM supplication WHERE id = 0 AND type = 1"));
        assertEquals(2, queryInt(again, "SELECT COUNT(*) FROM notes"));
    }
}
