/*
 * The Material FloatingActionButton with only the constructor that layout inflation calls, so
 * FloatingActionsMenu can hold it as a child.
 */
package inc.com.youbo.invocationsquotidiennes.main.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * One action of a FloatingActionsMenu, shown only while the menu is expanded.
 */
public class FloatingActionButton extends com.google.android.material.floatingactionbutton.FloatingActionButton {

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
