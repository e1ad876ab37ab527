/*
 * Draws a colored underline under the selected tab child of a horizontal strip, sliding it and
 * blending its color toward the next tab as the page scroll offset changes, plus a thin border
 * along the whole bottom edge. onPageScrolled stores the position and offset and invalidates, and
 * onDraw reads them back. The indicator color comes from the custom colorizer when one is set,
 * otherwise from the default colorizer, whose colors setSelectedIndicatorColors replaces. Both
 * line heights are fixed dips converted to pixels once, in the constructor.
 */
package inc.com.youbo.invocationsquotidiennes.main.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class SlidingTabStrip extends LinearLayout {

    /**
     * With zero dips the border rect drawn in onDraw has zero height, so the border paint covers
     * no pixels.
     */
    private static final int DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS = 0;
    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;
    /**
     * Opaque ARGB color, used as the default colorizer's only indicator color until
     * setSelectedIndicatorColors is called.
     */
    private static final int DEFAULT_SELECTED_INDICATOR = 0xFF33B5E5;

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;

    private final DefaultTabColorizer defaultColorizer;
    private final int defaultBottomBorderColor;
    private SlidingTabLayout.TabColorizer customColorizer;

    /**
     * Index of the tab child the indicator starts from; onDraw passes it to getChildAt, so it must
     * be a valid child index whenever there are children.
     */
    private int selectedPosition;
    /**
     * Fraction of the way from the selected tab toward the next one; 0 draws the indicator exactly
     * under the selected tab.
     */
    private float selectionOffset;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    private SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A LinearLayout skips onDraw by default, so this flag must be cleared or neither line is
        // ever drawn.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        // Passing true resolves references, so outValue.data ends up holding the theme's
        // foreground color value.
        context.getTheme().resolveAttribute(android.R.attr.colorForeground,
                outValue, true);
        final int themeForegroundColor = outValue.data;

        // Keeps the foreground color's RGB and sets its alpha to 0x26 out of 0xFF.
        defaultBottomBorderColor = setColorAlpha(themeForegroundColor, (byte) 0x26);
        defaultColorizer = new DefaultTabColorizer();
        defaultColorizer.setIndicatorColors(DEFAULT_SELECTED_INDICATOR);

        bottomBorderThickness = (int) (DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(defaultBottomBorderColor);

        // Example: density 2.0 gives 3 * 2.0 = 6 px; the cast truncates any fraction.
        selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
        selectedIndicatorPaint = new Paint();
    }

    void onPageScrolled(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    void setCustomColorizer(SlidingTabLayout.TabColorizer customColorizer) {
        this.customColorizer = customColorizer;
        invalidate();
    }

    /**
     * Clearing the custom colorizer makes these colors take effect; the varargs array is stored by
     * the default colorizer as given.
     */
    void setSelectedIndicatorColors(int... colors) {
        customColorizer = null;
        defaultColorizer.setIndicatorColors(colors);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer = customColorizer != null ? customColorizer : defaultColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Blending and sliding happen only when the pager is past the selected tab and a next
            // child exists, so on the last tab the indicator stays put.
            if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // The next tab's color goes first, so the offset is its weight: offset 0.25
                    // gives 25% next color and 75% current color.
                    color = blendColors(nextColor, color, selectionOffset);
                }
                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Example: current tab left 0, next tab left 100, offset 0.25 gives 0.25 * 100 +
                // 0.75 * 0 = 25.
                left = (int) (selectionOffset * nextTitle.getLeft() +
                        (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() +
                        (1.0f - selectionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height, selectedIndicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }

    /**
     * Blends two colors; ratio is the contribution of color1 and its complement
     * the contribution of color2.
     *
     * Note: the value range is 0.0f to 1.0f
     */
    private static int blendColors(int color1, int color2, float ratio) {
        // Example: ratio 0.25, red 200 in color1 and 40 in color2 gives 50 + 30 = 80. Color.rgb
        // makes the result opaque, so the inputs' alpha is dropped.
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private static int setColorAlpha(int color, byte alpha) {
        return Color.argb(alpha,  Color.red(color), Color.green(color), Color.blue(color));
    }

    private static class DefaultTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] colors;

        @Override
        public final int getIndicatorColor(int position) {
            // Colors repeat by position: with 3 colors, position 4 uses colors[1]; an empty array
            // makes the modulo throw ArithmeticException.
            return colors[position % colors.length];
        }

        void setIndicatorColors(int... colors) {
            this.colors = colors;
        }
    }
}
