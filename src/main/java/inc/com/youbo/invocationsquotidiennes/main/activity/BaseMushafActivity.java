/*
 * Shows Mushaf pages as remote images in a ViewPager that is flipped with rotationY 180 so swiping
 * runs right to left, while each page view is flipped back. Subclasses supply their settings in
 * initConfig, the adapter in createAdapter, whether a page range is used in isRangeMode, and the
 * title display in setSurahTitle. onCreate calls initConfig first, then reads theme and night-mode
 * preferences, builds the border and adapter, and picks the start page. Each page change goes
 * through showPage, which keeps currentPage (a 1-based page number, saved across recreation) and
 * updates the footer and surah title.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import app.settings.ThemePalette;
import app.util.AppHelper;
import app.util.MushafPages;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.text.NumberFormat;
import java.util.Locale;

public abstract class BaseMushafActivity extends AppBaseActivity {

	ViewPager viewPager;
	GradientDrawable border;
	int currentPage, lastReadPage;
	int rangeStart;
    private View container;
	private int themeId, textColor, backgroundColor;
    private ThemePalette mushafTheme;
    boolean fullscreen;

    private NumberFormat numberFormat;

    String[] surahNames;
	private TextView footer;
	private boolean nightMode;

    abstract void initConfig();

	/**
	 * The fill is transparent, so only a 10-pixel outline in the text color shows around a page
	 * image once it has loaded.
	 */
	void initBorder(int color) {
		border = new GradientDrawable();
		border.setShape(GradientDrawable.RECTANGLE);
		border.setColor(Color.TRANSPARENT);
		border.setStroke(10, color);
	}
	
	abstract MushafPagerAdapter createAdapter();
	abstract boolean isRangeMode();
	abstract void setSurahTitle(String text);
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Runs before anything else so that fields a subclass sets there are in place before
        // createAdapter and the start-page computation below read them.
        initConfig();
        
        numberFormat = NumberFormat.getInstance();
        backgroundColor = ContextCompat.getColor(this, R.color.windowBackgroundD);
		this.nightMode = preferences.getBoolean(getString(R.string.key_night_mode), false);
        themeId = preferences.getInt("PREF_MUSHAF_THEME", 1);
        mushafTheme = ThemePalette.fromId(themeId);
        fullscreen = preferences.getBoolean("PREF_MUSHAF_FULLSCREEN", false);
        surahNames = getResources().getStringArray(R.array.surat_arabic_names);
        container = findViewById(R.id.mushaf_layout_container);

        // Night mode forces white for the border, the image tint and the footer text, whatever the
        // theme says.
        textColor = nightMode ? Color.WHITE : Color.parseColor(mushafTheme.getTextColor());
        initBorder(textColor);

		footer = findViewById(R.id.footer);

		viewPager = findViewById(R.id.viewPager);
		MushafPagerAdapter adapter = createAdapter();
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int state) { }
			@Override
			public void onPageScrolled(int pos, float offset, int arg2) { }

			@Override
			public void onPageSelected(int pos) {
				// In range mode pager position 0 is rangeStart, so this gives the zero-based index
				// that showPage expects. Example: rangeStart 50 and pos 2 give index 51, which is
				// shown as page 52. Otherwise pos already is that index.
				int page = isRangeMode() ? rangeStart + pos - 1 : pos;
				showPage(page);
			}
		});
		// Mirroring the pager reverses the swipe direction; instantiateItem mirrors each page view
		// back so its content is not reversed.
		viewPager.setRotationY(180f);

		// On a fresh start the pager jumps to lastReadPage, which range mode may replace with the
		// RANGE_LAST_READ_PAGE extra (-1 means absent). Example: rangeStart 50 and lastReadPage 52
		// give item 2; without a range, page 52 gives item 51. After recreation only currentPage
		// is restored here and the pager item is not set.
		if (savedInstanceState == null) {
			if (isRangeMode()) {
				int pageIndex = getIntent().getIntExtra("RANGE_LAST_READ_PAGE", -1);
                if (pageIndex != -1) lastReadPage = pageIndex;
			}
			int current = isRangeMode() ? lastReadPage - rangeStart : lastReadPage - 1;
			viewPager.setCurrentItem(current);
			currentPage = lastReadPage;
		} else {
			currentPage = savedInstanceState.getInt("CURRENT_PAGE");
		}
		// showPage takes a zero-based index, hence the minus one; this sets the footer and title
		// for the starting page.
		showPage(currentPage - 1);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("CURRENT_PAGE", currentPage);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Example: index 604 gives page 605, which wraps to 1 through the modulo. bucketIndex is read
	 * as a 1-based surah number, so one is subtracted to index surahNames.
	 */
	private void showPage(int pageIndex) {
		int page = pageIndex + 1;
		if (page > 604) page = page % 604;
		currentPage = page;
		int surahIndex = MushafPages.bucketIndex.get(page) - 1;
		footer.setText(numberFormat.format(page));
		setSurahTitle(AppHelper.identity(surahNames[surahIndex]));
	}

	class MushafPagerAdapter extends PagerAdapter {
		
		private String serverHost;
		private int startPage, endPage;
		private Context context;
		private boolean adjustBounds;
		
		/**
		 * adjustBounds is passed to ImageView.setAdjustViewBounds for every page.
		 */
		MushafPagerAdapter(Context context, int startPage, int endPage, boolean adjustBounds) {
			this.context = context;
			serverHost = getString(R.string.server_host);
			this.startPage = startPage;
			this.endPage = endPage;
			this.adjustBounds = adjustBounds;
		}
		

		@Override
		public void destroyItem(ViewGroup container, int position, @NonNull Object object) {

			// The object is the inflated item root returned by instantiateItem, so that layout's
			// root must be a ScrollView or this cast fails.
			container.removeView((ScrollView) object);
		}

		@Override
		public int getCount() {
			// A range whose end is below its start wraps through page 604. For example, start
			// 600 and end 3 give 604 - 600 + 3 + 1 = 8 pages.
			return (endPage >= startPage) ? (endPage - startPage + 1) :
				(604 - startPage + endPage + 1);
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position) {
			View view = LayoutInflater.from(context).inflate(R.layout.mushaf_quran_item, container, false);
			view.setRotationY(180f);
			final ImageView imageView = view.findViewById(R.id.imageView);
			imageView.setAdjustViewBounds(adjustBounds);

			// Every new page re-applies the background of the activity's container, not of the
			// page: the night color, the theme drawable, or the parsed theme color.
			if(nightMode) {
				BaseMushafActivity.this.container.setBackgroundColor(backgroundColor);    
			} else {
                if (mushafTheme.hasDrawable()) {
                    BaseMushafActivity.this.container.setBackgroundResource(mushafTheme.getDrawableRes());
                } else {
                    BaseMushafActivity.this.container.setBackgroundColor(Color.parseColor(mushafTheme.getBackgroundColor()));
                }
			}

			imageView.setColorFilter(textColor);
			footer.setTextColor(textColor);
			
			// Example: startPage 600 and position 6 give 606, which wraps to page 2, matching the
			// wrapped count in getCount.
			int currentPage = position + startPage;
			if (currentPage > 604) currentPage = currentPage % 604;

            // Locale.US keeps the zero-padded digits ASCII: page 7 becomes "007", giving
            // serverHost followed by mushaf/page007.png.
            String stringPage = String.format(Locale.US, "%03d", currentPage);
            String url = String.format("%smushaf/page%s.png", serverHost, stringPage);

            Picasso.get()
					.load(url).into(imageView, new Callback() {
						@Override
						public void onSuccess() {
							// The border appears only after a successful load; on error nothing is
							// set, so a failed page has no outline.
							ViewCompat.setBackground(imageView, border);
						}

						@Override
						public void onError(Exception e) {

						}
					});
			container.addView(view);
			return view;
		}


		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
			// instantiateItem returns the view itself as the key, so identity comparison is
			// enough.
			return view == object;
		}
		
	}
	
}
