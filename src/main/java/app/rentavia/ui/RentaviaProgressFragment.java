/*
 * Shows one day's progress as done/total counts for the morning, evening and night lists, plus an
 * overall percentage. Each total is the length of a string array resource, read in onCreateView.
 * setData stores the progress and date, and whichever of setData or onCreateView runs second calls
 * updateTexts. Days later than the current time show dashes in a dimmed color instead of numbers.
 */
package app.rentavia.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

import app.database.entity.DailyProgress;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.Date;

/**
 * This class handles the Rentavia progress of a selected day.
 */

public class RentaviaProgressFragment extends ElevatedFragment {

    private TextView morningValue;
    private TextView eveningValue;
    private TextView nightValue;
    private TextView totalPercent;
    private TextView[] timeViews;

    private String separator;
    private String percentFormat;

    private int textColor;
    private int dimmedColor;
    /**
     * Lengths of the morning, evening and night string arrays, used as denominators. They stay
     * zero until onCreateView has run.
     */
    private int morningCount;
    private int eveningCount;
    private int nightCount;

    private Date date;
    private DailyProgress progress;
    private boolean future = false;

    private void updateTexts() {

        // For future days every value and the three time labels show dashes in the dimmed color,
        // so no count from an unfinished day appears.
        if (future) {
            morningValue.setText("--");
            morningValue.setTextColor(dimmedColor);

            eveningValue.setText("--");
            eveningValue.setTextColor(dimmedColor);

            nightValue.setText("--");
            nightValue.setTextColor(dimmedColor);

            for (TextView view : timeViews)
                view.setTextColor(dimmedColor);

            totalPercent.setText("--");
            totalPercent.setTextColor(dimmedColor);

        } else {

            // separator is a format string that takes the done count and then the total. A null
            // progress shows zero done for every period.
            morningValue.setText(String.format(separator, progress == null ? numberFormat.format(0L) : numberFormat.format(progress.morning), numberFormat.format(morningCount)));
            morningValue.setTextColor(textColor);

            eveningValue.setText(String.format(separator, progress == null ? numberFormat.format(0L) : numberFormat.format(progress.evening), numberFormat.format(eveningCount)));
            eveningValue.setTextColor(textColor);

            nightValue.setText(String.format(separator, progress == null ? numberFormat.format(0L) : numberFormat.format(progress.night), numberFormat.format(nightCount)));
            nightValue.setTextColor(textColor);

            for (TextView view : timeViews)
                view.setTextColor(textColor);

            // Integer percentage of all items done, truncated. For example morning 3, evening 2
            // and night 1 against totals 10, 10 and 10 gives 6 * 100 / 30 = 20.
            totalPercent.setText(String.format(percentFormat, numberFormat.format(progress != null ? (progress.morning + progress.evening + progress.night) * 100 / (morningCount + eveningCount + nightCount) : 0L)));
            totalPercent.setTextColor(textColor);
        }
    }

    /**
     * Computes the future flag against the current instant before any view exists, and refreshes
     * immediately only once morningValue has been inflated.
     */
    public void setData(DailyProgress progress, Date date) {

        Date today = new Date();
        long todayTime = today.getTime();
        long dateTime = date.getTime();

        this.date = date;
        this.progress = progress;
        this.future = dateTime > todayTime;

        if (morningValue != null)
            updateTexts();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        refreshHost();
        TypedValue typedValue = new TypedValue();
        host.getTheme().resolveAttribute(R.attr.colorPrimaryOnClear, typedValue, true);
        textColor = typedValue.data;
        host.getTheme().resolveAttribute(R.attr.textPrimaryColor, typedValue, true);
        // Alpha 100 out of 255 gives the dimmed color used for future days.
        dimmedColor = ColorUtils.setAlphaComponent(typedValue.data, 100);
        View root = inflater.inflate(R.layout.progress_supp_fragment, container, false);

        morningValue = root.findViewById(R.id.morning_value);
        eveningValue = root.findViewById(R.id.evening_value);
        nightValue = root.findViewById(R.id.night_value);
        timeViews = new TextView[] {
                root.findViewById(R.id.morning),
                root.findViewById(R.id.evening),
                root.findViewById(R.id.night)
        };
        totalPercent = root.findViewById(R.id.total_percent);

        morningCount = getResources().getStringArray(R.array.morning_rentavia).length;
        eveningCount = getResources().getStringArray(R.array.evening_rentavia).length;
        nightCount = getResources().getStringArray(R.array.sleep_rentavia).length;

        separator = getString(R.string.slash_text);
        percentFormat = getString(R.string.percent_string);

        if (date != null)
            updateTexts();

        return root;
    }
}
