package inc.com.youbo.invocationsquotidiennes.main.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.settings.AppThemeOption;
import app.util.NotificationChannels;
import app.util.QuranDownloader;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

public class DownloadDBService extends Service {

	// Service constants
	private final static int NOTIFICATION_ID = 15470;
	/**
	 * Same value as the audio service's error id, so either service's error notification replaces
	 * or cancels the other's.
	 */
	private final static int NOTIFICATION_ERROR_ID = 85488;

	// Variables
	private DownloadHandler handler;
	private boolean running;
	private NotificationManager notificationManager;
	private String dbLanguage = null;
	private int translationIndex = -1;
	private int themeColor = -1;

	// Runner variables
	private int messageCounter = 0;

	// State variables
	private boolean destroyed  = false;
	private boolean failed = false;

	private final class DownloadHandler extends Handler {

		/**
		 * Constructor
		 *
		 * @param looper Looper
		 */
		private DownloadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Stop service if necessary
			if (!running || destroyed) {
				DownloadDBService.this.stopSelfResult(msg.arg1);
				return;
			}

			// Info
			showProgressNotification(
					getString(R.string.app_name), getString(R.string.service_download_db_notif_message));

			// Download file
			Bundle bundle = msg.getData();
			String filename = bundle.getString("FILENAME_DB");
			// The address ends in ".sql" appended to the filename from the message bundle.
			String file = getString(R.string.server_host) + filename + ".sql";
			DownloadDBService.this.downloadDb(file, filename);

			// Stop service if it's the last message
			if (bundle.getInt("MESSAGE_COUNTER") == messageCounter) {
				// Update failed boolean to activate notifications
				failed = true;

				// Stop service
				DownloadDBService.this.stopSelfResult(msg.arg1);
			}
		}
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

		// Create notification manager
		notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

		// Start handler
		HandlerThread handlerThread = new HandlerThread("DownloadService", 1);
		handlerThread.start();
		Looper serviceLooper = handlerThread.getLooper();
		handler = new DownloadHandler(serviceLooper);

		// Update running boolean
		running = true;

		// Theme color
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String themeFromPreference = sharedPreferences.getString(getString(R.string.key_themes_screen), null);
		if (!TextUtils.isEmpty(themeFromPreference)) {
			AppThemeOption themeOption = AppThemeOption.fromName(themeFromPreference, getResources());
			if (themeOption != null) {
				themeColor = ContextCompat.getColor(this, themeOption.getPrimaryColorRes());
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancel notifications if service did not finish its work
		if (!failed) {
			// Ending before the last message is reported to listeners as an unsuccessful download.
			cancelProgressNotification();
			cancelDownloadNotification();

			broadcastResult(false);
		}
		else if (running) {
			// Show notification to notify user that download has succeeded
			showErrorNotification(
					getString(R.string.app_name), getString(R.string.service_download_db_success));

			// Save version
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			final String language;
			// The downloaded flag is per language when one was given, otherwise the plain key
			// marks the Arabic text; commit writes it synchronously before the broadcast.
			if (dbLanguage != null) {
				prefs.edit().putBoolean(String.format("PREF_QURAN_DOWNLOADED_%s", dbLanguage), true)
						.commit();

				language = dbLanguage;
			}
			else {
				prefs.edit().putBoolean("PREF_QURAN_DOWNLOADED", true).commit();

				language = "arabic";
			}

			// Saving the version runs off the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					QuranDownloader.saveVersionFor(prefs, DownloadDBService.this, language);
				}
			}).start();

