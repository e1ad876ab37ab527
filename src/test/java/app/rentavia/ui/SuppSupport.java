/*
 * Static helpers for the supplication tests. returningUser forgets the database and the audio
 * player singleton and writes a returning user's preferences; seed then writes the rows a first
 * start would, and fakeMedia makes every media source an hour long while keeping the last player
 * in a static field. The view helpers lay activities out on a 480 by 4000 pixel surface and idle
 * the main looper around it, so lists create and bind rows before tests look up tiles, cards or
 * pager pages; several return null rather than fail while a view is absent, which suits waitFor.
 */
package app.rentavia.ui;

import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.audio.player.AudioPlayer;
import app.ayah.model.AyaLocation;
import app.ayah.model.AyaRange;
import app.settings.SupplicationCategory;
import inc.com.youbo.invocationsquotidiennes.main.TestSupport;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.SupplicationDetailActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

/** Support of the supplication tests: a returning user's state, waits, views and the media players. */
final class SuppSupport {
    /**
     * Set by the create listener fakeMedia installs to the newest player's shadow; static, and
     * fakeMedia does not clear it.
     */
    static ShadowMediaPlayer player;

    private SuppSupport() {
    }

    /** Clears the app singletons Robolectric keeps between tests; sets a seeded user's prefs. */
    static Context returningUser() throws Exception {
        // Otherwise the singletons would carry the last test's database and player into this one.
        forgetDatabase();
        forgetStatic(AudioPlayer.class, "instance");
        Context context = RuntimeEnvironment.getApplication();
        returningUserPrefs(context);
        return context;
    }

    /** The rows the first start writes for these categories (as MainActivity2's seeding does). */
    static void seed(Context context, SupplicationCategory... categories) {
        db(db -> {
            for (SupplicationCategory category : categories) {
                for (AyaLocation item : category.getItems()) {
                    // Ranges read verse numbers from an int array parallel to the texts; it must
                    // be at least as long as the string array, or numbers[j] fails.
                    int[] numbers = item instanceof AyaRange
                            ? context.getResources().getIntArray(((AyaRange) item).getAyaEnd()) : null;
                    // One row per text in the item's array, keyed by index j and the surah; items
                    // that are not ranges get number 0.
                    for (int j = 0; j < context.getResources().getStringArray(item.getAya()).length; j++) {
                        db.supplicationDao2().upsertSupplication(j, item.getSurat(), numbers == null ? 0 : numbers[j], "2000-01-01");
                    }
                }
            }
            // The db callback must return a value; nothing is needed.
            return null;
        });
    }

    /** Idles the main looper (laying the activity out, if given) until the condition holds. */
    static void waitFor(Activity activity, String what, BooleanSupplier condition) throws InterruptedException {
        TestSupport.waitFor(what, () -> {
            // Each check first advances the app: with no activity only queued main-looper work
            // runs, with one a full layout runs too.
            if (activity == null) ShadowLooper.idleMainLooper();
            else layout(activity);
            return condition.getAsBoolean();
        });
    }

    /** MainActivity as the launcher starts it, laid out. */
    static MainActivity start() {
        // setup() takes it through create, start and resume and makes it visible.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        layout(main);
        return main;
    }

    /** Lays the activity out, tall, so lists create their rows. */
    static View layout(Activity activity) {
        // Runs pending work before measuring, and again after for anything the layout queues.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // Exact 480 by 4000 px, so grids and recycler views lay out enough rows for the tests'
        // items to exist.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        ShadowLooper.idleMainLooper();
        return root;
    }

    static Fragment shown(MainActivity main) {
        // The fragment in the content frame, or null when there is none.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static String title(MainActivity main) {
        // valueOf turns a null title into "null" instead of throwing.
        return String.valueOf(main.getSupportActionBar().getTitle());
    }

    static void tapTile(MainActivity main, String title) {
        GridView grid = main.findViewById(R.id.categories_rentavia_grid);
        for (int pos = 0; pos < grid.getAdapter().getCount(); pos++) {
            // Matches each category by its resolved title string.
            if (title.equals(main.getString(((SupplicationCategory) grid.getAdapter().getItem(pos)).getTitleRes()))) {
                // Scrolls the tile into view; after layout its child index is its position less
                // the first visible position.
                grid.setSelection(pos);
                layout(main);
                View tile = grid.getChildAt(pos - grid.getFirstVisiblePosition());
                // Checks the found tile really shows that title, then clicks its card view rather
                // than the grid item.
                assertEquals(title, text(tile, R.id.grid_card_view_text));
                tile.findViewById(R.id.grid_card_view).performClick();
                layout(main);
                return;
            }
        }
        // Reached only when no tile has that title.
        fail("no tile " + title);
    }

    static void back(MainActivity main) {
        main.onBackPressed();
        layout(main);
    }

    /**
     * Presses the positive button of the most recent dialog, then runs what the click queued.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A row of a list fragment's cards, or null while it is not shown. */
    static View row(Fragment list, int row) {
        // The holder is null until the RecyclerView has laid out that position.
        RecyclerView.ViewHolder holder = ((RecyclerView) list.getView().findViewById(R.id.list_cards))
                .findViewHolderForAdapterPosition(row);
        return holder == null ? null : holder.itemView;
    }

    static View page(SupplicationDetailActivity detail, int position) {
        // Looks the page up under the tag FragmentPagerAdapter gives its pages,
        // "android:switcher:<pager id>:<position>"; null until that page exists.
        Fragment page = detail.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.supplication_detail_pager + ":" + position);
        return page == null ? null : page.getView();
    }

    /** The array as the app reads it in a supplication language ("ar": the texts themselves). */
    static String[] array(Context context, String language, int arrayRes) {
        // Works on a copy, so the application's own configuration keeps its language.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        // A configuration context resolves the array in that locale without touching the
        // application's resources.
        TypedArray array = context.createConfigurationContext(config).getResources().obtainTypedArray(arrayRes);
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) values[i] = array.getString(i);
        // TypedArrays are pooled and must be recycled once read.
        array.recycle();
        return values;
    }

    /**
     * Every source plays an hour, so that animation frames, which move the clock, never end a track;
     * the last player made is kept in {@link #player}; no speed set yet.
     */
    static void fakeMedia() {
        // 3_600_000 ms is one hour; the zero is the preparation delay, so prepare completes at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        // Replaces any earlier create listener; only the latest shadow is kept.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        SpeedMediaPlayerShadow.lastSpeed = -1;
    }
}
