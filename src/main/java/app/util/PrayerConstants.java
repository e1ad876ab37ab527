/*
 * Shared string constants: six activation keys, one per prayer time from Fajr to Isha, and the
 * name of a disable action.
 */
package app.util;

public class PrayerConstants {
    public static final String[] activationKeys = new String[] {
            "FAJR_ACTIVATION", "SHURUQ_ACTIVATION", "DUHR_ACTIVATION",
            "ASR_ACTIVATION", "MAGHRIB_ACTIVATION", "ISHA_ACTIVATION"
    };
    public static String disableAction = "inc.com.youbo.invocationsquotidiennes.action.DISABLE";
}
