/*
 * Shows the Quran pages of one part of a reading plan in the pager from BaseMushafActivity, with a
 * side drawer that lists every part with a date and a read mark. LoadRangesTask reads the
 * completion rows and builds DrawerAdapter off the main thread, and updateDrawer then attaches the
 * adapter on the main thread. The done-reading menu item runs MarkCompletedTask, which stores the
 * part as read and closes the activity. onPause saves the current page and part as an
 * underscore-separated string, or clears it after a completion. onCreate reads that string back to
 * add a first drawer entry that reopens the saved page.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import app.database.entity.QuranCompletion;
import app.util.DateTimeFormatter;
import app.calendar.IslamicHolidays;

import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.main.view.DrawerToggle;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDate;

public class RangeMushafActivity extends BaseMushafActivity {
    /**
     * One completion row per part, indexed by part position; it stays null until LoadRangesTask
     * has run.
     */
    private List<QuranCompletion> ranges;
    /**
     * Whether the shown part is already read, taken in loadRanges from the part's isRead being 1.
     */
    private boolean completed;
    private int hijriCorrection;
    private LocalDate startDate;
    /**
     * One date per drawer part, rebuilt in every onResume; DrawerAdapter reads dates[pos].
     */
    private LocalDate[] dates;
    private DrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ListView drawerList;
    private DrawerAdapter drawerAdapter;
    private Toolbar toolbar;

    private int textColor2;
    private int primaryColor;
    private int bismillahColor;
    private int drawerBackgroundColor;
    /**
     * Position of the shown part in ranges, from the RANGE_PART_POS extra (0 when absent).
     */
    private int partPos;

    /**
     * Set only when a completion was saved; it makes onPause clear the saved last-read value
     * instead of writing it.
     */
    private boolean finishing = false;

    /**
     * Writes the read mark on a worker thread, then closes the activity on the main thread.
     * doInBackground always returns true, so a finished task always closes.
     */
    private static class MarkCompletedTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<RangeMushafActivity> activityRef = null;
        private int partPos;

        MarkCompletedTask(RangeMushafActivity activity, int partPos) {
            bindActivity(activity);
            this.partPos = partPos;
        }

        private void bindActivity(RangeMushafActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            activityRef.get().markPartCompleted(partPos);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null && result)
                activityRef.get().closeAfterSave();
        }
    }

    private static class LoadRangesTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<RangeMushafActivity> activityRef = null;
        private String query;

        LoadRangesTask(RangeMushafActivity activity, String query) {
            bindActivity(activity);
            this.query = query;
        }

        private void bindActivity(RangeMushafActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            RangeMushafActivity activity = activityRef.get();
            // loadRanges also builds the drawer adapter on this worker thread; attaching it waits
            // for onPostExecute.
            if (activity != null) activity.loadRanges(query);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            RangeMushafActivity activity = activityRef.get();
            if (activity != null) activity.updateDrawer(query);
        }
    }

    private void loadRanges(String query) {
        // ranges must be assigned before the DrawerAdapter constructor runs, because the
        // constructor sizes itself from ranges.size().
        ranges = AppDatabase.getInstance(this).quranCompletionDao().getAll();
        drawerAdapter = new DrawerAdapter(this, query);
        completed = ranges.get(partPos).isRead == 1 ? true : false;
    }

    private void startLoading(String query) {
        new LoadRangesTask(this, query).execute();
    }

    private void closeAfterSave() {
        // Set before finish() so that the onPause that follows clears the last-read value instead
        // of saving the page.
        finishing = true;
        finish();
    }

    private void markPartCompleted(int partPos) {
        AppDatabase.getInstance(this).quranCompletionDao().markAsRead(partPos);
    }

    private void updateDrawer(String query) {
        drawerList.setAdapter(drawerAdapter);
        boolean hasLastRead = query != null;
        // With a last-read entry at row 0, every part moves down one row; for example, partPos 3
        // is selected at row 4.
        drawerList.setSelection(hasLastRead ? partPos + 1 : partPos);
    }

    @Override
    MushafPagerAdapter createAdapter() {
        Intent intent = getIntent();
        // rangeStart and lastReadPage both start at RANGE_PAGE_BEGIN, which is 0 when the extra is
        // missing.
        rangeStart = lastReadPage = intent.getIntExtra("RANGE_PAGE_BEGIN", 0);
        int rangeEnd = intent.getIntExtra("RANGE_PAGE_END", 0);
        partPos = intent.getIntExtra("RANGE_PART_POS", 0);

        // The toolbar is looked up here; onCreate later hands it to DrawerToggle and
        // setSupportActionBar.
        toolbar = findViewById(R.id.toolbar);

        return new MushafPagerAdapter(this, rangeStart, rangeEnd, fullscreen);
    }

    @Override
    void setSurahTitle(String title) {
        // The null check covers title updates that arrive before createAdapter has found the
        // toolbar.
        if (toolbar != null)
            toolbar.setTitle(title);
    }

    @Override
    void initConfig() {
        useCustomTheme = true;
        setContentView(R.layout.completion_mushaf_activity);
    }

    @Override
    void applyTheme() {
        boolean nightMode = preferences.getBoolean(getString(R.string.key_night_mode), false);
        if (nightMode) {
            setTheme(R.style.AppTheme_Base_NoActionBar_DarkTheme);
            // In night mode the status bar color is applied only on Lollipop and later; day mode
            // uses the base theme.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                applyStatusBarColor();
            }
        } else
            super.applyTheme();
    }

    @Override
    boolean isRangeMode() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Format written by onPause: page, then part position, separated by underscores; it is
        // null when nothing is saved or after a completion.
        final String lastAya = preferences.getString(getString(R.string.key_quran_completion_last_aya), null);
        final boolean hasLastRead = lastAya != null;
        // The correction is stored as a string and parsed to an int, with "0" as the default.
        hijriCorrection = Integer.parseInt(preferences.getString(getResources().getString(R.string.key_hijri_correction),"0"));
        startDate = IslamicHolidays.getRamadanStartOffset(hijriCorrection).toLocalDate();

        // One TypedValue is reused, so each color is copied out right after its resolveAttribute
        // call.
        TypedValue colorValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimaryOnClear, colorValue, true);
        primaryColor = colorValue.data;

        getTheme().resolveAttribute(R.attr.bismillahBackground, colorValue, true);
        bismillahColor = colorValue.data;

        getTheme().resolveAttribute(R.attr.drawerBackgroundColor, colorValue, true);
        drawerBackgroundColor = colorValue.data;

        getTheme().resolveAttribute(R.attr.textPrimaryColor, colorValue, true);
        textColor2 = colorValue.data;

        navigationView = findViewById(R.id.right_drawer);
        drawerList = findViewById(R.id.drawer_list);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long row) {
                // Clicks that come before the ranges are loaded are ignored.
                if (ranges == null) return;

                v.setSelected(true);
                int selectedPos = pos;
                // With a saved last read, row 0 reopens the saved page: the page comes from field
                // 0 and the part from field 1, and the range comes from that part's row. Every
                // other row is shifted back by one, so row 2 opens part 1.
                if (hasLastRead) {
                    if (pos == 0) {
                        Intent intent = new Intent(RangeMushafActivity.this, RangeMushafActivity.class);
                        String[] parts = lastAya.split("_");
                        int page = Integer.parseInt(parts[0]);
                        int partPos = Integer.parseInt(parts[1]);
                        QuranCompletion completion = ranges.get(partPos);

                        intent.putExtra("RANGE_PAGE_BEGIN", completion.suratBegin);
                        intent.putExtra("RANGE_PAGE_END", completion.suratEnd);
                        intent.putExtra("RANGE_PART_POS", partPos);
                        intent.putExtra("RANGE_LAST_READ_PAGE", page);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // This instance finishes, and a new one starts with the chosen range in
                        // its extras.
                        finish();
                        startActivity(intent);
                        return;
                    }

                    selectedPos--;
                }

                QuranCompletion completion = ranges.get(selectedPos);
                Intent intent = new Intent(RangeMushafActivity.this, RangeMushafActivity.class);
                intent.putExtra("RANGE_PAGE_BEGIN", completion.suratBegin);
                intent.putExtra("RANGE_PAGE_END", completion.suratEnd);
                intent.putExtra("RANGE_PART_POS", selectedPos);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                finish();
                startActivity(intent);
            }
        });

        drawerLayout = findViewById(R.id.quran_range_drawer_layout);

        // Opening or closing the drawer rebuilds the options menu.
        drawerToggle = new DrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close ) {
            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        // Passing the saved value makes a non-null value add the extra last-read row to the
        // drawer.
        startLoading(lastAya);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.quran_completion_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_done_reading:
                // For a part already read, nothing is saved, but the click still counts as
                // handled.
                if (!completed)
                    new MarkCompletedTask(this, partPos).execute();
                return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        if (finishing)
            preferences.edit().putString(getString(R.string.key_quran_completion_last_aya), null).apply();
        else {
            // For example, page 42 in part 3 is stored as "42_3_X_X"; readers split it on "_" and
            // use only the first two fields.
            String lastAya = String.format(Locale.US, "%d_%d_X_X", currentPage, partPos);
            // save last read page
            preferences.edit().putString(getString(R.string.key_quran_completion_last_aya), lastAya).apply();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 29 dates start at rEnd, which is startDate moved back by hijriCorrection days through
        // IslamicHolidays; dates[i] is rEnd plus i days, so part 0 gets rEnd itself.
        dates = new LocalDate[29];
        LocalDate rEnd = IslamicHolidays.minusDaysFromLocalDate(startDate, hijriCorrection).toLocalDate();
        for (int i = 0; i < dates.length; i++)
            dates[i] = rEnd.plusDays(i);
    }

    class DrawerAdapter extends BaseAdapter {
        private Context context;
        private boolean hasLastRead;
        private String lastReadValue;
        private int itemCount;
        private final int[] layoutIds = {R.layout.quran_completion_last_aya_item_layout,
                R.layout.quran_completion_item_layout};

        DrawerAdapter(Context c, String lastRead) {
            context = c;
            lastReadValue = lastRead;
            hasLastRead = lastRead != null;

            int baseSize = ranges.size();
            // The count is one more than the number of parts when a last-read row exists; for
            // example, 29 parts give 30 rows.
            itemCount = hasLastRead ? baseSize + 1 : baseSize;
        }

        @Override
        public int getCount() {
            return itemCount;
        }

        @Override
        public Object getItem(int i) {
            // The item is just its position; click handling works from positions, not items.
            return i;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public int getViewTypeCount() {
            return layoutIds.length;
        }

        @Override
        public int getItemViewType(int position) {
            // View type 0 (the last-read layout) is used only for row 0, and only when a last-read
            // value exists.
            boolean special = position == 0 && hasLastRead;
            return special ? 0 : 1;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(pos);
            View view = convertView;

            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(layoutIds[viewType], null);
            }

            boolean selected;

            if (viewType == 0) {
                //Special item outside the list
                TextView itemView = view.findViewById(R.id.last_aya_text);
                // The page shown is field 0 of the saved "page_part_X_X" string.
                int page = Integer.parseInt(lastReadValue.split("_")[0]);
                itemView.setText(String.format(getString(R.string.quran_completion_last_page_placeholder), page));
            } else if (viewType == 1) {
                // The row index is turned back into a part index before it is compared with
                // partPos and used to index dates and ranges.
                if (hasLastRead) pos--;
                selected = partPos == pos;

                view.setBackgroundColor(selected ? primaryColor : drawerBackgroundColor);
                TextView title = view.findViewById(R.id.title_item_drawer);
                TextView subtitle = view.findViewById(R.id.subtitle_item_drawer);

                title.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
                title.setTextColor(selected ? Color.WHITE : textColor2);
                // Parts are shown numbered from 1, so part index 0 reads as 1.
                title.setText(String.format(getString(R.string.quran_completion_array_item_title), pos + 1));
                subtitle.setTextColor(selected ? Color.WHITE : textColor2);
                subtitle.setText(DateTimeFormatter.formatDate(dates[pos].toDate()));

                ImageView icon = view.findViewById(R.id.image_item_drawer);
                icon.setColorFilter(selected ? Color.WHITE : primaryColor);
                // INVISIBLE rather than GONE keeps the icon's space, so unread rows keep the same
                // layout.
                icon.setVisibility(ranges.get(pos).isRead == 1 ? View.VISIBLE : View.INVISIBLE);
            }

            return view;
        }
    }
}
