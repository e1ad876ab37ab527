/*
 * A Robolectric test that walks the Quran screen's index. It covers the Surahs tab with its
 * last-aya row, the juz list with a header row, and the Info tab's summary. It also checks which
 * surah and aya each row opens.
 */
package app.quran;

import android.content.*;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import inc.com.youbo.invocationsquotidiennes.main.activity.*;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static app.quran.QuranTests.*;
import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class QuranIndexTest {

    @Test
    public void indexShowsSurahsJuzsTheLastAyaReadAndTheInfoTab() throws Exception {
        Context context = returningUser(true);
        seedQuran(context);
        // Stores a global aya id. The index shows it as "Al-Ikhlas, aya 2" and opens surah 112 at
        // aya 2.
        prefs().edit().putInt(context.getString(R.string.key_quran_last_aya), 6223).commit();
        MainActivity activity = openDrawerItem(2);
        RecyclerView surahs = activity.findViewById(R.id.list_surats_cards);
        // There are 115 items because the last-aya row sits at position 0 before the 114 surahs,
        // so Al-Fatiha is at row 1.
        waitFor(() -> surahs.getAdapter().getItemCount() == 115 && surahs.getChildCount() > 1);

        assertEquals("Al-Ikhlas, aya 2", text(surahs.getChildAt(0), R.id.last_aya_text));
        View first = surahs.getChildAt(1);
        assertEquals("الفاتحة 1 Al-Fatiha The Opening (7)", text(first, R.id.surat_name) + " " + text(first, R.id.surat_number)
                + " " + text(first, R.id.surat_transliteration) + " " + text(first, R.id.surat_translation_type_count));
        first.findViewById(R.id.card_view).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SuratDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("DETAIL_SURAT_NUMBER", 0));
        surahs.getChildAt(0).findViewById(R.id.last_aya_container).performClick();
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(112, opened.getIntExtra("DETAIL_SURAT_NUMBER", 0));
        assertEquals(2, opened.getIntExtra("DETAIL_CHOSEN_AYA", 0));

        ListView juzs = activity.findViewById(R.id.list_juzs);
        // There are 31 rows: a "Juz" header, then one row per juz, so position 2 is juz 2. It
        // opens surah 2 at aya 142.
        waitFor(() -> juzs.getAdapter().getCount() == 31);
        assertEquals("Juz", text(juzs.getAdapter().getView(0, null, juzs), R.id.textView));
        assertEquals("2", text(juzs.getAdapter().getView(2, null, juzs), R.id.textView));
        juzs.performItemClick(null, 2, 2);
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, opened.getIntExtra("DETAIL_SURAT_NUMBER", 0));
        assertEquals(142, opened.getIntExtra("DETAIL_CHOSEN_AYA", 0));

        TabLayout tabs = activity.findViewById(R.id.pager_tab_strip);
        assertEquals("Surahs Mushaf Info", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " "
                + tabs.getTabAt(2).getText());
        tabs.getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        // The summary counts come from the seeded data and list only the translation that was
        // downloaded.
        assertEquals("Surahs: 114\nAyas: 6,236\nMeccan: 86\nMedinan: 28\nDownloaded translations: Français (Hamidullah)",
                text(activity, R.id.quran_info_text));
    }
}
