/*
 * Draws a red dot after a preference title while a flag is set. setNotificationVisible asks for a
 * rebind only when the flag changes. onBindViewHolder then adds or clears the dot on the title
 * view.
 */
package inc.com.youbo.invocationsquotidiennes.main.preference;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * A preference whose title can carry a small badge, to draw attention to something new.
 */
public class NotificationPreference extends Preference {

    private boolean notificationVisible = false;

    public NotificationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNotificationVisible(boolean visible) {
        // Setting the same value again causes no redraw.
        if (notificationVisible != visible) {
            notificationVisible = visible;
            notifyChanged();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        GradientDrawable badge = null;
        if (notificationVisible) {
            // 8dp converted to pixels. For example, a density of 2.0 gives 16px, and 1.5 gives a
            // round of 12.0, so 12px.
            int size = Math.round(8 * getContext().getResources().getDisplayMetrics().density);
            badge = new GradientDrawable();
            badge.setShape(GradientDrawable.OVAL);
            badge.setColor(Color.RED);
            badge.setSize(size, size);
        }
        // Passing null when hidden clears a dot left on a reused title view by an earlier bind.
        title.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, badge, null);
        // The gap between text and dot is as wide as the dot itself, or none when hidden.
        title.setCompoundDrawablePadding(badge != null ? badge.getIntrinsicWidth() : 0);
    }
}
