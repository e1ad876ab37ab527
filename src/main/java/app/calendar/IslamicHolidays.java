/*
 * Builds holiday tables and date helpers on Joda-Time's Islamic (Hijri) chronology in the device's
 * default time zone. Holiday tables are SparseArrays keyed by Hijri month number, each holding the
 * Holidays of that month. getIslamicHolidays returns only the three fasting days, while
 * getAllHolidays adds the other observances. Month names come from string resources through
 * getMonthNameList and are passed back into the formatters. The Ramadan checks take a day offset
 * from today and test for month 9.
 */
package app.calendar;

import android.content.res.Resources;
import android.util.Pair;
import android.util.SparseArray;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.chrono.IslamicChronology;

/**
 * Utility methods for categorizing days of the year
 */

public class IslamicHolidays {
    /**
     * Month name resource ids in calendar order: index i holds month i+1, which formatLocalDate
     * relies on when it reads month - 1.
     */
    private static final List<Integer> monthNames = new ArrayList<Integer>() {{
        add(R.string.month_1);
        add(R.string.month_2);
        add(R.string.month_3);
        add(R.string.month_4);
        add(R.string.month_5);
        add(R.string.month_6);
        add(R.string.month_7);
        add(R.string.month_8);
        add(R.string.month_9);
        add(R.string.month_10);
        add(R.string.month_11);
        add(R.string.month_12);
    }};

    /**
     * Keys 1, 2 and 3 match the index given to the Ashura, Ramadan and Arafah Holiday entries,
     * pairing a title with a message resource id.
     */
    private static final Map<Integer, Pair<Integer, Integer>> islamicEvents
        = new HashMap<Integer, Pair<Integer, Integer>>() {{
        put(1, new Pair<>(R.string.islamic_event_ashura_title, R.string.islamic_event_ashura_message));
        put(2, new Pair<>(R.string.islamic_event_ramadan_title, R.string.islamic_event_ramadan_message));
        put(3, new Pair<>(R.string.islamic_event_arafah_title, R.string.islamic_event_arafah_message));
    }};

    /**
     * monthNames must hold at least twelve names in month order. For example, day 10, month 1,
     * year 1445 becomes "10 <first name> 1445", using the default locale's digits.
     */
    public static String formatLocalDate(LocalDate localDate, List<String> monthNames) {
        int day = localDate.getDayOfMonth();
        int month = localDate.getMonthOfYear();
        int year = localDate.getYear();

        NumberFormat format = NumberFormat.getNumberInstance();
        // Without this the year could be printed with a grouping separator, for example 1,445.
        format.setGroupingUsed(false);
        return String.format("%s %s %s", format.format(day), monthNames.get(month - 1), format.format(year));
    }

    public static String formatDateTime(DateTime dateTime, List<String> monthNames) {
        return formatLocalDate(dateTime.toLocalDate(), monthNames);
    }

    /**
     * The time of day is dropped here; minusDaysFromLocalDate then uses the current time instead.
     */
    public static DateTime minusDaysFromDateTime(DateTime dateTime, int days) {
        return minusDaysFromLocalDate(dateTime.toLocalDate(), days);
    }

    public static DateTime minusDaysFromLocalDate(LocalDate localDate, int days) {
        // The date is first placed at the current time in its own chronology, then the same
        // instant is read with Gregorian fields. A Hijri date therefore becomes the matching
        // Gregorian day before the days are subtracted.
        return new DateTime(localDate.toDateTimeAtCurrentTime(),
                ISOChronology.getInstance(DateTimeZone.getDefault())).minusDays(days);
    }

    /**
     * The instant is kept and only re-read in the Gregorian calendar, so the time of day survives
     * and the subtraction counts Gregorian days.
     */
    public static DateTime minusDaysInIsoChronology(DateTime hijri, int days) {
        return new DateTime(hijri,
                ISOChronology.getInstance(DateTimeZone.getDefault())).minusDays(days);
    }

    /**
     * Today in Hijri fields and the default zone, shifted by offset days; a negative offset goes
     * back.
     */
    public static DateTime islamicNowPlusDays(int offset) {
        return DateTime.now(IslamicChronology.getInstance(DateTimeZone.getDefault())).plusDays(offset);
    }

    public static SparseArray<List<Holiday>> getIslamicHolidays(int year) {
        // Only the year is replaced. Each holiday then sets its own month and day, and every day
        // used is 27 or lower except none above 29, so it fits any Hijri month.
        LocalDate hijri = islamicNowPlusDays(0).withYear(year).toLocalDate();

        SparseArray<List<Holiday>> holidays = new SparseArray<>();

        List<Holiday> list0 = new ArrayList<>();
        LocalDate date0 = hijri.withMonthOfYear(1).withDayOfMonth(10);
        // Index 1 ties this entry to the Ashura pair in islamicEvents.
        list0.add(new Holiday(R.string.holiday_ashura, date0, Holiday.FastingType.FAST, 1, true));
        holidays.put(1, list0);

        List<Holiday> list8 = new ArrayList<>();
        LocalDate date8 = hijri.withMonthOfYear(9).withDayOfMonth(1);
        list8.add(new Holiday(R.string.holiday_ramadan, date8, Holiday.FastingType.FAST, 2, true));
        holidays.put(9, list8);

        List<Holiday> list11 = new ArrayList<>();
        LocalDate date11 = hijri.withMonthOfYear(12).withDayOfMonth(9);
        list11.add(new Holiday(R.string.holiday_arafah, date11, Holiday.FastingType.FAST, 3, true));
        holidays.put(12, list11);

        return holidays;
    }

