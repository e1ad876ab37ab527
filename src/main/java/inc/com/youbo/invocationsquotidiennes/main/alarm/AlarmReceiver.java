/*
 * Schedules and cancels the app's AlarmManager alarms for prayer times, Ramadan Imsak, a Ramadan
 * countdown, fasting-holiday reminders, weekly and random reminders, daily supplications and user
 * notes, and on delivery passes each alarm's ID_NOTIF value to SchedulerJobService. Every alarm
 * targets this same receiver and is told apart by its PendingIntent request code, which is also
 * stored in the ID_NOTIF extra. A cancel only matches if it rebuilds the same request code and
 * action. The schedule methods read the default SharedPreferences, compute a wall-clock time with
 * Calendar or Joda DateTime, and store a PendingIntent in the pendingIntent field. They then call
 * one of three private setters, which all arm whatever that field holds, so the field must be
 * assigned just before each setter call.
 */
package inc.com.youbo.invocationsquotidiennes.main.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import androidx.core.app.AlarmManagerCompat;

import app.settings.SupplicationCategory;
import app.util.AppHelper;
import app.util.DateTimeFormatter;
import app.util.PrayerTimesCalculator;
import app.util.PrayerConstants;
import app.util.PrayerTimesCache;
import app.util.PrayerUtils;
import app.calendar.Holiday;
import app.calendar.IslamicHolidays;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Broadcast receiver that schedules alarms for prayers set in the preferences.
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Cached system alarm service, filled on first need by getAlarmManager and reused by every
     * later call on the same receiver instance.
     */
    private AlarmManager alarmManager;
    /**
     * The broadcast most recently built; scheduleAlarm, setSingleAlarm and setRepeatingAlarm all
     * arm this value rather than taking it as a parameter, so each caller assigns it immediately
     * before calling them.
     */
    private PendingIntent pendingIntent;

    // Exact time uses an alarm clock, otherwise an exact alarm allowed while idle
    private void scheduleAlarm(final long timeInMillis, final boolean isExactAlarm) {
        if (isExactAlarm) {
            // setAlarmClock also needs a show intent for the user; the same broadcast is passed
            // for both roles.
            AlarmManagerCompat.setAlarmClock(alarmManager, timeInMillis, pendingIntent, pendingIntent);
        } else {
            AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP,
                    timeInMillis, pendingIntent);
        }
    }

    private void setSingleAlarm(final long timeInMillis) {
        // Plain set, which the platform may deliver inexactly from API 19 on; used here for
        // one-time reminders that do not honour the exact-time setting.
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
    }

    private void setRepeatingAlarm(final long timeInMillis, final long interval) {
        // Repeats with the given interval from the first trigger; from API 19 on the platform
        // treats repeating alarms as inexact.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, timeInMillis, interval, pendingIntent);
    }

    private AlarmManager getAlarmManager(Context context) {
        // Lazy lookup: the first call with any Context fills the field, and later calls return it
        // unchanged.
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        return alarmManager;
    }

    /**
     * Reads the Hijri correction and the exact-time switch and works out whether today or tomorrow
     * is in Ramadan, then hands everything to scheduleImsakAlarms. adjustment is in minutes and is
     * added to the Imsak time. Callers pass the negated first value of the key_imsak_iftar_adjs
     * list, so a stored 10 sets the alarm 10 minutes early.
     */
    private void scheduleAdjusted(final Context context, final int adjustment, final double latitude,
                                  final double longitude, final int calculationMethod,
                                  final int juristicMethod, final String manualAdjustments) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // parseInt throws NumberFormatException if the stored correction is not an integer; with
        // no stored value the default "0" gives no correction.
        int hijriCorrection = Integer.parseInt(settings.getString(
                context.getString(R.string.key_hijri_correction), "0"));
        boolean isCurrentHijriRamadan = IslamicHolidays.isRamadanMonth(hijriCorrection);
        boolean isHijriTomorrowRamadan = IslamicHolidays.isRamadanTomorrow(hijriCorrection);
        boolean isExactAlarm = settings.getBoolean(
                context.getResources().getString(R.string.key_exact_time), false);
        scheduleImsakAlarms(context, isCurrentHijriRamadan, isHijriTomorrowRamadan, adjustment,
                latitude, longitude, calculationMethod, juristicMethod, manualAdjustments,
                isExactAlarm);
    }

    /**
     * Sets, moves or cancels the single Imsak alarm, whose key 0 in the SparseArray becomes its
     * request code. Row 1 column 0 of the cached times is used on today's date and row 2 column 0
     * on tomorrow's date.
     */
    private void scheduleImsakAlarms(final Context context, boolean isCurrentHijriRamadan,
                                     boolean isHijriTomorrowRamadan, int adjustment,
                                     final double latitude, final double longitude,
                                     final int calculationMethod, final int juristicMethod,
                                     final String manualAdjustments, boolean isExactAlarm) {
        // Outside the day before and the days of Ramadan, or with a zero adjustment, nothing is
        // scheduled or cancelled, so any earlier Imsak alarm is left as it was.
        if ((isCurrentHijriRamadan || isHijriTomorrowRamadan) && (adjustment != 0)) {
            String[][] prayerTimes = PrayerTimesCache.getInstance(context)
                    .getTimes(latitude, longitude, calculationMethod, juristicMethod,
                            manualAdjustments, false);

            // Seconds and milliseconds are cleared so the clones below start on a whole minute; an
            // Imsak in the current minute equals now and is not treated as still ahead.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long now = calendar.getTimeInMillis();

            // Schedule Imsak alarm
            SparseArray<Calendar> calendarArray = new SparseArray<>();

            // For days in Ramadan
            Calendar todayImsak = (Calendar) calendar.clone();
            String imsak = prayerTimes[1][0];
            todayImsak.set(Calendar.MINUTE, DateTimeFormatter.getMinute(imsak));
            todayImsak.set(Calendar.HOUR_OF_DAY, DateTimeFormatter.getHour(imsak));
            // add rolls over hours and days: hour 4, minute 30 with adjustment -15 gives 4:15, and
            // a large negative adjustment can move the time into the previous day.
            todayImsak.add(Calendar.MINUTE, adjustment);

            // Today's Imsak is used only while today is in Ramadan and it is still ahead;
            // otherwise tomorrow's, if tomorrow is in Ramadan; otherwise null.
            if (isCurrentHijriRamadan && now < todayImsak.getTimeInMillis()) {
                calendarArray.put(0, todayImsak);
            } else if (isHijriTomorrowRamadan) {
                Calendar tomorrowImsak = (Calendar) calendar.clone();
                tomorrowImsak.add(Calendar.DAY_OF_MONTH, 1);
                String tomorrowImsakString = prayerTimes[2][0];
                tomorrowImsak.set(Calendar.MINUTE, DateTimeFormatter.getMinute(tomorrowImsakString));
                tomorrowImsak.set(Calendar.HOUR_OF_DAY, DateTimeFormatter.getHour(tomorrowImsakString));
                tomorrowImsak.add(Calendar.MINUTE, adjustment);
                calendarArray.put(0, tomorrowImsak);
            } else {
                // A null entry leads to a cancel below, for example on the last day of Ramadan
                // after its Imsak when tomorrow is not in Ramadan.
                calendarArray.put(0, null);
            }

            alarmManager = getAlarmManager(context);
            Intent intent = new Intent(context, AlarmReceiver.class);
            int id;

            for (int i = 0; i < calendarArray.size(); i++) {
                // Key 0 gives request code and extra -55558565; later updates and cancels of the
                // Imsak alarm must use this same value.
                id = calendarArray.keyAt(i) - 55558565;
                intent.putExtra("ID_NOTIF", id);

                // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras, and
                // AlarmManager replaces an earlier alarm set with an equal PendingIntent, so
                // rescheduling moves the one Imsak alarm instead of adding another.
                pendingIntent = PendingIntent.getBroadcast(context, id, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                if (calendarArray.valueAt(i) == null) {
                    // cancel matches on request code and intent filter, removing the pending Imsak
                    // alarm if there is one.
                    alarmManager.cancel(pendingIntent);
                } else {
                    scheduleAlarm(calendarArray.valueAt(i).getTimeInMillis(), isExactAlarm);
                }
            }
        }
    }

    /**
     * Schedules one prayer's alarm; prayerIndex selects both the column of the cached times and
     * the entry of PrayerConstants.activationKeys. When the stored choice equals
     * no_notification_index nothing is scheduled, and any alarm already set for this prayer is
     * left in place.
     */
    private void schedulePrayerAlarm(final Context context, final double latitude,
                                     final double longitude, final int calculationMethod,
                                     final int juristicMethod, final String manualAdjustments,
                                     int prayerIndex) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isExactAlarm = settings.getBoolean(
                context.getResources().getString(R.string.key_exact_time), false);

        int defaultNotificationId = context.getResources()
                .getInteger(R.integer.default_notification_index);
        int noNotificationId = context.getResources()
                .getInteger(R.integer.no_notification_index);

        // With no stored value the default comes from PrayerUtils.selectByDay, which picks between
        // the none and default indexes.
        int notificationId = settings.getInt(PrayerConstants.activationKeys[prayerIndex],
                PrayerUtils.selectByDay(prayerIndex, noNotificationId, defaultNotificationId));

        if (notificationId != noNotificationId) {
            String[][] prayerTimes = PrayerTimesCache.getInstance(context)
                    .getTimes(latitude, longitude, calculationMethod, juristicMethod,
                            manualAdjustments, false);
            // The time is read from row 2 but first placed on today's date; the checks below then
            // move it forward by whole days.
            String[] todayPrayerTimes = prayerTimes[2];

            long now = Calendar.getInstance().getTimeInMillis();

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.HOUR_OF_DAY, DateTimeFormatter.getHour(todayPrayerTimes[prayerIndex]));
            calendar.set(Calendar.MINUTE, DateTimeFormatter.getMinute(todayPrayerTimes[prayerIndex]));
            long alarmTime = calendar.getTimeInMillis();

            // Time passed or less than 20 hours away: move to the next day
            if (alarmTime < now ||
                    (alarmTime - now) < TimeUnit.HOURS.toMillis(20L)) {
                // Today's instance is within 24 hours either side of now, so one added day lands 0
                // to 48 hours ahead. Example: now 10:00, prayer at 12:00 is 2 hours ahead, and one
                // more day makes it 26 hours.
                calendar.add(Calendar.DATE, 1);
                alarmTime = calendar.getTimeInMillis();

                // If still within 20 hours, skip another day
                if (alarmTime - now < TimeUnit.HOURS.toMillis(20L)) {
                    // Reached only when the first try was more than 4 hours in the past. Example:
                    // now 22:00, prayer at 5:00 is 17 hours past, plus one day is 7 hours ahead,
                    // so a second day gives 31 hours. The alarm therefore ends at least about 20
                    // hours ahead.
                    calendar.add(Calendar.DATE, 1);
                    alarmTime = calendar.getTimeInMillis();
                }
            }

            alarmManager = getAlarmManager(context);
            Intent intent = new Intent(context, AlarmReceiver.class);

            // Same request code that scheduleAllPrayerAlarms uses for this prayer, so either
            // method replaces the other's alarm.
            int id = PrayerTimesCalculator.getNotificationIndex(prayerIndex) + 190;

            intent.putExtra("ID_NOTIF", id);
            pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Honours the exact-time setting, unlike the reminder alarms that use setSingleAlarm.
            scheduleAlarm(alarmTime, isExactAlarm);
        }
    }

    /**
     * Cancels a supplication category's daily alarm, using item 0's id as request code as
     * scheduleDailyPrayer does. A checkbox key of -1 marks a category without an alarm, and
     * nothing happens then.
     */
    public void cancelPrayerAlarm(Context context, SupplicationCategory category) {
        int checkBoxResourceId = category.getCheckboxKeyRes(0);
        if (-1 != checkBoxResourceId) {
            alarmManager = getAlarmManager(context);
            int requestCode = category.getItemId(0);

            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.putExtra("ID_NOTIF", category.getItemId(0));

            // FLAG_NO_CREATE returns null instead of creating, so this only tests whether a
            // matching PendingIntent exists; extras are not part of that match.
            boolean isAlarmUp = (PendingIntent.getBroadcast(context, requestCode, intent,
                    PendingIntent.FLAG_NO_CREATE) != null);

            if (isAlarmUp) {
                pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(pendingIntent);
            }
        }
    }

    /**
     * Cancels a note alarm set by scheduleRecurringEvent. The request code is the note's id cast
     * to int, and the NOTE_ALARM action must be set because the action is part of PendingIntent
     * matching while the ID_NOTIF extra is not.
     */
    public void cancelAlarm(Context context, long id, final int alarmId) {
        alarmManager = getAlarmManager(context);
        Intent intent = new Intent(context, AlarmReceiver.class).setAction("NOTE_ALARM");

        intent.putExtra("ID_NOTIF", alarmId);
        // The (int) cast drops the high bits of id exactly as scheduleRecurringEvent does, so both
        // compute the same request code.
        boolean isAlarmUp = (PendingIntent.getBroadcast(context, (int) id, intent,
                PendingIntent.FLAG_NO_CREATE) != null);

        if (isAlarmUp) {
            pendingIntent = PendingIntent.getBroadcast(context, (int) id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
        }
    }

    public void cancelWeeklyReminder(Context context) {
        alarmManager = getAlarmManager(context);
        Intent intent = new Intent(context, AlarmReceiver.class);

        // Request code 188 is the one scheduleWeeklyReminder uses.
        intent.putExtra("ID_NOTIF", 188);
        boolean isAlarmUp = (PendingIntent.getBroadcast(context, 188, intent,
                PendingIntent.FLAG_NO_CREATE) != null);

        if (isAlarmUp) {
            pendingIntent = PendingIntent.getBroadcast(context, 188, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            alarmManager.cancel(pendingIntent);
        }
    }

    public void cancelRandomReminder(Context context) {
        alarmManager = getAlarmManager(context);
        Intent intent = new Intent(context, AlarmReceiver.class);

        // Request code 189 is the one scheduleRandomReminder uses.
        intent.putExtra("ID_NOTIF", 189);
        boolean isAlarmUp = (PendingIntent.getBroadcast(context, 189, intent,
                PendingIntent.FLAG_NO_CREATE) != null);

        if (isAlarmUp) {
            pendingIntent = PendingIntent.getBroadcast(context, 189,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            alarmManager.cancel(pendingIntent);
        }
    }

    public void cancelEventAlarms(Context context) {
        alarmManager = getAlarmManager(context);

        Intent intent = new Intent(context, AlarmReceiver.class);
        int notificationIndex;

        for (Integer eventId : IslamicHolidays.getIslamicEvents().keySet()) {
            // Event id minus 5555 is the request code, the same offset scheduleHijriYearAlarms
            // applies to holiday indexes.
            notificationIndex = eventId - 5555;
            intent.putExtra("ID_NOTIF", notificationIndex);

            boolean isAlarmUp = (PendingIntent.getBroadcast(context, notificationIndex, intent,
                    PendingIntent.FLAG_NO_CREATE) != null);

            if (!isAlarmUp) {
                return;
            }

            pendingIntent = PendingIntent.getBroadcast(context, notificationIndex, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
        }
    }

    public void cancelMonthAlarms(Context context) {
        alarmManager = getAlarmManager(context);
        Intent intent = new Intent(context, AlarmReceiver.class);

        int id;
        // Covers request codes -9999 to -9971, the 29 codes scheduleCountdownAlarms creates.
        for (int i = 0; i < 29; i++) {
            id = i - 9999;
            intent.putExtra("ID_NOTIF", id);
            boolean isAlarmUp = (PendingIntent.getBroadcast(context, id, intent,
                    PendingIntent.FLAG_NO_CREATE) != null);

            if (!isAlarmUp) {
                return;
            }

            pendingIntent = PendingIntent.getBroadcast(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
        }
    }


    public void cancelPrayerAlarms(Context context, int[] prayerIndexes) {
        alarmManager = getAlarmManager(context);
        Intent intent = new Intent(context, AlarmReceiver.class);

        int id;
        for (int prayerIndex : prayerIndexes) {
            // Each given value plus 190 is the request code, in the offset range the prayer alarms
            // use.
            id = prayerIndex + 190;
            intent.putExtra("ID_NOTIF", id);
            boolean isAlarmUp = (PendingIntent.getBroadcast(context, id, intent,
                    PendingIntent.FLAG_NO_CREATE) != null);

            if (!isAlarmUp) {
                return;
            }

            pendingIntent = PendingIntent.getBroadcast(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * With isRestoredAlarm false the alarm is always rebuilt; with true it is set only when no
     * PendingIntent with code 188 exists, so a restore does not shift a schedule that is already
     * running.
     */
    public void scheduleWeeklyReminder(final Context context, boolean isRestoredAlarm) {
        alarmManager = getAlarmManager(context);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("ID_NOTIF", 188);
        boolean isAlarmUp = (PendingIntent.getBroadcast(context, 188, intent,
                PendingIntent.FLAG_NO_CREATE) != null);

        if (!isRestoredAlarm || !isAlarmUp) {
            pendingIntent = PendingIntent.getBroadcast(context, 188, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Calendar calendar = Calendar.getInstance();
            // Setting DAY_OF_WEEK moves within the calendar's current week and may land before
            // today. Example: on a Saturday this week's Friday has passed, so the check below
            // moves it to next Friday at 16:00.
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
            calendar.set(Calendar.HOUR_OF_DAY, 16);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (calendar.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
                calendar.add(Calendar.DATE, 7);
            }

            // Repeats every 7 days from that first Friday trigger.
            setRepeatingAlarm(calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7);
        }
    }

    public void scheduleRandomReminder(final Context context, boolean isRestoredAlarm) {
        alarmManager = getAlarmManager(context);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("ID_NOTIF", 189);
        boolean isAlarmUp = (PendingIntent.getBroadcast(context, 189,
                intent, PendingIntent.FLAG_NO_CREATE) != null);

        if (!isRestoredAlarm || !isAlarmUp) {
            pendingIntent = PendingIntent.getBroadcast(context, 189, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Calendar calendar = Calendar.getInstance();
            int randomDay;
            // Calendar numbers days from Sunday 1 to Saturday 7. From Sunday to Tuesday the day is
            // drawn from Wednesday to Saturday (4 to 7); from Wednesday on any day 1 to 7 can be
            // drawn.
            if (calendar.get(Calendar.DAY_OF_WEEK) <= Calendar.TUESDAY) {
                randomDay = new Random().nextInt(4) + Calendar.WEDNESDAY;
            } else {
                randomDay = new Random().nextInt(7) + 1;
            }

            calendar.set(Calendar.HOUR_OF_DAY, 19);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.DAY_OF_WEEK, randomDay);

            // Example: Monday drawn on a Thursday: this week's Monday has passed, so the alarm
            // goes to next Monday at 19:00.
            if (calendar.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
                calendar.add(Calendar.DATE, 7);
            }

            // One-shot alarm: setSingleAlarm does not repeat, so each random reminder covers only
            // a single day.
            setSingleAlarm(calendar.getTimeInMillis());
        }
    }

    /**
     * Sets a repeating daily alarm for a supplication category at the time the user stored. The
     * request code and extra are item 0's id. When skipIfScheduled is true, an alarm that already
     * exists keeps its time.
     */
    public void scheduleDailyPrayer(final Context context, final SupplicationCategory supplicationCategory,
                                    final boolean skipIfScheduled) {
        int checkBoxResourceId = supplicationCategory.getCheckboxKeyRes(0);
        if (-1 != checkBoxResourceId) {
            alarmManager = getAlarmManager(context);
            Resources res = context.getResources();

            int requestCode = supplicationCategory.getItemId(0);

            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.putExtra("ID_NOTIF", requestCode);

            if (skipIfScheduled && (PendingIntent.getBroadcast(context, supplicationCategory.getItemId(0),
                    intent, PendingIntent.FLAG_NO_CREATE) != null)) {
                // Alarm already scheduled
                return;
            }

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            // The time is stored under the string of the checkbox key resource, with the
            // category's numbers resource as the default.
            String wantedTime = settings.getString(res.getString(checkBoxResourceId),
                    res.getString(supplicationCategory.getNumbersRes(0)));

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, DateTimeFormatter.getHour(wantedTime));
            calendar.set(Calendar.MINUTE, DateTimeFormatter.getMinute(wantedTime));

            Calendar currentTime = Calendar.getInstance();
            // A wanted time earlier than now moves to tomorrow. Seconds and milliseconds are
            // cleared only after this comparison, so the first trigger still lands on a whole
            // minute.
            if (calendar.getTimeInMillis() < currentTime.getTimeInMillis()) {
                calendar.add(Calendar.DATE, 1);
            }

            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            pendingIntent = PendingIntent.getBroadcast(context, supplicationCategory.getItemId(0), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Repeats daily from the first trigger; an equal PendingIntent replaces any earlier
            // alarm for this category.
            setRepeatingAlarm(calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY);

            // Only MORNING records today's date, formatted yyyy-MM-dd with the US locale so that
            // the digits do not vary with the device language.
            if (supplicationCategory.equals(SupplicationCategory.MORNING)) {
                // Update daily activation check for morning prayer
                String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                settings.edit().putString(context.getString(R.string.key_date_last_daily_activation),
                        date).apply();
            }
        }
    }

    /**
     * Schedules a note alarm whose kind is chosen by numDays: 100 is a single alarm on date, 101
     * repeats from the next occurrence of time, and any other value is used as a
     * Calendar.DAY_OF_WEEK number. The repeating kinds use the caller's interval unchanged.
     */
    public void scheduleRecurringEvent(final Context context, long id,
                                       int eventIndex, long interval, int numDays, String time,
                                       String date) {
        alarmManager = getAlarmManager(context);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, DateTimeFormatter.getHour(time));
        calendar.set(Calendar.MINUTE, DateTimeFormatter.getMinute(time));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Calendar currentTime = Calendar.getInstance();

        Intent intent = new Intent(context, AlarmReceiver.class).setAction("NOTE_ALARM");
        intent.putExtra("ID_NOTIF", eventIndex + 200);
        // The request code comes from id (an alarms row), cast to int, while the extra is
        // eventIndex + 200. The action keeps these apart from the supplication alarms, whose
        // request codes are item ids from 1 up; cancelAlarm sets the same action.
        pendingIntent = PendingIntent.getBroadcast(context, (int) id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 100: one-time event on the given date
        if (numDays == 100) {
            // Elements 0, 1 and 2 go straight into day of month, MONTH and YEAR; Calendar.MONTH
            // counts from 0, so the parsed month must already be in that form.
            int[] dateParts = AppHelper.parseDateParts(date);
            calendar.set(Calendar.DAY_OF_MONTH, dateParts[0]);
            calendar.set(Calendar.MONTH, dateParts[1]);
            calendar.set(Calendar.YEAR, dateParts[2]);

            // A one-time note whose date and time have already passed has its alarm cancelled
            // instead of scheduled.
            if (calendar.getTimeInMillis() >= currentTime.getTimeInMillis()) {
                setSingleAlarm(calendar.getTimeInMillis());
            } else {
                alarmManager.cancel(pendingIntent);
            }
        } else {
            // 101: every day, otherwise the value is a day of the week
            if (numDays == 101) {
                // Daily: a time already passed today starts tomorrow.
                if (calendar.getTimeInMillis() < currentTime.getTimeInMillis()) {
                    calendar.add(Calendar.DATE, 1);
                }
            } else {
                // Example: numDays 6 is Friday in Calendar's numbering; if this week's Friday at
                // that time has passed, the first trigger is next week's.
                calendar.set(Calendar.DAY_OF_WEEK, numDays);
                if (calendar.getTimeInMillis() < currentTime.getTimeInMillis()) {
                    calendar.add(Calendar.DATE, 7);
                }
            }

            setRepeatingAlarm(calendar.getTimeInMillis(), interval);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives -1.
        int notificationId = intent.getIntExtra("ID_NOTIF", -1);

        Intent serviceIntent = new Intent(context, SchedulerJobService.class);
        serviceIntent.putExtra("ID_NOTIF", notificationId);

        // Only the ID_NOTIF value is forwarded, so that number is all SchedulerJobService receives
        // about which alarm fired.
        SchedulerJobService.enqueue(context, serviceIntent);
    }

    /**
     * Sets one reminder for each fasting holiday, 3 days before it at 19:00. When that moment has
     * already passed in the current Hijri year, the matching holiday of the next year is used. The
     * Hijri correction is applied before the final check against the device clock.
     */
    public void scheduleHijriYearAlarms(Context context) {
        alarmManager = getAlarmManager(context);
        Intent intent = new Intent(context, AlarmReceiver.class);

        // Hijri date correction from the preferences
        int hijriCorrection = Integer.parseInt(PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(context.getResources().getString(R.string.key_hijri_correction), "0"));

        DateTime now = IslamicHolidays.islamicNowPlusDays(hijriCorrection);

        long nowMilliseconds = Calendar.getInstance().getTimeInMillis();
        // The year comes from the corrected Hijri date, so it selects which year's holidays are
        // read.
        int currentIslamicYear = now.getYear();

        SparseArray<List<Holiday>> currentIslamicYearHolidays =
                IslamicHolidays.getIslamicHolidays(currentIslamicYear);
        SparseArray<List<Holiday>> nextIslamicYearHolidays = null;
        List<Holiday> holidayList;
        Holiday currentHoliday;
        int yearPlacement;
        int notificationIndex;
        DateTime arrivalDateTime;

        for (int i = 0; i < currentIslamicYearHolidays.size(); i++) {
            yearPlacement = currentIslamicYearHolidays.keyAt(i);
            holidayList = currentIslamicYearHolidays.get(yearPlacement);

            for (int j = 0; j < holidayList.size(); j++) {
                currentHoliday = holidayList.get(j);
                if (currentHoliday.isFasting()) {
                    // Holiday index minus 5555 is both request code and extra; cancelEventAlarms
                    // uses the same offset.
                    notificationIndex = currentHoliday.getIndex() - 5555;
                    intent.putExtra("ID_NOTIF", notificationIndex);
                    pendingIntent = PendingIntent.getBroadcast(context, notificationIndex, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    // Remind 3 days before the holiday, at 19:00
                    arrivalDateTime = holidayList.get(j)
                            .getDate().minusDays(3)
                            .toDateTimeAtStartOfDay().withHourOfDay(19).withMinuteOfHour(0)
                            .withSecondOfMinute(0);

                    // If the reminder passed this Hijri year, schedule for the next year
                    if (now.compareTo(arrivalDateTime) > 0) {
                        // Next year's holidays are loaded at most once, on the first reminder that
                        // has already passed.
                        if (nextIslamicYearHolidays == null) {
                            nextIslamicYearHolidays = IslamicHolidays.getIslamicHolidays(currentIslamicYear + 1);
                        }

                        // Uses the same placement key and list position j, so the two years' lists
                        // must line up entry for entry.
                        arrivalDateTime = nextIslamicYearHolidays.get(yearPlacement).get(j)
                                .getDate().minusDays(3)
                                .toDateTimeAtStartOfDay().withHourOfDay(19).withMinuteOfHour(0)
                                .withSecondOfMinute(0);
                    }

                    // The correction is passed to minusDaysInIsoChronology before the result is
                    // compared with the device clock.
                    arrivalDateTime = IslamicHolidays.minusDaysInIsoChronology(arrivalDateTime, hijriCorrection);

                    // Reminders not after the device's current time are skipped without a cancel,
                    // so an older alarm with that code stays as it was.
                    if (arrivalDateTime.getMillis() > nowMilliseconds) {
                        setSingleAlarm(arrivalDateTime.getMillis());
                    }
                }
            }
        }
    }

    /**
     * Sets 29 one-time alarms at 15:00 on consecutive days, starting from the corrected Ramadan
     * start offset. Only days still ahead are scheduled.
     */
    public void scheduleCountdownAlarms(Context context) {
        alarmManager = getAlarmManager(context);
        long nowMillis = Calendar.getInstance().getTimeInMillis();

        Intent intent = new Intent(context, AlarmReceiver.class);
        int id;

        int hijriCorrection = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getResources().getString(R.string.key_hijri_correction), "0"));

        DateTime dateTime = IslamicHolidays.minusDaysInIsoChronology(IslamicHolidays.getRamadanStartOffset(hijriCorrection), hijriCorrection)
                .withHourOfDay(15).withMinuteOfHour(0).withSecondOfMinute(0);

        // One alarm per day at 15:00, for 29 days
        for (int i = 0; i < 29; i++) {
            // Example: i 0 gives -9999 on the first day and i 28 gives -9971 on the twenty-ninth
            // day; cancelMonthAlarms loops over the same codes.
            id = i - 9999;
            intent.putExtra("ID_NOTIF", id);
            pendingIntent = PendingIntent.getBroadcast(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            long timeInMillis = dateTime.plusDays(i).getMillis();
            // Days already past are skipped, not cancelled.
            if (timeInMillis > nowMillis) {
                setSingleAlarm(timeInMillis);
            }
        }
    }

    /**
     * Sets a one-time alarm with code -10000 for 19:00 three days before the Ramadan start offset.
     * This happens only while the preference flag for the current Hijri year allows it and that
     * moment is still ahead.
     */
    public void scheduleProposalAlarm(Context context) {
        alarmManager = getAlarmManager(context);
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        int hijriCorrection = Integer.parseInt(preferences
                .getString(context.getString(R.string.key_hijri_correction), "0"));

        DateTime now = IslamicHolidays.islamicNowPlusDays(hijriCorrection);
        String canShowKey;

        int currentHijriYear = now.getYear();
        // The Hijri year is appended to the key, so each year has its own flag, and a missing flag
        // counts as true.
        canShowKey = String.format(Locale.US, "%s%d", "PREF_CAN_SHOW_PROPOSAL", currentHijriYear);
        boolean canShowProposal = preferences.getBoolean(canShowKey, true);

        if (canShowProposal) {
            DateTime arrivalDateTime = IslamicHolidays.getRamadanStartOffset(hijriCorrection).minusDays(3)
                    .withHourOfDay(19).withMinuteOfHour(0).withSecondOfMinute(0);

            // The first check compares against the corrected current date, and the second against
            // the device clock.
            if (arrivalDateTime.compareTo(now) > 0) {
                long nowMillis = Calendar.getInstance().getTimeInMillis();
                Intent intent = new Intent(context, AlarmReceiver.class);
                intent.putExtra("ID_NOTIF", -10000);
                pendingIntent = PendingIntent.getBroadcast(context, -10000, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                long timeInMillis = arrivalDateTime.getMillis();
                if (timeInMillis > nowMillis) {
                    setSingleAlarm(timeInMillis);
                }
            }
        }
    }

    /**
     * Reads the Imsak-related settings and the location from preferences and schedules the Imsak
     * alarm. Unlike scheduleAdjusted, the adjustment list is supplied by the caller.
     */
    public void scheduleImsakFromPrefs(Context context, String imsakAdjsString) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int hijriCorrection = Integer.parseInt(preferences.getString(
                context.getString(R.string.key_hijri_correction), "0"));
        boolean isCurrentHijriRamadan = IslamicHolidays.isRamadanMonth(hijriCorrection);
        boolean isHijriTomorrowRamadan = IslamicHolidays.isRamadanTomorrow(hijriCorrection);
        // The first list value is negated: a value of 10 gives -10, so the alarm sets 10 minutes
        // before Imsak.
        int adjustment = -AppHelper.parseIntegerList(imsakAdjsString).get(0);
        // Latitude and longitude come from elements 0 and 1 of the parsed key_choose_town string.
        double[] latLng = PrayerUtils.parseDoubleArray(preferences.getString(context.getString(R.string.key_choose_town), null));

        int calculationMethod = Integer.parseInt(preferences.getString(context.getString(R.string.key_calc_method), "0"));
        int juristicMethod = Integer.parseInt(preferences.getString(context.getString(R.string.key_juristic_method), "0"));
        String manualAdjustments = preferences.getString(context.getString(R.string.key_manual_change_prayer), context.getString(R.string.manual_adjs_default_value));
        boolean isExactAlarm = preferences.getBoolean(context.getResources().getString(R.string.key_exact_time), false);

        scheduleImsakAlarms(context, isCurrentHijriRamadan, isHijriTomorrowRamadan, adjustment,
                latLng[0], latLng[1], calculationMethod, juristicMethod, manualAdjustments,
                isExactAlarm);
    }

    /**
     * Schedules a single prayer's alarm and then the Imsak alarm, using the calculation settings
     * read once here for both.
     */
    public void schedulePrayerAndImsak(Context context, double latitude, double longitude, int prayerIndex) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        int calculationMethod = Integer.parseInt(settings.getString(context.getResources()
                .getString(R.string.key_calc_method), "0"));
        int juristicMethod = Integer.parseInt(settings.getString(context.getResources()
                .getString(R.string.key_juristic_method), "0"));
        String manualAdjustments = settings.getString(context.getResources()
                .getString(R.string.key_manual_change_prayer), context.getResources().getString(
                R.string.manual_adjs_default_value));
        schedulePrayerAlarm(context, latitude, longitude, calculationMethod,
                juristicMethod, manualAdjustments, prayerIndex);
        // The Imsak adjustment is the negated first value of key_imsak_iftar_adjs, the same rule
        // as scheduleImsakFromPrefs.
        scheduleAdjusted(context, -AppHelper.parseIntegerList(settings.getString(
                context.getString(R.string.key_imsak_iftar_adjs),
                context.getString(R.string.imsak_iftar_adjs_default_value))).get(0),
                latitude, longitude, calculationMethod, juristicMethod, manualAdjustments);
    }

    /**
     * Same as schedulePrayerAndImsak, but for every prayer through scheduleAllPrayerAlarms.
     */
    public void schedulePrayerAlarms(Context context, double latitude, double longitude) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        int calculationMethod = Integer.parseInt(settings.getString(context.getResources().getString(
                R.string.key_calc_method), "0"));
        int juristicMethod = Integer.parseInt(settings.getString(context.getResources().getString(
                R.string.key_juristic_method), "0"));
        String manualAdjustments = settings.getString(context.getResources().getString(
                R.string.key_manual_change_prayer), context.getResources().getString(R.string.manual_adjs_default_value));
        scheduleAllPrayerAlarms(context, latitude, longitude, calculationMethod, juristicMethod,
                manualAdjustments);

        scheduleAdjusted(context, -AppHelper.parseIntegerList(settings.getString(
                context.getString(R.string.key_imsak_iftar_adjs),
                context.getString(R.string.imsak_iftar_adjs_default_value))).get(0), latitude,
                longitude, calculationMethod, juristicMethod, manualAdjustments);
    }

    /**
     * Builds one trigger time per column index from the three rows of cached times, then arms or
     * cancels each prayer's alarm according to its preference. Row 0 entries are kept only between
     * now and today's time of row 1 column 0. Each index still missing comes from row 1 on today's
     * date, or from row 2 on tomorrow's date once it has passed. The SparseArray key is the column
     * index, which also selects the activation key and the notification index.
     */
    public void scheduleAllPrayerAlarms(Context context, double latitude, double longitude,
                                        int calculationMethod, int juristicMethod,
                                        String manualAdjustments) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isExactAlarm = settings.getBoolean(
                context.getResources().getString(R.string.key_exact_time), false);

        String[][] timesInDays = PrayerTimesCache.getInstance(context)
                .getTimes(latitude, longitude, calculationMethod, juristicMethod,
                        manualAdjustments, false);

        int defaultNotificationId = context.getResources()
                .getInteger(R.integer.default_notification_index);
        int noNotificationId = context.getResources()
                .getInteger(R.integer.no_notification_index);

        SparseArray<Calendar> calendarArray = new SparseArray<>();
        long now = Calendar.getInstance().getTimeInMillis();
        Calendar tmpCalendar = Calendar.getInstance();
        tmpCalendar.set(Calendar.SECOND, 0);
        tmpCalendar.set(Calendar.MILLISECOND, 0);

        Calendar midnightCalendarToday = Calendar.getInstance();
        midnightCalendarToday.setTime(tmpCalendar.getTime());
        String imsak = timesInDays[1][0];
        midnightCalendarToday.set(Calendar.HOUR_OF_DAY, DateTimeFormatter.getHour(imsak));
        midnightCalendarToday.set(Calendar.MINUTE, DateTimeFormatter.getMinute(imsak));
        // Row 1 column 0 placed on today's date; it is the upper bound for row 0 entries.
        long midnightToday = midnightCalendarToday.getTimeInMillis();

        /*
              Keep the alarms of timesInDays[0] that are still to come and fall before
              the Imsak of timesInDays[1]
         */
        Calendar tmpCalToday;
        // Column 0 of row 0 is skipped. Example: now 0:30, row 1 column 0 at 4:00, row 0 column 3
        // at 1:15: 1:15 today is after now and before 4:00, so key 3 takes it and row 1 column 3
        // is not used below.
        for (int i = 1; i < timesInDays[0].length; i++) {
            tmpCalendar.set(Calendar.HOUR_OF_DAY, DateTimeFormatter.getHour(timesInDays[0][i]));
            tmpCalendar.set(Calendar.MINUTE, DateTimeFormatter.getMinute(timesInDays[0][i]));
            long currentAlarm = tmpCalendar.getTimeInMillis();

            /* Limit alarms to those before the Imsak */
            if (currentAlarm < midnightToday) {
                if (currentAlarm > now) {
                    tmpCalToday = Calendar.getInstance();
                    tmpCalToday.setTime(tmpCalendar.getTime());
                    calendarArray.put(i, tmpCalToday);
                }
            }
        }

        // Holds the previous processed row 1 time on today's date, starting at now; a later entry
        // earlier than it marks where the times pass midnight.
        Calendar tomorrowFajr = Calendar.getInstance();

        boolean wasTomorrowAlarmSet = false;
        boolean hasTodaysAlarm = false;
        for (int i = 0; i < timesInDays[1].length; i++) {
            // Only indexes not filled from row 0 are handled, and skipped ones do not update the
            // previous-time tracking.
            if (calendarArray.indexOfKey(i) < 0) {
                tmpCalendar.set(Calendar.HOUR_OF_DAY, DateTimeFormatter.getHour(timesInDays[1][i]));
                tmpCalendar.set(Calendar.MINUTE, DateTimeFormatter.getMinute(timesInDays[1][i]));
                long currentAlarm = tmpCalendar.getTimeInMillis();

                tmpCalToday = Calendar.getInstance();
                // The first processed entry, and each one not earlier than the entry before it,
                // stays in today's sequence until a wrap has been found.
                if (!wasTomorrowAlarmSet &&
                        (!hasTodaysAlarm || currentAlarm >= tomorrowFajr.getTimeInMillis())) {
                    if (currentAlarm > now) {
                        tmpCalToday.setTime(tmpCalendar.getTime());
                        calendarArray.put(i, tmpCalToday);
                    } else {
                        // Today's event has passed, move to tomorrow's event
                        tmpCalToday.add(Calendar.DAY_OF_MONTH, 1);
                        tmpCalToday.set(Calendar.SECOND, 0);
                        tmpCalToday.set(Calendar.MILLISECOND, 0);
                        // The passed entry is replaced by row 2's time for the same index on
                        // tomorrow's date.
                        tmpCalToday.set(Calendar.HOUR_OF_DAY, DateTimeFormatter.getHour(timesInDays[2][i]));
                        tmpCalToday.set(Calendar.MINUTE, DateTimeFormatter.getMinute(timesInDays[2][i]));
                        calendarArray.put(i, tmpCalToday);
                    }
                } else {
                    // Time went back past the previous one: this alarm belongs to the next day
                    tmpCalToday.setTime(tmpCalendar.getTime());
                    // Still row 1's time, moved one day. Example: previous entry 23:10, this one
                    // 0:20: 0:20 today is earlier, so it becomes 0:20 tomorrow.
                    tmpCalToday.add(Calendar.DAY_OF_MONTH, 1);
                    calendarArray.put(i, tmpCalToday);
                    // From here on every later entry also goes to tomorrow, whatever its time.
                    wasTomorrowAlarmSet = true;
                }

                tomorrowFajr.setTime(tmpCalendar.getTime());
                hasTodaysAlarm = true;
            }
        }

        alarmManager = getAlarmManager(context);
        Intent intent = new Intent(context, AlarmReceiver.class);

        int notificationId;
        int prayerIndex;
        for (int i = 0; i < calendarArray.size(); i++) {
            prayerIndex = calendarArray.keyAt(i);
            // getNotificationIndex maps the column index to a notification number; plus 190 gives
            // the request code, the same one schedulePrayerAlarm uses.
            notificationId = PrayerTimesCalculator.getNotificationIndex(prayerIndex);

            // With no stored value the default comes from PrayerUtils.selectByDay, as in
            // schedulePrayerAlarm.
            int prayerNotifier = settings.getInt(
                    PrayerConstants.activationKeys[prayerIndex],
                    PrayerUtils.selectByDay(prayerIndex, noNotificationId, defaultNotificationId));

            intent.putExtra("ID_NOTIF", notificationId + 190);
            pendingIntent = PendingIntent.getBroadcast(context, notificationId + 190,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // A prayer set to no notification has its alarm cancelled, so no alarm from an earlier
            // setting is left behind.
            if (prayerNotifier == noNotificationId) {
                alarmManager.cancel(pendingIntent);

                // For notification index 3, both date keys are set to "D" when it is off, and when
                // it is on the activation key gets today's yyyy-MM-dd below.
                if (notificationId == 3) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(context.getResources().getString(R.string.key_date_last_prayer_notif), "D");
                    editor.putString(context.getResources().getString(R.string.key_date_last_prayer_activation), "D");
                    editor.apply();
                }
            } else {
                scheduleAlarm(calendarArray.valueAt(i).getTimeInMillis(), isExactAlarm);

                if (notificationId == 3) {
                    // Update the daily prayer activation date
                    String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                    settings.edit()
                            .putString(context.getString(R.string.key_date_last_prayer_activation), date)
                            .apply();
                }
            }
        }
    }
}
