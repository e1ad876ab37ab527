package app.rentavia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import app.audio.player.AudioPlayer;
import app.ayah.model.AyaLocation;
import app.ayah.model.AyaRange;
import app.settings.SupplicationCategory;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.pro.R;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.SupplicationDao2;

/** Test support of the supplication tests: a returning user's state, waits, and view lookups. */
final class SuppSupport {

    private SuppSupport() {
    }

    /**
     * Robolectric keeps app statics between tests: the database and player singletons would hold
     * the previous test's files and prefs. Then the prefs of a user whose database is seeded.
     */
    static Context returningUser() throws Exception {
        clearStatic(AppDatabase.class, "instance");
        clearStatic(AppDatabase.class, "resources");
        clearStatic(AudioPlayer.class, "instance");
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("OLD_DB_VERSION", 2).putBoolean("INIT_RENTAVIA", false)
                .putBoolean("INIT_NOTES", false).putBoolean("PREF_QURAN_DOWNLOADED", true)
                .putBoolean("SHOULD_SHOW_INIT_DIALOG", false).commit();
        return context;
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The rows the first start writes for these categories (as MainActivity2's seeding does). */
    static void seed(Context context, SupplicationCategory... categories) throws Exception {
        SupplicationDao2 dao = AppDatabase.getInstance(context).supplicationDao2();
        db(() -> {
            for (SupplicationCategory category : categories) {
                for (AyaLocation item : category.getItems()) {
                    int count = context.getResources().getStringArray(item.getAya()).length;
                    int[] numbers = item instanceof AyaRange
                            ? context.getResources().getIntArray(((AyaRange) item).getAyaEnd()) : null;
                    for (int j = 0; j < count; j++) {
                        dao.upsertSupplication(j, item.getSurat(), numbers == null ? 0 : numbers[j], "2000-01-01");
                    }
                }
            }
            return null;
        });
    }

    /** Runs database work off the main thread, as Room requires, and waits for it. */
    static <T> T db(Callable<T> work) throws Exception {
        Object[] result = new Object[2];
        Thread thread = new Thread(() -> {
            try {
                result[0] = work.call();
            } catch (Exception e) {
                result[1] = e;
            }
        });
        thread.start();
        thread.join(10_000);
        if (result[1] != null) throw (Exception) result[1];
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    /** Idles the main looper until the condition holds (background threads finish meanwhile). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        waitFor(null, what, condition);
    }

    /** The same, laying the activity out on each turn so lists show what arrived. */
    static void waitFor(Activity activity, String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (activity != null) layout(activity);
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what
                    + (activity == null ? "" : ", shown: " + texts(activity.getWindow().getDecorView())));
            Thread.sleep(20);
        }
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static String title(MainActivity main) {
        return String.valueOf(main.getSupportActionBar().getTitle());
    }

    static void tapTile(MainActivity main, String title) {
        GridView grid = main.findViewById(R.id.categories_rentavia_grid);
        for (int pos = 0; pos < grid.getAdapter().getCount(); pos++) {
            SupplicationCategory category = (SupplicationCategory) grid.getAdapter().getItem(pos);
            if (title.equals(main.getString(category.getTitleRes()))) {
                grid.setSelection(pos);
                layout(main);
                View tile = grid.getChildAt(pos - grid.getFirstVisiblePosition());
                assertEquals(title, ((TextView) tile.findViewById(R.id.grid_card_view_text)).getText().toString());
                tile.findViewById(R.id.grid_card_view).performClick();
                layout(main);
                return;
            }
        }
        fail("no tile " + title);
    }

    /** The row of a list fragment's cards, or null while it is not shown. */
    static View row(Fragment list, int row) {
        RecyclerView.ViewHolder holder = ((RecyclerView) list.getView().findViewById(R.id.list_cards))
                .findViewHolderForAdapterPosition(row);
        return holder == null ? null : holder.itemView;
    }

    static void back(MainActivity main) {
        main.getSupportFragmentManager().popBackStackImmediate();
        layout(main);
    }

    /** Lays the activity out at a phone size so lists create their rows. */
    static View layout(Activity activity) {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        ShadowLooper.idleMainLooper();
        return root;
    }

    /** The texts of the shown text views under the view. */
    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        collect(view, found);
        return found;
    }

    private static void collect(View view, List<String> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) found.add(String.valueOf(((TextView) view).getText()));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** The first view of the type under the view, or null. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The array as the app reads it in a supplication language ("ar" is the default texts). */
    static String[] array(Context context, String language, int arrayRes) {
        android.content.res.Configuration config = new android.content.res.Configuration(
                context.getResources().getConfiguration());
        config.setLocale(new java.util.Locale(language));
        TypedArray array = context.createConfigurationContext(config).getResources().obtainTypedArray(arrayRes);
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) values[i] = array.getString(i);
        array.recycle();
        return values;
    }

    /** Robolectric's MediaPlayer has no playback params (null); this one keeps the speed set. */
    @Implements(MediaPlayer.class)
    public static class SpeedMediaPlayer extends ShadowMediaPlayer {
        static float lastSpeed = -1;

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return new PlaybackParams();
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            lastSpeed = params.getSpeed();
        }
    }
}
