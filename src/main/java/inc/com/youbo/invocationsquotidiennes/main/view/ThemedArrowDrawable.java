/*
 * The DrawerArrowDrawable drawn in white with a dot in the theme's accent colour over its
 * top-right corner. Every draw first paints the arrow, then the dot.
 */
package inc.com.youbo.invocationsquotidiennes.main.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

/** The white drawer icon with a dot in the theme's accent colour, shown while a notification is on. */
public class ThemedArrowDrawable extends DrawerArrowDrawable {
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ThemedArrowDrawable(Context context) {
        super(context);
        setColor(Color.WHITE);
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, value, true);
        dotPaint.setColor(value.data);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        // The radius is one eighth of the width, so the dot is a quarter of the icon wide.
        float radius = bounds.width() / 8f;
        // The centre sits one radius in from the right and top edges, which keeps the whole dot
        // inside the bounds.
        canvas.drawCircle(bounds.right - radius, bounds.top + radius, radius, dotPaint);
    }
}
