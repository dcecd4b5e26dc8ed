/*
 * Downloads every pending dictionary database, one at a time, as a started service, and reports
 * progress through a single notification with id 1001. onStartCommand handles the PAUSE, START,
 * RESUME and STOP actions. RESUME calls startNextDownload, which picks the first pending
 * dictionary and hands it to a Downloader whose callbacks are posted to the main thread. Each
 * finished file goes through finishDownload, which renames it and calls startNextDownload again,
 * so the chain continues until nothing is pending. The static isDownloading flag and the shared
 * progressNotification are updated along every path, including completion, failure, pause and
 * stop.
 */
package com.fenlerel.msdict.viewer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlerel.msdict.search.cache.FileSystemCache;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.Downloader;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends Service {
	/**
	 * Last progress value pushed to the notification; updateProgress skips notifying while the
	 * value is unchanged.
	 */
	long lastProgress = -1;

	public DownloadService() {
	}

	/**
	 * Static so other classes can ask whether a download chain is running without binding; cleared
	 * on completion, failure, pause and stop.
	 */
	static boolean isDownloading;
	
	/**
	 * Sent locally to report the total byte size that SizeCalculationTask found for the pending
	 * downloads.
	 */
	private void broadcastDbSize(long size) {
		Intent intent = new Intent(
				"com.fenlerel.msdict.intent.action.DB_SIZE");
		intent.putExtra("extra-db-size", size);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public static boolean isDownloading() {
		return isDownloading;
	}

	private void broadcastDownloadCompleted() {
		Intent intent = new Intent(
				"com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Tapping any of the service's notifications opens MainActivity in a new task.
	 */
	PendingIntent createContentIntent() {
		Intent intent = new Intent(this,
				com.fenlerel.msdict.viewer.MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		return contentIntent;
	}

	/**
	 * Holds the custom-layout progress notification built in onStartCommand, but
	 * showDownloadFailed and startNextDownload replace it with plain completion or failure
	 * notifications.
	 */
	Notification progressNotification;

	/**
	 * The bar's maximum is totalDatabases * 100, and the value is 100 per finished database plus
	 * the percentage of the current file; e.g. 3 databases, 1 done, 512 of 1024 bytes gives 100 +
	 * 50 = 150 of 300.
	 */
	void updateProgress(long bytesWritten, long contentLength) {
		long progress = totalDatabases * 100;
		progress = pendingDatabases * 100 + bytesWritten * 100 / contentLength;
		if (lastProgress == progress)
			return;
		lastProgress = progress;
		progressNotification.contentView.setProgressBar(R.id.progress, (int)totalDatabases * 100, (int)progress, false);
        NotificationManager nm = (NotificationManager) 
        	getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(1001, progressNotification);
	}

	Downloader downloader;
	
	/**
	 * Runs on the main thread through FileDownloadedRunnable; it stops the dictionary engine and
	 * retires the cached old file before the finished ".part" file takes the database's name.
	 */
	void finishDownload(File result) {
		try {
			DictionaryManager.getInstance(this).stopEngine();
			downloader.remove(result);
			String targetName = result.getCanonicalPath();
			// Strips the ".part" suffix, e.g. ".../key.part" becomes ".../key", which is the name
			// the finished database is renamed to.
			targetName = targetName.substring(0, targetName.length() - ".part".length());
			FileSystemCache.retireFile(targetName);
			if (!result.renameTo(new File(targetName)))
				throw new IOException("Could not rename " + result + " to " + targetName);
			// Continues the chain with the next pending dictionary; any IOException here ends the
			// chain in the failure notification.
			startNextDownload();
		} catch (IOException e) {
			showDownloadFailed(e);
		}
	}
	
	/**
	 * Replaces the progress notification with a dismissible failure message, clears isDownloading
	 * and stops the service, so a new RESUME must restart the chain.
	 */
	void showDownloadFailed(Throwable e) {
		String appName = getResources().getString(R.string.app_name);
		String msg = getResources().getString(R.string.notification_download_failed);
		Notification.Builder builder;
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
			builder = new Notification.Builder(this);
		} else {
			builder = new Notification.Builder(this, "channel_download");
		}
		builder.setContentTitle(appName);
		builder.setContentText(msg);
		builder.setContentIntent(createContentIntent());
		progressNotification = builder.build();
		progressNotification.flags = Notification.FLAG_AUTO_CANCEL;
		progressNotification.icon = android.R.drawable.stat_sys_download_done;
		
        NotificationManager nm = (NotificationManager) 
        	getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(1001, progressNotification);
        isDownloading = false;
        stopSelf();
	}

	/**
	 * pendingDatabases ends up counting the dictionaries whose isPending is false, i.e. the
	 * finished ones, and totalDatabases counts all of them; updateProgress uses both.
	 */
	int pendingDatabases, totalDatabases;
	
	void startNextDownload() throws IOException {
		
		DictionaryManager manager = DictionaryManager.getInstance(this);
		DictionaryInfo []dictionaries = manager.getDictionaries();
		
		totalDatabases = dictionaries.length;
		pendingDatabases = 0;
		for (int i = 0; i < dictionaries.length; i++) {
			if (!manager.isPending(dictionaries[i].getKey()))
				++pendingDatabases;
		}

		// When no dictionary is pending, the progress notification is swapped for a completion
		// one, listeners are told through DOWNLOAD_COMPLETED, and the service stops.
		if (pendingDatabases == totalDatabases) {
			String appName = getResources().getString(R.string.app_name);
			String msg = getResources().getString(R.string.notification_download_complete);
			Notification.Builder builder;
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
				builder = new Notification.Builder(this);
			} else {
				builder = new Notification.Builder(this, "channel_download");
			}
			builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
			builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
			builder.setContentTitle(appName);
			builder.setContentText(msg);
			builder.setContentIntent(createContentIntent());
			progressNotification = builder.build();
			progressNotification.flags = Notification.FLAG_AUTO_CANCEL;
			NotificationManager nm = (NotificationManager) 
		        	getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancelling before notifying drops the custom progress layout so the completion
			// notification is posted fresh under the same id.
			nm.cancel(1001);
			nm.notify(1001, progressNotification);
			isDownloading = false;
			broadcastDownloadCompleted();
			stopSelf();
			return;
		}

		isDownloading = true;

		for (int i = 0; i < dictionaries.length; i++) {
			String key = dictionaries[i].getKey();
			if (manager.isPending(key)) {
				// The Downloader is created once per service instance and reused; its listener
				// posts every callback to the main looper, so notification updates and the next
				// download in the chain run on the main thread.
				if (downloader == null) {
					downloader = new Downloader(new Downloader.DownloadListener() {
						Handler handler = new Handler(getMainLooper());

						@Override
						public void onStarted() {
							handler.post(new ShowResumeButtonRunnable());
						}

						@Override
						public void onFinished(File result) {
							handler.post(new FileDownloadedRunnable(result));
						}

						@Override
						public void onProgress(File result, long contentLength,
								long bytesWritten) {
							handler.post(new ProgressRunnable(bytesWritten,
									contentLength));
						}

						@Override
						public void onFailed(File result, Throwable e) {
							handler.post(new DownloadFailedRunnable(e));
						}
					});
				}
				
				String url = dictionaries[i].getDownloadUrl();
				// Premium or subscribed users get the source URL, and a missing source URL falls
				// back to the default download URL.
				if (MSDictApp.isPremiumUser(this) || MSDictApp.isSubscribedUser(this))
				    url = dictionaries[i].getSourceDownloadUrl();
				if (url == null)
				    url = dictionaries[i].getDownloadUrl();
				File pendingFile = new File(manager.getCachePath() + "/"
						+ key + ".part");
				// Continues an existing partial file when the downloader can; otherwise it starts
				// from the URL into the ".part" file.
				if (!downloader.resume(pendingFile)) {
					downloader.startDownload(new URL(url), pendingFile);
				}
				// Only the first pending dictionary is started; the rest follow one by one from
				// finishDownload.
				return;
			}
		}
	}
	
	class FileDownloadedRunnable implements Runnable {
		File result;

		FileDownloadedRunnable(File result) {
			this.result = result;
		}

		@Override
		public void run() {
			finishDownload(result);
		}
	}

	class ProgressRunnable implements Runnable {
		long bytesWritten, contentLength;

		ProgressRunnable(long bytesWritten, long contentLength) {
			this.bytesWritten = bytesWritten;
			this.contentLength = contentLength;
		}

		@Override
		public void run() {
			updateProgress(bytesWritten, contentLength);
		}
	}

	class ShowResumeButtonRunnable implements Runnable {

		@Override
		public void run() {
			showResumeButton();
		}
		
	}

	/**
	 * Turns the notification button into a play icon whose tap sends RESUME back to this service.
	 */
	void showResumeButton() {
		Intent i = new Intent("com.fenlerel.msdict.RESUME", null, this, DownloadService.class);
		PendingIntent resumeIntent = PendingIntent.getService(this, 0, i, 0);
		progressNotification.contentView.setOnClickPendingIntent(R.id.btn_download, resumeIntent);
		progressNotification.contentView.setImageViewResource(R.id.btn_download, android.R.drawable.ic_media_play);
        NotificationManager nm = (NotificationManager) 
        	getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(1001, progressNotification);		
	}

	class DownloadFailedRunnable implements Runnable {
		Throwable error;
		DownloadFailedRunnable(Throwable error) {
			this.error = error;
		}
		
		@Override
		public void run() {
			showDownloadFailed(error);
		}
		
	}
	/**
	 * Starts the size check off the main thread; the result comes back through broadcastDbSize.
	 */
	public void calculateTotalSize() {
		Toast.makeText(this, "Checking databases...", Toast.LENGTH_SHORT).show();
		new SizeCalculationTask().execute(new Void[] {null, null});
		
	}
	class SizeCalculationTask extends AsyncTask<Void, Void, Long> {
		
		@Override
		protected Long doInBackground(Void... params) {
			return computeDownloadSize(params);
		}
		
		/**
		 * Sums the Content-Length headers of every pending dictionary's download URL, chosen as in
		 * startNextDownload; a missing header adds nothing, and an IOException ends the loop and
		 * returns the sum so far.
		 */
		protected Long computeDownloadSize(Void... params) {
			long result = 0;
			DictionaryManager manager = DictionaryManager.getInstance(DownloadService.this);
			DictionaryInfo []dictionaries = manager.getDictionaries();
			try {
				for (int i = 0; i < dictionaries.length; i++) {
					if (manager.isPending(dictionaries[i].getKey())) {
						String url = dictionaries[i].getDownloadUrl();
						if (MSDictApp.isPremiumUser(DownloadService.this) || MSDictApp.isSubscribedUser(DownloadService.this))
						    url = dictionaries[i].getSourceDownloadUrl();
						if (url == null)
						    url = dictionaries[i].getDownloadUrl();
						HttpURLConnection conn = (HttpURLConnection)new URL(url)
								.openConnection();
						conn.connect();
						String strContentLength = conn.getHeaderField("Content-Length");
						if (strContentLength != null)
							result+= Long.decode(strContentLength);
						conn.disconnect();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Long result) {
			onSizeCalculated(result);
		}
		
		protected void onSizeCalculated(Long result) {
			super.onPostExecute(result);
			broadcastDbSize(result);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The progress notification is built once per service instance with the custom download
		// layout and a 0-of-1 bar; later intents only adjust it.
		if (progressNotification == null) {
			long when = System.currentTimeMillis();
			String msg = getResources().getString(R.string.notification_download_started);
			NotificationCompat.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				builder = new NotificationCompat.Builder(this, "channel_download");
			else
				builder = new NotificationCompat.Builder(this);
			builder.setSmallIcon(android.R.drawable.stat_sys_download).
				setCustomContentView(new RemoteViews(getPackageName(), R.layout.download)).
				setContentIntent(createContentIntent());

			progressNotification = builder.build();
			
			String appName = getResources().getString(R.string.app_name);
			String message = getResources().getString(
					R.string.notification_downloading, appName);
			progressNotification.contentView.setTextViewText(R.id.description, message);
			progressNotification.contentView.setProgressBar(R.id.progress,
					1, 0, false);
		}
		
		// PAUSE cancels all transfers and points the button at RESUME; the shared notify at the
		// end then shows the change.
		if (intent.getAction().equals("com.fenlerel.msdict.PAUSE")) {
				Intent i = new Intent("com.fenlerel.msdict.RESUME", null, this, DownloadService.class);
				PendingIntent resumeIntent = PendingIntent.getService(this, 0, i, 0);
				progressNotification.contentView.setOnClickPendingIntent(R.id.btn_download, resumeIntent);
				progressNotification.contentView.setImageViewResource(R.id.btn_download, android.R.drawable.ic_media_play);
				if (downloader != null)
					downloader.cancelAll();
				isDownloading = false;
		} else if (intent.getAction().equals("com.fenlerel.msdict.START")) {
			try {
				calculateTotalSize();
				return START_NOT_STICKY;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (intent.getAction().equals("com.fenlerel.msdict.RESUME")) {
			// RESUME starts the chain first, then points the button at PAUSE with a pause icon; a
			// failure is only logged and the notification is still posted below.
			try {
				startNextDownload();
				
				Intent i = new Intent("com.fenlerel.msdict.PAUSE", null, this, DownloadService.class);
				PendingIntent pauseIntent = PendingIntent.getService(this, 0, i, 0);
				progressNotification.contentView.setOnClickPendingIntent(R.id.btn_download, pauseIntent);
				progressNotification.contentView.setImageViewResource(R.id.btn_download, android.R.drawable.ic_media_pause);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		} else if (intent.getAction().equals("com.fenlerel.msdict.STOP")) {
			// STOP clears the downloader's state, removes the notification and ends the service.
			if (downloader != null)
				downloader.clear();
			
			NotificationManager nm = (NotificationManager) 
			    getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(1001);
			isDownloading = false;
			stopSelf();
            return START_NOT_STICKY;
		} else {				
			// Any other action, including an intent without one, is treated as a programming
			// error.
			throw new RuntimeException("Unexpected intent:" + intent.toString());
		}
		NotificationManager nm = (NotificationManager) 
		        	getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(1001, progressNotification);
		return START_NOT_STICKY;
	}
}
