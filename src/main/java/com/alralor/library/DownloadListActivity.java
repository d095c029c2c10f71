/*
 * Main library screen. A list fragment shows rows from ClaimedEntitiesDatabase narrowed by a named
 * filter, and a filter fragment chooses that filter; it sits in a drawer when the layout has one.
 * onCreate sends signed-out users to login, builds the table from filter names to titles, and
 * recovers the filter name from saved state or the launch intent. onPostCreate starts a background
 * version check and applies the filter. The options menu leads to logout, claiming, advanced and
 * settings screens.
 */
package com.alralor.library;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CursorAdapter;

import java.util.Hashtable;

public class DownloadListActivity extends Activity {

	private Hashtable<String, String> titles;
	private ClaimedEntitiesDatabase database;
	private FilterFragment filterFragment;
	private DownloadListFragment listFragment;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private String filter;

	/**
	 * True when the layout has no filter_drawer_layout view; every drawer call checks it first.
	 */
	boolean noDrawer;
	
	private boolean isDrawerOpen() {
		return drawerLayout.isDrawerOpen(Gravity.LEFT);
	}

	public void toggleDrawer() {
		if (!noDrawer) {
			if (isDrawerOpen()) {
				drawerLayout.closeDrawer(Gravity.LEFT);
			}
			else {
				drawerLayout.openDrawer(Gravity.LEFT);
			}
		}
	}

	/**
	 * A null name falls back to "all_games", so a launch without a filter extra shows every game.
	 * selectFilter keeps the title, the list cursor, the list fragment's mode and the filter
	 * fragment's highlight in step. swapCursor returns the previous cursor without closing it, so
	 * it is closed here to avoid leaking one cursor per filter change.
	 */
	public void selectFilter(String name) {
		if (name == null)
			name = "all_games";
		filter = name;
		setTitle(titles.get(name));
		Cursor previous = ((CursorAdapter) listFragment.getListAdapter()).swapCursor(DownloadFilter.queryForFilter(database, name));
		if (previous != null)
			previous.close();
		listFragment.mode = name;
		listFragment.notifyAdapterChanged();
		filterFragment.setCurrentMode(name);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_download_list);

		database = new ClaimedEntitiesDatabase(this);

		// A signed-out user is sent to login, and this activity finishes and returns before any
		// further setup.
		if (!HBApplication.accountPrefs.isSignedIn()) {
			HBApplication.accountPrefs.logout();
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
			return;
		}

		this.titles = new Hashtable<String, String>();
		this.titles.put("all_games", getString(R.string.option_all));
		this.titles.put("installed", getString(R.string.option_installed));
		this.titles.put("updates", getString(R.string.option_updates));
		this.titles.put("audio", getString(R.string.option_audio));
		this.titles.put("ebook", getString(R.string.option_ebooks));
		this.titles.put("downloading", getString(R.string.option_downloading));
		this.titles.put("most_recent", getString(R.string.option_most_recent));

		this.listFragment = (DownloadListFragment) getFragmentManager().findFragmentById(R.id.fragment_download_list);
		this.filterFragment = (FilterFragment) getFragmentManager().findFragmentById(R.id.fragment_filter);
		
		this.drawerLayout = (DrawerLayout) findViewById(R.id.filter_drawer_layout);
		noDrawer = (this.drawerLayout == null); 
		ActionBar actionBar = getActionBar();

		if (!noDrawer) {
			this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout,
					R.drawable.ic_navigation_drawer,
					R.string.about_title, /* "open drawer" description for accessibility */
					R.string.about_title /* "close drawer" description for accessibility */
					) {
				@Override
				public void onDrawerClosed(View view) {
					super.onDrawerClosed(view);
				}

				@Override
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
				}
			};

			// サイドナビゲーションドロワーにアイコン(ハンバーガーマーク)を表示させる
			drawerToggle.setDrawerIndicatorEnabled(true);

			// ActionBarの戻るボタンを有効化させる
			actionBar.setDisplayHomeAsUpEnabled(true);

			// 以下でタイトルを表示させる
			actionBar.setDisplayShowTitleEnabled(true);

			drawerToggle.syncState();
			this.drawerLayout.setDrawerListener(this.drawerToggle);
		}

		// A fresh launch reads the filter from the intent extras; with no extras, filter stays
		// null and selectFilter later turns it into "all_games". A recreated activity takes the
		// value that onSaveInstanceState stored.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras(); 
			if(extras == null) {
				return;
			}
			filter = extras.getString("filter");
		}
		else {
			filter = savedInstanceState.getString("filter");
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId,MenuItem item){

		// ActionBarを使用した場合、R.id.homeの取得が可能
		switch ( item.getItemId() ){
		// Without a drawer the home press is still consumed but does nothing.
		case android.R.id.home:
			if (!noDrawer) {
				toggleDrawer();
			}
			return true;
		case R.id.option_log_out:
		{
			HBApplication.accountPrefs.logout();
			com.google.android.gms.analytics.Tracker tracker = HBApplication.getInstance().getTracker(HBApplication.TrackerId.APP_TRACKER);
			com.google.android.gms.analytics.HitBuilders.EventBuilder eventBuilder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
			eventBuilder.setCategory("Logout");
			eventBuilder.setAction("logout user");
			eventBuilder.setLabel(HBApplication.accountPrefs.getEmail());
			// The logout event goes to the app's analytics tracker; the activity then opens login
			// and finishes, so back does not return to a signed-out list.
			tracker.send(eventBuilder.build());
			startActivity(new Intent(getApplicationContext(), LoginActivity.class));
			finish();
			return true;
		}
		// Both menu ids open the same claiming screen.
		case R.id.option_claiming:
		case R.id.option_claim_purchases:
			startActivity(new Intent(getApplicationContext(), ClaimingActivity.class));
			return true;
		case R.id.option_advanced:
			startActivity(new Intent(getApplicationContext(), AdvancedActivity.class));
			return true;
		case R.id.option_settings:
			startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
			return true;
		default: return super.onMenuItemSelected(featureId,item);
		}
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		class VersionCheckTask extends AsyncTask<Context, Void, Void> {

			@Override
			protected Void doInBackground(Context... contexts) {
				// The update check runs off the main thread with this build's version name. When
				// it reports a forced update, ForceUpdateActivity is started through the context
				// passed to execute, which is this activity.
				boolean forceUpdate = HBApplication.downloadStore.checkForUpdates(getString(R.string.app_versionName));
				if (forceUpdate){
					Intent intent = new Intent(getApplicationContext(), ForceUpdateActivity.class);
					contexts[0].startActivity(intent);
				}
				return null;
			}

		}
		AsyncTask<Context, Void, Void> task = new VersionCheckTask();
		task.execute(this);

		// The filter is applied here, after setContentView has created both fragments that
		// selectFilter uses.
		selectFilter(filter);
		
		if (!noDrawer) {
			// Syncing again after any restore keeps the drawer indicator matching the drawer's
			// real open state.
			drawerToggle.syncState();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		filter = savedInstanceState.getString("filter");
		// onRestoreInstanceState runs after onStart and before onPostCreate, so on recreation
		// selectFilter runs here and then again in onPostCreate with the same value.
		selectFilter(filter);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Storing the filter lets a recreated activity return to the same filtered list.
		outState.putString("filter", filter);
		super.onSaveInstanceState(outState);
	}
}
