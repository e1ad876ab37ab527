/*
 * Turns prayer indexes and computed time strings into user-facing text: notification titles and
 * messages, a summary of the day's six times, and a plain-text share Intent that wraps that
 * summary. It also packs two doubles into one string and reads them back, and treats the location
 * string "0" as meaning no location.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.Calendar;
import java.util.Date;

public class PrayerUtils {

    /**
     * Parses two doubles joined by "SEP"
     *
     * @param strOfDubs joined string, may be null
     * @return parsed values, or null when the input is null
     */
    public static double[] parseDoubleArray(String strOfDubs) {

        // Example: "1.5SEP2.25" gives {1.5, 2.25}. Parts after the second are ignored, a string
        // without SEP throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
        // NumberFormatException.
        if (strOfDubs != null) {
            String splited[] = strOfDubs.split("SEP");

            return new double[]{
                    Double.valueOf(splited[0]),
                    Double.valueOf(splited[1])};
        } else {

            return null;
        }
    }

    /**
     * Inverse of parseDoubleArray: 1.5 and 2.25 give "1.5SEP2.25", which parses back to the same
     * values.
     */
    public static String joinDoubles(double val1, double val2) {

        return String.valueOf(val1) + "SEP" + String.valueOf(val2);
    }

    public static String getNotificationMessage(int prayerItem, Resources resources, String location) {

        String source = "";

        // A location of "0" means none, so the message gets no suffix; any other value, null
        // included, is inserted through the in_string format after a space.
        if (!isEmptyLocation(location))
            source = " " + String.format(resources.getString(R.string.in_string), location);

        // Indexes with no case here, such as 4 or -1, return null.
        switch (prayerItem) {

            case 0: {

                return resources.getString(R.string.prayer_fajr_notification_msg) + source;
            }

            case 1: {

                return resources.getString(R.string.prayer_shuruq_notification_msg) + source;
            }

            case 2: {

                // The weekday comes from the device clock now, not from the prayer's own date.
                Calendar cal = Calendar.getInstance();
                int day = cal.get(Calendar.DAY_OF_WEEK);

                if (day == Calendar.FRIDAY)
                    return resources.getString(R.string.prayer_jumuaa_notification_msg) + source;
                else
                    return resources.getString(R.string.prayer_duhr_notification_msg) + source;
            }

            case 3: {

                return resources.getString(R.string.prayer_asr_notification_msg) + source;
            }

            case 5: {

                return resources.getString(R.string.prayer_maghrib_notification_msg) + source;
            }

            case 6: {

                return resources.getString(R.string.prayer_isha_notification_msg) + source;
            }

            default: {

                return null;
            }
        }
    }

    /**
     * Same index mapping as getNotificationMessage, but index 2 always gives the Duhr title,
     * whatever the weekday.
     */
    public static String getNotificationTitle(int prayerItem, Resources resources) {

        switch (prayerItem) {

            case 0: {

                return resources.getString(R.string.prayer_fajr_notification_title);
            }

            case 1: {

                return resources.getString(R.string.prayer_shuruq_notification_title);
            }

            case 2: {

                return resources.getString(R.string.prayer_duhr_notification_title);
            }

            case 3: {

                return resources.getString(R.string.prayer_asr_notification_title);
            }

            case 5: {

                return resources.getString(R.string.prayer_maghrib_notification_title);
            }

            case 6: {

                return resources.getString(R.string.prayer_isha_notification_title);
            }

            default: {

                return null;
            }
        }
    }

    /**
     * Reads indexes 0 to 5 of timesPrayer, so the array must hold at least six entries; the format
     * string receives name and formatted-time pairs in that order.
     */
    public static String getPrayerTimeSummary(Context context, String[] timesPrayer, Resources resources) {

        return String.format(
                resources.getString(R.string.prayer_time_resume_summary_form),
                resources.getString(R.string.prayer_fajr_name),
                DateTimeFormatter.formatTimeString(context, timesPrayer[0]),
                resources.getString(R.string.prayer_shuruq_name),
                DateTimeFormatter.formatTimeString(context, timesPrayer[1]),
                resources.getString(R.string.prayer_duhr_name),
                DateTimeFormatter.formatTimeString(context, timesPrayer[2]),
                resources.getString(R.string.prayer_asr_name),
                DateTimeFormatter.formatTimeString(context, timesPrayer[3]),
                resources.getString(R.string.prayer_maghrib_name),
                DateTimeFormatter.formatTimeString(context, timesPrayer[4]),
                resources.getString(R.string.prayer_isha_name),
                DateTimeFormatter.formatTimeString(context, timesPrayer[5]));
    }

    /**
     * True only for exactly "0"; null and empty strings count as a real location.
     */
    public static boolean isEmptyLocation(String location) {

        return TextUtils.equals("0", location);
    }

    /**
     * Same test as isEmptyLocation.
     */
    public static boolean isDefaultLocation(String location) {

        return TextUtils.equals("0", location);
    }

    public static Intent createShareIntent(Context context, String[] timesPrayer, String location, Resources resources) {

        // Plain-text ACTION_SEND; the whole message travels in EXTRA_TEXT.
        Intent shareImageIntent = new Intent(Intent.ACTION_SEND);
        shareImageIntent.setType("text/plain");
        // Dated with the current moment, whatever day timesPrayer was computed for.
        String day = DateTimeFormatter.formatDate(new Date());

        StringBuilder stringBuilder = new StringBuilder();

        if (isEmptyLocation(location))
            stringBuilder.append(String.format(resources.getString(R.string.prayer_times_on_day), day)).append("\n");
        else
            stringBuilder.append(
                    String.format(resources.getString(R.string.prayer_times_on_day_location), day, location))
                    .append("\n");

        // Message layout: header line, summary, a blank line, then the link_share string.
        stringBuilder
                .append(getPrayerTimeSummary(context, timesPrayer, resources))
                .append("\n\n")
                .append(resources.getString(R.string.link_share));

        shareImageIntent.putExtra(
                Intent.EXTRA_TEXT,
                stringBuilder.toString());

        return shareImageIntent;
    }

    /**
     * Example: day 1 returns firstDayValue; 0, 2 or any other value returns otherDayValue.
     */
    public static int selectByDay(int day, int firstDayValue, int otherDayValue) {

        if (day == 1)
            return firstDayValue;
        else
            return otherDayValue;
    }
}
