/*
 * Checks the prayer home-screen widget end to end: with a town stored and today's times already
 * cached, it creates a widget, applies the RemoteViews the provider sent inside an
 * AppWidgetHostView so the list is filled by its service, and compares title, footer and the six
 * rows with freshly computed times. Removing the town and creating a second widget then gives the
 * no-prayer content instead.
 */
package app.rentavia.ui;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;


import app.util.PrayerTimesCache;
import inc.com.youbo.invocationsquotidiennes.main.widget.PrayerAppWidget;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PrayerWidgetTest extends PrayerTestBase {

    /** The prayer widget shows the hijri date, the town and today's six times; without a town, a message. */
    @Test
    public void widgetShowsHijriDateAndTodaysTimes() throws Exception {
        townAt(1.0, true);
        // Today's times already computed (the app was opened): computing them broadcasts a widget
        // update, which Robolectric hands to every provider filtering the action, the daily
        // widget too, though the broadcast names the prayer widget.
        PrayerTimesCache.getInstance(ctx).getTimes(LATITUDE, longitude, 0, 0, "0:0:0:0:0:0", false);
        ShadowLooper.idleMainLooper();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        // Creating the widget runs the provider's update; idling lets queued work finish before
        // its views are read.
        int id = widgets.createWidget(PrayerAppWidget.class, R.layout.prayer_app_widget);
        ShadowLooper.idleMainLooper();
        // What the provider sent, applied as a launcher does (under an AppWidgetHostView, which
        // binds the list to its RemoteViewsService).
        View widget = lastRemoteViews(AppWidgetManager.getInstance(ctx), id).apply(ctx, new AppWidgetHostView(ctx));
        ShadowLooper.idleMainLooper();
        // Title is today's hijri date as hijriToday writes it; the footer is the TOWN name townAt
        // stored.
        assertEquals(hijriToday(), text(widget, R.id.widget_title));
        assertEquals(TOWN, text(widget, R.id.widget_footer_text));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_content_if_prayer).getVisibility());
        ListView list = widget.findViewById(R.id.listview);
        // Default settings, as in the cache call above.
        String[] today = today(0, 0, null);
        assertEquals(6, list.getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            // Each row's time in the screens' display format.
            assertEquals(shown(today[i]), text(list.getAdapter().getView(i, null, list), R.id.widget_prayer_time));
        }
        // The sixth row is Isha.
        assertEquals(key(R.string.prayer_isha_name), text(list.getAdapter().getView(5, null, list), R.id.widget_prayer_name));

        prefs.edit().remove(key(R.string.key_choose_town)).commit();
        // getViewFor gives the shadow's own view; only visibility is checked, so no host view is
        // needed.
        widget = widgets.getViewFor(widgets.createWidget(PrayerAppWidget.class, R.layout.prayer_app_widget));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_content_if_no_prayer).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_content_if_prayer).getVisibility());
    }
}
