package app.rentavia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.audio.player.AudioPlayer;
import app.ayah.model.AyaLocation;
import app.ayah.model.AyaRange;
import app.settings.SupplicationCategory;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.SupplicationDetailActivity;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.pro.R;

/** Support of the supplication tests: a returning user's state, waits, views and a media shadow. */
final class SuppSupport {
    static ShadowMediaPlayer player;
    private static final ExecutorService DB = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        return thread;
    });

    private SuppSupport() {
    }

    /** Clears the app singletons Robolectric keeps between tests; sets a seeded user's prefs. */
    static Context returningUser() throws Exception {
        for (Field field : new Field[]{AppDatabase.class.getDeclaredField("instance"),
                AppDatabase.class.getDeclaredField("resources"), AudioPlayer.class.getDeclaredField("instance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        Context context = RuntimeEnvironment.getApplication();
        prefs(context).edit().putInt("OLD_DB_VERSION", 2).putBoolean("INIT_RENTAVIA", false)
                .putBoolean("INIT_NOTES", false).putBoolean("PREF_QURAN_DOWNLOADED", true)
                .putBoolean("SHOULD_SHOW_INIT_DIALOG", false).commit();
        return context;
    }

    static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The rows the first start writes for these categories (as MainActivity2's seeding does). */
    static void seed(Context context, SupplicationCategory... categories) throws Exception {
        db(() -> {
            for (SupplicationCategory category : categories) {
                for (AyaLocation item : category.getItems()) {
                    int[] numbers = item instanceof AyaRange
                            ? context.getResources().getIntArray(((AyaRange) item).getAyaEnd()) : null;
                    for (int j = 0; j < context.getResources().getStringArray(item.getAya()).length; j++) {
                        AppDatabase.getInstance(context).supplicationDao2()
                                .upsertSupplication(j, item.getSurat(), numbers == null ? 0 : numbers[j], "2000-01-01");
                    }
                }
            }
            return null;
        });
    }

    /** Runs database work off the main thread, as Room requires, and waits for it. */
    static <T> T db(Callable<T> work) throws Exception {
        return DB.submit(work).get(20, TimeUnit.SECONDS);
    }

    /** The first int the query gives, -1 for no row. */
    static int query(Context context, String sql) {
        try {
            return db(() -> {
                try (Cursor cursor = AppDatabase.getInstance(context).getOpenHelper().getReadableDatabase().query(sql)) {
                    return cursor.moveToFirst() ? cursor.getInt(0) : -1;
                }
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper (laying the activity out, if given) until the condition holds. */
    static void waitFor(Activity activity, String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (activity != null) layout(activity);
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what
                    + (activity == null ? "" : ", shown: " + texts(activity.getWindow().getDecorView())));
            Thread.sleep(20);
        }
    }

    /** MainActivity as the launcher starts it, laid out. */
    static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        layout(main);
        return main;
    }

    /** Lays the activity out, tall, so lists create their rows. */
    static View layout(Activity activity) {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        ShadowLooper.idleMainLooper();
        return root;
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
            if (title.equals(main.getString(((SupplicationCategory) grid.getAdapter().getItem(pos)).getTitleRes()))) {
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

    static void back(MainActivity main) {
        main.onBackPressed();
        layout(main);
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A row of a list fragment's cards, or null while it is not shown. */
    static View row(Fragment list, int row) {
        RecyclerView.ViewHolder holder = ((RecyclerView) list.getView().findViewById(R.id.list_cards))
                .findViewHolderForAdapterPosition(row);
        return holder == null ? null : holder.itemView;
    }

    static View page(SupplicationDetailActivity detail, int position) {
        Fragment page = detail.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.supplication_detail_pager + ":" + position);
        return page == null ? null : page.getView();
    }

    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof TextView) found.add(String.valueOf(((TextView) view).getText()));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The array as the app reads it in a supplication language ("ar": the texts themselves). */
    static String[] array(Context context, String language, int arrayRes) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        TypedArray array = context.createConfigurationContext(config).getResources().obtainTypedArray(arrayRes);
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) values[i] = array.getString(i);
        array.recycle();
        return values;
    }

    /** Every source plays 2 s; the last player made is kept in {@link #player}. */
    static void fakeMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        SpeedMediaPlayer.lastSpeed = -1;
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
