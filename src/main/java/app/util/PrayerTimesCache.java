/*
 * Keeps one shared copy of three days of computed prayer times, and of the schedule derived from
 * them. It recomputes only when the calendar day, the timezone offset or the current moment makes
 * the stored data stale. getTimes fills cachedTimes through refreshIfNeeded and loadTimes, which
 * compute yesterday, today and tomorrow and then refresh the prayer widgets. getSchedule decides
 * whether to rebuild, and buildSchedule reads those rows back through getTimes to find the next
 * prayer and each prayer's clock time. All state lives in the single instance, so every caller
 * sees the same cache.
 */
package app.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PrayerTimesCache {

    /**
     * Single shared instance, created lazily by getInstance and never cleared.
     */
    private static PrayerTimesCache instance;
    private PrayerSchedule schedule = null;
    /**
     * Rows are yesterday, today and tomorrow, in that order, each as returned by
     * PrayerTimesCalculator.computePrayerTimes.
     */
    private String[][] cachedTimes = null;
    /**
     * Today at the clock time of the prayer just before the next one; while the hinted moment is
     * earlier than this, getSchedule rebuilds.
     */
    private Calendar nextBoundary = null;
    /**
     * The -1 values never match a real day, so the first refreshIfNeeded always loads.
     */
    private int cachedDayOfYear = -1;
    private int cachedYear = -1;
    /**
     * Holds the AppHelper.getTimezoneOffsetHours value recorded at the last load or build; NaN
     * never equals anything, so a cleared cache always fails the comparisons in refreshIfNeeded
     * and getSchedule.
     */
    private double cachedJulianDay = Double.NaN;
    private Context appContext;

    private PrayerTimesCache(Context context) {

        // Only the application context is kept, not the caller's own context.
        appContext = context.getApplicationContext();
    }

    private PrayerSchedule buildSchedule(double latitudeValue, double longitudeValue, int functionId, int method, String hours) {

        // Cleared first so that a schedule whose next prayer index is 0 or below keeps no boundary
        // from an earlier build.
        nextBoundary = null;

        // May reload the three days through refreshIfNeeded, which also resets schedule;
        // getSchedule assigns the new schedule after that reset.
        String[][] timesPrayer = getTimes(latitudeValue, longitudeValue, functionId, method, hours, false);
        List<LinkedHashMap<Integer, Calendar>> prayerTimes = PrayerTimesCalculator.toCalendarMaps(timesPrayer);

        boolean isTomorrow = true;

        Map<Integer, Calendar> prayerTimesToday = prayerTimes.get(1);
        Map<Integer, Calendar> prayerTimesTomorrow = prayerTimes.get(2);

        // One slot per prayer index; slot 6 is reassigned below, either to tomorrow's first time
        // or to null.
        HourMinute[] timeItems = new HourMinute[7];

        //Update next prayer time
        Calendar nextPrayerTime = null;
        Calendar today = Calendar.getInstance();
        int nextPrayerIndex = -1;
        boolean isPrevFound = false;
        int index = 0;
        boolean isSet = false;

        // Reused in the tomorrow loop as today's date carrying each prayer's clock time, so that
        // it can be compared with now.
        Calendar prevPrayerTime = Calendar.getInstance();
        prevPrayerTime.set(Calendar.SECOND, 0);
        prevPrayerTime.set(Calendar.MILLISECOND, 0);

        // Collect today's prayer times; the -1 entry marks the current moment

        for (Map.Entry<Integer, Calendar> entry : prayerTimesToday.entrySet()) {

            Integer prayerItem = entry.getKey();
            Calendar prayerCal = entry.getValue();

            if (prayerItem != -1) {

                if (isPrevFound) {

                    nextPrayerTime = prayerCal;
                    nextPrayerIndex = prayerItem;
                    isPrevFound = false;
                }

                timeItems[prayerItem] = new HourMinute(
                        prayerCal.get(Calendar.HOUR_OF_DAY),
                        prayerCal.get(Calendar.MINUTE));
            } else {

                // The marker arms the following entry only when it is not the last one; if it is
                // last, every prayer today has passed and the search continues in tomorrow's map.
                if (index < prayerTimesToday.size() - 1) {

                    isPrevFound = true;
                    // isSet stops the tomorrow loop from choosing a different next prayer.
                    isSet = true;
                }
            }

            index++;
        }

        // Replace prayer times already passed today with the next day's ones

        if (prayerTimesTomorrow.size() > 1) {

            index = 0;
            for (Map.Entry<Integer, Calendar> entry : prayerTimesTomorrow.entrySet()) {

                Integer prayerItem = entry.getKey();
                Calendar prayerCal = entry.getValue();

                if (prayerItem != -1) {

                    if (!isSet && isPrevFound) {

                        nextPrayerTime = prayerCal;
                        nextPrayerIndex = prayerItem;
                        isPrevFound = false;
                    }

                    // Example: at 14:00, a slot holding 13:10 is in the past today, so it takes
                    // tomorrow's clock time for that prayer.
                    prevPrayerTime.set(Calendar.HOUR_OF_DAY, timeItems[prayerItem].hour);
                    prevPrayerTime.set(Calendar.MINUTE, timeItems[prayerItem].minute);

                    if (prevPrayerTime.getTimeInMillis() < today.getTimeInMillis()) {

                        timeItems[prayerItem] = new HourMinute(
                                prayerCal.get(Calendar.HOUR_OF_DAY),
                                prayerCal.get(Calendar.MINUTE));
                    }
                } else {

                    // Only when today's map gave no next prayer does the marker here arm the
                    // following entry.
                    if (!isSet && index < prayerTimesToday.size() - 1) {

                        isPrevFound = true;
                    }
                }

                index++;
            }
        }

        // Reached when neither map had a prayer entry after its marker.
        if (nextPrayerTime == null) {
            // Find next day to get next prayer time

            isTomorrow = true;
            nextPrayerIndex = 6;

            // Row 2 holds tomorrow's computed times, and its entry 0 becomes the next prayer at
            // slot 6, on tomorrow's date.
            String time = timesPrayer[2][0];

            nextPrayerTime = Calendar.getInstance();
            nextPrayerTime.add(Calendar.DAY_OF_MONTH, 1);
            nextPrayerTime.set(Calendar.SECOND, 0);
            nextPrayerTime.set(Calendar.MILLISECOND, 0);

            int h = DateTimeFormatter.getHour(time);
            int m = DateTimeFormatter.getMinute(time);

            nextPrayerTime.set(Calendar.HOUR_OF_DAY, h);
            nextPrayerTime.set(Calendar.MINUTE, m);

            timeItems[6] = new HourMinute(h, m);
        } else {

            // A next prayer found in the maps leaves slot 6 empty and keeps the schedule on today.
            timeItems[6] = null;
            isTomorrow = false;
        }

        // Records the offset for now, so that getSchedule can detect a timezone change.
        cachedJulianDay = AppHelper.getTimezoneOffsetHours(today.getTime());

        // Index 0 has no prayer before it, so no boundary is set. Example: nextPrayerIndex 3 gives
        // a boundary of today at slot 2's hour and minute.
        if (nextPrayerIndex > 0) {

            nextBoundary = Calendar.getInstance();
            nextBoundary.set(Calendar.SECOND, 0);
            nextBoundary.set(Calendar.MILLISECOND, 0);
            nextBoundary.set(Calendar.HOUR_OF_DAY, timeItems[nextPrayerIndex - 1].hour);
            nextBoundary.set(Calendar.MINUTE, timeItems[nextPrayerIndex - 1].minute);
        }

        return new PrayerSchedule(isTomorrow, nextPrayerTime, timeItems, nextPrayerIndex);
    }

    private void loadTimes(Calendar time, double latitudeValue, double longitudeValue, int functionId, int method, String hours) {

        // Stores the day this load is for; isDifferentDay compares against it.
        cachedDayOfYear = time.get(Calendar.DAY_OF_YEAR);
        cachedYear      = time.get(Calendar.YEAR);
        cachedJulianDay = AppHelper.getTimezoneOffsetHours(time.getTime());
        ArrayList<Integer> hoursVals = AppHelper.parseTimeList(hours);
        String[] timesToday = PrayerTimesCalculator.computePrayerTimes(time.getTime(), latitudeValue, longitudeValue, functionId, method, hoursVals);

        // Moves the given Calendar in place, back one day and then forward two, so it ends on
        // tomorrow; callers here always pass a fresh instance.
        time.add(Calendar.DAY_OF_MONTH, -1);
        String[] timesYesterday = PrayerTimesCalculator.computePrayerTimes(time.getTime(), latitudeValue, longitudeValue, functionId, method, hoursVals);

        time.add(Calendar.DAY_OF_MONTH, 2);
        String[] timesTomorrow = PrayerTimesCalculator.computePrayerTimes(time.getTime(), latitudeValue, longitudeValue, functionId, method, hoursVals);

        cachedTimes = new String[][]{timesYesterday, timesToday, timesTomorrow};

        // Drops the derived schedule, so the next getSchedule builds it from the new rows.
        schedule = null;

        // Runs on every load, including the forced ones from getTimes.
        WidgetHelper.updatePrayerWidgets(appContext);
    }

    private boolean isDifferentDay(int dayOfYear, int year) {

        // Both parts are compared because the same day of year recurs in each year, e.g. day 60 of
        // two different years.
        return cachedDayOfYear != dayOfYear || cachedYear != year;
    }

    public static PrayerTimesCache getInstance(Context context) {

        // Only the context of the first call is used; contexts passed later are ignored.
        if (instance == null)
            instance = new PrayerTimesCache(context);

        return instance;
    }

    private void refreshIfNeeded(double latitudeValue, double longitudeValue, int functionId, int method, String hours) {

        Calendar current = Calendar.getInstance();
        int dayOfYear = current.get(Calendar.DAY_OF_YEAR);
        int year = current.get(Calendar.YEAR);

        // Reloads on a new day, on an empty cache, or when the timezone offset differs from the
        // one recorded at the last load or build.
        if (isDifferentDay(dayOfYear, year)
                || cachedTimes == null
                || cachedJulianDay != AppHelper.getTimezoneOffsetHours(current.getTime())) {

            loadTimes(current, latitudeValue, longitudeValue, functionId, method, hours);
        }
    }

    private void clearCache() {

        schedule = null;
        cachedTimes = null;
        nextBoundary = null;
        cachedDayOfYear = -1;
        cachedYear = -1;
        cachedJulianDay = Double.NaN;
    }

    public PrayerSchedule getSchedule(Calendar hintedNow, double latitudeValue, double longitudeValue, int functionId, int method, String hours) {

        // The null check comes first, so schedule.nextTime is read only when a schedule exists. A
        // rebuild also happens when the hinted moment is in a different day or offset, is before
        // nextBoundary, or has reached the stored next prayer.
        if (schedule == null
                || isDifferentDay(hintedNow.get(Calendar.DAY_OF_YEAR), hintedNow.get(Calendar.YEAR))
                || (nextBoundary != null && hintedNow.getTimeInMillis() < nextBoundary.getTimeInMillis())
                || (hintedNow.getTimeInMillis() >= schedule.nextTime.getTimeInMillis())
                || (cachedJulianDay != AppHelper.getTimezoneOffsetHours(hintedNow.getTime()))) {

            schedule = buildSchedule(latitudeValue, longitudeValue, functionId, method, hours);
        }

        return schedule;
    }

    /**
     * isSpecial true empties all cached state and reloads for now even when the day is unchanged;
     * false reloads only when refreshIfNeeded finds the data stale. Either way the shared array
     * itself is returned.
     */
    public String[][] getTimes(double latitudeValue, double longitudeValue, int functionId, int method, String hours, boolean isSpecial) {

        if (!isSpecial)
            refreshIfNeeded(latitudeValue, longitudeValue, functionId, method, hours);
        else {

            // Also drops nextBoundary, which loadTimes alone leaves in place.
            clearCache();
            loadTimes(Calendar.getInstance(), latitudeValue, longitudeValue, functionId, method, hours);
        }

        return cachedTimes;
    }

    /**
     * Result of buildSchedule: whether the next prayer falls tomorrow, its Calendar, the clock
     * time for each prayer index and the next prayer's index.
     */
    public static class PrayerSchedule {

        public boolean isTomorrow;
        public Calendar nextTime;
        public HourMinute[] times;
        public int nextIndex;

        PrayerSchedule(boolean exp, Calendar time, HourMinute[] timeItems, int index) {

            isTomorrow = exp;
            nextTime = time;
            times = timeItems;
            nextIndex = index;
        }
    }

    /**
     * Filled from Calendar.HOUR_OF_DAY and MINUTE, or from the parsed time of tomorrow's first
     * entry.
     */
    public static class HourMinute {

        public int hour;
        public int minute;

        HourMinute(int h, int m) {

            hour = h;
            minute = m;
        }
    }
}
