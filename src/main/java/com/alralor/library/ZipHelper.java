/*
 * Unpacks a downloaded music zip into a folder under the music path, has the media scanner index
 * every file in it, records the install path and opens a music app. extractInBackground starts
 * ExtractTask. Its onPreExecute shows a progress dialog that the user cannot dismiss.
 * doInBackground unzips, scans and stores off the UI thread, onProgressUpdate changes the dialog
 * title, and onPostExecute or onCancelled closes the dialog. scanMusicFiles blocks its thread
 * until each scan callback has arrived. The task reads the music path through
 * SessionCookies.prefs, so a SessionCookies must have been constructed first.
 */
package com.alralor.library;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class ZipHelper {
    private static String logTag = "Zip Helper";

    // returns folder containing extracted zip contents
    // zipFile = path to zip file to extract from
    // folderPath = path to extract to
    public static File unzip (String zipFile, String folderPath) {
        try {
            ZipFile zip = new ZipFile(zipFile);
            Log.d(logTag, "destination: " + folderPath);
            zip.extractAll(folderPath);
            return new File(folderPath);

        } catch (ZipException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void openMusicApp(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_APP_MUSIC);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent); // as started from a non-Activity
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void scanMusicFiles(Context context, File folder) {
        // list() returns null when folder is not a directory or cannot be read, and the method
        // then returns without scanning.
        String[] filenames = folder.list();
        final List<MediaScannerConnection.OnScanCompletedListener> listeners = Collections.synchronizedList(
            new ArrayList<MediaScannerConnection.OnScanCompletedListener>());
        if (filenames == null) {
        return;
        }
        for(String file : filenames) {
        Log.d(logTag, file);
        File node = new File(folder.getAbsolutePath() + "/" + file);
        if (node.isDirectory()) {
            // The recursive call scans and waits for the subfolder before this loop goes on, so
            // folders are handled one after another.
            scanMusicFiles(context, node);
        } else {
            MediaScannerConnection.OnScanCompletedListener listener =
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.d(logTag, "scanned " + path);
                        // The callback runs on another thread while the loop below reads the list,
                        // so the list is synchronized.
                        listeners.remove(this);
                    }
                };
            // Added before scanFile starts, so a callback that arrives quickly still finds its own
            // listener to remove.
            listeners.add(listener);
            MediaScannerConnection.scanFile(context,
                    new String[] {node.getPath()},
                    new String[] { "audio/*" },
                    listener);
        }
        }

        // Polls every 200 ms until each callback has removed its listener; an interrupt stops the
        // wait early.
        while(listeners.size() > 0) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) { break; }
        }
    }

    public static void extractInBackground(Context context, String itemName, String uri) {
        new ExtractTask(context, itemName, uri).execute();
    }

    static class ExtractTask extends AsyncTask<Void, String, Void> {

        private ProgressDialog progressDialog;
        private Context context;
        private String itemName;
        private String url;

        public ExtractTask(Context c, String itemName, String url) {
            this.context = c;
            this.itemName = itemName;
            this.url = url;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Only the url's path is used, taken as a local file path to the downloaded zip.
            Uri parts = Uri.parse(url);
            File file = new File(parts.getPath());
            String filename = file.getName();
            Log.d(ZipHelper.logTag, "downloaded file... " + file.getAbsolutePath());
            File musicPath = new File(SessionCookies.prefs.getMusicPath());
            // The output folder is the zip's name without its last extension, e.g. ".../album.zip"
            // extracts to the music path plus "/album"; the name must contain a dot for this
            // substring.
            File contentFolderOutPath = new File(musicPath + "/" + filename.substring(0, filename.lastIndexOf(".")));
            File contentPath = unzip(file.getAbsolutePath(), contentFolderOutPath.getAbsolutePath());
            // A failed extraction ends the task: onCancelled closes the dialog, nothing is stored
            // and no player opens.
            if (contentPath == null) {
                cancel(false);
                return null;
            }
            // Published from the background thread; onProgressUpdate applies the new title on the
            // UI thread.
            publishProgress(new String[] {
                        context.getString(R.string.adding_to_your_music_library)});
            scanMusicFiles(context, contentFolderOutPath);

            // Stores the extracted folder under itemName; reached only after every scan has
            // completed.
            HBApplication.database.setLocalInstallPath(itemName, contentPath);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.cancel();
            ZipHelper.openMusicApp(context);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            String title = values[0];
            progressDialog.setTitle(title);
        }

        @Override
        protected void onCancelled() {
            progressDialog.cancel();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            // With back-button dismissal off, only onPostExecute or onCancelled can close the
            // dialog.
            progressDialog.setCancelable(false);
            progressDialog.setTitle(R.string.extracting_files);
            progressDialog.show();

        }

    }
}
