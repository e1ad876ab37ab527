/*
 * Holds small helpers: one reads the device's Android ID from secure settings, and one assembles
 * the text used when a supplication is shared.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;
import android.text.TextUtils;

import inc.com.youbo.invocationsquotidiennes.pro.R;

/**
 * This is a quite simple class that is used for unstructured util methods.
 */

public class AppUtils {

    /**
     * A simple way for getting the "android id" of the device.
     * @param context Application context
     * @return The Android id of the device, eventually null
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * This method serves to build a supplication text to share, with these elements.
     *
     * @param resources Needed resources for getting the section titles
     * @param text The supplication text
     * @param translation The supplication translation that will follow the title
     * @param transliteration The supplication transliteration with a title
     * @param extra And some extra information like source, explanation, etc. and the title
     * @return The global string containing the above parameters
     */
    public static String buildShareText(Resources resources, String text, String translation, String transliteration, String extra) {

        // Each optional section is appended only when it is non-empty, under a "# " heading taken
        // from resources and separated by a blank line. If only a translation is given, the result
        // is the text, then the translation heading and translation, then the share link.
        if (!TextUtils.isEmpty(translation))
            text += "\n\n# " + resources.getString(R.string.details_rentavia_translation) + "\n" + translation;

        if (!TextUtils.isEmpty(transliteration))
            text += "\n\n# " + resources.getString(R.string.details_rentavia_transliteration) + "\n" + transliteration;

        if (!TextUtils.isEmpty(extra))
            text += "\n\n# " + resources.getString(R.string.details_rentavia_infos) + "\n" + extra;

        // The share link is always appended last, even when every optional part is empty.
        return text + "\n\n" + resources.getString(R.string.link_share);
    }
}
