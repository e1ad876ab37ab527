/*
 * Handles the "disable" action button on supplication and Quran completion notifications. For a
 * supplication it finds the category from the item id in the intent, switches off that category's
 * preference, cancels its alarm and removes the shown notification. For completion it cancels the
 * monthly alarms, switches off the completion preference and removes that notification. Both
 * extras are set by SchedulerJobService when it builds the action, so each intent carries one of
 * them.
 */
package inc.com.youbo.invocationsquotidiennes.main.alarm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.settings.SupplicationCategory;
import app.util.PrayerConstants;

import inc.com.youbo.invocationsquotidiennes.pro.R;

public class DisableNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PrayerConstants.disableAction.equals(intent.getAction())) {
            if (intent.hasExtra("DISABLE_SUPPLICATION_NOTIF")) {
                // A missing id falls back to -1; if findByItemId then returns null, the whole
                // branch does nothing, not even dismissing the notification.
                int itemId = intent.getIntExtra("DAILY_SUPP_ID", -1);
                SupplicationCategory cat = SupplicationCategory.findByItemId(itemId);
                if (cat != null) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    int keyRes = cat.getRingtoneKeyRes(0);
                    // A result of -1 means the category has no preference key to clear, but its
                    // alarm and notification are still cancelled below.
                    if (keyRes != -1) {
                        sp.edit().putBoolean(context.getString(keyRes), false).apply();
                    }
                    new AlarmReceiver().cancelPrayerAlarm(context, cat);
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    int idNotif = intent.getIntExtra("DAILY_SUPP_NOTIF_ID", -1);
                    // This is the id the notification was posted under, which for Quranic
                    // categories is the shared 5000 rather than the category's own id.
                    if (idNotif != -1 && notificationManager != null) {
                        notificationManager.cancel(idNotif);
                    }
                }
            }
            else if (intent.hasExtra("DISABLE_COMPLETION_NOTIF")) {
                new AlarmReceiver().cancelMonthAlarms(context);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                sp.edit().putBoolean(context.getString(R.string.key_quran_completion_notify), false).apply();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                int idNotif = intent.getIntExtra("COMPLETION_NOTIF_ID", -1);
                if (idNotif != -1 && notificationManager != null) {
                    notificationManager.cancel(idNotif);
                }
            }
        }
    }
}
