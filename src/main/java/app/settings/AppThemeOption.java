/*
 * Lists the selectable app themes, each tying a numeric id and a display-name string resource to
 * three style resources (base, no action bar, special no action bar) and to primary and accent
 * color resources. Callers find a theme by id or by its localized name and then read the resources
 * through the getters.
 */
package app.settings;

import android.content.res.Resources;
import android.text.TextUtils;

import inc.com.youbo.invocationsquotidiennes.pro.R;

/**
 * Ids don't follow declaration order (THEME_3 has 4, THEME_4 has 1) and skip 6, so ordinal() can't
 * stand in for getId().
 */
public enum AppThemeOption {
    THEME_3(4, R.string.value_theme_3, R.style.AppTheme_Base_Theme3, R.style.AppTheme_Base_NoActionBar_Theme3, R.style.AppTheme_Base_NoActionBar_Special_Theme3, R.color.primaryColorGY, R.color.accentColorGY),
    THEME_6(5, R.string.value_theme_6, R.style.AppTheme_Base_Theme6, R.style.AppTheme_Base_NoActionBar_Theme6, R.style.AppTheme_Base_NoActionBar_Special_Theme6, R.color.primaryColorB, R.color.accentColorB),
    THEME_4(1, R.string.value_theme_4, R.style.AppTheme_Base_Theme4, R.style.AppTheme_Base_NoActionBar_Theme4, R.style.AppTheme_Base_NoActionBar_Special_Theme4, R.color.primaryColorG, R.color.accentColorG),
    THEME_1(2, R.string.value_theme_1, R.style.AppTheme_Base_Theme1, R.style.AppTheme_Base_NoActionBar_Theme1, R.style.AppTheme_Base_NoActionBar_Special_Theme1, R.color.primaryColorBP, R.color.accentColorBP),
    THEME_2(3, R.string.value_theme_2, R.style.AppTheme_Base_Theme2, R.style.AppTheme_Base_NoActionBar_Theme2, R.style.AppTheme_Base_NoActionBar_Special_Theme2, R.color.primaryColorGB, R.color.accentColorGB),
    THEME_7(7, R.string.value_theme_7, R.style.AppTheme_Base_Theme7, R.style.AppTheme_Base_NoActionBar_Theme7, R.style.AppTheme_Base_NoActionBar_Special_Theme7, R.color.primaryColorBL, R.color.accentColorBL);

    private int accentColorRes;

    private int id;

    private int nameRes;

    private int noActionBarRes;

    private int primaryColorRes;

    private int specialThemeRes;

    private int themeRes;

    private AppThemeOption(int id, int nameRes, int themeRes, int noActionBarRes, int specialThemeRes, int primaryColorRes, int accentColorRes) {
        this.id = id;
        this.nameRes = nameRes;
        this.themeRes = themeRes;
        this.noActionBarRes = noActionBarRes;
        this.specialThemeRes = specialThemeRes;
        this.primaryColorRes = primaryColorRes;
        this.accentColorRes = accentColorRes;
    }

    /**
     * Linear scan over the constants; returns null when no theme has the id, for example 6, so
     * callers must handle null.
     */
    public static AppThemeOption fromId(int n) {
        for (AppThemeOption theme : AppThemeOption.values()) {
            if (theme.getId() != n) continue;
            return theme;
        }
        return null;
    }

    /**
     * Compares name with each theme's name string in the language of the given resources, so a
     * name taken from another locale won't match; returns null when nothing matches, including for
     * a null name.
     */
    public static AppThemeOption fromName(String name, Resources resources) {
        for (AppThemeOption theme : AppThemeOption.values()) {
            if (!TextUtils.equals(name, resources.getString(theme.getNameRes()))) continue;
            return theme;
        }
        return null;
    }

    public int getAccentColorRes() {
        return this.accentColorRes;
    }

    public int getId() {
        return this.id;
    }

    public int getPrimaryColorRes() {
        return this.primaryColorRes;
    }

    public int getSpecialThemeRes() {
        return this.specialThemeRes;
    }

    public int getThemeRes() {
        return this.themeRes;
    }

    public int getNoActionBarThemeRes() {
        return this.noActionBarRes;
    }

    public int getNameRes() {
        return this.nameRes;
    }
}
