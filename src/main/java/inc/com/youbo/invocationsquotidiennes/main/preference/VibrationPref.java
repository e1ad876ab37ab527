/*
 * Keeps the vibration choice as an int index and persists it as its decimal string.
 * onSetInitialValue parses the stored string. setValue asks the change listener first, then
 * updates the field and storage and refreshes the view.
 */
package inc.com.youbo.invocationsquotidiennes.main.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * The notification vibration, stored as the index (a string) of one of PATTERNS, picked in a
 * VibrationPickerDialog among the names of R.array.vibration_entries.
 */
public class VibrationPref extends DialogPreference {

    /**
     * Indexed by the stored value, so the order here must match the order of entries shown by the
     * picker dialog.
     */
    public static final long[][] PATTERNS = {
            {0},
            {0, 250, 250, 250},
            {0, 100},
            {0, 800, 400, 800}
    };

    /**
     * Index used when neither storage nor XML gives a value.
     */
    private int value = 1;

    public VibrationPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // A stored string that is not a decimal number makes Integer.parseInt throw
        // NumberFormatException.
        value = Integer.parseInt(getPersistedString(defaultValue != null ? (String) defaultValue : String.valueOf(value)));
    }

    public int getValue() {
        return value;
    }

    public void setValue(int index) {
        // The listener receives the index as a string, the same form that is persisted.
        if (callChangeListener(String.valueOf(index))) {
            value = index;
            persistString(String.valueOf(index));
            notifyChanged();
        }
    }
}
