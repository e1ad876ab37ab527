/*
 * Builds the prayer-times widget: a header with the Hijri date, a footer with the chosen town's
 * name, and either a list of prayer times or a message when no town coordinates are stored. For
 * each widget id, updatePrayerWidget reads the settings, computes times through PrayerTimesCache
 * and passes them as extras to VerticalListWidgetService, whose factory renders the rows. Tapping
 * the title, the content or the footer opens MainActivity.
 */
package inc.com.youbo.invocationsquotidiennes.main.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import app.util.PrayerTimesCache;
import app.util.PrayerUtils;
import app.util.WidgetHelper;
import app.calendar.IslamicHolidays;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.List;

/**
 * Implementation of App Widget functionality.
 */
public class PrayerAppWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        WidgetHelper.ThemeColors themeColors = WidgetHelper.getTheme(context);
        // Month names are loaded once and shared by every widget in this update.
        final List<String> arabicMonthList = IslamicHolidays.getMonthNameList(context.getResources());

        for (int appWidgetId : appWidgetIds) {
            updatePrayerWidget(context, appWidgetManager, appWidgetId, themeColors, arabicMonthList);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    private static void updatePrayerWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, WidgetHelper.ThemeColors themeColors, List<String> arabicMonthList) {

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.prayer_app_widget);
        rv.setInt(R.id.widget_prayer_container, "setBackgroundColor", themeColors.windowBackground);
        rv.setInt(R.id.widget_header, "setBackgroundColor", themeColors.primaryColor);
        rv.setInt(R.id.widget_footer, "setBackgroundColor", themeColors.primaryColor);
        rv.setTextColor(R.id.widget_prayer_not_set, themeColors.textColor);
        rv.setTextColor(R.id.prayer_widget_not_available, themeColors.textColor);

        final SharedPreferences settingsPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The correction is stored as a string of whole days and parsed with Integer.parseInt, so
        // a non-integer value throws NumberFormatException; the default "0" leaves the date
        // unshifted, while "-1" shows the previous day.
        final String correction = settingsPrefs.getString(context.getString(R.string.key_hijri_correction), "0");
        rv.setTextViewText(R.id.widget_title, IslamicHolidays.formatDateTime(IslamicHolidays.islamicNowPlusDays(Integer.parseInt(correction)), arabicMonthList));

        //starts the app when this is pressed
        Intent appIntent = new Intent(context, MainActivity.class);
        appIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Boolean extra set to true for MainActivity on every widget tap.
        appIntent.putExtra("PRAYER_FROM_NOTIF", true);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The widget id as request code keeps one pending intent per widget; all three views share
        // it.
        PendingIntent appPendingIntent = PendingIntent.getActivity(context, appWidgetId, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.widget_title, appPendingIntent);
        rv.setOnClickPendingIntent(R.id.widget_content, appPendingIntent);
        rv.setOnClickPendingIntent(R.id.widget_footer, appPendingIntent);

        //shows the chosen town's name when one is set
        final String townName = settingsPrefs.getString(context.getString(R.string.key_chosen_town_default_name), "0");
        // The footer text is replaced only when isEmptyLocation returns false; otherwise the
        // layout's own text stays.
        if (!PrayerUtils.isEmptyLocation(townName)) {
            rv.setTextViewText(R.id.widget_footer_text, townName);
        }

        //sets the widget based on the prayer times for the location
        final double[] chosenTownCoordinates = PrayerUtils.parseDoubleArray(settingsPrefs.getString(context.getString(R.string.key_choose_town), null));
        // Exactly one of the three content containers is visible in each branch; here only the
        // no-prayer message is shown.
        if (chosenTownCoordinates == null) {
            rv.setViewVisibility(R.id.widget_content_disabled, View.GONE);
            rv.setViewVisibility(R.id.widget_content_if_no_prayer, View.VISIBLE);
            rv.setViewVisibility(R.id.widget_content_if_prayer, View.GONE);
        } else {
            Intent serviceIntent = new Intent(context, VerticalListWidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            // Both method indexes are stored as strings and parsed to int, with "0" when nothing
            // is stored.
            int calcMethodIndex = Integer.parseInt(settingsPrefs.getString(context.getString(R.string.key_calc_method), "0"));
            int juristicMethodIndex = Integer.parseInt(settingsPrefs.getString(context.getString(R.string.key_juristic_method), "0"));
            final String manualChangePrayer = settingsPrefs.getString(context.getString(R.string.key_manual_change_prayer), context.getString(R.string.manual_adjs_default_value));
            // getTimes returns rows of time strings; only the row at index 1 is sent to the list.
            String[] widgetPrayers = PrayerTimesCache.getInstance(context).getTimes(chosenTownCoordinates[0], chosenTownCoordinates[1], calcMethodIndex, juristicMethodIndex, manualChangePrayer, false)[1];

            serviceIntent.putExtra("WIDGET_PRAYERS", widgetPrayers);
            //passes the theme's text color
            serviceIntent.putExtra("PRIMARY_TEXT_COLOR", themeColors.textColor);

            //makes the extras part of the intent's data
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

            //sets the listView properties
            rv.setInt(R.id.listview, "setBackgroundColor", themeColors.windowBackground);
            //set adapter, associate the services, notify manager
            rv.setRemoteAdapter(R.id.listview, serviceIntent);
            // Makes the list factory's onDataSetChanged run, so it reloads times from the same
            // preferences.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listview);

            rv.setViewVisibility(R.id.widget_content_disabled, View.GONE);
            //hides the message shown when no town is chosen
            rv.setViewVisibility(R.id.widget_content_if_no_prayer, View.GONE);
            //displays the listview (prayer times)
            rv.setViewVisibility(R.id.widget_content_if_prayer, View.VISIBLE);
        }

        // Applies the whole layout, including the visibility chosen above, to this widget id.
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }
}
