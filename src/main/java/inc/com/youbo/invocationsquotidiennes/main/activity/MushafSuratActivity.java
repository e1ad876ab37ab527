/*
 * Fills the BaseMushafActivity hooks with the layout, the full page range and the starting page,
 * and adds the theme menu. The starting page is written into lastReadPage before the adapter is
 * built. onPause stores currentPage under the same preference key, so a later launch without a
 * page resumes there. A picked palette is stored as PREF_MUSHAF_THEME and the activity is rebuilt.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;

import inc.com.youbo.invocationsquotidiennes.pro.R;

/**
 * The whole Mushaf, pages 1 to 604, opened at the page given by MUSHAF_PAGE_INTENT. The page shown
 * last is kept as the last page read, and the palette is picked in MushafChooserActivity.
 */
public class MushafSuratActivity extends BaseMushafActivity {

    @Override
    void initConfig() {
        setContentView(R.layout.mushaf_surat_activity);
    }

    @Override
    MushafPagerAdapter createAdapter() {
        // Without a page in the intent, the last page read is opened, else page 1.
        lastReadPage = getIntent().getIntExtra("MUSHAF_PAGE_INTENT",
                preferences.getInt(getString(R.string.key_quran_last_page), 1));
        // The pager spans pages 1 to 604 inclusive; fullscreen comes from the base class.
        return new MushafPagerAdapter(this, 1, 604, fullscreen);
    }

    @Override
    boolean isRangeMode() {
        return false;
    }

    @Override
    void setSurahTitle(String title) {
        setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mushaf_surat_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_mushaf_theme) {
            // Request code 3333 links the chooser's answer to the check in onActivityResult.
            startActivityForResult(new Intent(this, MushafChooserActivity.class), 3333);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3333 && resultCode == RESULT_OK && data != null) {
            // A result without THEME_PICKED stores palette 1, while a cancelled result or a null
            // intent changes nothing.
            preferences.edit().putInt("PREF_MUSHAF_THEME", data.getIntExtra("THEME_PICKED", 1)).apply();
            // The palette is read in onCreate, so the screen is rebuilt on the same page.
            recreate();
        }
    }

    @Override
    protected void onPause() {
        // The page is saved on every pause, not only on exit, so it survives the process being
        // killed in the background.
        preferences.edit().putInt(getString(R.string.key_quran_last_page), currentPage).apply();
        super.onPause();
    }
}
