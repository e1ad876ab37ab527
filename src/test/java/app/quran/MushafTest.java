/*
 * Robolectric test of the mushaf path. The Mushaf tab is picked, and its index opens
 * MushafSuratActivity at a surah's page. The pager is then checked for right-to-left reading,
 * paging and image loading. A theme is changed through MushafChooserActivity, whose result is
 * handed back by hand. Finally the activity is torn down, and a fresh launch with no intent must
 * reopen the last page shown.
 */
package app.quran;

import android.app.Activity;
import android.content.*;
import android.graphics.drawable.ColorDrawable;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import app.rentavia.ui.MushafFragment;
import inc.com.youbo.invocationsquotidiennes.main.activity.*;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static app.quran.QuranTests.*;
import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MushafTest {

    /** The page view the pager shows now. */
    private static ImageView shownPage(ViewPager pager) {
        // The pager keeps several page views as children. The one on screen is the child whose
        // left edge equals the pager's scrollX. Returns null when no child lines up.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                return pager.getChildAt(i).findViewById(R.id.imageView);
        return null;
    }

    private static String footer(Activity activity) {
        return text(activity, R.id.footer);
    }

    @Test
    public void indexOpensThePageThatLoadsRightToLeftWithItsPaletteAndIsKept() throws Exception {
        Context context = returningUser(true);
        seedQuran(context);
        startPicasso(context);
        MainActivity main = openDrawerItem(2);
        ((TabLayout) main.findViewById(R.id.pager_tab_strip)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        // The index RecyclerView is found inside the MushafFragment, among the child fragments of
        // the fragment in content_frame.
        RecyclerView index = main.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .getChildFragmentManager().getFragments().stream().filter(f -> f instanceof MushafFragment)
                .findFirst().get().requireView().findViewById(R.id.list_surats_cards);
        waitFor(() -> index.getAdapter() != null && index.getChildCount() > 3);
        // Row 0 is a juz header and row 2 is the surah البقرة. Row 3 opens page 22, and row 2
        // opens page 2 in MushafSuratActivity.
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
        // A Y rotation of 180 degrees mirrors the pager so it reads right to left. Item indexes
        // are page minus one: item 1 is page 2, and moving to item 2 makes the footer read 3.
        assertEquals(180f, pager.getRotationY(), 0f);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2", footer(mushaf));
        assertEquals("البقرة", mushaf.getTitle().toString());
        // The page's background is set once it has loaded, and only then is an image drawable
        // expected.
        waitFor(() -> shownPage(pager).getBackground() != null);
        assertNotNull(shownPage(pager).getDrawable());
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals("3", footer(mushaf));

        shadowOf(mushaf).clickMenuItem(R.id.action_mushaf_theme);
        Intent chooserIntent = shadowOf(mushaf).getNextStartedActivity();
        MushafChooserActivity chooser = Robolectric.buildActivity(MushafChooserActivity.class, chooserIntent).setup().get();
        GridView grid = chooser.findViewById(R.id.themes_grid);
        // The result intent from the chooser is passed back to the mushaf by hand. Clicking grid
        // position 2 ends up stored as theme 3.
        grid.performItemClick(null, 2, grid.getAdapter().getItemId(2));
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        shadowOf(mushaf).receiveResult(chooserIntent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(3, prefs().getInt("PREF_MUSHAF_THEME", 1));
        // After the theme result the reader stays on page 3, and the container background takes
        // the theme's pinned colour.
        assertEquals("3", footer(controller.get()));
        assertEquals(0xfffffae3, ((ColorDrawable) controller.get().findViewById(R.id.mushaf_layout_container).getBackground()).getColor());

        // A full pause, stop and destroy saves page 3 under the last-page key. A new
        // MushafSuratActivity built without an intent then opens at that page.
        controller.pause().stop().destroy();
        assertEquals(3, prefs().getInt(context.getString(R.string.key_quran_last_page), 0));
        assertEquals("3", footer(Robolectric.buildActivity(MushafSuratActivity.class).setup().get()));
    }
}
