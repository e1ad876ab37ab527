/*
 * Checks the rules the supplication catalogue keeps and the behaviour that rests on them: item ids
 * are unique and map back to their category and index, and each item's resource arrays have equal
 * length in every language. It also checks the mirrored pager in a right-to-left layout, the daily
 * reset of repeat counts in the database, and search suggestions. The data checks read
 * SupplicationCategory and the app resources directly. The others start MainActivity or call the
 * DAO.
 */
package app.rentavia.ui;

import static app.rentavia.ui.SuppSupport.*;
import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.SearchView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.util.HashSet;
import java.util.Set;

import app.ayah.model.AyaLocation;
import app.ayah.model.AyaRange;
import app.settings.SupplicationCategory;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.SupplicationDao2;
import inc.com.youbo.invocationsquotidiennes.pro.R;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SupplicationRulesTest {

    @Test
    public void everyItemIsFoundByItsIdInItsCategory() {
        // Ids must be unique across all selectable categories, not just within one; HashSet.add
        // returns false the second time an id is seen.
        Set<Integer> ids = new HashSet<>();
        for (SupplicationCategory category : SupplicationCategory.getSelectableCategories()) {
            for (int i = 0; i < category.getItems().length; i++) {
                int id = category.getItemId(i);
                assertTrue("id " + id + " twice", ids.add(id));
                // Each id must resolve to its own category and, inside it, to the index it came
                // from.
                assertSame(category, SupplicationCategory.findByItemId(id));
                assertEquals(i, SupplicationCategory.indexOfItem(category, id));
            }
        }
        // There are 130 ids in all, and 131 finds no category, so an unknown id gives null.
        assertEquals(130, ids.size());
        assertNull(SupplicationCategory.findByItemId(131));
    }

    /** Texts, translations, audio names, transliterations, references and daily counts go by index. */
    @Test
    public void everyItemsArraysAlignInEveryLanguage() {
        Context context = RuntimeEnvironment.getApplication();
        for (SupplicationCategory category : SupplicationCategory.getSelectableCategories()) {
            for (AyaLocation item : category.getItems()) {
                // The resource entry name labels each failure, so the broken item can be found.
                String name = context.getResources().getResourceEntryName(item.getAya());
                // The Arabic text array sets the length that every other array must match. The
                // arrays named by getPage, getJuz and getSequence are checked as audio names,
                // transliterations and references.
                int count = array(context, "ar", item.getAya()).length;
                assertTrue(name, count > 0);
                assertEquals(name + " fr", count, array(context, "fr", item.getAya()).length);
                assertEquals(name + " en", count, array(context, "en", item.getAya()).length);
                assertEquals(name + " audio", count, array(context, "ar", item.getPage()).length);
                assertEquals(name + " transliteration", count, array(context, "ar", item.getJuz()).length);
                assertEquals(name + " references", count, array(context, "ar", item.getSequence()).length);
                // Only AyaRange items carry daily counts: an int array at getAyaEnd with one count
                // per entry.
                if (item instanceof AyaRange) {
                    assertEquals(name + " counts", count,
                            context.getResources().getIntArray(((AyaRange) item).getAyaEnd()).length);
                }
            }
        }
    }

    @Test
    @Config(qualifiers = "ar-ldrtl")
    public void rightToLeftPagerIsMirroredAndItsPagesMirroredBack() throws Exception {
        Context context = returningUser();
        seed(context, SupplicationCategory.HOME);
        MainActivity main = start();
        tapTile(main, context.getString(R.string.main_home_rentavia));
        ViewPager pager = main.findViewById(R.id.rentavia_pager);
        // In RTL the pager is turned 180 degrees around Y so paging runs right to left. Each page
        // is turned 180 degrees again so its content reads the right way.
        assertEquals(180f, pager.getRotationY(), 0f);
        for (int page = 0; page < 2; page++) {
            View shown = shown(main).getChildFragmentManager().getFragments().get(page).getView();
            assertEquals(180f, shown.getRotationY(), 0f);
            // Titles still follow index order: page 0 shows getDetailRes(0) and page 1 shows
            // getDetailRes(1).
            assertEquals(context.getString(SupplicationCategory.HOME.getDetailRes(page)),
                    String.valueOf(pager.getAdapter().getPageTitle(page)));
        }
    }

    /** A count done today stays; once any entry is from an earlier day, all get their repeats back. */
    @Test
    public void dailyCountsComeBackOnANewDay() throws Exception {
        Context context = returningUser();
        seed(context, SupplicationCategory.MORNING);
        SupplicationDao2 dao = AppDatabase.getInstance(context).supplicationDao2();
        // The DAO calls run inside onWorker, and the two numbers come back as an array for one
        // assertion.
        int[] numbers = onWorker(() -> {
            dao.resetCountsForType(1);
            dao.recordCount(0, 1, 1);
            dao.resetOutdatedCounts();
            // After recordCount, entry 1 of type 1 reads 0, and resetOutdatedCounts on the same
            // day leaves it at 0.
            int sameDay = dao.getByIdAndType(1, 1).number;
            // Row 5 is backdated through the raw database, bypassing the DAO, so one entry looks
            // as if it were counted on an earlier day.
            AppDatabase.getInstance(context).getOpenHelper().getWritableDatabase().execSQL(
                    "UPDATE supplication SET last_update_date = '2000-01-01' WHERE id = 5");
            // One outdated entry is enough for a full reset: entry 1, although counted today, goes
            // back to 3, giving {0, 3}.
            dao.resetOutdatedCounts();
            return new int[]{sameDay, dao.getByIdAndType(1, 1).number};
        });
        assertArrayEquals(new int[]{0, 3}, numbers);
    }

    private static String suggestion(AutoCompleteTextView box, int row) {
        // Each adapter item is a cursor row; its name and type columns are joined with " | " so
        // one string can be compared.
        Cursor cursor = (Cursor) box.getAdapter().getItem(row);
        return cursor.getString(cursor.getColumnIndex("name")) + " | " + cursor.getString(cursor.getColumnIndex("type"));
    }

    @Test
    public void searchSuggestsItemsByTheirTranslationAndWholeCategoriesByTitle() throws Exception {
        Context context = returningUser();
        seed(context, SupplicationCategory.HOME, SupplicationCategory.KNOWLEDGE);
        prefs().edit().putString("key_language_rentavia", "fr").commit();
        MainActivity main = start();
        SearchView search = find(main.getWindow().getDecorView(), SearchView.class);
        AutoCompleteTextView box = search.findViewById(androidx.appcompat.R.id.search_src_text);

        // "accrois" matches only the French translation of Knowledge's first item, and the type
        // column gives its category and number.
        search.setQuery("accrois", false);
        assertEquals(1, box.getAdapter().getCount());
        assertEquals(array(context, "fr", R.array.knowledge_rentavia)[0] + " | Knowledge, no. 1", suggestion(box, 0));

        search.setQuery("home", false);
        // The matching title lists all its items; other categories' items match by their own title.
        assertEquals(3, box.getAdapter().getCount());
        assertEquals("When leaving the home | Home", suggestion(box, 1));
        assertEquals("Breaking the fast in another home | Ramadan", suggestion(box, 2));
        // Picking row 1 opens that single item's list, titled with the item.
        box.getOnItemClickListener().onItemClick(null, null, 1, 1);
        layout(main);
        assertTrue(shown(main) instanceof RentaviaFragment);
        assertEquals("When leaving the home", title(main));
    }
}
