/*
 * Turns "H:mm" strings and day, month and year fields into display text. Dates use a fixed "dd MMM
 * yyyy" pattern when the default language is Arabic and the locale's default date style otherwise.
 * Times go through formatTime, which sets hour and minute on a calendar and lets DateUtils render
 * only the time.
 */
package app.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeFormatter {
    public static int getHour(String time) {
        // For "07:30" this gives 7; getMinute takes the part after the first colon, so a string
        // with no colon makes getMinute throw ArrayIndexOutOfBoundsException.
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]);
    }

    public static int getMinute(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[1]);
    }

    public static String formatDateFields(int day, int month, int year) {
        // Month is zero-based and the calendar is lenient, so day 31 with month 1 (February) rolls
        // over into March; the time of day stays at the current time.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DATE, day);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);
        Date date = cal.getTime();
        return formatDate(date);
    }

    public static String formatDate(Date date) {
        if (Locale.getDefault().getLanguage().equals("ar")) {
            String pattern = "dd MMM yyyy"; // format Arabic date
            SimpleDateFormat simple = new SimpleDateFormat(pattern, Locale.getDefault());
            return simple.format(date);
        } else {
            return DateFormat.getDateInstance().format(date);
        }
    }

    public static String formatTime(Context context, int hour, int minute) {
        // The calendar keeps today's date and the current seconds; only hour and minute are shown,
        // in 12- or 24-hour form as the device is set.
        Calendar cal = Calendar.getInstance(LocaleManager
                .getInstance(context).getSystemLocale());
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        return DateUtils.formatDateTime(context,
                cal.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_TIME);
    }

    public static String formatTimeString(Context context, String time) {
        int cHour = getHour(time);
        int cMinute = getMinute(time);
        return formatTime(context, cHour, cMinute);
    }
}
