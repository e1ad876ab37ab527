/*
 * Handles the broadcast sent by a notification's cancel action. For each of three int extras that
 * is present, it cancels the notification with that id and stops the matching service: audio
 * download, database download or player. The extras are checked independently, so one intent can
 * stop several services. An absent extra reads as -1 and is skipped.
 */
package inc.com.youbo.invocationsquotidiennes.main.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that cancels the download and player notifications and stops the related services
 */
public class CancelServiceReceiver
extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        // May be null; the notification is then left in place, but the service is still stopped.
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Remove download audio notifications
        int notifDownload = intent.getIntExtra("NOTIF_DOWNLOAD_NAME", -1);
        if (notifDownload != -1) {
            if (notificationManager != null) {
                notificationManager.cancel(notifDownload);
            }

            // Stopping DownloadAudioService this way runs its onDestroy before its last message
            // sets failed, so that onDestroy removes both of its notifications.
            Intent downloadIntent = new Intent(context, DownloadAudioService.class);
            context.stopService(downloadIntent);
        }

        // Remove download DB notifications
        int notifDownloadDb = intent.getIntExtra("NOTIF_DOWNLOAD_DB_NAME", -1);
        if (notifDownloadDb != -1) {
            if (notificationManager != null) {
                notificationManager.cancel(notifDownloadDb);
            }

            Intent downloadIntent = new Intent(context, DownloadDBService.class);
            context.stopService(downloadIntent);
        }

        // Remove player notification
        int notifPlayer = intent.getIntExtra("NOTIF_PLAYER_NAME", -1);
        if (notifPlayer != -1) {
            if (notificationManager != null) {
                notificationManager.cancel(notifPlayer);
            }

            Intent playerIntent = new Intent(context, PlayerService.class);
            context.stopService(playerIntent);
        }
    }
}
