/*
 * Shows the time picker for a TimePickerPref. newInstance puts the preference key in the
 * arguments, and the base class uses it to find the preference. onCreateDialogView builds the
 * picker, and onBindDialogView fills it from the preference's hour and minute. onDialogClosed
 * writes the picked time back only on a positive close.
 */
package inc.com.youbo.invocationsquotidiennes.main.preference;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TimePicker;

import androidx.preference.PreferenceDialogFragmentCompat;

/**
 * The dialog of a TimePickerPref.
 */
@SuppressWarnings("deprecation")
public class TimePickerDialog extends PreferenceDialogFragmentCompat {

    private TimePicker timePicker;

    public static TimePickerDialog newInstance(String key) {
        TimePickerDialog fragment = new TimePickerDialog();
        Bundle bundle = new Bundle(1);
        bundle.putString(ARG_KEY, key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View onCreateDialogView(Context context) {
        timePicker = new TimePicker(context);
        // Shows 12- or 24-hour mode to match the device's clock setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
        return timePicker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        TimePickerPref pref = (TimePickerPref) getPreference();
        timePicker.setCurrentHour(pref.getHour());
        timePicker.setCurrentMinute(pref.getMinute());
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // A negative or dismissed close leaves the stored time unchanged.
        if (positiveResult) {
            ((TimePickerPref) getPreference()).setTime(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        }
    }
}
