package app.quran;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import app.rentavia.ui.MushafFragment;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.MushafChooserActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.MushafSuratActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MushafTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The page view the pager shows now. */
    private static ImageView shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX())
                return child.findViewById(R.id.imageView);
        }
        return null;
    }

    @Test
    public void indexOpensThePageThatLoadsRightToLeftWithItsPaletteAndIsKept() throws Exception {
        Context context = QuranTests.returningUser(true);
        QuranTests.seedQuran(context);
        QuranTests.startPicasso(context);
        MainActivity main = QuranTests.openDrawerItem(2);
        ((TabLayout) main.findViewById(R.id.pager_tab_strip)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        RecyclerView index = main.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .getChildFragmentManager().getFragments().stream().filter(f -> f instanceof MushafFragment)
                .findFirst().get().requireView().findViewById(R.id.list_surats_cards);
        QuranTests.waitUntil(() -> index.getAdapter() != null && index.getChildCount() > 3);
        assertEquals("Juz 1", text(index.getChildAt(0), R.id.juz_number));
        assertEquals("البقرة", text(index.getChildAt(2), R.id.surat_name));
        index.getChildAt(3).findViewById(R.id.container).performClick();
        assertEquals(22, shadowOf(main).getNextStartedActivity().getIntExtra("MUSHAF_PAGE_INTENT", 0));
        index.getChildAt(2).findViewById(R.id.container).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MushafSuratActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("MUSHAF_PAGE_INTENT", 0));

        ActivityController<MushafSuratActivity> controller = Robolectric.buildActivity(MushafSuratActivity.class, opened).setup();
        MushafSuratActivity mushaf = controller.get();
        ViewPager pager = mushaf.findViewById(R.id.viewPager);
        assertEquals(180f, pager.getRotationY(), 0f);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2", text(mushaf.getWindow().getDecorView(), R.id.footer));
        assertEquals("البقرة", mushaf.getTitle().toString());
        QuranTests.waitUntil(() -> shownPage(pager).getBackground() != null);
        assertNotNull(shownPage(pager).getDrawable());

        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals("3", text(mushaf.getWindow().getDecorView(), R.id.footer));

        shadowOf(mushaf).clickMenuItem(R.id.action_mushaf_theme);
        Intent chooserIntent = shadowOf(mushaf).getNextStartedActivity();
        MushafChooserActivity chooser = Robolectric.buildActivity(MushafChooserActivity.class, chooserIntent).setup().get();
        GridView grid = chooser.findViewById(R.id.themes_grid);
        grid.performItemClick(null, 2, grid.getAdapter().getItemId(2));
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        shadowOf(mushaf).receiveResult(chooserIntent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(3, QuranTests.prefs().getInt("PREF_MUSHAF_THEME", 1));
        MushafSuratActivity recreated = controller.get();
        assertEquals("3", text(recreated.getWindow().getDecorView(), R.id.footer));
        assertEquals(0xfffffae3, ((ColorDrawable) recreated.findViewById(R.id.mushaf_layout_container).getBackground()).getColor());

        controller.pause().stop().destroy();
        assertEquals(3, QuranTests.prefs().getInt(context.getString(R.string.key_quran_last_page), 0));
        controller = Robolectric.buildActivity(MushafSuratActivity.class).setup();
        assertEquals("3", text(controller.get().getWindow().getDecorView(), R.id.footer));
    }
}
