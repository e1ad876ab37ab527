/*
 * Keeps the chosen time of day both in memory and in shared preferences. getHour and getMinute
 * parse it with DateTimeFormatter, and setTime builds the string with AppHelper.formatTime before
 * storing it.
 */
package inc.com.youbo.invocationsquotidiennes.main.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import app.util.AppHelper;
import app.util.DateTimeFormatter;

/**
 * A time of day stored as an "HH:mm" string, picked in a TimePickerDialog.
 */
public class TimePickerPref extends DialogPreference {

    /**
     * Used when the XML gives no default value.
     */
    private String time = "00:00";

    public TimePickerPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // A persisted value wins; the XML default applies only when nothing is stored yet.
        time = getPersistedString(defaultValue != null ? (String) defaultValue : time);
    }

    public int getHour() {
        return DateTimeFormatter.getHour(time);
    }

    public int getMinute() {
        return DateTimeFormatter.getMinute(time);
    }

    public void setTime(int hour, int minute) {
        String value = AppHelper.formatTime(hour, minute);
        // If a change listener rejects the value, neither the field nor storage changes and no
        // rebind happens.
        if (callChangeListener(value)) {
            time = value;
            persistString(value);
            notifyChanged();
        }
    }
}
