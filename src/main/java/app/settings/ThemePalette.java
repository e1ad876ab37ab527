/*
 * Lists reading palettes, each with an id, background and text colors as #rrggbb strings, and an
 * optional background drawable where -1 means none.
 */
package app.settings;

import inc.com.youbo.invocationsquotidiennes.pro.R;

public enum ThemePalette {
    /**
     * THEME1 and THEME2 share background color and drawable and differ only in text color.
     */
    THEME1(1, "#e8d8bb", "#674009", R.drawable.quran_background_1),
    THEME2(2, "#e8d8bb", "#000000", R.drawable.quran_background_1),
    THEME3(3, "#fffae3", "#000000", -1),
    THEME4(4, "#efefef", "#000000", -1);

    private String backgroundColor;

    private int drawableRes;

    private int id;

    private String textColor;

    private ThemePalette(int id, String backgroundColor, String textColor, int drawableRes) {
        this.id = id;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.drawableRes = drawableRes;
    }

    /**
     * Unknown ids, 0 among them, fall back to THEME1.
     */
    public static ThemePalette fromId(int n) {
        for (ThemePalette theme : ThemePalette.values()) {
            if (theme.getId() != n) continue;
            return theme;
        }
        return THEME1;
    }

    /**
     * Returns -1 for THEME3 and THEME4; check hasDrawable before using it as a resource.
     */
    public int getDrawableRes() {
        return this.drawableRes;
    }

    public String getBackgroundColor() {
        return this.backgroundColor;
    }

    public int getId() {
        return this.id;
    }

    public String getTextColor() {
        return this.textColor;
    }

    public boolean hasDrawable() {
        return this.drawableRes != -1;
    }
}
