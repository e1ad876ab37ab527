/*
 * Turns a date, a position and the chosen method into six local clock strings, then reads strings
 * back as Calendars for scheduling. computePrayerTimes starts from rough hour guesses and refines
 * each time twice from the sun's position at that moment. It then caps fajr and isha, and shifts
 * the times from solar hours to the device's zone with per-prayer minute adjustments.
 * toCalendarMaps places those strings on today's date in day order. The two index helpers map
 * prayer indexes to notification slots and back, sharing only the static tables.
 */
package app.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * The six daily times (fajr, shuruq, dhuhr, asr, maghrib, isha) as "HH:mm" strings, from the
 * sun's declination and equation of time. Fajr and isha past their angle at high latitudes are
 * held to the angle-based part of the night.
 */
public class PrayerTimesCalculator {

    /**
     * Indexed by key_calc_method (calc_method_entries): {fajr angle, isha angle or minutes after
     * maghrib, 1 if minutes, maghrib angle}.
     */
    private static final double[][] METHODS = {
            {18, 17, 0, 0.833},     // 0 Muslim World League
            {17.7, 14, 0, 4.5},     // 1 University of Tehran
            {18, 18, 0, 0.833},     // 2 University of Islamic Sciences, Karachi
            {15, 15, 0, 0.833},     // 3 Islamic Society of North America
            {18.5, 90, 1, 0.833},   // 4 Umm al-Qura, Makkah
            {19.5, 17.5, 0, 0.833}, // 5 Egyptian General Authority of Survey
            {18, 18, 0, 0.833},     // 6 Ministry of Awqaf, Jordan
            {16, 14, 0, 4},         // 7 Shia Ithna Ashari, Qum
            {12, 12, 0, 0.833},     // 8 Union of Islamic Organisations of France
            {18, 17, 0, 0.833},     // 9 Diyanet, Turkey
            {20, 18, 0, 0.833},     // 10 JAKIM, Malaysia
            {20, 18, 0, 0.833},     // 11 Kemenag, Indonesia
            {20, 18, 0, 0.833},     // 12 MUIS, Singapore
            {18.2, 18.2, 0, 0.833}, // 13 Dubai
            {19.5, 90, 1, 0.833},   // 14 Gulf region
            {18, 17.5, 0, 0.833},   // 15 Kuwait
            {18, 17, 0, 0.833}      // 16 Ministry of Religious Affairs, Algeria
    };

    /** Notification index (alarm id - 190) of each prayer index 0..5. */
    private static final int[] NOTIFICATION_INDEXES = {0, 1, 2, 3, 5, 6};

