/*
 * Adds a repeat counter to each reader card. The counter and the whole card both count down, the
 * entry object is changed in place, and each new count goes to SelectionListener.onDayChanged.
 * Dimming marks a finished entry.
 */
package app.quran.adapters;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import app.ayah.model.AyaLists;
import app.database.entity.SupplicationEntry;

/**
 * Reader list of a daily category: each card shows its remaining repeats, and a tap on the card
 * or its counter counts one down until 0, when the text is dimmed.
 */
public class DailyRentaviaAdapter extends ReaderSelectionAdapter {

    public DailyRentaviaAdapter(Context context, SelectionListener listener, int titleRes,
                                boolean isRtl, int sectionId, AyaLists data, int supplicationType) {
        super(context, listener, titleRes, isRtl, sectionId, data, supplicationType);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectionViewHolder holder, int position) {
        // The parent binds the texts first. Setting a new item click listener afterwards replaces
        // the detail-screen launch with the countdown.
        super.onBindViewHolder(holder, position);
        final SupplicationEntry entry = items.get(position);
        holder.counterButton.setVisibility(View.VISIBLE);
        holder.counterButton.setText(numberFormat.format(entry.number));
        holder.textView.setAlpha(entry.number == 0 ? 0.4f : 1f);
        View.OnClickListener countDown = v -> {
            // The count stops at 0. For example, 3 goes to 2, 1, 0 over three taps, and further
            // taps do nothing. Because the entry itself is changed, a later rebind shows the same
            // count.
            if (entry.number > 0) {
                entry.number--;
                holder.counterButton.setText(numberFormat.format(entry.number));
                holder.textView.setAlpha(entry.number == 0 ? 0.4f : 1f);
                listener.onDayChanged(entry.number, entry.supplicationId, entry.type);
            }
        };
        holder.counterButton.setOnClickListener(countDown);
        holder.itemView.setOnClickListener(countDown);
    }
}
