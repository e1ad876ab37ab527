/*
 * Tests the Quran search screen under Robolectric. Each search is started from an ACTION_SEARCH
 * intent that carries the query, and the test waits for the progress bar to disappear before
 * reading the results. The result rows are then flattened to one line each, of surah, aya number
 * and aya text, and compared with expected text. The Quran must be seeded and the "fr_h" language
 * stored before any search starts. One test covers Arabic, French and transliterated queries,
 * opening a hit and the empty case; the other sends a second search to an already open screen.
 */
package app.quran;

import android.app.SearchManager;
import android.content.*;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import inc.com.youbo.invocationsquotidiennes.main.activity.QuranSearchResultActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.SuratDetailActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static app.quran.QuranTests.*;
import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * In paused looper mode, posted main-thread work runs only when the looper is idled, so the tests
 * wait on a visible condition instead of reading the screen right after setup.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class QuranSearchTest {

    /** The search screen as the search view starts it, once its search has ended. */
    private static QuranSearchResultActivity search(Context context, String query) throws Exception {
        // setClass makes the intent explicit, and the QUERY extra is where a search activity looks
        // for its query.
        Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(context, QuranSearchResultActivity.class)
                .putExtra(SearchManager.QUERY, query);
        QuranSearchResultActivity activity = Robolectric.buildActivity(QuranSearchResultActivity.class, intent).setup().get();
        // The results are only complete once the progress bar is GONE; reading the list before
        // that could give no rows.
        waitFor(() -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Only the laid-out child views are read, not the adapter items, so this suits short result
     * lists; a row becomes for example "Al-Ikhlas 2 اللَّهُ الصَّمَدُ\n".
     */
    private static String texts(RecyclerView list) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            shown.append(text(row, R.id.surat)).append(' ').append(text(row, R.id.aya_number)).append(' ')
                    .append(text(row, R.id.aya_text)).append('\n');
        }
        return shown.toString();
    }

    @Test
    public void arabicQueriesSearchTheArabicTextOthersTransliterationAndTranslation() throws Exception {
        Context context = returningUser(true);
        seedQuran(context);
        // commit() writes synchronously, so the translation language is stored before the search
        // reads it.
        prefs().edit().putString(context.getString(R.string.key_language_quran), "fr_h").commit();

        QuranSearchResultActivity arabic = search(context, "الصمد");
        RecyclerView list = arabic.findViewById(R.id.quran_search_result);
        // The query has no vowel marks but matches the vowelled verse, so matching ignores those
        // marks.
        assertEquals("Al-Ikhlas 2 اللَّهُ الصَّمَدُ\n", texts(list));
        list.getChildAt(0).performClick();
        // The intent that the row click started is taken from the shadow, and here it names surah
        // 112, aya 2.
        Intent opened = shadowOf(arabic).getNextStartedActivity();
        assertEquals(112, opened.getIntExtra("DETAIL_SURAT_NUMBER", 0));
        assertEquals(2, opened.getIntExtra("DETAIL_CHOSEN_AYA", 0));
        RecyclerView surah = Robolectric.buildActivity(SuratDetailActivity.class, opened).setup().get()
                .findViewById(R.id.list_ayas_cards);
        // The first card of the detail list must be the chosen aya 2, not aya 1.
        waitFor(() -> surah.getChildCount() > 0 && text(surah.getChildAt(0), R.id.text).equals("اللَّهُ الصَّمَدُ"));

        // The uppercase, unaccented query matches "Miséricordieux", so both case and accents are
        // ignored; with fr_h the French translation is searched.
        assertEquals("Al-Fatiha 1 Au nom de Dieu, le Tout Miséricordieux, le Très Miséricordieux.\n"
                        + "Al-Fatiha 3 le Tout Miséricordieux, le Très Miséricordieux,\n",
                texts(search(context, "MISERICORDIEUX").findViewById(R.id.quran_search_result)));
        // "ahad" matches the transliterated "ahadun" as a substring.
        assertEquals("Al-Ikhlas 1 Qul huwa Allahu ahadun\nAl-Ikhlas 4 Walam yakun lahu kufuwan ahadun\n",
                texts(search(context, "ahad").findViewById(R.id.quran_search_result)));

        // A query with no match shows the empty view and leaves an adapter with zero items.
        QuranSearchResultActivity none = search(context, "xyzzy");
        assertEquals(View.VISIBLE, none.findViewById(R.id.no_items_view).getVisibility());
        assertEquals(0, ((RecyclerView) none.findViewById(R.id.quran_search_result)).getAdapter().getItemCount());
    }

    @Test
    public void aSecondSearchOnTheOpenScreenReplacesItsResultsAndTitle() throws Exception {
        Context context = returningUser(true);
        seedQuran(context);
        prefs().edit().putString(context.getString(R.string.key_language_quran), "fr_h").commit();
        // The controller is kept so that a later intent can be delivered to this same activity.
        ActivityController<QuranSearchResultActivity> screen = Robolectric.buildActivity(QuranSearchResultActivity.class,
                new Intent(Intent.ACTION_SEARCH).setClass(context, QuranSearchResultActivity.class)
                        .putExtra(SearchManager.QUERY, "MISERICORDIEUX")).setup();
        View progress = screen.get().findViewById(R.id.progress_bar);
        waitFor(() -> progress.getVisibility() == View.GONE);

        RecyclerView list = screen.get().findViewById(R.id.quran_search_result);
        // The first adapter is kept because the progress bar may already be GONE when the new
        // intent arrives; only a different adapter proves the new results are shown.
        RecyclerView.Adapter<?> first = list.getAdapter();
        // The intent has no class set, since newIntent hands it straight to the running activity.
        screen.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ahad"));
        waitFor(() -> progress.getVisibility() == View.GONE && list.getAdapter() != null && list.getAdapter() != first);
        assertEquals("Al-Ikhlas 1 Qul huwa Allahu ahadun\nAl-Ikhlas 4 Walam yakun lahu kufuwan ahadun\n", texts(list));
        // The screen title follows the latest query.
        assertEquals("ahad", screen.get().getTitle().toString());
    }
}
