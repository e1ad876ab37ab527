/*
 * Walks the supplication screens as a user would: the category grid and its search, an item's list
 * in the chosen languages, daily counters, the detail pager with favourites, notes and audio, the
 * favourites list and user-written supplications. Each test seeds its categories and starts
 * MainActivity. Further screens are reached by taking the started intent from the shadow and
 * building that activity by hand; receiveResult returns the result when a screen was started for
 * one. Stored effects are read back with plain SQL or the DAO, and conditions that settle later go
 * to waitFor with a description.
 */
package app.rentavia.ui;

import static app.rentavia.ui.SuppSupport.*;
import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.settings.SupplicationCategory;
import app.util.AppHelper;
import inc.com.youbo.invocationsquotidiennes.main.activity.CustomSupplicationDetailsActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.NoteDetailActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.SupplicationDetailActivity;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.pro.R;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SupplicationsTest {

    /**
     * Reads one int column of the supplication row with the given id and type. The column name
     * goes into the SQL as given. Type tells pages apart; for example, the tests below store the
     * Home pager's second page as type 5.
     */
    private static int stored(Context context, String column, int id, int type) {
        return queryInt(AppDatabase.getInstance(context), "SELECT " + column + " FROM supplication WHERE id = " + id + " AND type = " + type);
    }

    @Test
    public void homeGridOpensCategoriesAndSearchFindsItems() throws Exception {
        Context context = returningUser();
        seed(context, SupplicationCategory.HOME, SupplicationCategory.KNOWLEDGE);
        MainActivity main = start();
        // A category with several items opens its pager, one tab per item.
        tapTile(main, "Home");
        // Home has several items, so it opens the pager fragment rather than a single list.
        assertTrue(shown(main) instanceof RentaviaPagerFragment);
        assertEquals("Home", title(main));
        TabLayout tabs = main.findViewById(R.id.rentavia_pager_tabs);
        // Two items give two tabs, and tab 1 carries the second item's title.
        assertEquals(2, tabs.getTabCount());
        assertEquals("When leaving the home", String.valueOf(tabs.getTabAt(1).getText()));
        String entering = array(context, "ar", R.array.entering_home_rentavia)[0];
        // Entry 0 of the entering_home Arabic text must be on the first page before the test goes
        // back.
        waitFor(main, "the first page's row", () -> texts(shown(main).getView()).contains(entering));
        // Back leaves the pager for the grid fragment, titled Supplications.
        back(main);
        assertTrue(shown(main) instanceof RentaviaFragment3);
        assertEquals("Supplications", title(main));

        // The search box filters the grid by title; a single-item category opens its list.
        SearchView search = find(main.getWindow().getDecorView(), SearchView.class);
        search.setQuery("knowl", false);
        GridView grid = main.findViewById(R.id.categories_rentavia_grid);
        waitFor(main, "the filtered grid", () -> grid.getAdapter().getCount() == 1); // filters off the main thread
        // With the grid narrowed to one tile, Knowledge has a single item and opens its list
        // directly rather than a pager.
        tapTile(main, "Knowledge");
        assertTrue(shown(main) instanceof RentaviaFragment);
        assertEquals("Knowledge", title(main));
        String knowledge = array(context, "ar", R.array.knowledge_rentavia)[1];
        waitFor(main, "the knowledge rows", () -> texts(shown(main).getView()).contains(knowledge));
        back(main);

        // Advanced search suggests the items whose transliteration matches; a suggestion opens it.
        search.setQuery("adilla", false);
        AutoCompleteTextView box = search.findViewById(androidx.appcompat.R.id.search_src_text);
        // Only one item's transliteration contains "adilla", so there is one suggestion; clicking
        // position 0 opens it.
        assertEquals(1, box.getAdapter().getCount());
        box.getOnItemClickListener().onItemClick(null, null, 0, 0);
        layout(main);
        assertTrue(shown(main) instanceof RentaviaFragment);
        assertEquals("When leaving the home", title(main));
        // Entry 1 of the leaving_home text confirms that the opened list belongs to that item.
        String leaving = array(context, "ar", R.array.leaving_home_rentavia)[1];
        waitFor(main, "the leaving-home rows", () -> texts(shown(main).getView()).contains(leaving));
    }

    @Test
    public void readsAnItemInTheChosenLanguagesAndChangesTheTranslationFromTheMenu() throws Exception {
        Context context = returningUser();
        seed(context, SupplicationCategory.KNOWLEDGE);
        // French is chosen before the screen opens, so the rows show Arabic, French and
        // transliteration together.
        prefs().edit().putString("key_language_rentavia", "fr").commit();
        MainActivity main = start();
        tapTile(main, "Knowledge");
        String text = array(context, "ar", R.array.knowledge_rentavia)[1];
        String french = array(context, "fr", R.array.knowledge_rentavia)[1];
        String transliteration = array(context, "ar", R.array.knowledge_rentavia_transliteration)[1];
        // All three strings for entry 1 must be present before the share is tried.
        waitFor(main, "the rows", () -> texts(shown(main).getView()).containsAll(Arrays.asList(text, french, transliteration)));
        // A row's share sends its text and translation through the chooser.
        row(shown(main), 1).findViewById(R.id.selection_share).performClick();
        // The share starts a chooser, and its wrapped EXTRA_INTENT holds the text sent.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(french));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(text));

        // The translation menu's dialog lists the languages; English replaces French at once.
        shadowOf(main).clickMenuItem(R.id.action_translation);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // Position 2 is English. The choice is saved under key_language_rentavia, and the rows
        // switch without reopening the screen.
        layout(main);
        assertEquals("en", prefs().getString("key_language_rentavia", null));
        List<String> shown = texts(shown(main).getView());
        assertTrue(shown.contains(array(context, "en", R.array.knowledge_rentavia)[1]));
        assertFalse(shown.contains(french));

        // The texts' own language shows no translation; transliteration follows its box.
        prefs().edit().putBoolean("key_language_transl_checkbox", false).commit();
        // Position 0 is the texts' own language, so the translation disappears; with the
        // transliteration box off, the transliteration goes too.
        shadowOf(main).clickMenuItem(R.id.action_translation);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        layout(main);
        shown = texts(shown(main).getView());
        assertTrue(shown.contains(text));
        assertFalse(shown.contains(array(context, "en", R.array.knowledge_rentavia)[1]));
        assertFalse(shown.contains(transliteration));
    }

    /**
     * Returns the row's counter text, or null while the row is not laid out, so a waitFor
     * condition simply stays false.
     */
    private static String counter(MainActivity main, int row) {
        View view = row(shown(main), row);
        return view == null ? null : text(view, R.id.selection_counter);
    }

    @Test
    public void dailyEntriesCountDownPersistAndReset() throws Exception {
        Context context = returningUser();
        seed(context, SupplicationCategory.MORNING);
        MainActivity main = start();
        tapTile(main, "Morning");
        assertTrue(shown(main) instanceof DailyRentaviaFragment);
        // Row 1 starts with 3 repeats.
        waitFor(main, "the counters", () -> "3".equals(counter(main, 1)));

        // A tap counts one repeat down and stores it.
        row(shown(main), 1).findViewById(R.id.selection_counter).performClick();
        // A counter tap updates the view at once; the stored value follows later, so it is waited
        // for.
        assertEquals("2", counter(main, 1));
        waitFor(null, "the stored count", () -> stored(context, "number", 1, 1) == 2);
        // A tap on row 0 itself, which has a single repeat, counts it to 0 and finishes it.
        row(shown(main), 0).performClick();
        assertEquals("0", counter(main, 0));

        // Coming back the same day keeps the counts; the day's progress counts the finished entry.
        back(main);
        // Today's date in yyyy-MM-dd with Locale.US, so the digits are fixed and the query can
        // find today's progress row.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        waitFor(null, "the morning progress",
                () -> queryInt(AppDatabase.getInstance(context), "SELECT morning FROM progress WHERE date = '" + today + "'") == 1);
        tapTile(main, "Morning");
        // Reopened on the same day, both counts come back as they were left.
        waitFor(main, "the kept counts", () -> "2".equals(counter(main, 1)) && "0".equals(counter(main, 0)));

        // Reset counters, confirmed in its dialog, gives every entry its repeats again.
        shadowOf(main).clickMenuItem(R.id.action_reinit);
        confirm();
        // After the reset, row 1 is back to 3 and row 0 to 1, and the stored number for entry 1 of
        // type 1 is 3 again.
        waitFor(main, "the reset counts", () -> "3".equals(counter(main, 1)) && "1".equals(counter(main, 0)));
        assertEquals(3, stored(context, "number", 1, 1));
    }

    @Test
    @Config(shadows = SpeedMediaPlayerShadow.class)
    public void detailPagerTogglesFavouriteSharesKeepsANoteAndPlays() throws Exception {
        Context context = returningUser();
        // With SHOW_DOWNLOAD_ALERT off, play skips the download question. Speed setting 0 is set
        // only to show it is not used for a single page.
        seed(context, SupplicationCategory.HOME, SupplicationCategory.MORNING);
        prefs().edit().putBoolean("SHOW_DOWNLOAD_ALERT", false).putInt("PREF_SPEED_PLAYBACK", 0).commit();
        fakeMedia();
        MainActivity main = start();
        tapTile(main, "Home");
        ((ViewPager) main.findViewById(R.id.rentavia_pager)).setCurrentItem(1, false);
        Fragment list = shown(main).getChildFragmentManager().getFragments().get(1);
        // Row 1 of the second Home page is the leaving-home entry opened below.
        waitFor(main, "the second row", () -> row(list, 1) != null);
        row(list, 1).performClick();

        // The row click starts SupplicationDetailActivity, and its intent is kept so a second
        // instance can be opened later.
        Intent open = shadowOf(main).getNextStartedActivity();
        SupplicationDetailActivity detail = Robolectric.buildActivity(SupplicationDetailActivity.class, open).setup().get();
        String text = array(context, "ar", R.array.leaving_home_rentavia)[1];
        waitFor(detail, "the detail page", () -> page(detail, 1) != null && texts(page(detail, 1)).contains(text));
        // The title gives the item and the page position, 2 of 2.
        assertEquals("When leaving the home 2/2", String.valueOf(detail.getSupportActionBar().getTitle()));
        View page = page(detail, 1);

        page.findViewById(R.id.supplication_favorite).performClick();
        assertEquals(context.getString(R.string.favorite_add), ShadowToast.getTextOfLatestToast());
        // The heart stores favorite = 1 for id 1, type 5, the same row the note is saved to.
        waitFor(null, "the stored favourite", () -> stored(context, "favorite", 1, 5) == 1);

        page.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(text));

        // The note written for the page, in the item's category, is stored and shown in its box.
        page.findViewById(R.id.supplication_note).performClick();
        // The note editor is started for a result. The test builds it from the captured intent and
        // later hands its result back to the detail screen.
        ShadowActivity.IntentForResult note = shadowOf(detail).getNextStartedActivityForResult();
        NoteDetailActivity editor = Robolectric.buildActivity(NoteDetailActivity.class, note.intent).setup().get();
        // The editor's category spinner is already set to the item's category.
        assertEquals("Home", ((Spinner) editor.findViewById(R.id.add_supplication_notes_spinner)).getSelectedItem());
        ((TextView) editor.findViewById(R.id.notes_detail_title)).setText("Door");
        ((TextView) editor.findViewById(R.id.notes_detail_content)).setText("Say it at the door");
        editor.findViewById(R.id.notes_detail_validate).performClick();
        // receiveResult delivers the editor's result intent with RESULT_OK, which stands in for
        // the framework's hand-back on finish.
        shadowOf(detail).receiveResult(note.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // The note is checked through the DAO as well as on screen.
        waitFor(null, "the stored note", () -> "Say it at the door".equals(db(db -> db.supplicationDao2().getByIdAndType(1, 5)).note));
        // A new instance built from the same intent must show the note as well, so the note comes
        // from storage and not only from the result handling.
        SupplicationDetailActivity reopened = Robolectric.buildActivity(SupplicationDetailActivity.class, open).setup().get();
        for (SupplicationDetailActivity shown : new SupplicationDetailActivity[]{detail, reopened}) {
            waitFor(shown, "the note box", () -> page(shown, 1) != null
                    && "Say it at the door".equals(text(page(shown, 1), R.id.supplication_note_object))
                    && page(shown, 1).findViewById(R.id.supplication_note_container).getVisibility() == View.VISIBLE);
        }

        // Not downloaded, and the download question turned off: the page's audio streams.
        page.findViewById(R.id.supplication_detail_player).performClick();
        ShadowLooper.idleMainLooper();
        // With no local file, the player's source is the server host followed by the file name.
        assertEquals(DataSource.toDataSource(context.getString(R.string.server_host) + "leaving_home_2.mp3"),
                player.getDataSource());
        assertTrue(detail.isCurrentPageAudioPlaying());
        assertEquals(1f, SpeedMediaPlayerShadow.lastSpeed, 0f); // the chosen speed is for whole lists only
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); // headphones out
        ShadowLooper.idleMainLooper();
        // The noisy broadcast stops the page's audio.
        assertFalse(detail.isCurrentPageAudioPlaying());
        // With the audio cache turned off, it streams all the same.
        prefs().edit().putBoolean(context.getString(R.string.key_use_cache_checkbox), false).commit();
        // The same click still plays with the cache turned off.
        page.findViewById(R.id.supplication_detail_player).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(detail.isCurrentPageAudioPlaying());
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();

        // A daily entry's page (as its reminder opens it) counts its repeats down.
        ActivityController<SupplicationDetailActivity> dailyScreen = Robolectric.buildActivity(SupplicationDetailActivity.class,
                AppHelper.createSupplicationDetailIntent(context, false, true, 1, R.string.detail_morning_rentavia, 1, 0))
                .setup();
        // The daily page for entry 1 starts at 3.
        SupplicationDetailActivity daily = dailyScreen.get();
        waitFor(daily, "the counter", () -> page(daily, 1) != null
                && "3".contentEquals(((TextView) page(daily, 1).findViewById(R.id.supplication_detail_counter)).getText()));
        View counterButton = page(daily, 1).findViewById(R.id.supplication_detail_counter);
        // First tap: 3 becomes 2.
        counterButton.performClick();
        // Left and come back to (as from the note screen) before the entries reload: the next tap counts on.
        dailyScreen.pause().resume();
        // The tap after resume must go on from 2 to 1 rather than start again from a reloaded 3,
        // so the stored number ends at 1.
        counterButton.performClick();
        waitFor(null, "the stored count", () -> stored(context, "number", 1, 1) == 1);
    }

    @Test
    public void favouritesListTheMarkedItemsFromTheDrawerAndTheNotification() throws Exception {
        Context context = returningUser();
        seed(context, SupplicationCategory.HOME);
        String entering = array(context, "ar", R.array.entering_home_rentavia)[0];
        String leaving = array(context, "ar", R.array.leaving_home_rentavia)[1];
        MainActivity main = start();
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Drawer position 1 opens favourites and position 0 the grid. With nothing marked, the
        // list shows its empty text.
        drawer.performItemClick(null, 1, 1);
        layout(main);
        assertTrue(texts(shown(main).getView()).contains("No favourites yet"));

        // Hearts tapped on rows of the Home item pages.
        drawer.performItemClick(null, 0, 0);
        layout(main);
        tapTile(main, "Home");
        ((ViewPager) main.findViewById(R.id.rentavia_pager)).setCurrentItem(1, false);
        // Each pair is a page followed by a row: row 0 of page 0 and row 1 of page 1. The stored
        // type is 4 plus the page, so the rows are id 0 type 4 and id 1 type 5.
        for (int[] mark : new int[][]{{0, 0}, {1, 1}}) {
            Fragment page = shown(main).getChildFragmentManager().getFragments().get(mark[0]);
            waitFor(main, "the row", () -> row(page, mark[1]) != null);
            row(page, mark[1]).findViewById(R.id.selection_favorite).performClick();
            waitFor(null, "the stored favourite", () -> stored(context, "favorite", mark[1], 4 + mark[0]) == 1);
        }

        drawer.performItemClick(null, 1, 1);
        waitFor(main, "the favourites", () -> texts(shown(main).getView()).contains(leaving));
        assertTrue(shown(main) instanceof ListFragment);
        assertEquals("Favorites", title(main));
        List<String> shown = texts(shown(main).getView());
        // Each marked entry appears with its item's title, and the unmarked entry 0 of
        // leaving_home stays out.
        assertTrue(shown.containsAll(Arrays.asList(entering, "When entering the home", "When leaving the home")));
        assertFalse(shown.contains(array(context, "ar", R.array.leaving_home_rentavia)[0]));
        assertFalse(shown.contains("No favourites yet"));
        // A favourite opens the pager of the favourites, its page labelled with its item.
        row(shown(main), 1).performClick();
        // Row 1 is the leaving-home favourite. The pager holds only the favourites, hence "2/2" in
        // the title.
        SupplicationDetailActivity detail = Robolectric.buildActivity(SupplicationDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(detail, "the favourite's page", () -> page(detail, 1) != null
                && texts(page(detail, 1)).containsAll(Arrays.asList(leaving, "When leaving the home")));
        assertEquals("Favorites 2/2", String.valueOf(detail.getSupportActionBar().getTitle()));
        // Also with the transliteration turned off.
        prefs().edit().putBoolean(context.getString(R.string.key_language_transl_checkbox), false).commit();
        // Rebuilt from the same intent with transliteration off, the page must still load its
        // text.
        SupplicationDetailActivity plain = Robolectric.buildActivity(SupplicationDetailActivity.class, detail.getIntent()).setup().get();
        waitFor(plain, "the page without transliteration", () -> page(plain, 1) != null && texts(page(plain, 1)).contains(leaving));

        // The favourite notification opens the same list.
        MainActivity notified = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("FAV_SUPPLICATION_NOTIF_NAME", true)).setup().get();
        // The FAV_SUPPLICATION_NOTIF_NAME extra makes MainActivity open on the favourites list.
        waitFor(notified, "the favourites", () -> texts(shown(notified).getView()).contains(entering));
        assertTrue(shown(notified) instanceof ListFragment);
    }

    /** Fills the editor that add or "modify" opened, saves, and hands its result back. */
    private static boolean edit(MainActivity main, String text, String count) {
        // Takes the latest activity started for a result, which the add or modify tap just before
        // must have started.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        CustomSupplicationDetailsActivity editor =
                Robolectric.buildActivity(CustomSupplicationDetailsActivity.class, request.intent).setup().get();
        ((TextView) editor.findViewById(R.id.custom_supp_text)).setText(text);
        // A null count leaves the counter field as the editor filled it.
        if (count != null) ((TextView) editor.findViewById(R.id.custom_supp_counter)).setText(count);
        shadowOf(editor).clickMenuItem(R.id.done);
        // A refused save leaves the editor open, so no result is delivered and false is returned.
        if (!editor.isFinishing()) return false;
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        return true;
    }

    private static String custom(MainActivity main, int id) {
        RecyclerView list = main.findViewById(R.id.list_custom_rentavia);
        // Reads only the first row, and returns null once the list has no rows.
        return list.getChildCount() == 0 ? null : text(list.getChildAt(0), id);
    }

    private static void customMenu(MainActivity main, int item) {
        ((RecyclerView) main.findViewById(R.id.list_custom_rentavia)).getChildAt(0).findViewById(R.id.supplication_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the chosen item, as a tap on that entry
        // would do.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void customSupplicationsAreAddedEditedCountedResetAndDeleted() throws Exception {
        returningUser();
        MainActivity main = start();
        tapTile(main, "My supplications");
        assertTrue(shown(main) instanceof CustomRentaviaFragment);

        // An empty text is refused: the editor stays open and nothing is added.
        main.findViewById(R.id.button_add_supp).performClick();
        // Text made only of spaces is refused.
        assertFalse(edit(main, "  ", "3"));
        main.findViewById(R.id.button_add_supp).performClick();
        assertTrue(edit(main, "Subhan Allah", "3"));
        waitFor(main, "the new row", () -> "Subhan Allah".equals(custom(main, R.id.text))
                && "3".equals(custom(main, R.id.supplication_counter)));

        ((RecyclerView) main.findViewById(R.id.list_custom_rentavia)).getChildAt(0)
                .findViewById(R.id.supplication_counter).performClick();
        // One tap counts 3 down to 2.
        waitFor(main, "the count", () -> "2".equals(custom(main, R.id.supplication_counter)));
        shadowOf(main).clickMenuItem(R.id.action_reinit);
        confirm();
        // The reset, once confirmed, restores 3.
        waitFor(main, "the reset count", () -> "3".equals(custom(main, R.id.supplication_counter)));

        customMenu(main, R.id.menu_modify);
        // A counter of 1000 is shown grouped as 1,000.
        assertTrue(edit(main, "Subhan Allah wa bihamdih", "1000"));
        waitFor(main, "the edited row", () -> "Subhan Allah wa bihamdih".equals(custom(main, R.id.text))
                && "1,000".equals(custom(main, R.id.supplication_counter)));
        // Modified again with its counter left as shown: the 1,000 is kept.
        customMenu(main, R.id.menu_modify);
        // No new count is typed, and the 1,000 already in the field survives the save.
        assertTrue(edit(main, "Subhan Allah", null));
        waitFor(main, "the kept counter", () -> "Subhan Allah".equals(custom(main, R.id.text))
                && "1,000".equals(custom(main, R.id.supplication_counter)));
        customMenu(main, R.id.menu_delete);
        // Delete from the row's menu empties the list, so custom returns null.
        waitFor(main, "the emptied list", () -> custom(main, R.id.text) == null);
    }
}
