/*
 * Application subclass that creates the process-wide objects once in onCreate: the database, the
 * API client, preferences, session cookies and the download folder. Other classes reach these
 * through static fields or getInstance. Analytics trackers are built lazily, one per TrackerId,
 * and the app tracker is warmed at startup.
 */
package com.alralor.library;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

public class HBApplication extends Application {
	
	/**
	 * Assigned in onCreate before initComponents runs, so getInstance and isTablet work once the
	 * application is created.
	 */
	private static HBApplication instance;
	static ClaimedEntitiesDatabase database;
	static HumbleApi downloadStore;
	static AppPrefs preferences;
	static SessionCookies accountPrefs;
	static String downloadPath;

	public static HBApplication getInstance() {
		return instance;
	}

	public static boolean isTablet() {
		return getInstance().getResources().getBoolean(R.bool.isTablet);
	}
	
	public enum TrackerId {
		APP_TRACKER
	}
	
	// One tracker per tracker id, created on first use
	final HashMap<TrackerId, com.google.android.gms.analytics.Tracker> trackers = new HashMap<TrackerId, com.google.android.gms.analytics.Tracker>();

	/**
	 * synchronized, so two threads asking for the same id at once share one tracker. It is built
	 * from the R.xml.app_tracker configuration.
	 */
	synchronized com.google.android.gms.analytics.Tracker getTracker(TrackerId trackerId) {
		if (!trackers.containsKey(trackerId)) {
			com.google.android.gms.analytics.GoogleAnalytics analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(this);
			com.google.android.gms.analytics.Tracker tracker = analytics.newTracker(R.xml.app_tracker);
			trackers.put(trackerId, tracker);
		}
		return trackers.get(trackerId);
	}

	protected void initComponents() {
		database = new ClaimedEntitiesDatabase(this);
		downloadStore = new HumbleApi(this);
		preferences = new AppPrefs(this);
		accountPrefs = new SessionCookies(this);
		// Files go to a alralor folder inside the shared Downloads directory; mkdirs does
		// nothing if it already exists.
		downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/alralor";
		Log.d("HBApplication", "Downlaod location: " + downloadPath);
		new File(downloadPath).mkdirs();
		// Creates the app tracker at startup, so the first screen view does not build it.
		getTracker(TrackerId.APP_TRACKER);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		instance.initComponents();
	}
	
	@Override
	public void onTerminate() {
		database.close();
		super.onTerminate();
	}
}
