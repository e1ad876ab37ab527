/*
 * Tells whether the current configuration lays views out right to left; before API 17, which has
 * no layout direction, the answer is always false.
 */
package app.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;

public class RtlHelper {
    public static boolean isRtl(Resources resources) {
        Configuration configuration = resources.getConfiguration();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
