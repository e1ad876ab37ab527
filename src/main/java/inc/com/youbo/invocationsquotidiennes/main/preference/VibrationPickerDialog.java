/*
 * Shows the vibration_entries names as a single-choice list, with the preference's current index
 * checked. A tap records the index, reports a positive click to the base class and dismisses the
 * dialog. The choice therefore applies at once, with no OK button. onDialogClosed then stores the
 * index in the VibrationPref.
 */
package inc.com.youbo.invocationsquotidiennes.main.preference;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import inc.com.youbo.invocationsquotidiennes.pro.R;

/**
 * The dialog of a VibrationPref: one choice per vibration pattern.
 */
public class VibrationPickerDialog extends PreferenceDialogFragmentCompat {

    /**
     * Stays -1 until an item is tapped.
     */
    private int clickedIndex = -1;

    public static VibrationPickerDialog newInstance(String key) {
        VibrationPickerDialog fragment = new VibrationPickerDialog();
        Bundle bundle = new Bundle(1);
        bundle.putString(ARG_KEY, key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        builder.setSingleChoiceItems(R.array.vibration_entries, ((VibrationPref) getPreference()).getValue(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clickedIndex = which;
                        // Reporting BUTTON_POSITIVE makes the base class pass true to
                        // onDialogClosed when the dismiss below closes the dialog.
                        VibrationPickerDialog.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                });
        // Removes the OK button, since a tap already confirms.
        builder.setPositiveButton(null, null);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Closing without a tap leaves clickedIndex at -1, so nothing is stored.
        if (positiveResult && clickedIndex >= 0) {
            ((VibrationPref) getPreference()).setValue(clickedIndex);
        }
    }
}
