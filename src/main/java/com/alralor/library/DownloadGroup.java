/*
 * Holds one labelled group of download rows. The constructor runs the filter's query against the
 * shared database and caches the cursor and its row count, and refreshCursor closes that cursor
 * before replacing both.
 */
package com.alralor.library;

import android.database.Cursor;
import android.graphics.drawable.Drawable;

class  DownloadGroup {
	final String label;
	final String filterName;
	final Drawable icon;
	int rowCount = 0;
	Cursor cursor;
	
	public DownloadGroup(String label, String filterName, Drawable icon) {
		this.label = label;
		this.filterName = filterName;
		this.icon = icon;
		cursor = DownloadFilter.queryForFilter(HBApplication.database, this.filterName);
		// If getCount throws, the stack trace is printed and rowCount stays 0; refreshCursor has
		// no such catch.
		try {
			rowCount = cursor.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void refreshCursor() {
		cursor.close();
		cursor = DownloadFilter.queryForFilter(HBApplication.database, this.filterName);
		rowCount = cursor.getCount();
	}
}
