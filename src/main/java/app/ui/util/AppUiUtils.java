/*
 * Static UI helpers: an ordered array of theme attribute ids for the navigation drawer icons, a
 * boolean-to-int mapping, and constant package-name and test-mode values.
 */
package app.ui.util;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.nativead.NativeAd;

import inc.com.youbo.invocationsquotidiennes.pro.R;

public class AppUiUtils {

    public static int[] drawerIconAttrs() {
        // Builds a new array on every call, so a caller can change its copy without affecting
        // later callers. The order runs from home through rate.
        return new int[]{R.attr.drawerImageHome,
                R.attr.drawerImageFavorites,
                R.attr.drawerImageQuran,
                R.attr.drawerImageNames,
                R.attr.drawerImagePrayer,
                R.attr.drawerImageQibla,
                R.attr.drawerImageTasbih,
                R.attr.drawerImageCalendar,
                R.attr.drawerImageProgress,
                R.attr.drawerImageNotes,
                R.attr.drawerImageParameters,
                R.attr.drawerImageHelp,
                R.attr.drawerImageComments,
                R.attr.drawerImageShare,
                R.attr.drawerImageRate,
        };
    }

    public static void bindNativeAd(NativeAd nativeAd) {
    }

    public static void configureView(Context context, View view, int buttonId, ViewCallback callback) {
    }

    public static int toFlag(boolean flag) {
        // The mapping is inverted: toFlag(true) returns 0 and toFlag(false) returns 1.
        return flag ? 0 : 1;
    }

    public static String getPackageName() {
        return "com.example.invocationsquotidiennes.pro";
    }

    public static boolean isTestMode() {
        return false;
    }

    public interface ViewCallback {
    }

}