			// Broadcast successful download
			broadcastResult(true);
		}

		// Update destroyed boolean
		destroyed = true;

		// Stop the background looper
		handler.getLooper().quit();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && !destroyed) {
			Message message;

			// Start service if necessary
			messageCounter = 0;
			String database = intent.getStringExtra("FILENAME_DB");
			String language = null;
			if (intent.hasExtra("QURAN_TRANS_DOWNLOAD_INTENT")) {
				language = intent.getStringExtra("QURAN_TRANS_DOWNLOAD_INTENT");
				// The language is kept only when the extra is present, so a later start without it
				// leaves the earlier language in place.
				dbLanguage = language;
			}

			if (intent.hasExtra("QURAN_TRANS_DOWNLOAD_INDEX_INTENT")) {
				translationIndex = intent.getIntExtra(
						"QURAN_TRANS_DOWNLOAD_INDEX_INTENT", -1);
			}

			// The main database is always queued first, with counter 1; an extra database becomes
			// counter 2 and so decides when the service stops.
			messageCounter++;
			message = handler.obtainMessage();
			message.arg1 = startId;
			Bundle bundle = new Bundle();
			bundle.putString("FILENAME_DB", database);
			bundle.putInt("MESSAGE_COUNTER", messageCounter);
			message.setData(bundle);

			handler.sendMessage(message);

			// Download also extra db file if necessary
			if (intent.hasExtra("EXTRA_FILENAME_DB")) {
				String extraDatabase = intent.getStringExtra("EXTRA_FILENAME_DB");

				messageCounter += 1;
				message = handler.obtainMessage();
				message.arg1 = startId;
				bundle = new Bundle();
				bundle.putString("FILENAME_DB", extraDatabase);
				bundle.putInt("MESSAGE_COUNTER", messageCounter);
				message.setData(bundle);

				handler.sendMessage(message);
			}
		}

		// Service will stop itself after finishing its work
		return START_STICKY;
	}

	/**
	 * Import db to database
	 */
	private void downloadDb(String address, String database) {
		// null means not enough memory, false means a connection error
		Boolean downloadStatus = QuranDownloader.importSqlDatabase(
				DownloadDBService.this, address, database + ".sql");

		// Null means not enough space and FALSE a connection error; both stop the run. TRUE leaves
		// the state untouched.
		if (downloadStatus == null) {
			showErrorNotification(
					getString(R.string.app_name),
					getString(R.string.service_notification_no_memory));

			running = false;
			failed = true;
		}
		else if (Boolean.FALSE.equals(downloadStatus)) {
			showErrorNotification(
					getString(R.string.app_name),
					getString(R.string.servicedownload_db_notification_connection_error));

			running = false;
			failed = true;
		}
	}

	private void broadcastResult(boolean downloadSuccessful) {
		Intent localIntent = new Intent("LOCAL_INTENT_DOWNLOAD_SUCCESS");
		localIntent.putExtra("QURAN_DOWNLOAD_SUCCESS_STATUS", downloadSuccessful);
		// translationIndex is -1 unless a start intent provided one, and the same value goes out
		// on success or failure.
		localIntent.putExtra("QURAN_TRANS_DOWNLOAD_INDEX_INTENT", translationIndex);
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}

	/**
	 * Show an error notification with specific title and text
	 *
	 * @param title Title of the notification
	 * @param text Text of the notification
	 */
	private void showErrorNotification(String title, String text) {
		cancelProgressNotification();
		showNotification(
				title, text, false, false, NOTIFICATION_ERROR_ID, PendingIntent.FLAG_CANCEL_CURRENT, true);
	}

	/**
	 * Show a notification with specific title and text
	 *
	 * @param title Title of the notification
	 * @param text Text of the notification
	 * @param indeterminate Keep the notification when it is clicked (no auto cancel)
	 * @param addCancelAction Boolean to set cancel action or not
	 * @param notificationId Notification id
	 * @param pendingIntentFlags Unused flags for pendingIntent
	 */
	private void showNotification(
			String title, String text, boolean indeterminate, boolean addCancelAction,
			int notificationId, int pendingIntentFlags, boolean timeout)
	{
        /*
         * Create notification
         */
		// Intent
		Intent notifIntentPlayerFragment = new Intent(this, MainActivity.class);

		// Intent
		PendingIntent pintentPlayerFragment = PendingIntent.getActivity(
				getBaseContext(), notificationId - 1, notifIntentPlayerFragment, PendingIntent.FLAG_CANCEL_CURRENT);

		// Notification builder
		NotificationChannels.createDownloadChannel(this, notificationManager);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this, NotificationChannels.getDownloadChannelId());

		// Build
		mBuilder.setSmallIcon(R.drawable.ic_icon_notif)
				.setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setContentText(text)
				.setAutoCancel(!indeterminate);
		if (timeout) {
			mBuilder.setTimeoutAfter(180000L);
		}

		// Add pending intent to open the activity
		mBuilder.setContentIntent(pintentPlayerFragment);

		// Add cancel notification
		if (addCancelAction) {
			Intent cancelIntent = new Intent(this, CancelServiceReceiver.class);
			cancelIntent.putExtra("NOTIF_DOWNLOAD_DB_NAME", notificationId);

			int randomId = notificationId + 1000;
			PendingIntent notifPiCancel = PendingIntent.getBroadcast(
					this, randomId, cancelIntent, 0);
			mBuilder.addAction(R.drawable.ic_close_notif, getString(R.string.dialog_preference_cancel), notifPiCancel);
		}

		// Color
		if (themeColor != -1) {
			mBuilder.setColor(themeColor);
		}

		notificationManager.notify(notificationId, mBuilder.build());
	}

	/**
	 * Show a progress notification with specific title and text
	 *
	 * @param title Title of the notification
	 * @param text Text of the notification
	 */
	private void showProgressNotification(String title, String text) {
		showNotification(
				title, text, true, true, NOTIFICATION_ID, PendingIntent.FLAG_UPDATE_CURRENT, false);
	}

	private void cancelProgressNotification() {
		notificationManager.cancel(NOTIFICATION_ID);
	}

	private void cancelDownloadNotification() {
		notificationManager.cancel(NOTIFICATION_ERROR_ID);
	}
}
