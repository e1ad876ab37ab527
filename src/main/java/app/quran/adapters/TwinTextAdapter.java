/*
 * Adapts a list of SettingItem for spinner-style widgets, showing each item's title and,
 * optionally, its summary as a second line. An optional footer takes the last counted position,
 * and getItem and getView send that position and the header position to the extra items. isEnabled
 * follows each item's own flag. The closed view follows showSecondLine, while drop-down rows
 * always show the summary.
 */
package app.quran.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import app.util.SettingItem;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.List;

public class TwinTextAdapter extends ArrayAdapter<SettingItem> {
    @LayoutRes
    private int itemLayout = R.layout.twin_text_item;
    @LayoutRes
    private int dropDownLayout = R.layout.twin_text_dropdown_item;
    private final LayoutInflater inflater;
    private SettingItem footer;
    private boolean showSecondLine = false;
    private SettingItem header;

    public TwinTextAdapter(Context context, List<SettingItem> items, SettingItem footer) {
        super(context, R.layout.twin_text_item, items);
        this.footer = footer;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Binds the title and enabled state to text1; when the layout has text2, it shows the summary
     * there or hides that line. A null view ends in an exception.
     */
    private View bindView(View view, SettingItem item, boolean showSecondLine) {
        if (view == null) {
            throw new IllegalArgumentException("The resource passed to constructor is not valid");
        }

        TextView textView = view.findViewById(android.R.id.text1);
        textView.setText(item.getTitle());
        textView.setEnabled(item.isEnabled());
        TextView text2 = view.findViewById(android.R.id.text2);
        if (text2 != null) {
            if (showSecondLine) {
                text2.setText(item.getSummary());
                text2.setVisibility(View.VISIBLE);
            } else {
                text2.setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    public SettingItem getItem(int position) {
        // With a footer, the last counted position maps to it: 3 items and a footer give a count
        // of 4, and position 3 returns the footer.
        if (header == null) {
            if (footer != null && position == getCount() - 1)
                return footer;
            return super.getItem(position);
        }
        // getCount never includes the header, so the header is returned only for the position one
        // past the counted range.
        if (position == getCount()) return header;
        if (footer != null && position == getCount() - 1)
            return footer;
        return super.getItem(position);
    }

    public boolean hasFooter() {
        return (footer != null);
    }

    public boolean isSecondLineShown() {
        return showSecondLine;
    }

    public void setHeader(SettingItem header) {
        this.header = header;
    }

    public void setFooter(SettingItem footer) {
        this.footer = footer;
    }

    public void setShowSecondLine(boolean showSecondLine) {
        // Redraws only when the flag actually changes.
        if (this.showSecondLine != showSecondLine) {
            this.showSecondLine = showSecondLine;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // The header is not part of the count.
        return super.getCount() + (footer == null ? 0 : 1);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        // Drop-down rows are always inflated afresh and always show the summary.
        if (footer != null && position == getCount() - 1) {
            return bindView(inflater.inflate(dropDownLayout, parent, false), footer, true);
        }
        return bindView(inflater.inflate(dropDownLayout, parent, false), getItem(position), true);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(itemLayout, parent, false);
        }
        if (header == null) {
            return bindView(convertView, getItem(position), showSecondLine);
        } else {
            if (position == getCount())
                return bindView(convertView, header, showSecondLine);
            return bindView(convertView, getItem(position), showSecondLine);

        }
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes list widgets ask isEnabled for each position, so items whose own flag is off
        // are treated as disabled.
        return false;
    }
}
