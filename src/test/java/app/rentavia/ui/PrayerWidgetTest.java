package app.rentavia.ui;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;

import org.joda.time.LocalDate;
import org.joda.time.chrono.IslamicChronology;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import app.util.DateTimeFormatter;
import app.util.PrayerTimesCache;
import inc.com.youbo.invocationsquotidiennes.main.widget.PrayerAppWidget;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PrayerWidgetTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        PrayerTestSupport.restoreZone();
    }

    /** Job 7: the prayer widget shows the hijri date, the town and today's six times. */
    @Test
    public void widgetShowsHijriDateAndTodaysTimes() throws Exception {
        PrayerTestSupport.townAt(ctx, 1.0, true);
        // Today's times already computed (the app was opened): computing them broadcasts a widget
        // update, which Robolectric hands to every provider that filters the action, the daily
        // widget too, though the broadcast names the prayer widget.
        PrayerTimesCache.getInstance(ctx).getTimes(PrayerTestSupport.LATITUDE, PrayerTestSupport.longitude, 0, 0, "0:0:0:0:0:0", false);
        ShadowLooper.idleMainLooper();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        int id = widgets.createWidget(PrayerAppWidget.class, R.layout.prayer_app_widget);
        ShadowLooper.idleMainLooper();
        // What the provider sent, applied as a launcher does (under an AppWidgetHostView, which
        // binds the list to its RemoteViewsService).
        Field infos = ShadowAppWidgetManager.class.getDeclaredField("widgetInfos");
        infos.setAccessible(true);
        Object info = ((Map<?, ?>) infos.get(widgets)).get(id);
        Field sent = info.getClass().getDeclaredField("lastRemoteViews");
        sent.setAccessible(true);
        View widget = ((RemoteViews) sent.get(info)).apply(ctx, new AppWidgetHostView(ctx));
        ShadowLooper.idleMainLooper();
        LocalDate hijri = LocalDate.now(IslamicChronology.getInstance());
        String month = ctx.getString(ctx.getResources().getIdentifier("month_" + hijri.getMonthOfYear(), "string", ctx.getPackageName()));
        assertEquals(hijri.getDayOfMonth() + " " + month + " " + hijri.getYear(), ((TextView) widget.findViewById(R.id.widget_title)).getText().toString());
        assertEquals("Townville, Testland", ((TextView) widget.findViewById(R.id.widget_footer_text)).getText().toString());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_content_if_prayer).getVisibility());
        ListView list = widget.findViewById(R.id.listview);
        String[] today = PrayerTestSupport.today(0, 0, null);
        assertEquals(6, list.getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(DateTimeFormatter.formatTimeString(ctx, today[i]), ((TextView) row.findViewById(R.id.widget_prayer_time)).getText().toString());
        }
        assertEquals(ctx.getString(R.string.prayer_isha_name),
                ((TextView) list.getAdapter().getView(5, null, list).findViewById(R.id.widget_prayer_name)).getText().toString());

        PreferenceManager.getDefaultSharedPreferences(ctx).edit().remove(ctx.getString(R.string.key_choose_town)).commit();
        widget = widgets.getViewFor(widgets.createWidget(PrayerAppWidget.class, R.layout.prayer_app_widget));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_content_if_no_prayer).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_content_if_prayer).getVisibility());
    }
}
