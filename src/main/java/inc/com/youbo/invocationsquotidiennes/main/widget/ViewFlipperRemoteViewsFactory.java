/*
 * Supplies the flipper items for the daily widget; each item shows one text of the chosen
 * supplication period, its ordinal and how many times it is repeated. Colors, period index, text
 * size and language come from intent extras set by DailyAppWidget. onCreate loads the texts and
 * counts once in the requested language, and the later callbacks only read those lists.
 */
package inc.com.youbo.invocationsquotidiennes.main.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import app.util.LocaleManager;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * This factory generates the views to be loaded by the widget, returning
 * the corresponding views when requested.
 *
 * Style and background colors get passed through the intent.
 */
class ViewFlipperRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Parallel lists: the count at index i in repeatCounts belongs to the text at index i.
     */
    private List<String> texts = new ArrayList<>();
    private List<Integer> repeatCounts = new ArrayList<>();
    private int textColor;
    private int clearColor;
    private Context context;
    private int appropriateRange;
    private int textSize;
    private NumberFormat numberFormat;
    private String language;

    ViewFlipperRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        textColor = intent.getIntExtra("TEXT_PRIMARY_COLOR", 0);
        clearColor = intent.getIntExtra("PRIMARY_COLOR_CLEAR", 0);
        // -1 when the extra is missing; the value is passed to SupplicationPeriod.fromIndex.
        appropriateRange = intent.getIntExtra("APPROPRIATE_RANGE", -1);
        // 14 when the extra is missing; setTextSize with a float argument reads it as scaled
        // pixels.
        textSize = intent.getIntExtra("TEXT_SIZE", 14);
        language = intent.getStringExtra("TEXT_LANGUAGE");
    }

    @Override
    public void onCreate() {
        loadRentavia();
    }

    private void loadRentavia() {
        // Created for the locale that is the default at this point, before the language switch
        // below.
        numberFormat = NumberFormat.getInstance();

        Resources res = context.getResources();
        final String defaultLang = res.getString(R.string.language_default_ar);
        // The arrays below are read while this language is set, so the switch must come before
        // obtainTypedArray.
        LocaleManager.setLanguage(context, language != null ? language : defaultLang);

        SupplicationPeriod relevantPeriod = SupplicationPeriod.fromIndex(appropriateRange);
        TypedArray textArray = res.obtainTypedArray(relevantPeriod.getRentaviaResId());
        TypedArray timesArray = res.obtainTypedArray(relevantPeriod.getNumbersResId());

        // The loop is bounded by the text array; a missing count at the same index defaults to 1.
        for (int i = 0; i < textArray.length(); i++) {
            texts.add(textArray.getString(i));
            repeatCounts.add(timesArray.getInt(i, 1));
        }

        textArray.recycle();
        timesArray.recycle();

        // Restores the system locale, so the format strings read later in getViewAt use it.
        LocaleManager.applySystemLocale(context);
    }

    /**
     * Does nothing, so the lists stay as onCreate loaded them for the life of this factory.
     */
    @Override
    public void onDataSetChanged() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        return texts.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        Resources res = context.getResources();
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.daily_app_widget_item);
        // Set the text
        rv.setTextViewText(R.id.widget_text, texts.get(position));
        rv.setFloat(R.id.widget_text, "setTextSize", textSize);
        rv.setTextColor(R.id.widget_number, textColor);
        rv.setTextColor(R.id.widget_text, textColor);
        final int supplicationNumbers = repeatCounts.get(position);

        String widgetSupplicationFormat;
        // Examples: 1 and 2 use their own strings, 7 uses the under-10 format with "7", and 33
        // uses the over-10 format; counts of 0 or below also fall into the under-10 branch.
        if (supplicationNumbers == 1) {
            widgetSupplicationFormat = res.getString(R.string.widget_supplication_number_1);
        } else if (supplicationNumbers == 2) {
            widgetSupplicationFormat = res.getString(R.string.widget_supplication_number_2);
        } else if (supplicationNumbers <= 10) {
            widgetSupplicationFormat = String.format(res.getString(R.string.widget_supplication_number_less_10), numberFormat.format(supplicationNumbers));
        } else {
            widgetSupplicationFormat = String.format(res.getString(R.string.widget_supplication_number_more_10), numberFormat.format(supplicationNumbers));
        }

        rv.setTextViewText(R.id.widget_times, widgetSupplicationFormat);
        // The ordinal is one-based, so position 0 shows as 1, formatted by numberFormat.
        rv.setTextViewText(
                R.id.widget_number,
                String.format(
                        res.getString(R.string.supplication_number_format),
                        numberFormat.format(position + 1)));

        // The repeat label's background uses the accent color passed in as PRIMARY_COLOR_CLEAR.
        rv.setInt(R.id.widget_times, "setBackgroundColor", clearColor);

        return(rv);
    }

    @Override
    public RemoteViews getLoadingView() {
        return(new RemoteViews(context.getPackageName(),
                R.layout.appwidget_loading));
    }

    @Override
    public int getViewTypeCount() {
        return(1);
    }

    @Override
    public long getItemId(int position) {
        return(position);
    }

    @Override
    public boolean hasStableIds() {
        return(true);
    }
}
