/*
 * Downloads audio files from the configured server host into app storage, one at a time, on a
 * background HandlerThread. onStartCommand builds the file list from intent extras (a single file,
 * a list into a sub-directory, or every page of the selectable supplication categories). It posts
 * one numbered message per file. The handler downloads each file and stops the service after the
 * message whose number equals messageCounter. The running, failed and destroyed flags are shared
 * by the main and handler threads; they decide whether queued messages still download and which
 * notification onDestroy leaves.
 */
package inc.com.youbo.invocationsquotidiennes.main.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.ayah.model.AyaLocation;
import app.settings.AppThemeOption;
import app.settings.SupplicationCategory;
import app.util.FileUtils;
import app.util.NotificationChannels;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadAudioService extends Service {

	// Service constants
	private final static int NOTIFICATION_ID = 85470;
	/**
	 * DownloadDBService uses the same error id, so a result from either service replaces the
	 * other's.
	 */
	private final static int NOTIFICATION_ERROR_ID = 85488;

	// Variables
	private DownloadHandler handler;
	/**
	 * Cleared when a download fails; every message still queued then only stops the service.
	 */
	private boolean running;
	private NotificationManager notificationManager;
	/**
	 * -1 means no theme color was resolved, and setColor is then skipped.
	 */
	private int themeColor = -1;

	// Runner variables
	private int messageCounter = 0;

	// State variables
	private boolean destroyed  = false;
	/**
	 * Set both on a failed download and after the last message. onDestroy tells the cases apart by
	 * running: if running is still true, no download failed.
	 */
	private boolean failed = false;

	/**
	 * Runs on the HandlerThread's looper, so downloads happen off the main thread and strictly in
	 * the order the messages were posted.
	 */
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
				// stopSelfResult with this message's startId stops the service only if no newer
				// start command has arrived since.
				DownloadAudioService.this.stopSelfResult(msg.arg1);
				return;
			}

			// Info
			showProgressNotification(
					getString(R.string.app_name), getString(R.string.service_download_notif_message));

			// Download file
			Bundle bundle = msg.getData();
			String filename = bundle.getString("MESSAGE_AUDIO_FILENAME");
			// Compared with messageCounter after the download to detect the last posted file.
			int counter = bundle.getInt("MESSAGE_COUNTER");
			String subDirectory = bundle.getString("MESSAGE_AUDIO_SUBDIR");

			String file;
			// The host string is joined with no separator added: host + subdir + "/" + name, or
			// host + name.
			String baseFile = getString(R.string.server_host);
			if (subDirectory != null) {
				file = baseFile + subDirectory + "/" + filename;
				DownloadAudioService.this.downloadFileToDirectory(file, filename, subDirectory);
			}
			else {
				file = baseFile + filename;
				// Both branches end in downloadFileToDirectory; a null subDirectory there selects
				// the main audio directory.
				DownloadAudioService.this.downloadFile(file, filename);
			}

			// Stop service if it's the last message
			if (counter == messageCounter) {
				// Update failed boolean to activate notifications
				failed = true;

				// Stop service
				DownloadAudioService.this.stopSelfResult(msg.arg1);
			}
		}
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}

	@Override
	public void onCreate() {

		// Create notification manager
		notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

		// Start handler
		HandlerThread handlerThread = new HandlerThread("DownloadService", 1);
		// getLooper waits until the thread's looper exists, so handler is ready before any
		// onStartCommand posts to it.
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
			// failed is still false when the service was stopped before its last message finished,
			// for example through the cancel action. Both the progress and the error notifications
			// are then removed.
			cancelProgressNotification();
			cancelDownloadNotification();
		}
		else if (running) {
			// Reached after the last message set failed while running stayed true, meaning every
			// download succeeded. The success text reuses the error notification slot and its
			// timeout.
			showErrorNotification(
					getString(R.string.app_name), getString(R.string.service_download_success));
		}

		// Update destroyed boolean
		destroyed = true;

		// Stop the handler thread
		handler.getLooper().quit();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// destroyed keeps a late start from posting to a handler whose looper has already quit.
		if (intent != null && !destroyed) {

			// Info from intent
			boolean downloadOnlyOneFile = intent.getBooleanExtra("INTENT_DOWNLOAD_ONLY_ONE_FILE", false);
			// Defaults to true, so files already on disk are downloaded again unless the caller
			// passes false.
			boolean forceDownload = intent.getBooleanExtra("INTENT_DOWNLOAD_FORCE_DOWNLOAD", true);

			// Start service if necessary
			messageCounter = 0;
			Message message;
			// Single-file mode takes only the first name of the list and skips the existence
			// check, so it posts exactly one message, numbered 1.
			if (downloadOnlyOneFile) {
				messageCounter++;

				message = handler.obtainMessage();
				message.arg1 = startId;

				Bundle bundle = new Bundle();
				String[] listFiles = intent.getStringArrayExtra("INTENT_DOWNLOAD_LIST_FILES");
				if (listFiles != null) {
					bundle.putString("MESSAGE_AUDIO_FILENAME", listFiles[0]);
				}

				bundle.putInt("MESSAGE_COUNTER", messageCounter);
				message.setData(bundle);

				handler.sendMessage(message);
			}
			else if (intent.hasExtra("INTENT_DOWNLOAD_SUB_DIRECTORY") ||
					intent.hasExtra("INTENT_DOWNLOAD_EMPTY_SUB_DIRECTORY")){
				// The empty-sub-directory extra only selects this branch; subDirectory stays null,
				// so the files go to the main audio directory.
				String subDirectory = null;
				if (intent.hasExtra("INTENT_DOWNLOAD_SUB_DIRECTORY")) {
					subDirectory = intent.getStringExtra("INTENT_DOWNLOAD_SUB_DIRECTORY");
				}

				// For example, three names with one already present and forceDownload false post
				// two messages numbered 1 and 2; the handler stops after message 2.
				for (String filename: intent.getStringArrayExtra("INTENT_DOWNLOAD_LIST_FILES")) {
					// Checks the same directory that downloadFileToDirectory will write into.
					boolean downloadFile = subDirectory == null?
							!FileUtils.existsInAudioDir(this, filename):
							!FileUtils.existsInFilesAudio(this, filename, subDirectory);

					if (downloadFile || forceDownload) {
						messageCounter++;

						message = handler.obtainMessage();
						message.arg1 = startId;

						Bundle bundle = new Bundle();
						bundle.putString("MESSAGE_AUDIO_FILENAME", filename);

						if (subDirectory != null) {
							bundle.putString("MESSAGE_AUDIO_SUBDIR", subDirectory);
						}

						bundle.putInt("MESSAGE_COUNTER", messageCounter);
						message.setData(bundle);

						handler.sendMessage(message);
					}
				}
			}
			else {
				// Fallback: walks every page resource of every aya in each selectable category,
				// skipping empty page names.
				for (SupplicationCategory category: SupplicationCategory.getSelectableCategories()) {
					for (AyaLocation aya: category.getItems()) {
						// aya.getPage() is used as a string-array resource id, and each entry is
						// one file name.
						for (String page: this.getResources().getStringArray(aya.getPage())) {
							if (!TextUtils.isEmpty(page)) {
								if (!FileUtils.existsInAudioDir(this, page) || forceDownload) {
									messageCounter++;

									message = handler.obtainMessage();
									message.arg1 = startId;

									Bundle bundle = new Bundle();
									bundle.putString("MESSAGE_AUDIO_FILENAME", page);
									bundle.putInt("MESSAGE_COUNTER", messageCounter);
									message.setData(bundle);

									handler.sendMessage(message);
								}
							}
						}
					}
				}
			}
		}

		// Service will stop itself after finishing its work
		return START_STICKY;
	}

	/**
	 * Download a file
	 */
	private void downloadFile(String address, String filename) {
		downloadFileToDirectory(address, filename, null);
	}

	private void downloadFileToDirectory(String address, String filename, String subDirectory) {
		StatFs stat = new StatFs(this.getFilesDir().getPath());

		double sdAvailSize;
		// The long getters exist from API 18; older devices use the int versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			sdAvailSize = (double)stat.getAvailableBlocksLong() * (double)stat.getBlockSizeLong();
		}
		else {
			//noinspection deprecation
			sdAvailSize = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize();
		}

		// One binary megabyte equals 1,048,576 bytes
		double sdAvailSizeMb = sdAvailSize / 1048576;

		// Declared outside the try so that the catch can delete a partly written file.
		File outputFile = null;
		try {
			// Get file directory
			File fileDirectory;
			if (subDirectory != null) {
				fileDirectory = new File(FileUtils.getAudioPath(this, subDirectory));
			}
			else {
				fileDirectory = new File(FileUtils.getAudioDir(this));
			}

			// Create directory if necessary
			if (!fileDirectory.exists() || !fileDirectory.isDirectory()) {
				//noinspection ResultOfMethodCallIgnored
				fileDirectory.mkdirs();
			}

			// Open connection
			URL url = new URL(address);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(true);
			urlConnection.connect();

			// Integer division rounds the size down. For example, 5,000,000 bytes counts as 4 MB,
			// and 103 MB free gives 3 <= 4, which is rejected. An unknown length (-1) counts as 0,
			// so only free space of 100 MB or less blocks the download.
			if (sdAvailSizeMb - (double)100 <= (urlConnection.getContentLength() / 1048576)) {
				showErrorNotification(
						getString(R.string.app_name), getString(R.string.service_notification_no_memory));

				// Returns before any file is created; running false makes the remaining messages
				// only stop the service.
				urlConnection.disconnect();
				running = false;
				failed = true;
				return;
			}

			// FileOutputStream truncates an existing file of the same name, so a forced download
			// overwrites it.
			outputFile = new File(fileDirectory.getPath(), filename);
			FileOutputStream fileOutput = new FileOutputStream(outputFile);
			InputStream inputStream = urlConnection.getInputStream();
			byte[] buffer = new byte[1024];
			int bufferLength;

			// Copies 1 KB at a time until read returns -1 at the end of the stream.
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
			}

			fileOutput.close();
		}
		catch (Exception e) {
			// Any exception lands here, whether from the URL, the connection or the file write.
			showErrorNotification(
					getString(R.string.app_name), getString(R.string.service_notification_connection_error));

			running = false;
			failed = true;

			// Delete partial file on failure
			if (outputFile != null && outputFile.exists()) {
				//noinspection ResultOfMethodCallIgnored
				outputFile.delete();
			}
		}
	}

	/**
	 * Show an error notification with specific title and text
	 *
	 * @param title Title of the notification
	 * @param text Text of the notification
	 */
	private void showErrorNotification(String title, String text) {
		// The progress notification is removed first, so only the error or result stays visible.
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
	 * @param timeout Create notification with a timeout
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
		// The channel is created before every build, so it exists on first use.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this, NotificationChannels.getDownloadChannelId());

		// Build
		mBuilder.setSmallIcon(R.drawable.ic_icon_notif)
				.setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setContentText(text)
				.setAutoCancel(!indeterminate);
		if (timeout) {
			// Error and result notifications dismiss themselves after 180000 ms (three minutes);
			// progress ones have no timeout.
			mBuilder.setTimeoutAfter(180000L);
		}

		// Add pending intent to open the activity
		mBuilder.setContentIntent(pintentPlayerFragment);

		// Add cancel intent
		if (addCancelAction) {
			// Tapping Cancel sends the notification id to CancelServiceReceiver, which cancels the
			// notification and stops this service.
			Intent cancelIntent = new Intent(this, CancelServiceReceiver.class);
			cancelIntent.putExtra("NOTIF_DOWNLOAD_NAME", notificationId);

			// Adding 1000 keeps this request code apart from the content intent's id - 1; for
			// example, 85470 gives 86470 against 85469.
			int randomId = notificationId + 1000;
			PendingIntent notifPiCancel = PendingIntent.getBroadcast(
					this, randomId, cancelIntent, 0);
			mBuilder.addAction(R.drawable.ic_close_notif, getString(R.string.dialog_preference_cancel), notifPiCancel);
		}

		// Color
		if (themeColor != -1) {
			mBuilder.setColor(themeColor);
		}

		// Reusing the same id replaces the previous notification, so successive files update one
		// entry instead of stacking new ones.
		notificationManager.notify(notificationId, mBuilder.build());
	}

	/**
	 * Show a progress notification with specific title and text
	 *
	 * @param title Title of the notification
	 * @param text Text of the notification
	 */
	private void showProgressNotification(String title, String text) {
		// Shown before each file; indeterminate true keeps it when tapped, and it carries the
		// cancel action.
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
