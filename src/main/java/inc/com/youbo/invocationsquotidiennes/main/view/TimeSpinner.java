package inc.com.youbo.invocationsquotidiennes.main.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

import app.quran.adapters.TwinTextAdapter;
import app.settings.PrayerTime;
import app.util.PrayerTimeItem;

import java.util.Calendar;

/**
 * Spinner of reminder times (PrayerTimeItem items of a TwinTextAdapter). Choosing its footer, the
 * custom entry, asks for a time, which then becomes the footer.
 */
public class TimeSpinner extends AppCompatSpinner {

    public TimeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int footerPosition() {
        return getAdapter().getCount() - 1;
    }

    private void setCustomTime(int hour, int minute) {
        TwinTextAdapter adapter = (TwinTextAdapter) getAdapter();
        String label = PrayerTime.CUSTOM.getLabel(getContext(), hour, minute, getResources());
        adapter.setFooter(new PrayerTimeItem(getContext(), label, hour, minute, PrayerTime.CUSTOM.getId()));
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
        if (getAdapter() != null && getAdapter().getItem(footerPosition()) instanceof PrayerTimeItem) {
            state.putString("FOOTER", getAdapter().getItem(footerPosition()).toString());
        }
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        if (bundle.containsKey("FOOTER") && getAdapter() != null) {
            ((TwinTextAdapter) getAdapter()).setFooter(PrayerTimeItem.parse(bundle.getString("FOOTER")));
        }
        super.onRestoreInstanceState(bundle.getParcelable("SUPER_STATE"));
    }

    @Override
    public void setSelection(int position) {
        if (getAdapter() != null && position == footerPosition()) {
            Calendar now = Calendar.getInstance();
            new TimePickerDialog(getContext(), (view, hour, minute) -> setCustomTime(hour, minute),
                    now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                    DateFormat.is24HourFormat(getContext())).show();
        } else {
            super.setSelection(position);
        }
    }

    /**
     * Selects the time with this id; the custom one is set to hour and minute.
     */
    public void selectTime(int optionId, int hour, int minute) {
        if (optionId == PrayerTime.CUSTOM.getId()) {
            setCustomTime(hour, minute);
            return;
        }
        for (int i = 0; i < footerPosition(); i++) {
            if (((PrayerTimeItem) getAdapter().getItem(i)).getIndex() == optionId) {
                super.setSelection(i);
                return;
            }
        }
    }
}
