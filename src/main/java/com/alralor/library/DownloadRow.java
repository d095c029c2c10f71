/*
 * Models one product row in the download list and drives its single action button. bind attaches
 * click and long-click listeners. The row's state fields (downloadId, filePath, installPath,
 * hasUpdate, platform) decide both what updateButtons draws and what a press does: cancel a
 * running download, offer the file list, launch the app, open the file, or uninstall or delete on
 * a long press. startDownload either opens an external link or runs DownloadStartTask, which
 * fetches the URL, enqueues it and broadcasts status once a second. bind must run before anything
 * that reads rootView or activity.
 */
package com.alralor.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.alralor.library.ui.PackageUtils;

class DownloadRow {
	/**
	 * Must be set by whoever creates the row before startDownload or cancelDownload runs; no code
	 * in this class assigns it.
	 */
	DownloadManagerWrapper downloadManager;
	public String title;
	public String subtitle;
	public String sku;
    /**
     * Both paths equal ClaimedEntitiesDatabase.workingDirPath when nothing is installed or
     * downloaded; isAppInstalled and hasLocalFile treat any other value as present.
     */
    public String installPath = "";
    public String filePath = "";
    /**
     * Fraction from 0 to 1, which updateButtonState shows as a percentage.
     */
    public float progress = 0;
	public byte[] imageBytes;
	public JSONArray downloadStruct;
	/**
	 * Indexed in step with downloadStruct: hasLocalFile reads filePaths[i] for each entry i, so it
	 * needs at least that many elements.
	 */
	public String[] filePaths;
	public String platform;
	public String productKey;
	public String packageName;
	public boolean hasUpdate = false;
	public String bundleKey;
	/**
	 * isDownloading counts -1 and every manager id as running; only values below -1, such as -2,
	 * read as idle.
	 */
	public long downloadId = -1;
	public boolean requiresWifi = false;
	/**
	 * Each flag makes the disk or package lookup happen at most once per row object; after that,
	 * only the cached path field is trusted.
	 */
	private boolean fileCheckStarted = false;
	private boolean packageCheckStarted = false;
	private View rootView;
	private Activity activity;
	
	/**
	 * Builds a dialog that lists each downloadStruct entry by name and adds human_size in brackets
	 * only when the entry has no external link, for example Android (120 MB).
	 */
	private void showFileList(final Activity a) {
    	AlertDialog.Builder al = new AlertDialog.Builder(a);
    	al.setTitle(title);
    	List<String> items = new ArrayList<String>();
    	for (int i=0;i<downloadStruct.length();++i) {
    		try {
				JSONObject download = downloadStruct.getJSONObject(i);
				String name = download.getString("name");
				String size = download.optString("human_size");
				String externalLink = download.optString("external_link");
				if (!size.equals("") && externalLink.equals("")) {
					name += " (" + size + ")";
				}
				items.add(name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	String[] itemStrings = new String[items.size()];
    	items.toArray(itemStrings);
    	al.setNegativeButton("Cancel",
    		new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    			}
    	});
		al.setItems(itemStrings, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int which) {
					ConnectivityManager connectivityManager = (ConnectivityManager) rootView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
					AlertDialog.Builder builder;
					
					// With no active network only an explanatory dialog appears. A non-mobile
					// network starts the download at once, while mobile data asks for confirmation
					// first.
					if (connectivityManager.getActiveNetworkInfo() == null) {
						builder = new AlertDialog.Builder(a);
						builder.setTitle("No network connection is available");
						builder.setMessage("Please connect to a network and try again");
						builder.setPositiveButton("Ok", 
                    		new DialogInterface.OnClickListener() {
                    			public void onClick(DialogInterface dialog, int which) {
                    				
                    			}
                    	});

					} else {
						if (connectivityManager.getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_MOBILE) {
							startDownload(which);
							// Returning here skips builder.show() below, because this branch built
							// no dialog.
							return;
						} else {
			            	builder = new AlertDialog.Builder(a);
			            	builder.setMessage(a.getString(R.string.confirm_mobile_download));
			            	builder.setPositiveButton(R.string.mobile_download_affirmative,
			            		new DialogInterface.OnClickListener() {
			            			public void onClick(DialogInterface dialog, int whichButton) {
										// which is the tapped list index captured from the outer
										// listener, not this button's id.
										startDownload(which);
			            			}
			            	});
			            	builder.setNegativeButton(R.string.mobile_download_negative, 
			            			new DialogInterface.OnClickListener() {
			            		public void onClick(DialogInterface dialog, int which) {
			            			
			            		}
			            	});
						}
					}
	            	
					// Shows whichever dialog the branch above built: the no-network notice or the
					// mobile confirmation.
					builder.show();
				}
		});
    	
