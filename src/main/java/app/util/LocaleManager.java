/*
 * Keeps the interface language code read from default shared preferences in a lazily created
 * singleton. getLocale turns that code into a Locale, with "system" mapped to the device locale.
 * The static apply methods rewrite the Resources configuration of the given context. reload
 * rereads the preference, and it needs getInstance to have been called first because it uses the
 * existing instance.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.preference.PreferenceManager;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.Locale;

import app.lang.LocaleResolver;

/**
 * This singleton manages the current app locale.
 * It is required to base the correctness of the locale and language on shared preferences.
 */

public class LocaleManager {

    private static LocaleManager instance;

    /**
     * Either "system", the default when the preference is unset, or a code passed to
     * LocaleResolver.
     */
    private String languageCode;

    private LocaleManager(Context context) {
        loadLanguage(context);
    }

    /**
     * With "system", the locale comes from the system Resources configuration rather than the
     * app's own, so an earlier applyLocale does not affect it.
     */
    public static Locale getLocale(Context context) {

        String language = getInstance(context).languageCode;
        if (TextUtils.equals("system", language))
            return Resources.getSystem().getConfiguration().locale;
        else
            return LocaleResolver.toLocale(language);
    }

    /**
     * We use a singleton here, to get the correct languageCode.
     */
    public static LocaleManager getInstance(Context context) {

        // The instance is created from the first context passed in, and later contexts are ignored
        // until reload is called.
        if (instance == null)
            instance = new LocaleManager(context);
        return instance;
    }

    private void loadLanguage(Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultLanguage = "system";
        languageCode = preferences.getString(context.getString(R.string.key_language_interface), defaultLanguage);
    }

    public static void reload(Context context) {
        // instance is not created here, so calling this before any getInstance call throws a
        // NullPointerException.
        instance.loadLanguage(context);
    }

    /**
     * Updates the configuration of the app to use the device's locale.
     */
    public static void applySystemLocale(Context context) {
        Locale locale = Locale.getDefault();
        applyLocale(context, locale);
    }

    private static void applyLocale(Context context, Locale locale) {

        Resources resources = context.getResources();
        DisplayMetrics USmetrics = resources.getDisplayMetrics();
        // Copies the current configuration so only the locale changes, then writes it back into
        // this context's Resources.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.locale = locale;
        resources.updateConfiguration(configuration, USmetrics); //Locale changed, we may need to recreate the caller activity
    }

    /**
     * Updates the configuration to use the specified language code.
     */
    public static void setLanguage(Context context, String language) {
        Locale locale = LocaleResolver.toLocale(language);
        applyLocale(context, locale);
    }

    /**
     * @return The device's current language, for example en
     */
    public String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    Locale getSystemLocale() {
        return Locale.getDefault();
    }
}
