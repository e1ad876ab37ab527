/*
 * Builds the home-screen widget that shows the texts of the current supplication period in an
 * adapter-backed flipper, with a next button and a settings button. onUpdate reads the theme
 * colors, current period, text size and language once, then builds the views for each widget id.
 * The service intent carries these values as extras to ViewFlipperWidgetService, whose factory
 * renders the items. Pressing next sends a broadcast back to this provider, and onReceive advances
 * the flipper through a partial update.
 */
package inc.com.youbo.invocationsquotidiennes.main.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import app.ui.util.AppUiUtils;
import app.util.WidgetHelper;

import inc.com.youbo.invocationsquotidiennes.main.activity.SettingsActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

/**
 * Implementation of App Widget functionality.
 */
public class DailyAppWidget extends AppWidgetProvider {
    /**
     * Prefixed with the package name; onReceive compares against it to tell next-button broadcasts
     * apart from the system's widget broadcasts.
     */
    private static final String NEXT_ACTION = AppUiUtils.getPackageName() + ".action.NEXT";
    private static final String TAG = DailyAppWidget.class.getSimpleName();

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateWidgetView(Context context, AppWidgetManager appWidgetManager, int appWidgetId, WidgetHelper.ThemeColors themeColors, SupplicationPeriod relevantPeriod, int textSize, String language) {
        Intent widgetServiceIntent = new Intent(context, ViewFlipperWidgetService.class);
        widgetServiceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        widgetServiceIntent.putExtra("PRIMARY_COLOR", themeColors.primaryColor);
        widgetServiceIntent.putExtra("TEXT_PRIMARY_COLOR", themeColors.textColor);
        widgetServiceIntent.putExtra("PRIMARY_COLOR_CLEAR", themeColors.accentColor);
        widgetServiceIntent.putExtra("APPROPRIATE_RANGE", relevantPeriod.getIndex());
        widgetServiceIntent.putExtra("TEXT_SIZE", textSize);
        widgetServiceIntent.putExtra("TEXT_LANGUAGE", language);

        // makes the extras part of the intent's data
        widgetServiceIntent.setData(Uri.parse(widgetServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.daily_app_widget);
        rv.setInt(R.id.daily_widget_container, "setBackgroundColor", themeColors.windowBackground);
        rv.setInt(R.id.title_container, "setBackgroundColor", themeColors.primaryColor);
        rv.setTextViewText(R.id.widget_title, context.getResources().getString(relevantPeriod.getTitleResId()));
        rv.setRemoteAdapter(R.id.adapter_flipper, widgetServiceIntent);
        // The empty view is shown while the adapter has no items.
        rv.setEmptyView(R.id.adapter_flipper, R.id.appwidget_empty_view);

        Intent nextIntent = new Intent(context, DailyAppWidget.class);
        nextIntent.setAction(NEXT_ACTION);
        nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Using the widget id as the request code keeps a separate pending intent per widget, so
        // FLAG_UPDATE_CURRENT replaces only this widget's extras.
        PendingIntent pNextIntent = PendingIntent.getBroadcast(context, appWidgetId, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setImageViewResource(R.id.widget_btn_next, themeColors.isDark ? R.drawable.ic_navigate_next_dark : R.drawable.ic_navigate_next);
        rv.setOnClickPendingIntent(R.id.widget_btn_next, pNextIntent);

        Intent settingsIntent = new Intent(context, SettingsActivity.class);
        settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        settingsIntent.putExtra("FRAGMENT_KEY", context.getResources().getString(R.string.key_supplication_pref));
        // Fixed value passed to SettingsActivity alongside the fragment key.
        settingsIntent.putExtra("FRAGMENT_POSITION", 29);
        // NEW_TASK is required to start an activity from a context that is not an activity, such
        // as a widget click.
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        widgetServiceIntent.setData(Uri.parse(widgetServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent pendingSettingsIntent = PendingIntent.getActivity(context, appWidgetId, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.widget_settings, pendingSettingsIntent);

        // A full update that replaces any layout previously set for this widget id.
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onReceive(Context context, Intent intent) {
        // Falls back to INVALID_APPWIDGET_ID when the broadcast carries no id.
        final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        // shows the next supplication when the "next" button was pressed
        if (NEXT_ACTION.equals(intent.getAction())) {
            RemoteViews rvs = new RemoteViews(context.getPackageName(), R.layout.daily_app_widget);
            // These RemoteViews hold only the showNext action, so the partial update applies just
            // that and keeps everything updateWidgetView set.
            rvs.showNext(R.id.adapter_flipper);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rvs);
        }
        // Called for every action so the standard widget broadcasts still reach onUpdate and the
        // other callbacks.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetHelper.ThemeColors themeColors = WidgetHelper.getTheme(context);
        final SupplicationPeriod relevantPeriod = SupplicationPeriod.current();

        final SharedPreferences settingsPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        final Resources resources = context.getResources();
        // The stored value is an index into the integer array read next; the default 0 picks the
        // first size, and any stored index must be within the array's length.
        int textIndex = settingsPrefs.getInt(resources.getString(R.string.key_widget_text_size_int), 0);
        final int textSize = resources.getIntArray(R.array.text_widget_sizes_values_keys)[textIndex];
        final String language = settingsPrefs.getString(resources.getString(R.string.key_widget_language), resources.getString(R.string.language_default_ar));

        // Every widget id gets the same colors, period, size and language read above.
        for (int appWidgetId : appWidgetIds) {
            updateWidgetView(context, appWidgetManager, appWidgetId, themeColors, relevantPeriod, textSize, language);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }
}
