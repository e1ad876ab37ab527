/*
 * Checks PrayerTimesCalculator.computePrayerTimes against fixed expected timetables and against a
 * high-latitude rule. The default time zone is set first because the calculator's HH:mm results
 * are read in that zone, and the saved zone is restored after each test. Times are compared as
 * minutes since midnight within a tolerance, in six slots: fajr, sunrise, dhuhr, asr, maghrib,
 * isha.
 */
package app.util;

import org.junit.After;
import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

import inc.com.youbo.invocationsquotidiennes.main.TestSupport;

import static org.junit.Assert.assertEquals;

/**
 * The six times against published timetables, within two minutes: Makkah by the Umm al-Qura
 * calendar (ummulqura.org.sa, as quoted in batoulapps/adhan Shared/Times), Vienna by ISNA
 * (api.aladhan.com), Tehran by its own method (praytimes.org), and Raleigh by ISNA with the Hanafi
 * asr (the batoulapps/adhan reference test).
 */
public class PrayerTimesCalculatorTest {

    private final TimeZone savedZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TestSupport.setTimeZone(savedZone);
    }

    @Test
    public void timesMatchPublishedTimetables() {
        // The arguments are zone, year, month counted from 1, day, latitude, longitude, method,
        // juristic, and then the six expected times separated by spaces.
        check("Asia/Riyadh", 2016, 3, 5, 21.427009, 39.828685, 4, 0, "05:22 06:37 12:33 15:55 18:27 19:57");
        check("Asia/Riyadh", 2016, 10, 6, 21.427009, 39.828685, 4, 0, "04:58 06:13 12:09 15:32 18:04 19:34");
        check("Europe/Vienna", 2019, 5, 1, 48.2076872, 16.3722202, 3, 0, "03:54 05:37 12:52 16:50 20:08 21:51");
        check("Asia/Tehran", 2018, 3, 1, 35.715298, 51.404343, 1, 0, "05:11 06:35 12:17 15:30 18:17 19:04");
        check("America/New_York", 2015, 7, 12, 35.7750, -78.6336, 3, 1, "04:42 06:08 13:21 18:22 20:32 21:57");
    }

    /** London at midsummer never sees the sun 18 degrees down: fajr and isha keep to their angle's share of the night; adjustments move each time by their own minutes. */
    @Test
    public void highLatitudeNightShareAndManualAdjustments() {
        TestSupport.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(2016, Calendar.JUNE, 21, 12, 0);
        String[] times = PrayerTimesCalculator.computePrayerTimes(date.getTime(), 51.5074, -0.1278, 0, 0, null);
        // The night runs from maghrib (index 4) to the next sunrise (index 1), so a day is added.
        // Fajr must fall 18/60 of that night before sunrise and isha 17/60 after maghrib, within
        // one minute.
        int night = minutes(times[1]) + 24 * 60 - minutes(times[4]);
        assertEquals(minutes(times[1]) - 18 / 60.0 * night, minutes(times[0]), 1);
        assertEquals(minutes(times[4]) + 17 / 60.0 * night, minutes(times[5]), 1);
        int[] adjustments = {1, -2, 3, -4, 5, -6};
        // The adjustments are passed as a list in the same six-slot order, and each time must move
        // by exactly its own minutes.
        String[] adjusted = PrayerTimesCalculator.computePrayerTimes(date.getTime(), 51.5074, -0.1278, 0, 0,
                java.util.Arrays.asList(1, -2, 3, -4, 5, -6));
        for (int i = 0; i < 6; i++) {
            assertEquals(adjustments[i], minutes(adjusted[i]) - minutes(times[i]));
        }
    }

    private static void check(String zone, int year, int month, int day, double latitude, double longitude,
                              int method, int juristic, String published) {
        // The zone is set before the Calendar is built, so the date's noon is local noon in that
        // city.
        TestSupport.setTimeZone(TimeZone.getTimeZone(zone));
        Calendar date = Calendar.getInstance();
        date.clear();
        // The month in the data counts from 1 and is converted to Calendar's 0-based month; noon
        // keeps the moment well inside the intended day.
        date.set(year, month - 1, day, 12, 0);
        String[] times = PrayerTimesCalculator.computePrayerTimes(date.getTime(), latitude, longitude, method, juristic, null);
        String[] expected = published.split(" ");
        for (int i = 0; i < 6; i++) {
            // The tolerance is 2 minutes, and the message names the slot index and the computed
            // string, so the time that drifted is easy to find.
            assertEquals(zone + " " + day + "/" + month + " time " + i + ": " + times[i],
                    minutes(expected[i]), minutes(times[i]), 2);
        }
    }

    private static int minutes(String hhmm) {
        // Converts HH:mm to minutes since midnight: 05:22 gives 322.
        return DateTimeFormatter.getHour(hhmm) * 60 + DateTimeFormatter.getMinute(hhmm);
    }
}
