package app.quran;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.SuratDetailActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class QuranIndexTest {

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void indexShowsSurahsJuzsAndTheLastAyaRead() throws Exception {
        Context context = QuranTests.returningUser(true);
        QuranTests.seedQuran(context);
        QuranTests.prefs().edit().putInt(context.getString(R.string.key_quran_last_aya), 6223).commit();
        MainActivity activity = QuranTests.openDrawerItem(2);
        RecyclerView surahs = activity.findViewById(R.id.list_surats_cards);
        QuranTests.waitUntil(() -> surahs.getAdapter().getItemCount() == 115 && surahs.getChildCount() > 1);
        surahs.measure(0, 0);
        surahs.layout(0, 0, 480, 2000);

        assertEquals("Al-Ikhlas, aya 2", text(surahs.getChildAt(0), R.id.last_aya_text));
        android.view.View first = surahs.getChildAt(1);
        assertEquals("الفاتحة", text(first, R.id.surat_name));
        assertEquals("1", text(first, R.id.surat_number));
        assertEquals("Al-Fatiha", text(first, R.id.surat_transliteration));
        assertEquals("The Opening (7)", text(first, R.id.surat_translation_type_count));

        first.findViewById(R.id.card_view).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SuratDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("DETAIL_SURAT_NUMBER", 0));
        surahs.getChildAt(0).findViewById(R.id.last_aya_container).performClick();
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(112, opened.getIntExtra("DETAIL_SURAT_NUMBER", 0));
        assertEquals(2, opened.getIntExtra("DETAIL_CHOSEN_AYA", 0));

        ListView juzs = activity.findViewById(R.id.list_juzs);
        QuranTests.waitUntil(() -> juzs.getAdapter().getCount() == 31);
        assertEquals("Juz", ((TextView) juzs.getAdapter().getView(0, null, juzs).findViewById(R.id.textView)).getText());
        assertEquals("2", ((TextView) juzs.getAdapter().getView(2, null, juzs).findViewById(R.id.textView)).getText());
        juzs.performItemClick(null, 2, 2);
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, opened.getIntExtra("DETAIL_SURAT_NUMBER", 0));
        assertEquals(142, opened.getIntExtra("DETAIL_CHOSEN_AYA", 0));
    }

    @Test
    public void infoTabShowsTheCountsAndTheDownloadedTranslations() throws Exception {
        QuranTests.returningUser(true);
        QuranTests.prefs().edit().putBoolean("PREF_QURAN_DOWNLOADED_en_aa", true).commit();
        MainActivity activity = QuranTests.openDrawerItem(2);
        TabLayout tabs = activity.findViewById(R.id.pager_tab_strip);
        assertEquals("Surahs", tabs.getTabAt(0).getText());
        assertEquals("Mushaf", tabs.getTabAt(1).getText());
        assertEquals("Info", tabs.getTabAt(2).getText());
        tabs.getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        assertEquals("Surahs: 114\nAyas: 6,236\nMeccan: 86\nMedinan: 28\nDownloaded translations: English",
                ((TextView) activity.findViewById(R.id.quran_info_text)).getText().toString());
    }
}
