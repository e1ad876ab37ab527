/*
 * Draws one grey dot per ViewPager page and a filled accent dot for the current page. setViewPager
 * registers the view as a page-change listener, and the callbacks update currentPage and
 * pageOffset before asking for a redraw. When snap is off, onPageScrolled moves the filled dot
 * continuously. When snap is on, only onPageSelected moves it, one whole page at a time.
 */
package inc.com.youbo.invocationsquotidiennes.main.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots, one per page of a ViewPager, the current page's dot filled with the accent
 * colour. With snap the filled dot jumps on page change; otherwise it follows the scroll.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 4dp, set from the screen density.
     */
    private final float radius;
    private ViewPager viewPager;
    private int currentPage;
    private float pageOffset;
    private boolean snap;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 4 * getResources().getDisplayMetrics().density;
        TypedValue accent = new TypedValue();
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, accent, true);
        fillPaint.setColor(accent.data);
        // Semi-transparent grey for the unselected dots.
        pagePaint.setColor(Color.argb(0x66, 0x80, 0x80, 0x80));
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Each call adds another listener to the pager.
        viewPager.addOnPageChangeListener(this);
        currentPage = pager.getCurrentItem();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is one dot's diameter plus padding, with 1px more so the dot's edge is not
        // clipped when the float is truncated.
        int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom() + 1;
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a pager with an adapter is attached, or when the adapter has no
        // pages.
        if (viewPager == null || viewPager.getAdapter() == null) return;
        int count = viewPager.getAdapter().getCount();
        if (count == 0) return;
        // Centres are three radii apart, which leaves a gap of one radius between dots.
        float spacing = radius * 3;
        // Centres the row of dots: with 3 pages the first and last centres span 2 spacings, split
        // evenly within the padded width.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - (count - 1) * spacing) / 2f;
        float cy = getPaddingTop() + radius;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * spacing, cy, radius, pagePaint);
        }
        // Without snap the dot moves partway: page 1 at offset 0.5 draws halfway between dots 1
        // and 2.
        float position = snap ? currentPage : currentPage + pageOffset;
        canvas.drawCircle(left + position * spacing, cy, radius, fillPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (!snap) {
            currentPage = position;
            pageOffset = positionOffset;
            invalidate();
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (snap) {
            currentPage = position;
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
