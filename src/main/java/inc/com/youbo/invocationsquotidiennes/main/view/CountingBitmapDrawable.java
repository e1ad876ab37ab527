package inc.com.youbo.invocationsquotidiennes.main.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

/**
 * A bitmap drawable which exposes a setInUse public method allowing caller to indicate when it's
 * no longer being used. Once it is neither in use nor cached, and recycling is allowed by the
 * flag below, its bitmap is recycled.
 */
public class CountingBitmapDrawable extends BitmapDrawable {
    private final static String TAG = "CountingBitmapDrawable";

    /**
     * The number of places where this bitmap drawable is flagged as being used or is attached
     * to a view.
     */
    private int useCount = 0;

    /**
     * The number of places where this bitmap drawable is cached.
     */
    private int cacheRefCount = 0;

    /**
     * The bitmap is only recycled while this flag is set.
     */
    private boolean recyclingAllowed;

    public CountingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /**
     * Utility method to recycle the bitmap associated with this drawable if it not being used
     * anymore.
     */
    private synchronized void recycleIfUnused() {
        // Recycling needs no use count, no cache count, the recyclingAllowed flag set and a bitmap
        // that is neither null nor already recycled; counts at or below zero both count as unused.
        if (useCount <= 0 && cacheRefCount <= 0 && recyclingAllowed && isBitmapValid()) {
            Log.d(TAG, "No longer being used or cached so recycling. " + toString());
            getBitmap().recycle();
        }
    }

    /**
     * Returns whether this drawable's bitmap is valid. It could return false if this bitmap was
     * already recycled for example.
     */
    private synchronized boolean isBitmapValid() {
        // noinspection SimplifiableIfStatement
        if (getBitmap() == null || getBitmap().isRecycled()) return false;
        return true;
    }

    /**
     * Each call with true should be matched by one with false, since every call moves the count by
     * one and unmatched false calls push it below zero.
     */
    public void setInUse(boolean inUse) {
        synchronized (this) {
            if (inUse) {
                ++useCount;
            } else {
                --useCount;
            }
        }
        // Called outside the block above, but recycleIfUnused is synchronized on the same object,
        // so the check still sees a consistent count.
        recycleIfUnused();
    }
}