    /**
     * The date is read in the default Calendar and time zone, and an out-of-range calcMethod falls
     * back to row 0. A juristicMethod of 1 doubles the shadow factor for asr, and any other value
     * uses 1. adjustments holds minutes per prayer; a null list or a missing entry counts as zero.
     */
    public static String[] computePrayerTimes(Date date, double latitude, double longitude, int calcMethod, int juristicMethod, List<Integer> adjustments) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        double[] method = METHODS[calcMethod >= 0 && calcMethod < METHODS.length ? calcMethod : 0];
        // Zone offset in hours at that instant, daylight saving included; for example 7200000 ms
        // gives 2.0.
        double timeZone = TimeZone.getDefault().getOffset(date.getTime()) / 3600000.0;
        // Julian date at midnight, moved back by the longitude as a fraction of a day, so a
        // longitude of 30 subtracts 30/360, about 0.083 day.
        double jDate = julianDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)) - longitude / (15 * 24);

        // fajr, sunrise, dhuhr, asr, maghrib, isha in hours; two passes refine the sun position
        double[] t = {5, 6, 12, 13, 18, 18};
        // Each pass evaluates the sun at the previous estimate's fraction of the day, so the
        // second pass works from the times found in the first.
        for (int pass = 0; pass < 2; pass++) {
            double[] d = new double[6];
            for (int i = 0; i < 6; i++) d[i] = t[i] / 24;
            t[0] = sunAngleTime(jDate, method[0], d[0], latitude, true);
            t[1] = sunAngleTime(jDate, 0.833, d[1], latitude, true);
            t[2] = midDay(jDate, d[2]);
            t[3] = asrTime(jDate, juristicMethod == 1 ? 2 : 1, d[3], latitude);
            t[4] = sunAngleTime(jDate, method[3], d[4], latitude, false);
            // When the flag is 1, isha is a fixed offset after maghrib, so 90 minutes gives t[4] +
            // 1.5 hours.
            t[5] = method[2] == 1 ? t[4] + method[1] / 60 : sunAngleTime(jDate, method[1], d[5], latitude, false);
        }

        // Night runs from maghrib to sunrise, wrapped into 0..24; sunrise 6 and maghrib 18 give 6
        // - 18 = -12, which wraps to 12 hours.
        double night = fixHour(t[1] - t[4]);
        // Fajr is NaN when the sun never reaches its angle that day. In that case, or when fajr
        // falls earlier than angle/60 of the night before sunrise, it is set to that bound; 18
        // degrees and a 12-hour night give 3.6 hours before sunrise.
        if (Double.isNaN(t[0]) || fixHour(t[1] - t[0]) > method[0] / 60 * night)
            t[0] = t[1] - method[0] / 60 * night;
        // Isha is capped the same way after maghrib, but only for angle-based methods; a
        // minute-based isha is kept as computed.
        if (method[2] == 0 && (Double.isNaN(t[5]) || fixHour(t[5] - t[4]) > method[1] / 60 * night))
            t[5] = t[4] + method[1] / 60 * night;

        String[] times = new String[6];
        for (int i = 0; i < 6; i++) {
            int adjustment = adjustments != null && i < adjustments.size() ? adjustments.get(i) : 0;
            // Adding the zone and subtracting longitude/15 turns solar hours into clock hours;
            // longitude 30 in zone +2 cancels to no shift. The adjustment minutes are then added.
            double hours = t[i] + timeZone - longitude / 15 + adjustment / 60.0;
            // The extra half minute rounds to the nearest minute before flooring. fixHour wraps
            // past midnight, so 24.25 hours becomes 00:15, and minutes never exceed 1439.
            int minutes = (int) Math.floor(fixHour(hours + 0.5 / 60) * 60);
            times[i] = AppHelper.formatTime(minutes / 60, minutes % 60);
        }
        return times;
    }

    /**
     * One map per day of times (yesterday, today, tomorrow): prayer index to its time on today's
     * date (the next day's past midnight, as an isha after midnight), in the order of the day, with
     * the current moment under -1 before the first time to come.
     */
    public static List<LinkedHashMap<Integer, Calendar>> toCalendarMaps(String[][] times) {
        List<LinkedHashMap<Integer, Calendar>> maps = new ArrayList<>();
        Calendar now = Calendar.getInstance();
        for (String[] day : times) {
            LinkedHashMap<Integer, Calendar> map = new LinkedHashMap<>();
            Calendar previous = null;
            for (int i = 0; i < day.length; i++) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, DateTimeFormatter.getHour(day[i]));
                cal.set(Calendar.MINUTE, DateTimeFormatter.getMinute(day[i]));
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                // A time earlier than the one before it is taken to be past midnight and moved a
                // day on, like an isha at 00:30 after a maghrib at 22:10. Each time is compared
                // with the already-shifted previous one.
                if (previous != null && cal.before(previous))
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                previous = cal;
                // The current moment is put under -1 once, just before the first time still to
                // come, so iteration order places it among the prayers.
                if (!map.containsKey(-1) && cal.after(now))
                    map.put(-1, now);
                map.put(i, cal);
            }
            // When every time of the day is already past, the current moment goes last.
            if (!map.containsKey(-1))
                map.put(-1, now);
            maps.add(map);
        }
        return maps;
    }

    /**
     * prayerIndex must be 0..5 or the array access throws; for example maghrib, index 4, maps to
     * 5.
     */
    public static int getNotificationIndex(int prayerIndex) {
        return NOTIFICATION_INDEXES[prayerIndex];
    }

    /**
     * Linear inverse of the table; slot 4 and any value not listed return -1.
     */
    public static int toPrayerIndex(int notificationIndex) {
        for (int i = 0; i < NOTIFICATION_INDEXES.length; i++) {
            if (NOTIFICATION_INDEXES[i] == notificationIndex) return i;
        }
        return -1;
    }

    /**
     * Julian day at 0h for a Gregorian date. January and February count as months 13 and 14 of the
     * previous year, and b adds the Gregorian century correction. For 2000-01-01 this gives
     * 2451544.5.
     */
    private static double julianDate(int year, int month, int day) {
        if (month <= 2) {
            year -= 1;
            month += 12;
        }
        double a = Math.floor(year / 100.0);
        double b = 2 - a + Math.floor(a / 4);
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
    }

    /** {declination in degrees, equation of time in hours} */
    private static double[] sunPosition(double jd) {
        // d counts days from the J2000.0 epoch. g is the mean anomaly, q the mean longitude, l the
        // ecliptic longitude and e the obliquity, all in degrees; the equation of time is q/15
        // minus the right ascension in hours.
        double d = jd - 2451545.0;
        double g = fixAngle(357.529 + 0.98560028 * d);
        double q = fixAngle(280.459 + 0.98564736 * d);
        double l = fixAngle(q + 1.915 * sin(g) + 0.020 * sin(2 * g));
        double e = 23.439 - 0.00000036 * d;
        double ra = Math.toDegrees(Math.atan2(cos(e) * sin(l), cos(l))) / 15;
        double eqt = q / 15 - fixHour(ra);
        double decl = Math.toDegrees(Math.asin(sin(e) * sin(l)));
        return new double[]{decl, eqt};
    }

    private static double midDay(double jDate, double dayPart) {
        // Solar noon is 12 minus the equation of time, wrapped into 0..24.
        return fixHour(12 - sunPosition(jDate + dayPart)[1]);
    }

    /** Time the sun is the given angle below the horizon; before noon if beforeNoon. */
    private static double sunAngleTime(double jDate, double angle, double dayPart, double latitude, boolean beforeNoon) {
        double decl = sunPosition(jDate + dayPart)[0];
        double noon = midDay(jDate, dayPart);
        // The angle counts below the horizon because its sine is negated. When the sun never
        // reaches it that day, cosT leaves -1..1 and acos returns NaN, which computePrayerTimes
        // then handles for fajr and isha.
        double cosT = (-sin(angle) - sin(decl) * sin(latitude)) / (cos(decl) * cos(latitude));
        // Hour angle in degrees divided by 15 gives hours from noon; 90 degrees is 6 hours.
        double t = Math.toDegrees(Math.acos(cosT)) / 15;
        return noon + (beforeNoon ? -t : t);
    }

    private static double asrTime(double jDate, int shadowFactor, double dayPart, double latitude) {
        double decl = sunPosition(jDate + dayPart)[0];
        // Asr altitude is arccot(factor + tan|latitude - declination|), negated into a
        // below-horizon angle. When latitude equals declination and the factor is 1, the altitude
        // is 45 and the angle is -45.
        double angle = -Math.toDegrees(Math.atan(1 / (shadowFactor + Math.tan(Math.toRadians(Math.abs(latitude - decl))))));
        return sunAngleTime(jDate, angle, dayPart, latitude, false);
    }

    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double cos(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }

    private static double fixAngle(double a) {
        // Wraps into 0..360, so -30 becomes 330 and 370 becomes 10.
        a = a - 360 * Math.floor(a / 360);
        return a < 0 ? a + 360 : a;
    }

    private static double fixHour(double h) {
        // Wraps into 0..24, so 25.5 becomes 1.5 and -2 becomes 22.
        h = h - 24 * Math.floor(h / 24);
        return h < 0 ? h + 24 : h;
    }
}
