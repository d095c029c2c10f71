/*
 * Wraps the system DownloadManager for the app's claimed products. startDownload gets the file
 * name from the product record, logs an analytics event, enqueues a hidden download into
 * HBApplication.downloadPath and stores the new id in the shared database. getStatus, getProgress
 * and getReason each look up a single id and close their cursor. recordDownload and
 * removeDownloads are the teardown side, which DownloadRow.cancelDownload uses to drop the running
 * id and the local path.
 */
package com.alralor.library;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class DownloadManagerWrapper
{
    public DownloadManager manager;

    DownloadManagerWrapper(Context c)
    {
    	manager = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
    }
    
	public int getReason(long downloadId)
    {
    	DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = manager.query(query);
        // A missing row returns 1000, the same value as DownloadManager.ERROR_UNKNOWN.
        int reason = 1000;
        if (cursor.moveToFirst()) {
        	reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
        }
        cursor.close();
        return reason;
    }

	public int removeDownloads(long... ids) {
    	// remove returns how many downloads it removed; an UnsupportedOperationException is
    	// reported as 0 removed.
    	try {
    		return manager.remove(ids);
    	} catch (UnsupportedOperationException e) {
    		return 0;
    	}
    }
    
	public long startDownload(final String link, 
                               final String product, final String fullTitle, int whichDownload) {
        try {
            final DownloadProduct download = HBApplication.database.getClaimedEntry(product);
            
	        Log.d("HBDownloadManager", "downloading "  + link);
	        // An empty link throws here and the catch below turns it into -1, before anything is
	        // tracked or enqueued.
	        if (link.equals(""))
	            throw new IllegalArgumentException();
            Uri linkUri = Uri.parse(link);
	        String downloadFileName = download.getFileName(whichDownload);
	        Log.d("HBDownloadManager", "downloading "  + downloadFileName);
	        com.google.android.gms.analytics.Tracker tracker = HBApplication.getInstance().getTracker(HBApplication.TrackerId.APP_TRACKER);
	        com.google.android.gms.analytics.HitBuilders.EventBuilder event = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
	        event.setCategory("Download");
	        event.setAction("start download");
	        event.setLabel(downloadFileName);
	        tracker.send(event.build());
	        // The destination is the download path plus the last segment of the product's web URL,
	        // so a URL ending in /game.apk saves as <downloadPath>/game.apk.
	        Uri tempFile = Uri.parse("file://" + HBApplication.downloadPath +
	                        "/" + downloadFileName);
	        DownloadManager.Request request = new DownloadManager.Request(linkUri)
	                .setTitle(fullTitle)
	                .setDescription("Downloading")
	                .setVisibleInDownloadsUi(false)
	                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
	                .setDestinationUri(tempFile);
	        if (download.isAndroid()) {
	            request.setMimeType("application/vnd.android.package-archive");
	        }
	        long downloadId = manager.enqueue(request);
    	    // Storing the id marks the product as downloading in the database before listeners are
    	    // told to redraw rows.
    	    HBApplication.database.setRunningDownloadId(product, downloadId);
	        Log.d("HBDownloadManager", "startDownload: Uri: " + linkUri + ", success, downloadId: " + String.valueOf(downloadId));
            HBApplication.database.notifyRowsUpdated();
	        return downloadId;
        } catch (IllegalArgumentException e) {
            return -1;

        }
    }
    
    /**
     * Resets progress to 0, clears the running id and sets the local URI back to workingDirPath,
     * the value DownloadRow reads as no local file. Synchronized so that concurrent calls cannot
     * interleave these writes.
     */
    public synchronized void recordDownload(final String product, final long downloadId) {
    	HBApplication.database.updateProgress(downloadId, 0);
    	HBApplication.database.clearRunningDownload(downloadId);
        HBApplication.database.setLocalUri(product, ClaimedEntitiesDatabase.workingDirPath);
        HBApplication.database.notifyRowsUpdated();
    }
    
	/**
	 * Returns downloaded bytes over total bytes as a fraction, so 5,000,000 of 20,000,000 gives
	 * 0.25. An id with no row returns -1.
	 */
	public float getProgress(long downloadId)
    {
    	float progress = -1;
    	DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = manager.query(query);
        if (cursor.moveToFirst()) {
	        double bytesDownloaded = cursor.getDouble(cursor.getColumnIndex(
	                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
	        double bytesTotal = cursor.getDouble(cursor.getColumnIndex(
	                DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
	        // An unknown (-1) or zero total leaves the -1 sentinel.
	        if (bytesTotal > 0)
	        	progress = (float)(bytesDownloaded / bytesTotal);
        }
        cursor.close();
        return progress;
    }
    
	public int getStatus(long downloadId)
    {
    	DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = manager.query(query);
        // A missing row reads as STATUS_FAILED, which makes DownloadRow's polling timer broadcast
        // an error and stop.
        int status = DownloadManager.STATUS_FAILED;
        if (cursor.moveToFirst()) {
        	status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        }
        cursor.close();
        return status;
    	
    }
    
}
