/*
 * Holds one holiday entry: a title string resource id, its date, an optional fasting marker, a
 * position index and an off-day flag. Every field is set only in a constructor and read through
 * getters.
 */
package app.calendar;

import org.joda.time.LocalDate;

/**
 * Entry of the Islamic holiday lists
 */

public class Holiday {
    enum FastingType {FAST}

    private LocalDate date;
    private int titleId;
    private int index;
    private FastingType fastingType;
    private boolean offDay;

    Holiday(int title, LocalDate date, FastingType fastingType, int index, boolean off) {
        this.titleId = title;
        this.date = date;
        this.fastingType = fastingType;
        this.index = index;
        this.offDay = off;
    }

    /**
     * Used for entries with no position: index is fixed at -1, which getIndex then reports.
     */
    Holiday(int title, LocalDate date, FastingType fastingType, boolean off) {
        this.titleId = title;
        this.date = date;
        this.fastingType = fastingType;
        this.index = -1;
        this.offDay = off;
    }

    public LocalDate getDate() {
        return date;
    }

    public int getIndex() {
        return index;
    }

    public int getTitleId() {
        return titleId;
    }

    /**
     * FAST is the enum's only constant, so any non-null fasting type counts as a fast day.
     */
    public boolean isFasting() {
        return fastingType != null;
    }

    public boolean isOffDay() {
        return offDay;
    }
}
