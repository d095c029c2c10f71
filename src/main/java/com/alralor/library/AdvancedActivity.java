/*
 * Offers two destructive maintenance actions, each called as a View handler. resetDb rebuilds the
 * local claimed-entities database. deleteDownloaded removes the local files of active downloads.
 * Each action first asks for confirmation in an AlertDialog, and Cancel does nothing. After
 * changing data, each sends the com.alralor.library.ROWS_UPDATED broadcast so that other screens
 * can reload their rows.
 */
package com.alralor.library;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import java.io.File;

public class AdvancedActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_advanced);
		ActionBar actionBar = this.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
    	// ActionBarのHomeを有効化させているので、戻るボタンはR.id.homeで取得可能
    	case android.R.id.home: 
    		// 親ステートが定義されたマニフェストの情報に基づいてUpナビゲーションを行う
    		NavUtils.navigateUpFromSameTask(this);
        	return true;
    	default:
    		return super.onOptionsItemSelected(item);
		}
	}

	
	/**
	 * It is public and takes a View so that a layout onClick attribute can call it; the view only
	 * supplies the Context for the dialog and the database helper.
	 */
	public void resetDb(View view)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		builder.setTitle("Reset local database.");
		builder.setMessage("Are you sure?");
		builder.setPositiveButton("Yes, reset it",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int id) {
						ClaimedEntitiesDatabase db = new ClaimedEntitiesDatabase(view.getContext());
						db.recreateDatabase();
						AdvancedActivity.this.sendBroadcast(new Intent("com.alralor.library.ROWS_UPDATED"));
					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int id) {
					}
				});
		builder.show();
	}

	public void deleteDownloaded(View view)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		builder.setTitle("Delete downloaded files.");
		builder.setMessage("Are you sure?");
		builder.setPositiveButton("Yes, delete them",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int id) {
						// Walks every active download row in the shared application database; rows
						// that report no local file are skipped and left unchanged.
						Cursor cursor = HBApplication.database.queryActiveDownloads();
						while (cursor.moveToNext())
						{
							DownloadRow row = HBApplication.database.cursorToDownload(cursor);
							if (row.hasLocalFile())
							{
								try {
									Log.d("AlraLor AdvancedActivity", "DELETING "+row.filePath);
									File fileToDelete = new File(row.filePath);
									fileToDelete.delete();
								} catch (Exception e) {
									e.printStackTrace();
								}
								// The stored location is reset to workingDirPath after the delete
								// attempt, whether or not the delete succeeded, so the row no
								// longer points at the old file.
								HBApplication.database.setLocalUri(row.productKey, ClaimedEntitiesDatabase.workingDirPath);
								AdvancedActivity.this.sendBroadcast(new Intent("com.alralor.library.ROWS_UPDATED"));
								AdvancedActivity.this.finish();
							}
						}
						// The cursor is closed once the loop ends, however many rows matched.
						cursor.close();
					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int id) {
					}
				});
		builder.show();
	}
}
