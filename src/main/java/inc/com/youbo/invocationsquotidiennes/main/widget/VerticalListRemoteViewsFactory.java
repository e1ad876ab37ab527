/*
 * Supplies the six rows of the prayer widget's list, each pairing a prayer name resource with a
 * formatted time. Times first arrive as an extra set by PrayerAppWidget; onDataSetChanged
 * recomputes them from the same preferences and PrayerTimesCache, and getViewAt does so when it
 * holds none.
 */
package inc.com.youbo.invocationsquotidiennes.main.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import app.util.DateTimeFormatter;
import app.util.PrayerTimesCache;
import app.util.PrayerUtils;

import inc.com.youbo.invocationsquotidiennes.pro.R;

/**
 * This factory generates the views to be loaded by the widget, returning
 * the corresponding views when requested.
 *
 * Style and background colors get passed through the intent.
 */
public class VerticalListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Row order follows the index order of the times array, and this array's length fixes getCount
     * at six.
     */
    private static final int[] PRAYER_NAME_IDS = new int[] {
            R.string.prayer_fajr_name, R.string.prayer_shuruq_name, R.string.prayer_duhr_name,
            R.string.prayer_asr_name, R.string.prayer_maghrib_name, R.string.prayer_isha_name
    };
    private String[] prayerTimes;
    private Context context;
    private int textColor;

    VerticalListRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        prayerTimes = intent.getStringArrayExtra("WIDGET_PRAYERS");
        // Defaults to 0 when the extra is missing.
        textColor = intent.getIntExtra("PRIMARY_TEXT_COLOR", 0);
    }

    @Override
    public void onCreate() {}

    private void loadPrayerTimes() {
        SharedPreferences settingsPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        final double[] chosenTownCoordinates = PrayerUtils.parseDoubleArray(settingsPrefs.getString(context.getString(R.string.key_choose_town), null));
        // Without stored coordinates, prayerTimes keeps whatever it held before.
        if (chosenTownCoordinates != null) {
            int calcMethodIndex = Integer.parseInt(settingsPrefs.getString(context.getString(R.string.key_calc_method), "0"));
            int juristicMethodIndex = Integer.parseInt(settingsPrefs.getString(context.getString(R.string.key_juristic_method), "0"));
            final String manualChangePrayer = settingsPrefs.getString(context.getString(R.string.key_manual_change_prayer), context.getString(R.string.manual_adjs_default_value));
            // Same inputs and row as in PrayerAppWidget, so the list matches the times computed
            // there.
            prayerTimes = PrayerTimesCache.getInstance(context).getTimes(chosenTownCoordinates[0], chosenTownCoordinates[1], calcMethodIndex, juristicMethodIndex, manualChangePrayer, false)[1];
        }
    }

    @Override
    public void onDataSetChanged() {
        loadPrayerTimes();
    }

    @Override
    public void onDestroy() {}

    @Override
    public int getCount() {
        return PRAYER_NAME_IDS.length;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.prayer_app_widget_item);
        Resources res = context.getResources();

        // Loads lazily when the intent carried no times array.
        if (prayerTimes == null) {
            loadPrayerTimes();
        }

        rv.setTextColor(R.id.widget_prayer_name, textColor);
        rv.setTextColor(R.id.widget_prayer_time, textColor);

        // The times array is read at the same position as the name, so it needs an entry for each
        // of positions 0 through 5.
        rv.setTextViewText(R.id.widget_prayer_time, DateTimeFormatter.formatTimeString(context, prayerTimes[position]));
        rv.setTextViewText(R.id.widget_prayer_name, res.getString(PRAYER_NAME_IDS[position]));

        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.appwidget_loading);
        rv.setTextColor(R.id.loading_textview, textColor);
        return rv;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the same item layout.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Rows are fixed by position, so the position works as a stable id.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
