/*
 * Supplies widget colors and asks widgets to redraw. getTheme reads the system night mode. At
 * night it uses fixed dark color resources; by day it uses black text on white with a primary
 * color from the saved app theme. The update methods broadcast a standard widget update to every
 * placed instance of one widget class.
 */
package app.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.settings.AppThemeOption;
import inc.com.youbo.invocationsquotidiennes.main.widget.DailyAppWidget;
import inc.com.youbo.invocationsquotidiennes.main.widget.PrayerAppWidget;
import inc.com.youbo.invocationsquotidiennes.pro.R;

public class WidgetHelper {
    /**
     * Plain holder that getTheme fills; in day mode accentColor equals primaryColor.
     */
    public static class ThemeColors {
        public int primaryColor;
        public int textColor;
        public int accentColor;
        public int windowBackground;
        public boolean isDark = false;
    }

    public static ThemeColors getTheme(Context context) {
        ThemeColors info = new ThemeColors();

        final Resources res = context.getResources();
        // Only the night bits of uiMode are compared, so the other mode flags do not matter.
        final int nightMode = res.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
            info.isDark = true;
            info.textColor = Color.WHITE;
            info.primaryColor = ContextCompat.getColor(context, R.color.primaryColorD);
            info.windowBackground = ContextCompat.getColor(context, R.color.windowBackgroundD);
            info.accentColor = ContextCompat.getColor(context, R.color.accentColorD);
        } else {
            info.isDark = false;
            info.textColor = Color.BLACK;
            info.windowBackground = Color.WHITE;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String theme = prefs.getString(res.getString(R.string.key_themes_screen), null);

            // A missing or empty theme preference is replaced by the default theme and saved, so
            // this getter can write preferences.
            if (TextUtils.isEmpty(theme)) {
                theme = res.getString(R.string.value_default_theme);
                prefs.edit().putString(res.getString(R.string.key_themes_screen), theme).apply();
            }
            AppThemeOption themeOption = AppThemeOption.fromName(theme, res);
            // An unknown theme name falls back to the primaryColorGY resource.
            if (themeOption != null) {
                info.primaryColor = ContextCompat.getColor(context, themeOption.getPrimaryColorRes());
                info.accentColor = info.primaryColor;
            } else {
                info.primaryColor = ContextCompat.getColor(context, R.color.primaryColorGY);
                info.accentColor = info.primaryColor;
            }
        }

        return info;
    }

    public static void updateDailyWidgets(Context context) {
        sendWidgetUpdate(context, DailyAppWidget.class);
    }

    public static void updatePrayerWidgets(Context context) {
        sendWidgetUpdate(context, PrayerAppWidget.class);
    }

    private static void sendWidgetUpdate(Context context, Class widgetClass) {
        // An explicit intent, so only this widget provider receives it.
        Intent intent = new Intent(context, widgetClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // The update reaches every placed widget of this class; when none are placed the ids array
        // is empty and the broadcast is still sent.
        int[] ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, widgetClass));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }
}
