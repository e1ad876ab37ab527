/*
 * AppCompatSpinner with nothing added; its three constructors allow creation from code, from a
 * layout, or with a default style attribute.
 */
package inc.com.youbo.invocationsquotidiennes.main.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Spinner shown in a toolbar (the aya chooser of the surah screen).
 */
public class ToolbarSpinner extends AppCompatSpinner {

    public ToolbarSpinner(Context context) {
        super(context);
    }

    public ToolbarSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolbarSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
