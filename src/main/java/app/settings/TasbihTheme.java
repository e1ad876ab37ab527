/*
 * Lists the tasbih color themes, each with an id, a bead color and a text color as #rrggbb hex
 * strings, and a bead drawable.
 */
package app.settings;

import inc.com.youbo.invocationsquotidiennes.pro.R;

public enum TasbihTheme {
    /**
     * Ids here equal declaration order, 0 to 6.
     */
    THEME0(0, "#ffffff", "#ffffff", R.drawable.tasbih_bead),
    THEME1(1, "#000000", "#000000", R.drawable.tasbih_bead_4),
    THEME2(2, "#815025", "#ffffff", R.drawable.tasbih_bead_2),
    THEME3(3, "#ff4850", "#000000", R.drawable.tasbih_bead_3),
    THEME4(4, "#0c2a8d", "#000000", R.drawable.tasbih_bead_5),
    THEME5(5, "#deb922", "#000000", R.drawable.tasbih_bead_6),
    THEME6(6, "#000000", "#ffffff", R.drawable.tasbih_bead_7);

    private int id;

    private int drawableRes;

    /**
     * Six hex digits after a leading #, with no alpha part.
     */
    private String beadColor;

    private String textColor;

    private TasbihTheme(int id, String beadColor, String textColor, int drawableRes) {
        this.id = id;
        this.beadColor = beadColor;
        this.textColor = textColor;
        this.drawableRes = drawableRes;
    }

    /**
     * Unknown ids fall back to THEME0, so the result is never null.
     */
    public static TasbihTheme fromId(int n) {
        for (TasbihTheme theme : TasbihTheme.values()) {
            if (theme.getId() != n) continue;
            return theme;
        }
        return THEME0;
    }

    public String getBeadColor() {
        return this.beadColor;
    }

    public int getDrawableRes() {
        return this.drawableRes;
    }

    public int getId() {
        return this.id;
    }

    public String getTextColor() {
        return this.textColor;
    }
}