    public static Map<Integer, Pair<Integer, Integer>> getIslamicEvents() {
        // The static map itself is returned, not a copy, so a change made by one caller is seen by
        // every later caller.
        return islamicEvents;
    }

    public static DateTime getRamadanStart() {
        return getRamadanStartOffset(0);
    }

    /**
     * The Hijri year is the one of today plus offset. For example, if that day is in month 10, the
     * result is 1 Ramadan of that same year, already in the past. The time of day is kept.
     */
    public static DateTime getRamadanStartOffset(int offset) {
        return islamicNowPlusDays(offset).withMonthOfYear(9).withDayOfMonth(1);
    }

    /**
     * Same month keying as getIslamicHolidays, with one new list per key. Months 1 and 12 hold two
     * entries each, in date order. Entries built without a fasting type use the four-argument
     * constructor, so their index is -1.
     */
    public static SparseArray<List<Holiday>> getAllHolidays(int year) {
        LocalDate hijri = islamicNowPlusDays(0).withYear(year).toLocalDate();

        SparseArray<List<Holiday>> holidays = new SparseArray<>();

        List<Holiday> list0 = new ArrayList<>();
        LocalDate date01 = hijri.withMonthOfYear(1).withDayOfMonth(1);
        list0.add(new Holiday(R.string.holiday_new_year, date01, null, false));
        LocalDate date0 = hijri.withMonthOfYear(1).withDayOfMonth(10);
        list0.add(new Holiday(R.string.holiday_ashura, date0, Holiday.FastingType.FAST, 1, true));
        holidays.put(1, list0);

        List<Holiday> list3 = new ArrayList<>();
        LocalDate date3 = hijri.withMonthOfYear(3).withDayOfMonth(12);
        list3.add(new Holiday(R.string.holiday_mawlid, date3, null, false));
        holidays.put(3, list3);

        List<Holiday> list7 = new ArrayList<>();
        LocalDate date7 = hijri.withMonthOfYear(7).withDayOfMonth(27);
        list7.add(new Holiday(R.string.holiday_miiraj, date7, null, false));
        holidays.put(7, list7);

        List<Holiday> list8b = new ArrayList<>();
        LocalDate date8b = hijri.withMonthOfYear(8).withDayOfMonth(15);
        list8b.add(new Holiday(R.string.holiday_baraat, date8b, null, false));
        holidays.put(8, list8b);

        List<Holiday> list8a = new ArrayList<>();
        LocalDate date8a = hijri.withMonthOfYear(9).withDayOfMonth(1);
        list8a.add(new Holiday(R.string.holiday_ramadan, date8a, Holiday.FastingType.FAST, 2, true));
        holidays.put(9, list8a);

        List<Holiday> list10 = new ArrayList<>();
        LocalDate date10 = hijri.withMonthOfYear(10).withDayOfMonth(1);
        // Marked as an off day without being a fast day; Adha below is built the same way.
        list10.add(new Holiday(R.string.holiday_fitr, date10, null, true));
        holidays.put(10, list10);

        List<Holiday> list11 = new ArrayList<>();
        LocalDate date11 = hijri.withMonthOfYear(12).withDayOfMonth(9);
        list11.add(new Holiday(R.string.holiday_arafah, date11, Holiday.FastingType.FAST, 3, true));
        LocalDate date12 = hijri.withMonthOfYear(12).withDayOfMonth(10);
        list11.add(new Holiday(R.string.holiday_adha, date12, null, true));
        holidays.put(12, list11);

        return holidays;
    }

    /**
     * Makes one resource lookup per month and returns the names in month order, ready for
     * formatLocalDate.
     */
    public static List<String> getMonthNameList(Resources resources) {
        List<String> names = new ArrayList<>();
        for (int idx : monthNames) {
            names.add(resources.getString(idx));
        }
        return names;
    }

    public static boolean isRamadanWithinFiveDays(int dayOffset) {
        DateTime ramadan = islamicNowPlusDays(dayOffset);
        // True throughout Ramadan and during the five days before it. For example, day 25 of month
        // 8 plus 5 reaches month 9 when month 8 has 29 days, while day 24 gives day 29 of month 8
        // and returns false.
        return ramadan.getMonthOfYear() == 9 || ramadan.plusDays(5).getMonthOfYear() == 9;
    }

    public static boolean isRamadanMonth(int dayOffset) {
        DateTime ramadan = islamicNowPlusDays(dayOffset);
        return ramadan.getMonthOfYear() == 9;
    }

    public static boolean isRamadanTomorrow(int dayOffset) {
        // Only tomorrow is tested: this is true on the last day before Ramadan and false on
        // Ramadan's last day.
        DateTime ramadan = islamicNowPlusDays(dayOffset).plusDays(1);
        return ramadan.getMonthOfYear() == 9;

    }
}
