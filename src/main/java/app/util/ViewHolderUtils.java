/*
 * Gives a RecyclerView holder's adapter position, falling back to its layout position when the
 * adapter reports none.
 */
package app.util;

import androidx.recyclerview.widget.RecyclerView;

public class ViewHolderUtils {

    /**
     * Returns the adapter position of the holder, or its layout position when the adapter position is NO_POSITION.
     *
     * @param holder A RecyclerView.ViewHolder
     * @return A valid position or the layout position
     */
    public static int getSafePosition(RecyclerView.ViewHolder holder) {

        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION)
            return position;

        // The layout position can itself be NO_POSITION, so callers still have to check the
        // result.
        return holder.getLayoutPosition();
    }
}
