/*
 * Spinner of reminder times whose last entry is a custom time. Picking it opens a TimePickerDialog
 * at the current time, in 12- or 24-hour form as the system setting says. The picked hour and
 * minute become a PrayerTimeItem footer carrying the CUSTOM label and id. selectTime restores a
 * saved choice by rebuilding the custom footer or by finding the item with the same index.
 */
package inc.com.youbo.invocationsquotidiennes.main.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import app.settings.PrayerTime;
import app.util.PrayerTimeItem;
import app.util.SettingItem;

import java.util.Calendar;

/**
 * Spinner of reminder times (PrayerTimeItem items of a TwinTextAdapter). Choosing its footer, the
 * custom entry, asks for a time, which then becomes the footer.
 */
public class TimeSpinner extends FooterPickerSpinner {

    public TimeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs, PrayerTimeItem.class);
    }

    private void setCustomTime(int hour, int minute) {
        String label = PrayerTime.CUSTOM.getLabel(getContext(), hour, minute, getResources());
        setFooter(new PrayerTimeItem(getContext(), label, hour, minute, PrayerTime.CUSTOM.getId()));
    }

    @Override
    void showPicker() {
        Calendar now = Calendar.getInstance();
        new TimePickerDialog(getContext(), (view, hour, minute) -> setCustomTime(hour, minute),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(getContext())).show();
    }

    @Override
    SettingItem parseFooter(String text) {
        return PrayerTimeItem.parse(text);
    }

    /**
     * Selects the time with this id; the custom one is set to hour and minute.
     */
    public void selectTime(int optionId, int hour, int minute) {
        if (optionId == PrayerTime.CUSTOM.getId()) {
            setCustomTime(hour, minute);
            return;
        }
        // Only the items before the footer are searched, by getIndex. super.setSelection is used
        // so the picker does not open. An unknown id leaves the selection unchanged.
        for (int i = 0; i < footerPosition(); i++) {
            if (((PrayerTimeItem) getAdapter().getItem(i)).getIndex() == optionId) {
                super.setSelection(i);
                return;
            }
        }
    }
}
