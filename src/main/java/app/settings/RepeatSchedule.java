/*
 * Defines how a reminder repeats: each option has an id, a label resource, an array of day codes
 * and a repeat interval in milliseconds, and CUSTOM is labelled by date fields parsed from a
 * stored value.
 */
package app.settings;

import android.content.res.Resources;

import app.util.AppHelper;
import app.util.DateTimeFormatter;

import inc.com.youbo.invocationsquotidiennes.pro.R;

public enum RepeatSchedule {
    /**
     * 86400000 ms is 24 × 60 × 60 × 1000, one day; 604800000 is seven times that, one week. CUSTOM
     * uses -1 for no fixed interval.
     */
    EVERY_DAY(0, R.string.notes_details_every_day, new int[]{101}, 86400000L),
    EVERY_FRIDAY(1, R.string.notes_details_every_friday, new int[]{6}, 604800000L),
    EVERY_MONDAY_THURSDAY(2, R.string.notes_details_every_monday_thursday, new int[]{2, 5}, 604800000L),
    CUSTOM(3, R.string.notes_details_custom_choose, new int[]{100}, -1);

    private int[] days;

    private int id;

    private int labelRes;

    private long intervalMillis;

    private RepeatSchedule(int id, int labelRes, int[] days, long intervalMillis) {
        this.id = id;
        this.labelRes = labelRes;
        this.days = days;
        this.intervalMillis = intervalMillis;
    }

    /**
     * Unknown ids fall back to EVERY_DAY, so the result is never null.
     */
    public static RepeatSchedule fromId(int n) {
        for (RepeatSchedule repeatSchedule : RepeatSchedule.values()) {
            if (repeatSchedule.getId() != n) continue;
            return repeatSchedule;
        }
        return EVERY_DAY;
    }

    /**
     * A new array on each call; CUSTOM is left out.
     */
    public static RepeatSchedule[] getDefaultOptions() {
        return new RepeatSchedule[]{EVERY_DAY, EVERY_FRIDAY, EVERY_MONDAY_THURSDAY};
    }

    /**
     * Returns the enum's own array, so a caller that writes to it changes it for every later
     * reader.
     */
    public int[] getDays() {
        return this.days;
    }

    public int getId() {
        return this.id;
    }

    public int getLabelRes() {
        return this.labelRes;
    }

    public long getIntervalMillis() {
        return this.intervalMillis;
    }

    /**
     * For CUSTOM, the first three values from parseDateParts go to formatDateFields, so
     * customValue must yield at least three parts; other options return their label string.
     */
    public String getLabel(String customValue, Resources resources) {
        if (this == CUSTOM) {
            int[] parts = AppHelper.parseDateParts(customValue);
            return DateTimeFormatter.formatDateFields(parts[0], parts[1], parts[2]);
        }
        return resources.getString(this.labelRes);
    }
}
