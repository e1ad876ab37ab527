/*
 * Defines reminder time slots, each with an id, a label resource and a default time as a 24-hour
 * HH:mm string, plus a CUSTOM slot whose label is the formatted hour and minute passed in.
 */
package app.settings;

import android.content.Context;
import android.content.res.Resources;

import app.util.DateTimeFormatter;

import inc.com.youbo.invocationsquotidiennes.pro.R;

public enum PrayerTime {
    DAWN(0, R.string.notes_details_dawn, "03:00"),
    MORNING(1, R.string.notes_details_morning, "09:00"),
    AFTERNOON(2, R.string.notes_details_afternoon, "13:00"),
    BEGIN_EVENING(3, R.string.notes_details_beginning_evening, "17:00"),
    EVENING(4, R.string.notes_details_evening, "20:00"),
    /**
     * CUSTOM's id is 10, apart from the 0 to 4 of the fixed slots, and its time is null.
     */
    CUSTOM(10, R.string.notes_details_custom_choose, null);

    private int id;

    private int labelRes;

    private String time;

    private PrayerTime(int id, int labelRes, String time) {
        this.id = id;
        this.labelRes = labelRes;
        this.time = time;
    }

    /**
     * Unknown ids fall back to CUSTOM, so getTime on the result can be null.
     */
    public static PrayerTime fromId(int n) {
        for (PrayerTime prayerTime : PrayerTime.values()) {
            if (prayerTime.getId() != n) continue;
            return prayerTime;
        }
        return CUSTOM;
    }

    /**
     * A new array on each call, holding the five fixed slots without CUSTOM.
     */
    public static PrayerTime[] getDefaultValues() {
        return new PrayerTime[]{DAWN, MORNING, AFTERNOON, BEGIN_EVENING, EVENING};
    }

    public int getId() {
        return this.id;
    }

    public int getLabelRes() {
        return this.labelRes;
    }

    /**
     * Only CUSTOM uses context, hour and minute; the other slots ignore them and return their
     * label string.
     */
    public String getLabel(Context context, int hour, int minute, Resources resources) {
        if (this == CUSTOM) {
            return DateTimeFormatter.formatTime(context, hour, minute);
        }
        return resources.getString(this.labelRes);
    }

    public String getTime() {
        return this.time;
    }
}
