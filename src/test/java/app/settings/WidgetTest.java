/*
 * Tests the daily widget under Robolectric with a paused looper. clockAt shifts the default time
 * zone so that the current moment reads a chosen time. A widget is then created through the shadow
 * AppWidgetManager, and its title, list factory, Next button and settings gear are checked.
 * PartialUpdates applies partial updates to the view Robolectric keeps for the widget, which makes
 * Next's effect visible. The default zone is saved when the test instance is made and restored
 * after each test.
 */
package app.settings;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.*;
import android.widget.*;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.*;

import inc.com.youbo.invocationsquotidiennes.main.activity.SettingsActivity;
import inc.com.youbo.invocationsquotidiennes.main.widget.*;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static app.settings.SettingsTestSupport.*;
import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The daily widget: the adhkar of the time of day in the widget language, Next, the gear. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = WidgetTest.PartialUpdates.class)
public class WidgetTest {
    /** The launcher's side of a partial update, which Robolectric leaves out: its actions apply to the shown widget. */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // Reapplies the partial RemoteViews onto the existing view instead of replacing it, so
            // state set on that view, such as the flipper's adapter, survives.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    /**
     * Captured when the test instance is made, before clockAt changes it, so tearDown can restore
     * it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        returningUser(context);
    }

    @After
    public void tearDown() {
        setTimeZone(zone);
    }

    /** A time zone in which the clock reads hour:minute now (for the rest of that minute). */
    private static void clockAt(int hour, int minute) {
        long day = 86_400_000L;
        // The offset is the wanted time of day minus the current UTC time of day, wrapped into the
        // range from 0 up to a day. For example, wanting 08:00 at 06:30 UTC gives 5_400_000 ms,
        // which is +1:30.
        long offset = Math.floorMod(hour * 3_600_000L + minute * 60_000L - Math.floorMod(System.currentTimeMillis(), day), day);
        // Offsets above half a day are moved down by a day so the zone stays within ±12 h. Wanting
        // 22:00 at 01:00 UTC gives 21 h, which becomes -3 h.
        setTimeZone(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Test"));
    }

    private String title(int id) {
        // Reads the title from the view Robolectric inflated for this widget id.
        return text(shadowOf(manager).getViewFor(id), R.id.widget_title);
    }

    /** The intent that the widget hands to its RemoteViewsService, which the launcher binds. */
    private Intent serviceIntent(int id) throws Exception {
        // RemoteViews exposes no getter for its actions, so the private list is read by reflection
        // and searched by class name for the adapter-intent action.
        Field actions = RemoteViews.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        for (Object action : (List<?>) actions.get(lastRemoteViews(manager, id))) {
            if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")) {
                Field intent = action.getClass().getDeclaredField("mIntent");
                intent.setAccessible(true);
                return (Intent) intent.get(action);
            }
        }
        throw new AssertionError("no remote adapter");
    }

    @Test
    public void showsTheAdhkarOfTheTimeInTheWidgetLanguageNextMovesOnAndTheGearOpensItsSettings() throws Exception {
        // The widget language is French and the text size index is 3, while the app's own language
        // stays English.
        prefs().edit().putString(context.getString(R.string.key_widget_language), "fr")
                .putInt(context.getString(R.string.key_widget_text_size_int), 3).commit();
        // 08:00 falls in the morning period, so the widget shows the morning title.
        clockAt(8, 0);
        int id = shadowOf(manager).createWidget(DailyAppWidget.class, R.layout.daily_app_widget);
        assertEquals(context.getString(R.string.detail_morning_rentavia), title(id));

        // The service is built directly and given the widget's own adapter intent, the same one
        // the launcher would bind with.
        RemoteViewsFactory factory = Robolectric.buildService(ViewFlipperWidgetService.class).create().get()
                .onGetViewFactory(serviceIntent(id));
        factory.onCreate();
        Configuration french = new Configuration(context.getResources().getConfiguration());
        french.setLocale(Locale.FRENCH);
        String[] morning = context.createConfigurationContext(french).getResources().getStringArray(R.array.morning_rentavia);
        // The French array must differ from the default one, or the following checks could not
        // tell which language the factory used.
        assertNotEquals(morning[0], context.getResources().getStringArray(R.array.morning_rentavia)[0]);
        assertEquals(morning.length, factory.getCount());
        TextView text = factory.getViewAt(0).apply(context, new FrameLayout(context)).findViewById(R.id.widget_text);
        assertEquals(morning[0], text.getText().toString());
        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, context.getResources().getDisplayMetrics());
        // The expected size is entry 3 of text_widget_sizes_values_keys in sp, converted to pixels
        // through the display metrics; the 0.01 delta absorbs float rounding.
        assertEquals(context.getResources().getIntArray(R.array.text_widget_sizes_values_keys)[3] * sp, text.getTextSize(), 0.01);
        assertEquals("the app itself stays in English", "Home", context.getString(R.string.title_main_activity));

        // the launcher's adapter over the factory, then Next
        View widget = shadowOf(manager).getViewFor(id);
        AdapterViewFlipper flipper = widget.findViewById(R.id.adapter_flipper);
        // A BaseAdapter over the same factory gives the flipper its items, each one made by
        // applying the factory's RemoteViews into the parent group.
        flipper.setAdapter(new BaseAdapter() {
            public int getCount() {
                return factory.getCount();
            }

            public Object getItem(int position) {
                return position;
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup group) {
                return factory.getViewAt(position).apply(context, group);
            }
        });
        // Next must move the flipper from child 0 to child 1 through the partial update that
        // PartialUpdates applies.
        widget.findViewById(R.id.widget_btn_next).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, flipper.getDisplayedChild());

        // The gear opens the settings activity on the supplication screen, which must set
        // RESULT_OK with this widget's id.
        widget.findViewById(R.id.widget_settings).performClick();
        SettingsActivity settings = start(SettingsActivity.class, shadowOf(context).getNextStartedActivity());
        assertEquals(context.getString(R.string.drawer_item_rentavia), settings.getTitle().toString());
        assertNotNull(pref(settings, R.string.key_widget_language));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(id, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void periodChangesAtFiveSixteenAndTwentyOne() {
        int id = shadowOf(manager).createWidget(DailyAppWidget.class, R.layout.daily_app_widget);
        String morning = context.getString(R.string.detail_morning_rentavia);
        String evening = context.getString(R.string.detail_evening_rentavia);
        String sleep = context.getString(R.string.detail_sleep_rentavia);
        // the boundary minute itself still belongs to the night (the code's strict comparison)
        Object[][] times = {{0, 0, sleep}, {4, 59, sleep}, {5, 0, sleep}, {5, 1, morning}, {15, 59, morning},
                {16, 0, sleep}, {16, 1, evening}, {20, 59, evening}, {21, 0, sleep}, {23, 59, sleep}};
        // Each row is an hour, a minute and the expected title. onUpdate redraws the widget after
        // each clock move, so 5:00, 16:00 and 21:00 show the sleep title while the minute after
        // each shows the next period.
        for (Object[] time : times) {
            clockAt((Integer) time[0], (Integer) time[1]);
            new DailyAppWidget().onUpdate(context, manager, new int[]{id});
            assertEquals(time[0] + ":" + time[1], time[2], title(id));
        }
    }
}
