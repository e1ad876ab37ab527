package app.rentavia.ui;

import static app.rentavia.ui.SuppSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.settings.SupplicationCategory;
import app.util.AppHelper;
import app.rentavia.ui.SuppSupport.SpeedMediaPlayer;
import inc.com.youbo.invocationsquotidiennes.main.activity.CustomSupplicationDetailsActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.NoteDetailActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.SupplicationDetailActivity;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.pro.R;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SupplicationsTest {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Test
    public void homeGridOpensCategoriesAndSearchFindsItems() throws Exception {
        Context context = returningUser();
        seed(context, SupplicationCategory.HOME, SupplicationCategory.KNOWLEDGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        layout(main);
        assertEquals("Supplications", title(main));

        // A category with several items opens its pager, one tab per item.
        tapTile(main, "Home");
        assertTrue(shown(main) instanceof RentaviaPagerFragment);
        assertEquals("Home", title(main));
        TabLayout tabs = main.findViewById(R.id.rentavia_pager_tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("When leaving the home", String.valueOf(tabs.getTabAt(1).getText()));
        waitFor(main, "the first page's row", () -> texts(shown(main).getView()).contains(array(context, "ar", R.array.entering_home_rentavia)[0]));
        back(main);

        // The search box filters the grid by title; a single-item category opens its list.
        SearchView search = find(main.getWindow().getDecorView(), SearchView.class);
        search.setQuery("knowl", false);
        layout(main);
        GridView grid = main.findViewById(R.id.categories_rentavia_grid);
        assertEquals(1, grid.getAdapter().getCount());
        tapTile(main, "Knowledge");
        assertTrue(shown(main) instanceof RentaviaFragment);
        assertEquals("Knowledge", title(main));
        waitFor(main, "the knowledge rows", () -> texts(shown(main).getView()).contains(array(context, "ar", R.array.knowledge_rentavia)[1]));
        back(main);
        // The hidden tiles (custom, more) match no query; an empty query gives every tile back.
        search = find(main.getWindow().getDecorView(), SearchView.class);
        search.setQuery("My supplications", false);
        assertEquals(0, ((GridView) main.findViewById(R.id.categories_rentavia_grid)).getAdapter().getCount());
        search.setQuery("", false);
        layout(main);
        assertEquals(36, ((GridView) main.findViewById(R.id.categories_rentavia_grid)).getAdapter().getCount());
        tapTile(main, "More");
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        for (int frame = 0; frame < 40; frame++) { // the slide runs as the drawer is drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // Advanced search suggests the items whose transliteration matches; a suggestion opens it.
        search = find(main.getWindow().getDecorView(), SearchView.class);
        search.setQuery("adilla", false);
        layout(main);
        AutoCompleteTextView box = search.findViewById(androidx.appcompat.R.id.search_src_text);
        assertEquals(1, box.getAdapter().getCount());
        box.getOnItemClickListener().onItemClick(null, null, 0, 0);
        layout(main);
        assertTrue(shown(main) instanceof RentaviaFragment);
        assertEquals("When leaving the home", title(main));
        waitFor(main, "the leaving-home rows", () -> texts(shown(main).getView()).contains(array(context, "ar", R.array.leaving_home_rentavia)[1]));
    }

    @Test
    public void readsAnItemInTheChosenLanguagesAndChangesTheTranslationFromTheMenu() throws Exception {
        Context context = returningUser();
        seed(context, SupplicationCategory.KNOWLEDGE);
        prefs(context).edit().putString("key_language_rentavia", "fr")
                .putBoolean("key_language_transl_checkbox", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        layout(main);
        tapTile(main, "Knowledge");
        String second = array(context, "ar", R.array.knowledge_rentavia)[1];
        waitFor(main, "the rows", () -> texts(shown(main).getView()).contains(second));
        List<String> shown = texts(shown(main).getView());
        assertTrue(shown.contains(array(context, "fr", R.array.knowledge_rentavia)[1]));
        assertTrue(shown.contains(array(context, "ar", R.array.knowledge_rentavia_transliteration)[1]));
        // A row's share sends its text and translation through the chooser.
        row(shown(main), 1).findViewById(R.id.selection_share).performClick();
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(array(context, "fr", R.array.knowledge_rentavia)[1]));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(second));

        // The translation menu's dialog lists the languages; English replaces French at once.
        shadowOf(main).clickMenuItem(R.id.action_translation);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 2, 2);
        layout(main);
        assertEquals("en", prefs(context).getString("key_language_rentavia", null));
        shown = texts(shown(main).getView());
        assertTrue(shown.contains(array(context, "en", R.array.knowledge_rentavia)[1]));
        assertFalse(shown.contains(array(context, "fr", R.array.knowledge_rentavia)[1]));

        // The default language (the texts' own) shows no translation; transliteration follows its box.
        prefs(context).edit().putBoolean("key_language_transl_checkbox", false).commit();
        shadowOf(main).clickMenuItem(R.id.action_translation);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        layout(main);
        shown = texts(shown(main).getView());
        assertTrue(shown.contains(second));
        assertFalse(shown.contains(array(context, "en", R.array.knowledge_rentavia)[1]));
        assertFalse(shown.contains(array(context, "ar", R.array.knowledge_rentavia_transliteration)[1]));
    }

    private static TextView counter(MainActivity main, int row) {
        View view = row(shown(main), row);
        return view == null ? null : view.findViewById(R.id.selection_counter);
    }

    private static int storedNumber(Context context, int id, int type) throws Exception {
        return db(() -> AppDatabase.getInstance(context).supplicationDao2().getByIdAndType(id, type).number);
    }

    private static int uncheckedQuery(Context context, String sql) {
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

    private static int uncheckedNumber(Context context, int id, int type) {
        try {
            return storedNumber(context, id, type);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void dailyEntriesCountDownPersistAndReset() throws Exception {
        Context context = returningUser();
        seed(context, SupplicationCategory.MORNING);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        layout(main);
        tapTile(main, "Morning");
        assertTrue(shown(main) instanceof DailyRentaviaFragment);
        waitFor(main, "the counters", () -> counter(main, 1) != null && "3".contentEquals(counter(main, 1).getText()));

        // A tap counts one repeat down and stores it; the last one dims the text.
        counter(main, 1).performClick();
        assertEquals("2", counter(main, 1).getText().toString());
        waitFor("the stored count", () -> uncheckedNumber(context, 1, 1) == 2);
        row(shown(main), 0).performClick();
        assertEquals("0", counter(main, 0).getText().toString());

        // Leaving and coming back the same day keeps the counts; the day's progress counts the done one.
        back(main);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        waitFor("the morning progress", () -> 1 == uncheckedQuery(context,
                "SELECT morning FROM progress WHERE date = '" + today + "'"));
        tapTile(main, "Morning");
        waitFor(main, "the kept counts", () -> counter(main, 1) != null && "2".contentEquals(counter(main, 1).getText())
                && "0".contentEquals(counter(main, 0).getText()));

        // Reset counters, confirmed in its dialog, gives every entry its repeats again.
        shadowOf(main).clickMenuItem(R.id.action_reinit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(main, "the reset counts", () -> "3".contentEquals(counter(main, 1).getText())
                && "1".contentEquals(counter(main, 0).getText()));
        assertEquals(3, storedNumber(context, 1, 1));
    }

    @Test
    @Config(shadows = SpeedMediaPlayer.class)
    public void detailPagerTogglesFavouriteSharesOpensANoteAndPlays() throws Exception {
        Context context = returningUser();
        seed(context, SupplicationCategory.HOME, SupplicationCategory.MORNING);
        prefs(context).edit().putBoolean("SHOW_DOWNLOAD_ALERT", false).commit();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        layout(main);
        tapTile(main, "Home");
        ((ViewPager) main.findViewById(R.id.rentavia_pager)).setCurrentItem(1, false);
        Fragment page = shown(main).getChildFragmentManager().getFragments().get(1);
        String text = array(context, "ar", R.array.leaving_home_rentavia)[1];
        waitFor(main, "the second row", () -> texts(page.getView()).contains(text));
        RecyclerView list = page.getView().findViewById(R.id.list_cards);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SupplicationDetailActivity.class.getName(), open.getComponent().getClassName());
        SupplicationDetailActivity detail = Robolectric.buildActivity(SupplicationDetailActivity.class, open).setup().get();
        waitFor(detail, "the detail page", () -> texts(detail.getWindow().getDecorView()).contains(text));
        assertEquals("When leaving the home 2/2", String.valueOf(detail.getSupportActionBar().getTitle()));
        View shownPage = page(detail, 1);

        shownPage.findViewById(R.id.supplication_favorite).performClick();
        assertEquals(context.getString(R.string.favorite_add), ShadowToast.getTextOfLatestToast());
        waitFor("the stored favourite", () -> favorite(context, 1, 5) == 1);

        shownPage.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(text));

        shownPage.findViewById(R.id.supplication_note).performClick();
        Intent note = shadowOf(detail).getNextStartedActivity();
        assertEquals(NoteDetailActivity.class.getName(), note.getComponent().getClassName());
        assertEquals(5, note.getIntExtra("NOTES_TYPE", 0));

        // Not downloaded, and the download question turned off: the page's audio streams.
        shownPage.findViewById(R.id.supplication_detail_player).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DataSource.toDataSource(context.getString(R.string.server_host) + "leaving_home_2.mp3"),
                player[0].getDataSource());
        assertTrue(detail.isCurrentPageAudioPlaying());

        // A daily entry's page (as its reminder opens it) counts its repeats down.
        SupplicationDetailActivity daily = Robolectric.buildActivity(SupplicationDetailActivity.class,
                AppHelper.createSupplicationDetailIntent(context, false, true, 1, R.string.detail_morning_rentavia, 1, 0))
                .setup().get();
        waitFor(daily, "the counter", () -> page(daily, 1) != null
                && "3".contentEquals(((TextView) page(daily, 1).findViewById(R.id.supplication_detail_counter)).getText()));
        page(daily, 1).findViewById(R.id.supplication_detail_counter).performClick();
        waitFor("the stored count", () -> uncheckedNumber(context, 1, 1) == 2);
    }

    private static View page(SupplicationDetailActivity detail, int position) {
        Fragment page = detail.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.supplication_detail_pager + ":" + position);
        return page == null ? null : page.getView();
    }

    private static int favorite(Context context, int id, int type) {
        try {
            return db(() -> AppDatabase.getInstance(context).supplicationDao2().getByIdAndType(id, type).favorite);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void favouritesListTheMarkedItemsFromTheDrawerAndTheNotification() throws Exception {
        Context context = returningUser();
        seed(context, SupplicationCategory.HOME);
        String entering = array(context, "ar", R.array.entering_home_rentavia)[0];
        String leaving = array(context, "ar", R.array.leaving_home_rentavia)[1];
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        layout(main);
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, 1, 1);
        layout(main);
        assertTrue(texts(shown(main).getView()).contains("No favourites yet"));

        // Hearts tapped on rows of the Home item pages.
        drawer.performItemClick(null, 0, 0);
        layout(main);
        tapTile(main, "Home");
        ((ViewPager) main.findViewById(R.id.rentavia_pager)).setCurrentItem(1, false);
        for (int[] mark : new int[][]{{0, 0}, {1, 1}}) {
            Fragment page = shown(main).getChildFragmentManager().getFragments().get(mark[0]);
            waitFor(main, "the row", () -> row(page, mark[1]) != null);
            row(page, mark[1]).findViewById(R.id.selection_favorite).performClick();
            waitFor("the stored favourite", () -> favorite(context, mark[1], 4 + mark[0]) == 1);
        }

        drawer.performItemClick(null, 1, 1);
        waitFor(main, "the favourites", () -> texts(shown(main).getView()).contains(leaving));
        assertTrue(shown(main) instanceof ListFragment);
        assertEquals("Favorites", title(main));
        List<String> shown = texts(shown(main).getView());
        assertTrue(shown.containsAll(Arrays.asList(entering, "When entering the home", "When leaving the home")));
        assertFalse(shown.contains(array(context, "ar", R.array.leaving_home_rentavia)[0]));
        assertFalse(shown.contains("No favourites yet"));
        // A favourite opens the pager of the favourites, its page labelled with its item.
        row(shown(main), 1).performClick();
        SupplicationDetailActivity detail = Robolectric.buildActivity(SupplicationDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(detail, "the favourite's page", () -> page(detail, 1) != null && texts(page(detail, 1)).contains(leaving));
        assertTrue(texts(page(detail, 1)).contains("When leaving the home"));
        assertEquals("Favorites 2/2", String.valueOf(detail.getSupportActionBar().getTitle()));

        // The favourite notification opens the same list.
        MainActivity fromNotification = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("FAV_SUPPLICATION_NOTIF_NAME", true)).setup().get();
        waitFor(fromNotification, "the favourites", () -> texts(shown(fromNotification).getView()).contains(entering));
        assertTrue(shown(fromNotification) instanceof ListFragment);
    }

    /** Fills the editor the add button or the row's "modify" opened, saves, and hands back its result. */
    private static boolean edit(MainActivity main, String text, String count) {
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        CustomSupplicationDetailsActivity editor =
                Robolectric.buildActivity(CustomSupplicationDetailsActivity.class, request.intent).setup().get();
        ((TextView) editor.findViewById(R.id.custom_supp_text)).setText(text);
        ((TextView) editor.findViewById(R.id.custom_supp_counter)).setText(count);
        shadowOf(editor).clickMenuItem(R.id.done);
        if (!editor.isFinishing()) return false;
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        return true;
    }

    private static View customRow(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.list_custom_rentavia);
        return list.getChildCount() == 0 ? null : list.getChildAt(0);
    }

    private static String customText(MainActivity main, int id) {
        return customRow(main) == null ? null : ((TextView) customRow(main).findViewById(id)).getText().toString();
    }

    @Test
    public void customSupplicationsAreAddedEditedCountedResetAndDeleted() throws Exception {
        returningUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        layout(main);
        tapTile(main, "My supplications");
        assertTrue(shown(main) instanceof CustomRentaviaFragment);

        // An empty text is refused: the editor stays open and nothing is added.
        main.findViewById(R.id.button_add_supp).performClick();
        assertFalse(edit(main, "  ", "3"));
        main.findViewById(R.id.button_add_supp).performClick();
        assertTrue(edit(main, "Subhan Allah", "3"));
        waitFor(main, "the new row", () -> "Subhan Allah".equals(customText(main, R.id.text))
                && "3".equals(customText(main, R.id.supplication_counter)));

        customRow(main).findViewById(R.id.supplication_counter).performClick();
        waitFor(main, "the count", () -> "2".equals(customText(main, R.id.supplication_counter)));
        shadowOf(main).clickMenuItem(R.id.action_reinit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(main, "the reset count", () -> "3".equals(customText(main, R.id.supplication_counter)));

        customRow(main).findViewById(R.id.supplication_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_modify));
        assertTrue(edit(main, "Subhan Allah wa bihamdih", "1"));
        waitFor(main, "the edited row", () -> "Subhan Allah wa bihamdih".equals(customText(main, R.id.text))
                && "1".equals(customText(main, R.id.supplication_counter)));

        customRow(main).findViewById(R.id.supplication_menu).performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_delete));
        waitFor(main, "the emptied list", () -> customRow(main) == null);
    }
}
