/*
 * Base of spinners whose adapter's last item is a custom entry. setSelection on that position
 * opens a picker instead of selecting. The subclass picker calls setFooter, which replaces the
 * footer item, refreshes the adapter and selects it. A custom footer of itemClass survives
 * recreation: it is saved as its toString text and rebuilt with parseFooter before the parent
 * restores the selected position.
 */
package inc.com.youbo.invocationsquotidiennes.main.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

import app.quran.adapters.TwinTextAdapter;
import app.util.SettingItem;

/**
 * Spinner over a TwinTextAdapter whose footer is the custom entry: choosing it opens a picker,
 * and the picked value becomes the footer.
 */
abstract class FooterPickerSpinner extends AppCompatSpinner {

    /** The class of the entries the picker makes. */
    private final Class<? extends SettingItem> itemClass;

    FooterPickerSpinner(Context context, AttributeSet attrs, Class<? extends SettingItem> itemClass) {
        super(context, attrs);
        this.itemClass = itemClass;
    }

    /** Opens the picker, which calls setFooter with the chosen value. */
    abstract void showPicker();

    /** The footer back from its toString form. */
    abstract SettingItem parseFooter(String text);

    /**
     * The footer is always the adapter's last item, so an adapter must be set first.
     */
    int footerPosition() {
        return getAdapter().getCount() - 1;
    }

    void setFooter(SettingItem item) {
        TwinTextAdapter adapter = (TwinTextAdapter) getAdapter();
        adapter.setFooter(item);
        // notifyDataSetChanged makes the spinner show the new footer text.
        adapter.notifyDataSetChanged();
        // super.setSelection, because this class's own setSelection would open the picker again
        // for the footer position.
        super.setSelection(footerPosition());
    }

    /**
     * Keeps a chosen custom entry across recreation, in its toString form.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("SUPER_STATE", super.onSaveInstanceState());
        // Nothing is saved unless the footer is an itemClass instance.
        if (getAdapter() != null && itemClass.isInstance(getAdapter().getItem(footerPosition()))) {
            state.putString("FOOTER", getAdapter().getItem(footerPosition()).toString());
        }
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        // The footer is replaced before super restores the selected position, so a restored footer
        // selection shows the custom value.
        if (bundle.containsKey("FOOTER") && getAdapter() != null) {
            ((TwinTextAdapter) getAdapter()).setFooter(parseFooter(bundle.getString("FOOTER")));
        }
        super.onRestoreInstanceState(bundle.getParcelable("SUPER_STATE"));
    }

    @Override
    public void setSelection(int position) {
        // Choosing the footer does not change the selection here. It changes only if the picker
        // returns a value and calls setFooter, so a cancelled picker leaves the previous choice.
        if (getAdapter() != null && position == footerPosition()) {
            showPicker();
        } else {
            super.setSelection(position);
        }
    }
}
