/*
 * Shows a yes/no pair of buttons that let the user record whether they fasted on one day, and
 * passes each tap to a listener together with that day's date and stored progress. setData and
 * onCreateView may arrive in either order: whichever runs second calls updateView, because
 * updateView needs both the inflated views and a date. The fragment does not change the stored
 * progress itself. It only tints the buttons from the progress.fasted value it was given, and
 * disables them for dates later than the current time.
 */
package app.rentavia.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

import app.database.entity.DailyProgress;
import app.util.DateTimeFormatter;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.Date;

/**
 * This class allows the user to tell if he fasted any day.
 */

public class FastingFragment extends ElevatedFragment {

    private TextView fastText;
    private ImageView yesButton;
    private ImageView noButton;

    /**
     * Resolved from the host theme in onCreateView, so these colors are only valid once the view
     * has been created.
     */
    private int textColor;
    private int dimmedColor;
    private int positiveColor;
    private int negativeColor;
    private int neutralColor;
    private int disabledColor;

    private Date date;
    private DailyProgress progress;
    /**
     * Computed in setData by comparing the given date with the current instant, so any time later
     * than now counts, even later today.
     */
    private boolean future = false;
    private ProgressFragment.FastingListener listener = null;

    /**
     * Both buttons end up here, and a click is silently dropped when no listener has been set. The
     * progress passed on may be null if setData received none.
     */
    private void notifyListener(boolean fasted) {
        if (listener != null)
            listener.onFastingChanged(fasted, date, progress);
    }

    private void applyDisabledTint() {
        yesButton.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
        noButton.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
    }

    private void applyStateTint() {
        // fasted is read as 0 meaning not answered, 1 meaning fasted and 2 meaning not fasted.
        // Only the matching button gets a strong color and the other stays neutral, so 1 gives a
        // colored yes and a neutral no.
        if (progress != null && progress.fasted != 0) {
            yesButton.setColorFilter(progress.fasted == 1 ? positiveColor : neutralColor, PorterDuff.Mode.SRC_IN);
            noButton.setColorFilter(progress.fasted == 2 ? negativeColor : neutralColor, PorterDuff.Mode.SRC_IN);

        } else {
            yesButton.setColorFilter(neutralColor, PorterDuff.Mode.SRC_IN);
            noButton.setColorFilter(neutralColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateView() {

        boolean today = DateUtils.isToday(date.getTime());

        // The today check comes first, so a date later today still shows the today label, while
        // the buttons follow the future flag.
        fastText.setText(today ? getString(R.string.progress_fast_today) : future ? "--" : String.format(getString(R.string.progress_fast_day), DateTimeFormatter.formatDate(date)));
        // Alpha 100 out of 255 dims the label for future days.
        fastText.setTextColor(future ? ColorUtils.setAlphaComponent(dimmedColor, 100) : textColor);

        if (future) {
            yesButton.setEnabled(false);
            noButton.setEnabled(false);

            applyDisabledTint();

        } else {
            yesButton.setEnabled(true);
            noButton.setEnabled(true);

            applyStateTint();
        }
    }

    public void setListener(ProgressFragment.FastingListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the values and refreshes at once if the view already exists. Otherwise onCreateView
     * applies them later. The date must not be null because getTime is called on it.
     */
    public void setData(DailyProgress progress, Date date) {

        this.progress = progress;
        this.date = date;

        Date today = new Date();
        long todayTime = today.getTime();
        long dateTime = date.getTime();

        future = dateTime > todayTime;

        if (fastText != null)
            updateView();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        refreshHost();
        TypedValue typedValue = new TypedValue();
        host.getTheme().resolveAttribute(R.attr.colorPrimaryOnClear, typedValue, true);
        textColor = typedValue.data;
        host.getTheme().resolveAttribute(R.attr.textPrimaryColor, typedValue, true);
        dimmedColor = typedValue.data;
        positiveColor = Color.parseColor("#09D88C");
        negativeColor = Color.parseColor("#FF503A");
        host.getTheme().resolveAttribute(R.attr.textPrimaryColor, typedValue, true);
        // Neutral and disabled tints share the theme text color and differ only in alpha (100 and
        // 40 out of 255).
        neutralColor = ColorUtils.setAlphaComponent(typedValue.data, 100);
        disabledColor = ColorUtils.setAlphaComponent(typedValue.data, 40);

        View root = inflater.inflate(R.layout.progress_fast_fragment, container, false);

        fastText = root.findViewById(R.id.fast_text);

        noButton = root.findViewById(R.id.fast_no);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListener(false);
            }
        });
        yesButton = root.findViewById(R.id.fast_yes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListener(true);
            }
        });

        yesButton.setImageResource(R.drawable.ic_check_black);
        noButton.setImageResource(R.drawable.ic_cancel_black);

        // Until a date is known, the buttons start with the disabled tint, though they are still
        // enabled.
        applyDisabledTint();

        if (date != null)
            updateView();

        return root;
    }
}
