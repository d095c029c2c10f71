/*
 * Maps a filter key to one of the ClaimedEntitiesDatabase list queries. A null key, "all_games"
 * and any unrecognized key all return the android platform list; "ebook" and "audio" select those
 * platforms, while the installed, updates, most-recent and downloading keys use their dedicated
 * queries.
 */
package com.alralor.library;

import android.database.Cursor;

class DownloadFilter {
	public static Cursor queryForFilter(final ClaimedEntitiesDatabase database, String filter) {
		if(null == filter || filter.equals("all_games")) {
			return database.queryByPlatform("android");
		}else if(filter.equals("updates")) {
			return database.queryUpdatable();
		}else if(filter.equals("installed")) {
			// Installed here means local_install_uri differs from workingDirPath.
			return database.queryInstalled(true);
		}else if(filter.equals("not_installed")) {
			return database.queryInstalled(false);
		}else if(filter.equals("most_recent")) {
			return database.queryMostRecent();
		}else if(filter.equals("downloading")) {
			return database.queryActiveDownloads();
		}else if(filter.equals("ebook")) {
			return database.queryByPlatform("ebook");
		}else if(filter.equals("audio")) {
			return database.queryByPlatform("audio");
		}
		return database.queryByPlatform("android");
	}
}
