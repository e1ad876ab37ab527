package inc.com.youbo.invocationsquotidiennes.main.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

import app.quran.adapters.TwinTextAdapter;
import app.settings.RepeatSchedule;
import app.util.AppHelper;
import app.util.PrayerDay;

import java.util.Calendar;

/**
 * Spinner of reminder repeats (PrayerDay items of a TwinTextAdapter). Choosing its footer, the
 * custom entry, asks for a date, which then becomes the footer.
 */
public class DateSpinner extends AppCompatSpinner {

    public DateSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int footerPosition() {
        return getAdapter().getCount() - 1;
    }

    private void setCustomDate(int day, int month, int year) {
        TwinTextAdapter adapter = (TwinTextAdapter) getAdapter();
        String label = RepeatSchedule.CUSTOM.getLabel(AppHelper.formatDateKey(day, month, year), getResources());
        adapter.setFooter(new PrayerDay(label, day, month, year, RepeatSchedule.CUSTOM.getId(),
                RepeatSchedule.CUSTOM.getIntervalMillis()));
        adapter.notifyDataSetChanged();
        super.setSelection(footerPosition());
    }

    /**
     * Keeps a chosen custom entry across recreation, in its toString form.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("SUPER_STATE", super.onSaveInstanceState());
        if (getAdapter() != null && getAdapter().getItem(footerPosition()) instanceof PrayerDay) {
            state.putString("FOOTER", getAdapter().getItem(footerPosition()).toString());
        }
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        if (bundle.containsKey("FOOTER") && getAdapter() != null) {
            ((TwinTextAdapter) getAdapter()).setFooter(PrayerDay.parse(bundle.getString("FOOTER")));
        }
        super.onRestoreInstanceState(bundle.getParcelable("SUPER_STATE"));
    }

    @Override
    public void setSelection(int position) {
        if (getAdapter() != null && position == footerPosition()) {
            Calendar today = Calendar.getInstance();
            new DatePickerDialog(getContext(), (view, year, month, day) -> setCustomDate(day, month, year),
                    today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show();
        } else {
            super.setSelection(position);
        }
    }

    /**
     * Selects the repeat with this id; a custom one gets its date from value (see
     * AppHelper.formatDateKey).
     */
    public void selectDate(int optionId, String value) {
        if (optionId == RepeatSchedule.CUSTOM.getId()) {
            int[] parts = AppHelper.parseDateParts(value);
            setCustomDate(parts[0], parts[1], parts[2]);
            return;
        }
        for (int i = 0; i < getAdapter().getCount(); i++) {
            if (((PrayerDay) getAdapter().getItem(i)).getPosition() == optionId) {
                super.setSelection(i);
                return;
            }
        }
    }
}
