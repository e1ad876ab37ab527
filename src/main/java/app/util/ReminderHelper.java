/*
 * Decides at app start which reminder dialogs to show: a rate-the-app prompt after enough launches
 * and days, or a battery-optimization warning when notifications may be held back. checkReminders
 * reads and writes default SharedPreferences, storing dates as yyyy-MM-dd strings and using "X"
 * (the default when unset) and "D" as non-date markers. The editor it opens is passed into each
 * dialog so that button presses can persist choices such as never asking again. The battery
 * dialog's neutral button goes through BatteryWhitelistListener, either to the system exemption
 * screen or straight to runActivationTask.
 */
package app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ReminderHelper {

    /**
     * Runs its checks in order and returns early when a case rules out further dialogs; the
     * battery-exemption check below still runs when the rate dialog has just been queued.
     */
    public static void checkReminders(final MainActivity activity) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final SharedPreferences.Editor editor = prefs.edit();

        final Resources res = activity.getResources();

        final String NOTIF_DIALOG_DATE_KEY = "PREF_DATE_NOTIF_DIALOG";
        // Read before the write below, so null here still means no date was stored when this call
        // began; the recency check further down depends on that.
        final String DATE_LAST_NOTIF_DIALOG = prefs.getString(NOTIF_DIALOG_DATE_KEY, null);

        // On the very first call, today is stored as the last notification-dialog date, which
        // starts the 5-day quiet period.
        if (DATE_LAST_NOTIF_DIALOG == null) {
            final String format = "yyyy-MM-dd";
            final SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            editor.putString(NOTIF_DIALOG_DATE_KEY, sdf.format(new Date())).apply();
        }

        // Rate Dialog Stuff
        boolean rateDialogShown = false;
        if (!prefs.getBoolean("dontshowagain", false)) {
            long launch_count = prefs.getLong("launch_count", 0);
            // Wraps to 1 instead of overflowing once the counter reaches Long.MAX_VALUE.
            launch_count = ((launch_count == Long.MAX_VALUE) ? 0 : launch_count) + 1;
            editor.putLong("launch_count", launch_count);

            long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
            // Zero means no first launch is recorded; the rate dialog's remind-later button writes
            // 0 back, so the 8-day wait restarts from the next launch.
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch", date_firstLaunch);
            }

            // Wait at least 5 launches
            if (launch_count >= 5) {
                // Wait at least 8 days before opening
                long rateFirst = TimeUnit.DAYS.toMillis(8);
                // Example: first launch recorded on day 0 and a fifth or later launch on day 8 or
                // after shows the dialog; launches 1 to 4, or any launch before day 8, don't.
                if (System.currentTimeMillis() >= date_firstLaunch + rateFirst) {
                    rateDialogShown = true;
                    // The dialog gets the same editor; its buttons apply their own changes later,
                    // after the apply below has already saved the launch count.
                    showRateDialog(activity, editor);
                }
            }

            // Saves the launch count and first-launch date together; this whole block is skipped
            // once dontshowagain is set, so counting stops then.
            editor.apply();
        }

        // SHOULD_SHOW_INIT_DIALOG defaults to true, so nothing past here runs until it has been
        // stored as false.
        if (prefs.getBoolean("SHOULD_SHOW_INIT_DIALOG", true)
                || prefs.getBoolean("notif_dontshowagain", false)) {
            // Don't show anything here if it's still the initial dialog or user doesn't want to see any dialog
            return;
        }

        final PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // Battery-optimization exemption exists only from API 23. When the app is not exempt, the
        // warning is shown and the method stops before any date checks, so the warning can appear
        // on each call that gets this far until the app is exempted or the dont-remind button is
        // pressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && pm != null
                && !pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            showBatteryDialog(activity, editor);
            return;
        }

        final String FORMAT_DATE = "yyyy-MM-dd";
        final SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE, Locale.US);
        final long now = Calendar.getInstance().getTimeInMillis();

        // no stored date means it has just been recorded
        boolean alreadyShownNotifDialogRecently = DATE_LAST_NOTIF_DIALOG == null;
        if (!alreadyShownNotifDialogRecently) {
            long dateLastDialog;
            try {
                Date date = sdf.parse(DATE_LAST_NOTIF_DIALOG);
                dateLastDialog = date.getTime();
            } catch (ParseException e) {
                // An unparsable stored date counts as now, which gives a difference of zero and so
                // treats the dialog as recently shown.
                dateLastDialog = now;
            }

            // Stored dates parse to local midnight, so the difference runs from the start of the
            // stored day; 432000000 ms is 5 days, and a date 4 days back (about 345600000 ms)
            // still counts as recent.
            final long diffInMillis = now - dateLastDialog;
            // 5 days
            alreadyShownNotifDialogRecently = diffInMillis < 432000000L;
        }

        // Also waits until the device has been running at least 5 days, since elapsedRealtime
        // counts from boot.
        if (alreadyShownNotifDialogRecently
                || prefs.getBoolean("notif_dontshowagain", false)
                || rateDialogShown
                || SystemClock.elapsedRealtime() < 432000000L) {
            // don't show anything if the case is discarded
            return;
        }

        // check daily activation first
        String daily_verse_last_activation = prefs.getString(
                res.getString(R.string.key_date_last_daily_activation), "X");
        if ("X".equals(daily_verse_last_activation)
                || "D".equals(daily_verse_last_activation)) {
            // either no notification or no warnings or disabled of any kind actually
        } else {
            long diffInMillis;
            try {
                Date date = sdf.parse(daily_verse_last_activation);
                diffInMillis = now - date.getTime();
            } catch (ParseException e) {
                diffInMillis = 0;
            }

            // 3 days
            if (diffInMillis < 259200000L) {
            } else if (diffInMillis == 259200000L) {
            } else {
            }
        }

        if (!rateDialogShown) {
            //check for prayer times
            boolean daily_panel_activated;
            {
                // Prayer checks go ahead only when the panel activation date is "X" or a date at
                // least 3 days (259200000 ms) old; "D" or an unparsable value turns them off.
                String panel_date_last_activation = prefs.getString(
                        res.getString(R.string.key_date_last_prayer_activation), "X");
                if ("X".equals(panel_date_last_activation)) {
                    daily_panel_activated = true;
                } else if ("D".equals(panel_date_last_activation)) {
                    daily_panel_activated = false;
                } else {
                    try {
                        Date date = sdf.parse(panel_date_last_activation);
                        daily_panel_activated = now - date.getTime() >= 259200000L;
                    } catch (ParseException e) {
                        daily_panel_activated = false;
                    }
                }
            }

            // check the date of the last prayer notification
            if (daily_panel_activated) {
                String panel_date_last_notification = prefs.getString(
                        res.getString(R.string.key_date_last_prayer_notif), "X");
                int default_notification_index = res.getInteger(R.integer.default_notification_index);
                int no_notification_index = res.getInteger(R.integer.no_notification_index);
                // The entry at activationKeys[3] holds the chosen notification index, falling back
                // to the resource default when unset.
                int notificationIndex = prefs.getInt(
                        PrayerConstants.activationKeys[3], default_notification_index);

                // Prayer notifications count as on only when the stored town parses to a non-null
                // array and the index differs from the no-notification value.
                boolean prayer_time_activated = PrayerUtils.parseDoubleArray(
                        prefs.getString(res.getString(R.string.key_choose_town), null)
                ) != null && notificationIndex != no_notification_index;
                // A "D" marker for the last prayer notification skips the warning entirely.
                if (prayer_time_activated && !"D".equals(panel_date_last_notification)) {
                    long diffInMillis;
                    try {
                        Date date = sdf.parse(panel_date_last_notification);
                        diffInMillis = now - date.getTime();
                    } catch (ParseException e) {
                        // On a parse failure the difference is zero, so only the "X" test below
                        // can still show the dialog; "X" itself fails to parse but matches that
                        // test.
                        diffInMillis = 0;
                    }

                    // Warns when no prayer notification date is stored or the last one is 5 days
                    // or more old.
                    if ("X".equals(panel_date_last_notification)
                            || diffInMillis >= 432000000L) {
                        showBatteryDialog(activity, editor);
                    }
                }
            }
        }
    }

    /**
     * Each call builds a fresh CaliberLoadTask with its boolean argument set to true, since an
     * AsyncTask instance can execute only once.
     */
    static void runActivationTask(MainActivity activity, SharedPreferences.Editor editor) {
        new CaliberLoadTask(activity, true).execute();
    }

    /**
     * The dialog can't be cancelled, so the user has to press one of the three buttons.
     */
    private static void showRateDialog(final MainActivity activity, final SharedPreferences.Editor editor) {
        final Resources res = activity.getResources();

        AlertDialog.Builder db = new AlertDialog.Builder(activity);
        db.setCancelable(false);
        db.setTitle(String.format(res.getString(R.string.alert_dialog_rate_title), res.getString(R.string.app_name)));
        db.setMessage(res.getString(R.string.alert_dialog_rate_message));
        db.setPositiveButton(R.string.alert_dialog_rate_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int witch) {
                AppHelper.openPlayStoreListing(activity);
                if (editor != null) {
                    // Both rate-now and no-thanks set dontshowagain, which stops launch counting
                    // and this dialog for good.
                    editor.putBoolean("dontshowagain", true);
                    editor.apply();
                }
                dialog.dismiss();
            }
        });
        db.setNegativeButton(R.string.alert_dialog_rate_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int witch) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.apply();
                }
                dialog.dismiss();
            }
        });
        db.setNeutralButton(R.string.alert_dialog_rate_remind, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int witch) {
                dialog.dismiss();
                // Remind-later clears only the first-launch date, so the count of 5 or more stays
                // and the dialog returns 8 days after the next launch records a new date.
                if (editor != null) {
                    editor.putLong("date_firstlaunch", 0);
                    editor.apply();
                }
            }
        });
        activity.showSecondaryDialog(db.create());
    }

    /**
     * Non-cancelable warning with three ways out: OK only dismisses, so the warning can return on
     * a later check; the neutral button starts the exemption flow; the negative one sets
     * notif_dontshowagain, which makes checkReminders return before any battery or notification
     * check.
     */
    private static void showBatteryDialog(final MainActivity activity, final SharedPreferences.Editor editor) {
        AlertDialog.Builder db = new AlertDialog.Builder(activity);
        db.setCancelable(false);
        db.setTitle(R.string.category_notifications);
        db.setMessage(R.string.notification_may_not_work);
        db.setPositiveButton(R.string.dialog_preference_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int witch) {
                dialog.dismiss();
            }
        });
        db.setNeutralButton(R.string.notifications_caliber_title, new BatteryWhitelistListener(activity, editor));
        db.setNegativeButton(R.string.dont_remind_dialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int witch) {
                dialog.dismiss();
                if (editor != null) {
                    editor.putBoolean("notif_dontshowagain", true).apply();
                }
            }
        });
        activity.showSecondaryDialog(db.create());
    }

    /**
     * Handles the exemption flow behind the battery dialog's neutral button, keeping the activity
     * and editor so that its nested cancel listener can reach them.
     */
    static class BatteryWhitelistListener implements DialogInterface.OnClickListener {
        final MainActivity activity;
        final SharedPreferences.Editor editor;

        BatteryWhitelistListener(MainActivity activity, SharedPreferences.Editor editor) {
            this.activity = activity;
            this.editor = editor;
        }

        @Override
        public void onClick(DialogInterface dialog, int witch) {
            dialog.dismiss();

            // Below API 23, or when the app is already exempt, there is nothing to ask, so
            // activation runs at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                if (pm != null && !pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                    // ask the user to exempt the app from battery optimizations
                    new AlertDialog.Builder(activity)
                            .setMessage(R.string.whitelist_message)
                            .setPositiveButton(R.string.dialog_preference_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The activity receives 1254 as the request code in its
                                        // result callback; if the optimization settings screen
                                        // can't be opened, the general settings screen is tried
                                        // with the same code.
                                        activity.startActivityForResult(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), 1254);
                                    } catch (Exception e) {
                                        // fall back to the general settings screen
                                        activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 1254);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.dialog_preference_cancel, new CancelRetryListener(this))
                            .show();
                } else {
                    runActivationTask(activity, editor);
                }
            } else {
                runActivationTask(activity, editor);
            }
        }

        /**
         * Being a static nested class, it reaches the activity and editor through the stored outer
         * listener, so declining the exemption still runs the activation task.
         */
        static class CancelRetryListener implements DialogInterface.OnClickListener {
            final BatteryWhitelistListener outer;
            CancelRetryListener(BatteryWhitelistListener outer) {
                this.outer = outer;
            }
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                runActivationTask(outer.activity, outer.editor);
            }
        }
    }
}
