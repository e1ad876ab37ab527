/*
 * Spinner of repeat choices whose last entry is a custom date. Picking that entry opens a
 * DatePickerDialog that starts on today. The picked date becomes a PrayerDay footer with the
 * CUSTOM schedule's label, id and interval, and the footer is then selected. selectDate restores a
 * saved choice, either by rebuilding the custom footer from its date key or by finding the item
 * with the same id.
 */
package inc.com.youbo.invocationsquotidiennes.main.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;

import app.settings.RepeatSchedule;
import app.util.AppHelper;
import app.util.PrayerDay;
import app.util.SettingItem;

import java.util.Calendar;

/**
 * Spinner of reminder repeats (PrayerDay items of a TwinTextAdapter). Choosing its footer, the
 * custom entry, asks for a date, which then becomes the footer.
 */
public class DateSpinner extends FooterPickerSpinner {

    public DateSpinner(Context context, AttributeSet attrs) {
        super(context, attrs, PrayerDay.class);
    }

    private void setCustomDate(int day, int month, int year) {
        // month is passed on as DatePickerDialog gives it, counting from 0, and the label is built
        // from AppHelper.formatDateKey of that triple.
        String label = RepeatSchedule.CUSTOM.getLabel(AppHelper.formatDateKey(day, month, year), getResources());
        setFooter(new PrayerDay(label, day, month, year, RepeatSchedule.CUSTOM.getId(),
                RepeatSchedule.CUSTOM.getIntervalMillis()));
    }

    @Override
    void showPicker() {
        Calendar today = Calendar.getInstance();
        new DatePickerDialog(getContext(), (view, year, month, day) -> setCustomDate(day, month, year),
                today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    SettingItem parseFooter(String text) {
        return PrayerDay.parse(text);
    }

    /**
     * Selects the repeat with this id; a custom one gets its date from value (see
     * AppHelper.formatDateKey).
     */
    public void selectDate(int optionId, String value) {
        // A custom choice takes its day, month and year from value, in that order of parts.
        if (optionId == RepeatSchedule.CUSTOM.getId()) {
            int[] parts = AppHelper.parseDateParts(value);
            setCustomDate(parts[0], parts[1], parts[2]);
            return;
        }
        // Matches getPosition against the id. super.setSelection is used so that landing on the
        // footer does not open the picker. An id that is not found leaves the selection unchanged.
        for (int i = 0; i < getAdapter().getCount(); i++) {
            if (((PrayerDay) getAdapter().getItem(i)).getPosition() == optionId) {
                super.setSelection(i);
                return;
            }
        }
    }
}
