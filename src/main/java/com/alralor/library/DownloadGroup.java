package com.alralor.library;

import android.database.Cursor;
import android.graphics.drawable.Drawable;

class  DownloadGroup {
	final String label;
	final String databaseName;
	final Drawable icon;
	int rowCount = 0;
	Cursor cursor;
	
	public DownloadGroup(String label, String dbName, Drawable icon) {
		this.label = label;
		this.databaseName = dbName;
		this.icon = icon;
		cursor = DownloadFilter.queryForFilter(HBApplication.database, this.databaseName);
		try {
			rowCount = cursor.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void refreshCursor() {
		cursor.close();
		cursor = DownloadFilter.queryForFilter(HBApplication.database, this.databaseName);
		rowCount = cursor.getCount();
	}
}
