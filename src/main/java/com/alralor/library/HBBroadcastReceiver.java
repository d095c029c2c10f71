/*
 * Reacts to package installs and removals, download notification clicks, and the app's own
 * download progress, error and completion broadcasts. Each branch updates HBApplication.database
 * and, where rows change, sends ROWS_UPDATED so open list fragments refresh. Errors and
 * completions also post a notification whose id comes from the download id, and a completion
 * stores the downloaded file's local path. A DownloadManagerWrapper is built for each broadcast
 * and gives download status and failure reasons.
 */
package com.alralor.library;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

public class HBBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Reads the DATA column of the first row behind a content URI. It returns null when the query
	 * gives no cursor or no rows, and the finally block closes the cursor on every path, the early
	 * return included.
	 */
	public static String getFilePathFromUri(Context context, Uri contentUri) {
		Cursor cursor = null;
		String res = null;
		try {
			final String[] projection = { MediaStore.Files.FileColumns.DATA };
			final ContentResolver contentResolver = context.getContentResolver();
			cursor = contentResolver.query(contentUri, projection, null, null,
					null);
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			res = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return res;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("AlraLor.HBBroadcastReceiver", "HBBroadcastReceiver is receiving "+ intent);
		
		DownloadManagerWrapper downloadManagerWrapper = new DownloadManagerWrapper(context);

		String action = intent.getAction();
		
		if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
			int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
			Log.d("AlraLor.HBBroadcastReceiver", "Intent received for UID " + uid + ": " + intent.toString());
			PackageManager pm = context.getPackageManager();
			String[] packages = pm.getPackagesForUid(uid);
			// getPackagesForUid returns null for an unknown UID, which has nothing to mark.
			if (packages == null) {
				return;
			}
			// One UID can be shared by several packages, so each is marked installed, with a
			// ROWS_UPDATED broadcast per package; names that no longer resolve are skipped.
			for (int i = 0; i < packages.length; ++i) {
				PackageInfo packageInfo;
				try {
					packageInfo = pm.getPackageInfo(packages[i], 0);
				} catch (PackageManager.NameNotFoundException e) {
					continue;
				}
				
				HBApplication.database.markInstalled(packageInfo.packageName);				
				
				Intent notifyIntent = new Intent("com.alralor.library.ROWS_UPDATED");
				context.sendBroadcast(notifyIntent);
			}
			
			
		} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
			// The scheme-specific part of a "package:" URI is the package name: "package:com.x"
			// gives "com.x".
			String packageName = intent.getData().getSchemeSpecificPart();
			HBApplication.database.markUninstalled(packageName);					
			context.sendBroadcast(new Intent("com.alralor.library.ROWS_UPDATED"));
		} else if (action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
			// The click can carry several download ids. The first one that belongs to this app
			// opens the list on the downloading filter, and the return stops there; ids with no
			// row are ignored.
			long[] ids = intent.getExtras().getLongArray(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
			if (ids == null) {
				return;
			}
			for (long id : ids) {
				DownloadRow downloadEntity = HBApplication.database.getDownloadById(id);
				if (downloadEntity != null) {
					// Send the download list a message to open, and ask for the downloading filter
					Intent showIntent = new Intent(context, DownloadListActivity.class);
					showIntent.putExtra("filter", "downloading");
					showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(showIntent);
					return;
				}
			}
		} else if (action.equals("com.alralor.library.DOWNLOAD_PROGRESS")) {
			// A missing extra defaults to id 0 and progress 0.
			final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			final float progress = intent.getFloatExtra("extra_download_progress", 0);
			HBApplication.database.updateProgress(downloadId, progress);

			Intent notifyIntent = new Intent("com.alralor.library.ROWS_UPDATED");
			context.sendBroadcast(notifyIntent);			
		} else if (action.equals("com.alralor.library.DOWNLOAD_ERROR")) {
			final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			DownloadRow downloadEntity = HBApplication.database.getDownloadById(downloadId);
			if (downloadEntity == null) {
				return;
			}
			
			downloadManagerWrapper.recordDownload(downloadEntity.productKey, downloadId);
            
            // Insufficient space gets its own message; any other reason falls back to the generic
            // download error.
            int reason = downloadManagerWrapper.getReason(downloadId);
            int resId = R.string.download_error;
            if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
            	resId = R.string.download_out_of_space;
            }
            String errorMessage = context.getString(resId);
            			
			Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();

			Notification notification = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_stat_h)
				.setLargeIcon(downloadEntity.getScaledCover())
				.setContentTitle(downloadEntity.title)
				.setContentText(errorMessage)
				.getNotification();

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The modulo brings the long id into int range: id 5 gives 5, and Integer.MAX_VALUE +
			// 3 gives 3. The completion branch uses the same id, so a later success replaces an
			// earlier error for the same download.
			notificationManager.notify((int)(downloadId % Integer.MAX_VALUE), notification);
 
			Intent notifyIntent = new Intent("com.alralor.library.ROWS_UPDATED");
			context.sendBroadcast(notifyIntent);            			
		} else if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			// Any status other than successful only logs, below.
			int status = downloadManagerWrapper.getStatus(downloadId);
			Log.d("AlraLor.HBBroadcastReceiver", "downloadReceiver.onReceive: status " + status + ", downloadId " + downloadId);
			if (DownloadManager.STATUS_SUCCESSFUL == status) {
				DownloadRow downloadEntity = HBApplication.database.getDownloadById(downloadId);
				if (downloadEntity == null) {
					return;
				}

				Log.d("AlraLor.HBBroadcastReceiver", "downloadReceiver.onReceive: success " + downloadId);
				try {
					// Opening the file only checks it exists; the stream is closed at once, and a
					// missing file is reported as FileNotFoundException.
					downloadManagerWrapper.manager.openDownloadedFile(downloadId).close();
					
					// Content URIs are resolved through the MediaStore DATA column, which may
					// yield null; file URIs give their path directly; any other scheme keeps the
					// value set just below.
					Uri downloadUri = downloadManagerWrapper.manager.getUriForDownloadedFile(downloadId);
					String downloadPathForUri = "";
					if ("content".equalsIgnoreCase(downloadUri.getScheme())) {
						downloadPathForUri = getFilePathFromUri(context, downloadUri);
					} else if ("file".equalsIgnoreCase(downloadUri.getScheme())) {
						downloadPathForUri = downloadUri.getPath();
					}

					HBApplication.database.setLocalUri(downloadId, downloadPathForUri);

					Intent notifyIntent = new Intent("com.alralor.library.ROWS_UPDATED");
					context.sendBroadcast(notifyIntent);					
					
					
				} catch (IOException e) {
					Log.e("AlraLor.HBBroadcastReceiver", "downloadReceiver.onReceive: whoopsies, file not found");
				} catch (IllegalArgumentException e) {
					Log.e("AlraLor.HBBroadcastReceiver", "downloadReceiver.onReceive: whoopsies, download id not found");
				}
	
				Intent showIntent = new Intent(context, DownloadListActivity.class);
				showIntent.putExtra("filter", "downloading");
				// Request code 0 and no flags, so completion notifications share one
				// PendingIntent, each opening the list on the downloading filter.
				PendingIntent piShowDownloads = PendingIntent.getActivity(context, 0, showIntent, 0);
				
				Notification notification = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_stat_h)
					.setLargeIcon(downloadEntity.getScaledCover())
					.setContentTitle(downloadEntity.title)
					.setContentText(context.getString(R.string.download_complete))
					.setContentIntent(piShowDownloads)
					.getNotification();
	
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify((int)(downloadId % Integer.MAX_VALUE), notification);
	
				// even if the open fails, remove from running downloads
				HBApplication.database.clearRunningDownload(downloadId);
				
	
			} else {
				Log.d("AlraLorActivity", "downloadReceiver.onReceive: failed " + downloadId);
			}
		}
	}
	
}
