/*
 * Maps two-letter country codes to a first-day number, a day offset and a pattern of six signed
 * integers joined by colons, found through fromCode.
 */
package app.settings;

import android.text.TextUtils;

public enum CountryWeekend {
    /**
     * Every constant passes 0 for dayOffset; constants without a pattern get six zero fields from
     * the three-argument constructor.
     */
    BD("BD", 2, 0),
    BE("BE", 0, 0, "-2:0:0:0:0:4"),
    FR("FR", 8, 0, "-5:0:5:0:5:5"),
    DK("DK", 0, 0),
    BN("BN", 6, 0),
    BH("BH", 14, 0),
    JO("JO", 6, 0),
    DZ("DZ", 16, 0),
    NL("NL", 0, 0, "-2:0:0:0:0:0"),
    NO("NO", 0, 0),
    LB("LB", 6, 0),
    TR("TR", 9, 0, "-2:0:7:4:7:1"),
    TH("TH", 0, 0),
    PK("PK", 2, 0),
    EG("EG", 5, 0),
    AE("AE", 13, 0, "2:0:5:5:1:1"),
    AF("AF", 2, 0),
    IQ("IQ", 6, 0),
    CA("CA", 3, 0),
    IR("IR", 2, 0),
    OM("OM", 14, 0),
    AU("AU", 0, 0),
    IN("IN", 2, 0),
    ID("ID", 11, 0, "2:-2:3:2:2:2"),
    SY("SY", 6, 0),
    MA("MA", 0, 0, "-5:0:5:1:6:1"),
    SG("SG", 12, 0, "1:0:2:1:2:1"),
    US("US", 3, 0),
    QA("QA", 14, 0),
    KW("KW", 2, 0),
    ES("ES", 0, 0),
    SE("SE", 0, 0),
    SA("SA", 4, 0, "1:0:1:1:1:-1"),
    MY("MY", 10, 0, "1:0:1:1:0:1");

    private final int dayOffset;
    private final int firstDay;
    private final String code;
    private final String pattern;

    /**
     * Delegates with six zero fields, the same shape as the explicit patterns.
     */
    private CountryWeekend(String code, int firstDay, int dayOffset) {
        this(code, firstDay, dayOffset, "0:0:0:0:0:0");
    }

    private CountryWeekend(String code, int firstDay, int dayOffset, String pattern) {
        this.code = code;
        this.firstDay = firstDay;
        this.dayOffset = dayOffset;
        this.pattern = pattern;
    }

    /**
     * Exact, case-sensitive match, so lowercase codes aren't found; returns null for an unknown or
     * null code.
     */
    public static CountryWeekend fromCode(String code) {
        for (CountryWeekend countryWeekend : CountryWeekend.values()) {
            if (!TextUtils.equals(countryWeekend.getCode(), code)) continue;
            return countryWeekend;
        }
        return null;
    }

    /**
     * Private, so the code is reachable from outside only through fromCode.
     */
    private String getCode() {
        return this.code;
    }

    public String getPattern() {
        return this.pattern;
    }

    public int getDayOffset() {
        return this.dayOffset;
    }

    public int getFirstDay() {
        return this.firstDay;
    }
}
