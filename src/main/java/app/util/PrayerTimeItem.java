/*
 * Represents one prayer time as title, formatted time text, hour, minute and index. It can be
 * saved as a five-line string with toString and rebuilt with parse. Equality looks only at the
 * hour and minute, so a prayer time can be compared directly with a Calendar to see whether it
 * falls on that wall-clock minute.
 */
package app.util;

import android.content.Context;

import java.util.Calendar;

/**
 * This class represents a single prayer time, based on the instantiation arguments.
 */

public class PrayerTimeItem implements SettingItem {

    private final String title, subtitle;
    private final int hour, minute, index;
    /**
     * Nothing in this class changes this field, so isEnabled always returns true.
     */
    private boolean enabled = true;

    public PrayerTimeItem(Context context, String title, int hour, int minute, int index) {

        this.hour = hour;
        this.minute = minute;
        this.index = index;

        this.title = title;
        // The subtitle is produced once from the context's time formatting, and the saved string
        // keeps that text, so a parsed item does not reformat it.
        this.subtitle = DateTimeFormatter.formatTime(context, hour, minute);
    }

    /**
     * This method simply returns null for empty Strings.
     */
    private static String emptyToNull(String text) {
        return "".equals(text) ? null : text;
    }

    /**
     * This method return a null reference if the given String isn't a prayer time.
     *
     * @param line The String to reproduce a PrayerTimeItem from
     * @return The prayer time or null of an exception occurred
     */
    public static PrayerTimeItem parse(String line) {

        // Expects exactly the toString layout: title, subtitle, hour, minute and index on separate
        // lines. A title containing a newline changes the count and yields null. Empty title and
        // subtitle lines are still kept, so "\n\n5\n12\n0" splits into five parts.
        String[] parts = line.split("\n");
        if (parts.length != 5)
            return null;

        try {
            int hour = Integer.parseInt(parts[2]);
            int minute = Integer.parseInt(parts[3]);
            int index = Integer.parseInt(parts[4]);

            // Empty strings are turned back into null, undoing nullToEmpty in toString.
            return new PrayerTimeItem(emptyToNull(parts[0]), emptyToNull(parts[1]), hour, minute, index);
        } catch (NumberFormatException ignore) {
            ignore.printStackTrace();
            return null;
        }
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public CharSequence getSummary() {
        return subtitle;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {

        return nullToEmpty(title) + "\n" +
                nullToEmpty(subtitle) + "\n" +
                hour + "\n" +
                minute + "\n" +
                index;
    }

    /**
     * Compares hours and minutes of this and the other prayer time or calendar.
     */
    @Override
    public boolean equals(Object o) {

        // The -1 defaults are always overwritten or followed by an early return. Only hour and
        // minute are compared, so two items with different titles or indexes at 05:12 are equal.
        int thatHour = -1;
        int thatMinute = -1;
        if (o instanceof PrayerTimeItem) {

            PrayerTimeItem prayerTime = (PrayerTimeItem) o;
            thatHour = prayerTime.getHour();
            thatMinute = prayerTime.getMinute();

        } else if (o instanceof Calendar) {

            Calendar calendar = (Calendar) o;
            thatHour = calendar.get(Calendar.HOUR_OF_DAY);
            thatMinute = calendar.get(Calendar.MINUTE);
        } else {
            return false;
        }

        return thatHour == hour && thatMinute == minute;
    }

    public int getHour() {
        return hour;
    }

    public int getIndex() {
        return index;
    }

    public int getMinute() {
        return minute;
    }

    /**
     * Translates this prayer time into a new calendar.
     */
    public Calendar toCalendar() {

        // Keeps today's date and the current seconds and milliseconds, and replaces only the hour
        // of day and the minute.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar;
    }

    /**
     * Used by parse(String) to rebuild a prayer time from its stored values.
     *
     * @param title Title of this prayer time
     * @param subtitle Time that this prayer time represents
     * @param hour The hour of this prayer time
     * @param minute The minute of this prayer time
     * @param index The stored index of this prayer time
     */
    private PrayerTimeItem(String title, String subtitle, int hour, int minute, int index) {

        this.title = title;
        this.subtitle = subtitle;

        this.hour = hour;
        this.minute = minute;
        this.index = index;
    }

    /**
     * This method simply returns the empty String for null references.
     */
    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

}