    	al.show();
    }
	
    /**
     * Only the positive button cancels; the negative button has a null listener, so it just
     * dismisses and the download continues.
     */
    private void showCancelDialog(final Context c) {
    	new AlertDialog.Builder(c)
            .setIcon(R.drawable.ic_action_av_download)
            .setTitle(c.getString(R.string.cancel_download) + ": " + title)
            .setMessage(R.string.really_cancel_download)
            .setPositiveButton(R.string.cancel_download_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                   cancelDownload();
                }

            })
            .setNegativeButton(R.string.continue_download_button, null).show();

    }
    
    /**
     * Hands the path as a file: URI to whatever handles the package-archive type.
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context.
     */
    private void openApk(final Context c, String path) {
        Uri packageUri = Uri.parse("file:" + path);
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(packageUri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(intent);
    }
    
    /**
     * Draws the downloading state (red cancel button, percent text, progress bar) or, when there
     * is no local file, the download button. When neither applies, the views are left unchanged.
     */
    private void updateButtonState(View rootView) {
		ImageButton btn = (ImageButton)rootView.findViewById(R.id.actionButton);
		ProgressBar bar = (ProgressBar)rootView.findViewById(R.id.downloadInfoProgress);
		View infoHolder = rootView.findViewById(R.id.downloadInfoProgressHolder);
		TextView pt = ((TextView)rootView.findViewById(R.id.progressText));
		if (isDownloading()) {
			infoHolder.setVisibility(View.VISIBLE);
			bar.setVisibility(View.VISIBLE);
			pt.setVisibility(View.VISIBLE);
			btn.setImageDrawable(getDrawable(R.drawable.ic_action_cancel));
			btn.setBackgroundResource(R.drawable.button_red);
			pt.setText(new DecimalFormat("0%").format(progress));
			// Below 1% the bar stays indeterminate, so 0.004 shows a spinner, while 0.37 on a bar
			// with max 100 sets progress 37.
			if (progress < .01)
				bar.setIndeterminate(true);
			else {
				bar.setProgress((int)(progress * bar.getMax()));
				bar.setIndeterminate(false);
			}
		} else if (!hasLocalFile()) {
			bar.setProgress(0);
			btn.setImageDrawable(getDrawable(R.drawable.ic_action_download));
			// Gray marks downloads that need Wi-Fi on phones; tablets get blue either way.
			if (requiresWifi && !HBApplication.isTablet()) {
				btn.setBackgroundResource(R.drawable.button_gray);
			} else {
				btn.setBackgroundResource(R.drawable.button_blue);
			}
		}
    }

    private void showCancelledToast(String title) {
    	 String msg =rootView.getContext().getString(R.string.download_cancelled);
    	 // %1 in the string resource is replaced literally with the title.
    	 msg = msg.replace("%1", title);
    	 Toast toast = Toast.makeText(rootView.getContext(), msg, Toast.LENGTH_SHORT);
    	 toast.show();
    }
    
    private Drawable getDrawable(int which) {
    	return rootView.getContext().getResources().getDrawable(which);
    }
    
    private void openDownloadedFile(final Context c, String path) {
        Uri target = Uri.parse("file:" + path);

        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        String targetStr = target.toString();
        // The extension is everything after the last dot of the whole URI, so /books/a.epub gives
        // epub; with no dot it is empty.
        String ext = (targetStr.contains(".")) ? targetStr.substring(targetStr.lastIndexOf(".") + 1) : "";
        String type = "";
        // Only epub and mobi get a subtype; any other extension sends application/ with an empty
        // subtype.
        if (ext.equals("epub"))
        	type = "epub+zip";
        else if (ext.equals("mobi"))
        	type = "x-mobipocket-ebook";
        Log.d("DownloadListRow","opening downloaded file: application/" + type);
        intent.setDataAndType(target, "application/" + type);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
        	c.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        	// let them figure it out
        	intent.setDataAndType(target, "application/*");
        	try {
        		c.startActivity(intent);
        	} catch (ActivityNotFoundException e2) {
        		e2.printStackTrace();
        	}
        }
    }
	
	private class ButtonLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View view) {
			final Context c = view.getContext();
			
			// An installed Android app goes to the system uninstall screen, and otherwise a
			// downloaded file can be deleted after confirmation. With neither, returning false
			// leaves the long press unhandled.
			if (isAndroid() && isAppInstalled()) {
				Uri pkgNameUri = Uri.parse("package:" + packageName);
				Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, pkgNameUri);
				uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				c.startActivity(uninstallIntent);
				return true;
			} else if (hasLocalFile()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage("Delete this downloaded file?")
					.setPositiveButton(activity.getString(R.string.remove_download_affirmative),
						new DialogInterface.OnClickListener() {
	            			public void onClick(DialogInterface dialog, int whichButton) {
	            				// Resets both stored paths to workingDirPath and deletes each file
	            				// in turn, then notifies listeners so the rows reload.
	            				ClaimedEntitiesDatabase database = new ClaimedEntitiesDatabase(activity);
				                database.setLocalInstallPath(productKey, 
				                		new File(ClaimedEntitiesDatabase.workingDirPath));
				                try {
				                	// File.delete reports failure by returning false, which is
				                	// ignored; the catch covers only thrown errors such as
				                	// SecurityException.
				                	new File(installPath).delete();
				                } catch (Exception e) {
				                	e.printStackTrace();
				                }
				                database.setLocalUri(productKey, ClaimedEntitiesDatabase.workingDirPath);
				                try {
				                	new File(filePath).delete();
				                } catch (Exception e) {
				                	e.printStackTrace();
				                }
				                database.notifyRowsUpdated();
	            			}
	            	})
					.setNegativeButton(activity.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int which) {
        						
        					}
					});

				builder.create();

				builder.show();
				return true;
			}
			
			return false;
		}	
	}
	
	private class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Checks run in priority order: cancel a running download, offer the file list for an
			// update, launch an installed app, open an existing file by platform, and otherwise
			// show the file list for a fresh download.
			if (isDownloading())
				showCancelDialog(DownloadRow.this.activity);
			else if (hasUpdate)
				showFileList(DownloadRow.this.activity);
			else if (isAppInstalled() && !isDownloading()) {
				DownloadRow.this.openOrLaunch();
			} else if (hasLocalFile()) {
				if (isAndroid()) {
                    DownloadRow.this.openApk(DownloadRow.this.activity, filePath);
				} else if (isAudio()) {
					// Audio archives go to ZipHelper.extractInBackground. Zipped ebooks are
					// unzipped into the preferences' ebook path, and other ebooks open in a
					// viewer.
					ZipHelper.extractInBackground(activity, productKey, filePath);
				} else if (isEbook()) {
					if (DownloadRow.this.filePath.endsWith(".zip")) {
						ZipHelper.unzip(filePath, HBApplication.preferences.getEbookPath());
					} else {
						openDownloadedFile(DownloadRow.this.activity, filePath);
					}
				}
			} else if (!isDownloading()) {
				DownloadRow.this.showFileList(DownloadRow.this.activity);
			}
		}
	}
	
	/**
	 * Fetches the order's download URL in the background, enqueues it, then starts a one-second
	 * polling timer that broadcasts DOWNLOAD_PROGRESS and DOWNLOAD_ERROR intents for the new id.
	 * The constructor runs on the calling thread, so the started toast appears before the fetch
	 * succeeds.
	 */
	class DownloadStartTask extends AsyncTask<Void, Integer, Long> {
	
		private final Context context;
		private final int index;
	
		public DownloadStartTask(int index)
		{
			// The context comes from rootView, so bind must already have run.
			this.context = DownloadRow.this.rootView.getContext();
			this.index = index;
			String startedTxt = this.context.getString(R.string.download_started);
			startedTxt = startedTxt.replace("%1", DownloadRow.this.title);
			Toast toast = Toast.makeText(this.context, startedTxt, Toast.LENGTH_SHORT);
			toast.show();
		}
	
		@Override
		protected Long doInBackground(Void... params)
		{
			HumbleApi api = new HumbleApi(this.context);
			final long downloadId;
			
			try
			{
				// The URL is looked up from the order each time rather than taken from
				// downloadStruct. A non-null subtitle is appended to the title given to the
				// request.
				String downloadLink = api.getOrder(DownloadRow.this.bundleKey).findDownloadUrl(DownloadRow.this.productKey, this.index);
				String what = DownloadRow.this.title;
				if (DownloadRow.this.subtitle != null)
					what += " " + DownloadRow.this.subtitle;
				downloadId = DownloadRow.this.downloadManager.startDownload(downloadLink, DownloadRow.this.productKey, what, this.index);
				if (downloadId > -2)
				{
					(new ClaimedEntitiesDatabase(this.context)).setRunningDownloadId(DownloadRow.this.productKey, downloadId);
				}
			}
			catch (HumbleApi.ApiException e)
			{
				// Both API failures return -1, which onPostExecute reports as an unexpected link;
				// a logged-out session also clears the account preferences first.
				return (long) -1;
			}
			catch (HumbleApi.LoggedOutException e)
			{
				HBApplication.accountPrefs.logout();
				return (long) -1;
			}
			
			// The timer runs on its own thread, once immediately and then every 1000 ms, until the
			// status is SUCCESSFUL or FAILED. A -1 id has no row, reads as FAILED and stops after
			// a single error broadcast.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				
				public void run() {
					int status = downloadManager.getStatus(downloadId);
					// Any status outside these four, FAILED included, sends the error broadcast on
					// each tick where it is seen.
					if (status != DownloadManager.STATUS_RUNNING
							&& status != DownloadManager.STATUS_PENDING
							&& status != DownloadManager.STATUS_PAUSED
							&& status != DownloadManager.STATUS_SUCCESSFUL) {
						Intent intent = new Intent("com.alralor.library.DOWNLOAD_ERROR");
						intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId);
						context.sendBroadcast(intent);
					}
					if (status == DownloadManager.STATUS_SUCCESSFUL
							|| status == DownloadManager.STATUS_FAILED) {
						timer.cancel();
					}
					// Progress is still read on the final tick, so a finished download broadcasts
					// its last value, such as 1.0; -1 and 0 are never broadcast.
					float progress = downloadManager.getProgress(downloadId);
					if (progress > 0) {
						Intent intent = new Intent("com.alralor.library.DOWNLOAD_PROGRESS");
						intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId);
						intent.putExtra("extra_download_progress", progress);
						Log.d("DownloadListRow","broadcasting: " + String.valueOf(downloadId) + " -> " + String.valueOf(progress));
						context.sendBroadcast(intent);
					}
				}
			}, 0, 1000);
			
			return downloadId;
		}
	
		@Override
		protected void onPostExecute(Long downloadId)
		{
			// Only -1 gets a toast; -2 passes silently and any other value is a running id.
			if (downloadId == -1)
			{
				Log.d("DownloadListRow", "startDownload: failed");
				Toast.makeText(this.context, "Unexpected download link", Toast.LENGTH_SHORT).show();
			}
			else if (downloadId == -2)
			{
			}
		}
	}
	
	/**
	 * Resets the progress views to an indeterminate 0%. Then it either opens the entry's
	 * external_link with ACTION_VIEW and stops, or records -1 as the running id and launches
	 * DownloadStartTask for that index.
	 */
	void startDownload(int index)
	{
	
		ProgressBar bar = (ProgressBar) rootView.findViewById(R.id.downloadInfoProgress);
		TextView pt = ((TextView) rootView.findViewById(R.id.progressText));
		bar.setIndeterminate(true);
		pt.setText("0%");
		final Context context = rootView.getContext();
		LinearLayout progressHolder = (LinearLayout) rootView.findViewById(R.id.downloadInfoProgressHolder);
	
		String externalLink = null;
		// getString throws when external_link is missing, which leaves null and takes the normal
		// download path.
		try { externalLink = this.downloadStruct.getJSONObject(index).getString("external_link"); } catch (JSONException e) { }
		if (externalLink != null)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(externalLink));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return;
		}
	
		// Stores -1 in the database as the running id until the task supplies the real one.
		new ClaimedEntitiesDatabase(context).setRunningDownloadId(productKey, -1);
		new DownloadStartTask(index).execute();
		progressHolder.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Must come before any other call that touches views or dialogs, since those read rootView and
	 * activity; a later bind replaces both.
	 */
	public void bind(Activity a, View rootView) {
        this.activity = a;
        this.rootView = rootView;
        ImageButton button = (ImageButton)rootView.findViewById(R.id.actionButton);
        button.setOnLongClickListener(new ButtonLongClickListener());
        button.setOnClickListener(new ButtonClickListener());
	}
    
    /**
     * Android products launch by their download_identifier package, and if the package manager
     * finds no launch intent the product is marked uninstalled instead. Every other platform opens
     * a music app.
     */
    private void openOrLaunch() {
    	Context c = rootView.getContext();
    	ClaimedEntitiesDatabase database = new ClaimedEntitiesDatabase(c);
        if (isAndroid()) {
            String identifier = database.getClaimedEntry(productKey).getDownloadIdentifier();
            Intent intent = c.getPackageManager().getLaunchIntentForPackage(identifier);
            if (intent == null) {
                database.markUninstalled(identifier);
            } else {
                c.startActivity(intent);
            }
        } else {
            ZipHelper.openMusicApp(c);
        }
    }
    
    /**
     * Dispatches by platform; an unrecognised platform leaves the button as it is.
     */
    public void updateButtons() {

		if (isAndroid()) {
			updateAndroidButtons();
		} else if (isAudio()) {
			updateAudioButtons();
		} else if (isEbook()) {
			updateEbookButtons();
		}
	}
    
    void updateAndroidButtons() {
		View infoHolder = rootView.findViewById(R.id.downloadInfoProgressHolder);
		ImageButton btn = (ImageButton)rootView.findViewById(R.id.actionButton);
		// Android priority: a running download first, then an available update in orange, then an
		// installed app or local file in green with the gamepad icon, and otherwise the shared
		// download state.
		if (isDownloading()) {
			updateButtonState(rootView);
		} else if (hasUpdate) {
			infoHolder.setVisibility(View.GONE);
			btn.setImageDrawable(getDrawable(R.drawable.ic_action_download));
			btn.setBackgroundResource(R.drawable.button_orange);
		} else if (isAppInstalled() || hasLocalFile()) {
			infoHolder.setVisibility(View.GONE);
			btn.setImageDrawable(getDrawable(R.drawable.ic_action_gamepad));
			btn.setBackgroundResource(R.drawable.button_green);
		} else {	
			updateButtonState(rootView);
		}
    }
    
    void updateAudioButtons() {
    	View infoHolder = rootView.findViewById(R.id.downloadInfoProgressHolder);
		ImageButton btn = (ImageButton)rootView.findViewById(R.id.actionButton);
		// Installed or already downloaded audio shows the green headphones button with progress
		// hidden; every other case uses the shared download state.
		if (isAppInstalled() || hasLocalFile()) {
			infoHolder.setVisibility(View.GONE);
			btn.setImageDrawable(getDrawable(R.drawable.ic_action_hardware_headphones_white));
			btn.setBackgroundResource(R.drawable.button_green);
		} else {
			updateButtonState(rootView);
		}
    }
    
    void updateEbookButtons() {
    	View infoHolder = rootView.findViewById(R.id.downloadInfoProgressHolder);
		ImageButton btn = (ImageButton)rootView.findViewById(R.id.actionButton);
		// Ebooks follow the audio rule but use the list icon.
		if (isAppInstalled() || hasLocalFile()) {
			infoHolder.setVisibility(View.GONE);
			btn.setImageDrawable(getDrawable(R.drawable.ic_action_view_as_list));
			btn.setBackgroundResource(R.drawable.button_green);
		} else {
			updateButtonState(rootView);
		}
    }

    void cancelDownload() {
        // -2 means no download has been enqueued yet
        if (downloadId != -2)
        	downloadManager.removeDownloads(downloadId);
        // Clears the running id and resets progress and the local URI even when nothing was
        // enqueued.
        downloadManager.recordDownload(productKey, downloadId);
        updateButtons();
        showCancelledToast(title);
    }
    
    /**
     * Scales the cover to a fixed 128 px height and keeps the aspect ratio: a 300x600 image gives
     * a ratio of 128/600 and a width of 300*128/600 = 64. Empty or undecodable bytes give null.
     */
    public Bitmap getScaledCover() {
		Bitmap coverImage = null;
		if (imageBytes != null && imageBytes.length > 0) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes , 0, imageBytes.length, opts);
			if (decodedImage == null)
				return null;
			int shelfHeight = 128;
			double  ratio = (double)shelfHeight / decodedImage.getHeight();
			double targetHeight = decodedImage.getWidth() * ratio;
			coverImage = Bitmap.createScaledBitmap(decodedImage, (int)Math.round(targetHeight), shelfHeight, false);
		}
		return coverImage;
	}
    
	boolean isAndroid()
	{
		// platform must be non-null here and in isAudio and isEbook, because equals is called on
		// it.
		return platform.equals("android");
	}
	
	boolean isAudio()
	{
		return platform.equals("audio");
		
	}
	
    /**
     * A running download always reads as no file. Otherwise any filePath other than workingDirPath
     * counts as present without touching the disk. Only the first call with the default path scans
     * filePaths, and a hit is cached in both the field and the database.
     */
    boolean hasLocalFile() {
        if (isDownloading()) return false;
        if (!filePath.equals(ClaimedEntitiesDatabase.workingDirPath)) {
            return true;
        } else {
            // Perform an existance check if we haven't already.
            if (fileCheckStarted) {
                return false;
            } else {
                fileCheckStarted = true;
                for (int i=0;i<downloadStruct.length();++i) {
                    File localFile = new File(filePaths[i]);
                    if (localFile.exists()) {
                        filePath = filePaths[i];
                        // update filePath for faster checks later
                        HBApplication.database.setLocalUri(productKey, filePaths[i]);
                        return true;
                    }
                }
                return false;
            }
        }
    }
    
    boolean isDownloading() {
        // -2 and lower mean idle; -1 and any real manager id count as downloading.
        return downloadId >= -1;
    }
    
	boolean isEbook() {
		return platform.equals("ebook");
	}

    /**
     * Mirrors hasLocalFile for installs: any installPath other than workingDirPath counts as
     * installed. Otherwise the package is checked once per row, and a positive result is stored in
     * the database.
     */
    boolean isAppInstalled() {
        if (!installPath.equals(ClaimedEntitiesDatabase.workingDirPath)) {
            return true;
        } else {
            if (packageCheckStarted) {
                return false;
            } else {
                packageCheckStarted = true;
                boolean isInstalled = PackageUtils.isPackageInstalled(packageName);
                if (isInstalled) {
                    HBApplication.database.markInstalled(packageName);
                    // keep the row in step with the database, as hasLocalFile does with filePath
                    installPath = packageName;
                }
                return isInstalled;
            }
        }

    }
}
