/*
 * Immutable prayer-day entry for a settings list, holding a title, a date, a position and a rank.
 * toString writes it as a six-line string and parse reads it back.
 */
package app.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class PrayerDay implements SettingItem {
    private final int day, month, year;
    private final int position;
    private final long rank;
    private final String title;

    public PrayerDay(String title, int day, int month, int year, int position, long rank) {
        this.day = day;
        this.month = month;
        this.year = year;
        this.position = position;
        this.title = title;
        this.rank = rank;
    }

    public static PrayerDay parse(String str) {
        String[] tokens = str.split("\n");
        // The string needs exactly six newline-separated parts in the order toString writes them:
        // title, year, month, day, position, rank. A title that itself contains a newline changes
        // the count and gives null, as does any non-numeric field.
        if (tokens.length != 6) return null;

        String title = tokens[0];
        int year, month, day, position, rank;
        try {
            year = Integer.parseInt(tokens[1]);
            month = Integer.parseInt(tokens[2]);
            day = Integer.parseInt(tokens[3]);
            position = Integer.parseInt(tokens[4]);
            rank = Integer.parseInt(tokens[5]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }

        return new PrayerDay(title, day, month, year, position, rank);
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public CharSequence getSummary() {
        return null;
    }

    public Calendar toCalendar() {
        // A day of -1 marks an entry with no date; month is zero-based, as in Calendar.
        if (day == -1) return null;
        else return new GregorianCalendar(year, month, day);
    }

    public int getDay() {
        return day;
    }

    public int getPosition() {
        return position;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    @Override
    public String toString() {
        // Rank is written as an int, matching how parse reads it back.
        return  title + "\n" +
                year + "\n" +
                month + "\n" +
                day + "\n" +
                position + "\n" +
                (int) rank;
    }

    /**
     * Takes day, zero-based month and year from the calendar, so toCalendar rebuilds the same
     * date.
     */
    public PrayerDay(String title, Calendar cal, int position, long rank) {
        this(title, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR), position, rank);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
