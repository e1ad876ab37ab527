/*
 * Decodes drawable resources into bitmaps on an AsyncTask, caches each decoded drawable in a
 * memory-bounded LRU cache keyed by resource id unless that key is already cached, and fades the
 * bitmap into the target ImageView. loadBitmap puts a placeholder AsyncDrawable on the view that
 * weakly points at its worker task. cancelPotentialWork and onPostExecute find that task through
 * the view and use it to tell whether it is still the current request. Cache entries are flagged
 * in use when added and unflagged when the cache drops them.
 */
package app.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.collection.LruCache;

import inc.com.youbo.invocationsquotidiennes.main.view.CountingBitmapDrawable;

import java.lang.ref.WeakReference;

public class ImageLoader {

    /**
     * Created by the first getInstance call, which also builds the cache, so the cache exists
     * before any task uses it.
     */
    private static ImageLoader instance;
    private LruCache<String, CountingBitmapDrawable> bitmapCache;

    /**
     * Only the first drawable for a key is stored and flagged in use; a later decode of the same
     * resource leaves the cached entry untouched.
     */
    private void addBitmapToMemoryCache(String key, CountingBitmapDrawable drawable) {
        if (getCachedBitmap(key) == null) {
            drawable.setInUse(true);
            bitmapCache.put(key, drawable);
        }
    }

    /**
     * Returns true when the caller should start a new load: either no task is attached to the
     * view, or the attached task was for another resource and has been cancelled. A task that has
     * not yet reached doInBackground still has resourceId 0, so it is always cancelled.
     */
    public static boolean cancelPotentialWork(int resourceId, ImageView imageView) {
        boolean result= true;
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final int bitmapData = bitmapWorkerTask.resourceId;
            // If bitmapData is not yet set or it differs from the new data
            if (bitmapData == 0 || bitmapData != resourceId) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                result= false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return result;
    }


    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getTask();
            }
        }
        return null;
    }

    public static ImageLoader getInstance(){
        if (instance== null){
            instance= new ImageLoader();
            instance.initCache();
        }
        return instance;
    }

    private void initCache(){
        // Budget in kilobytes, an eighth of the VM heap limit: with a 64 MB limit, 65536 KB / 8 =
        // 8192 KB.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        bitmapCache = new LruCache<String, CountingBitmapDrawable>(cacheSize) {
            @Override
            protected void entryRemoved(boolean evicted, String key, CountingBitmapDrawable oldValue, CountingBitmapDrawable newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                // Runs on eviction, explicit removal and replacement alike, so an entry loses its
                // in-use flag whenever it leaves the cache.
                oldValue.setInUse(false);
            }

            @Override
            protected int sizeOf(String key, CountingBitmapDrawable drawable) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return drawable.getBitmap().getByteCount() / 1024;
            }
        };
    }

    public CountingBitmapDrawable getCachedBitmap(String key){
        return bitmapCache.get(key);
    }

    /**
     * Call on the UI thread, since it touches the view and starts the AsyncTask; the placeholder
     * has no bitmap, so the view shows nothing until the fade starts.
     */
    public void loadBitmap(Resources resources, int resId, ImageView imageView){
        final BitmapWorkerTask task = new BitmapWorkerTask(imageView, resources);
        final AsyncDrawable asyncDrawable =
                new AsyncDrawable(resources, null, task);
        imageView.setImageDrawable(asyncDrawable);
        task.execute(resId);
    }

    /**
     * Placeholder drawable that links a view to its pending task; the reference is weak so the
     * drawable does not keep a finished or cancelled task alive.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> taskReference;

        AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            taskReference = new WeakReference<>(bitmapWorkerTask);
        }

        BitmapWorkerTask getTask() {
            return taskReference.get();
        }
    }

    /**
     * Inner rather than static so doInBackground can add to the owning loader's cache.
     */
    class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private final Resources resources;
        private int resourceId= 0;

        BitmapWorkerTask(ImageView imageView, Resources resources) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<>(imageView);
            this.resources= resources;
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(Integer... params) {
            // Recorded here rather than in the constructor, which is why cancelPotentialWork
            // treats 0 as not yet started.
            resourceId = params[0];
            Bitmap bitmap= BitmapFactory.decodeResource(resources, resourceId);
            CountingBitmapDrawable drawable= new CountingBitmapDrawable(resources, bitmap);
            addBitmapToMemoryCache(String.valueOf(resourceId), drawable);
            return bitmap;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }

            if (bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                // Fails when the view was collected (a null view yields no task) or was reused for
                // a newer request, so a stale result never overwrites it.
                if (this == bitmapWorkerTask) {
                    Drawable[] drawables= new Drawable[2];
                    // Fades from a fully transparent colour to the bitmap over 100 ms.
                    drawables[0]= new ColorDrawable(0);
                    drawables[1]= new BitmapDrawable(resources, bitmap);
                    TransitionDrawable transitionDrawable= new TransitionDrawable(drawables);
                    imageView.setImageDrawable(transitionDrawable);
                    transitionDrawable.startTransition(100);
                }
            }
        }
    }
}
