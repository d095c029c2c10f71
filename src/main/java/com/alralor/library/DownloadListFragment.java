/*
 * Shows claimed-entity rows in a list, starting from the "android" platform query, and keeps the
 * list, two header views and the action-bar refresh spinner in step with the database and with
 * sync. onAttach sets up preferences, sync scheduling and the database. onCreate takes the first
 * cursor, and onViewCreated adds the headers, sets the adapter and registers broadcast receivers
 * that requery the cursor or redraw rows. onResume and onPause add and remove a sync status
 * listener; its observer toggles the spinner and sends the user to LoginActivity once they are no
 * longer signed in. The "before_first_fetch" preference decides which header shows and whether a
 * sync is requested.
 */
package com.alralor.library;

import android.accounts.Account;
import android.app.Activity;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alralor.library.accounts.GenericAccountService;

public class DownloadListFragment extends ListFragment {
	private ClaimedEntitiesDatabase database;
	private Cursor cursor;
	private Context appContext;
	public String mode;
	private AppPrefs preferences;
	private SyncStatusObserver syncStatusObserver;

	/**
	 * Handle returned by ContentResolver.addStatusChangeListener in onResume. It is non-null only
	 * between onResume and onPause, and is nulled after removal so onPause does not remove it
	 * twice.
	 */
	private Object statusChangeListener;

	private MenuItem refreshMenuItem;
	private BroadcastReceiver rowsChangedReceiver;
	/**
	 * Static, so every instance shares it, and each onViewCreated replaces it with a newly
	 * inflated header; updateHeaderVisibility needs onViewCreated to have run first.
	 */
	private static View beforeFirstFetchHeaderView;

	private static View emptyListMessageView;

	/* show the before-first-fetch header, or the empty list message if the cursor is empty */
	private void updateHeaderVisibility() {
		// The default true treats a missing preference as still before the first fetch, so the
		// fetch header shows and the last line hides the empty message. Example: with the flag
		// false and a cursor count of 0, the fetch header is gone, the empty header shows the
		// message for the mode, and the return skips the hide below.
		if (preferences.getBoolean("before_first_fetch", true)) {
			View beforeFirstFetchHeaderHider = beforeFirstFetchHeaderView.findViewById(R.id.headerHiderBeforeFirstFetch);
			beforeFirstFetchHeaderHider.setVisibility(View.VISIBLE);
			} else {

			beforeFirstFetchHeaderView.findViewById(R.id.headerHiderBeforeFirstFetch).setVisibility(View.GONE);

			// A null cursor counts as an empty list.
			if (cursor == null || cursor.getCount() == 0) {
				emptyListMessageView.findViewById(R.id.headerHider).setVisibility(View.VISIBLE);
				TextView emptyTextView = (TextView) emptyListMessageView.findViewById(R.id.no_visible_games_text_view);
				emptyTextView.setText(getEmptyMessage());
				return;
			}

		}
		// Reached before the first fetch, or when the cursor has rows.
		emptyListMessageView.findViewById(R.id.headerHider).setVisibility(View.GONE);
	}

	/**
	 * Maps mode to the text of the empty-list header. mode must be non-null, since equals is
	 * called on it; onCreate sets it. Any value not listed, such as "most_recent", gets the last
	 * message.
	 */
	private String getEmptyMessage() {
		if (mode.equals("ebook")) {
			return "There are no eBooks in your library.";
		} else if (mode.equals("downloading")) {
			return "There are no currently active downloads";
		} else if (mode.equals("all_games")) {
			return "There are no Android games in your library.";
		} else if (mode.equals("audio")) {
			return "There are no Audio downloads in your library.";
		} else if (mode.equals("installed")) {
			return "There are no games installed from your library.";
		} else if (mode.equals("updates")) {
			return "There are no updates currently available!";
		} else {
			return "Weird. We can't find anything.";
		}
	}

	private void removeListDivider() {
		ListView listView = getListView();
		listView.setDivider(null);
	}

	/**
	 * Refreshes the list when the counts or the rows change.
	 */
	private void registerReceivers() {

		// The catches mean a broadcast that arrives while no adapter is set, for example before
		// setListAdapter, only prints a stack trace and does not crash.
		rowsChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					Log.d("DownloadListFragment", "Rows changed download list fragment");
					refreshCursor();
				} catch (java.lang.NullPointerException e1) {
					e1.printStackTrace();
				} catch (java.lang.IllegalStateException e2) {
					e2.printStackTrace();
				}
			}
		};
		// Registered on the activity, so onDestroyView must unregister it through the same
		// activity.
		getActivity().registerReceiver(rowsChangedReceiver, new IntentFilter("com.alralor.library.COUNT_CHANGED"));

		BroadcastReceiver dataUpdatedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					Log.d("DownloadListFragment", "Data updated listener");
					notifyAdapterChanged();
				} catch (java.lang.NullPointerException e1) {
					e1.printStackTrace();
				} catch (java.lang.IllegalStateException e2) {
					e2.printStackTrace();
				}
			}
		};
		getActivity().registerReceiver(rowsChangedReceiver, new IntentFilter("com.alralor.library.ROWS_UPDATED"));
	}

	/**
	 * Redraws the rows from the current cursor without requerying. With no adapter set this throws
	 * NullPointerException, which the receivers catch.
	 */
	public void notifyAdapterChanged() {
		CursorAdapter adapter = (CursorAdapter) getListAdapter();
		adapter.notifyDataSetChanged();
	}

	void setSyncSpinner(boolean visible) {
		if (refreshMenuItem != null) {
			if (visible) {
				refreshMenuItem.setActionView(R.layout.spinner);
			} else {
				refreshMenuItem.setActionView(null);
			}
		}
	}

	/**
	 * requery re-runs the adapter's cursor query in place. The field is then pointed at the
	 * adapter's cursor, so updateHeaderVisibility counts the fresh rows; the count must be read
	 * after the requery.
	 */
	public void refreshCursor() {
		CursorAdapter adapter = (CursorAdapter) getListAdapter();
		adapter.notifyDataSetChanged();
		adapter.getCursor().requery();
		cursor = adapter.getCursor();
		updateHeaderVisibility();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// onAttach runs before onCreate, so the database exists by the time onCreate queries it.
		preferences = new AppPrefs(activity);
		SyncScheduler.setupSync(activity);

		appContext = activity.getApplicationContext();
		database = new ClaimedEntitiesDatabase(appContext);
		database.getReadableDatabase(); // Initialize the database on the main thread.
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts on "all_games" while the cursor holds the "android" platform rows, so the empty
		// message matches the game list shown.
		mode = "all_games";
		cursor = database.queryByPlatform("android");

		// Retained instance keeps the cursor across rotation, since onCreate is not called again.
		setRetainInstance(true);

		// Add an action for manual syncing to the application's action bar
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.gamelist_action_bar_menu, menu);
		refreshMenuItem = menu.findItem(R.id.option_refresh);
		// refreshMenuItem is assigned just above, so the spinner can be shown at once; before that
		// line setSyncSpinner would do nothing.
		if (preferences.getBoolean("before_first_fetch", false)) {
			SyncScheduler.requestImmediateSync();
			setSyncSpinner(true);
		}
	}

	@Override
	public void onDestroyView() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; here it is only logged, so the view can still be torn down.
		database.close();
		try {
			getActivity().unregisterReceiver(rowsChangedReceiver);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
		super.onDestroyView();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.option_refresh) {
			// Returning true marks the item handled. The spinner is not set here; the sync status
			// observer shows it once the sync becomes active.
			SyncScheduler.requestImmediateSync();
			
			return true;
		} 
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		// Pairs with the listener added in onResume, so no status callbacks reach a paused
		// fragment.
		if (statusChangeListener != null) {
			ContentResolver.removeStatusChangeListener(statusChangeListener);
			statusChangeListener = null;
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The mask covers changes to sync settings, pending syncs and active syncs.
		// syncStatusObserver is created in onViewCreated, which runs before onResume.
		statusChangeListener = ContentResolver.addStatusChangeListener(
				  ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS
				  | ContentResolver.SYNC_OBSERVER_TYPE_PENDING
                  | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, syncStatusObserver);
		
		// If we have previously exited the app before the first fetch, we should ensure that there is
		// a fetch in place
		if (preferences.getBoolean("before_first_fetch", true)) {
			SyncScheduler.requestImmediateSync();			
		}
		// Get tracker.
		com.google.android.gms.analytics.Tracker t = HBApplication.getInstance().getTracker(HBApplication.TrackerId.APP_TRACKER);
		
		// Report this screen to analytics
		t.setScreenName(DownloadListFragment.class.toString());
		
		// Sends one screen-view hit on each resume, under the class name set above.
		t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		
		// Runs on every resume, so the headers reflect preference changes made while paused.
		updateHeaderVisibility();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		syncStatusObserver = new SyncStatusObserver() { 

	           @Override 
	           public void onStatusChanged(int which) { 

					// The spinner is changed through runOnUiThread, since views may only be
					// touched on the UI thread. syncActive is final so the Runnable can capture
					// it.
					Account account = GenericAccountService.createSyncAccount();
					final boolean syncActive = ContentResolver.isSyncActive(account, "com.alralor.library");
	               
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								setSyncSpinner(syncActive);
							}
					});
	               // Checked on every sync status change: a signed-out user is logged out, sent to
	               // LoginActivity, and this activity is finished.
	               if(HBApplication.accountPrefs.isSignedIn() == false) {
	               	   HBApplication.accountPrefs.logout();
	            	   Intent intent = new Intent(getActivity(), LoginActivity.class);
	            	   startActivity(intent);
	            	   getActivity().finish();
	            	   
	               }

	           }
		};
		
		// getListView works only once the view exists, which is why this runs in onViewCreated.
		removeListDivider();
		final LayoutInflater inflater = (LayoutInflater)appContext
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		try {
			// Both headers are added before setListAdapter, which older platform versions require.
			// The empty-message header sits above the fetch header.
			emptyListMessageView = (inflater.inflate(R.layout.empty_list_message, null));
			beforeFirstFetchHeaderView =  (inflater.inflate(R.layout.before_first_fetch_heading, null));
			ListView listView = getListView();
			listView.addHeaderView(emptyListMessageView);
			listView.addHeaderView(beforeFirstFetchHeaderView);
			database = new ClaimedEntitiesDatabase(appContext);

			// The adapter gets the cursor from onCreate. Because the instance is retained, a
			// recreated view after rotation wraps the same cursor.
			setListAdapter(new DownloadRowAdapter(getActivity(), appContext, cursor, true));
			getListView().setCacheColorHint(getResources().getColor(R.color.scroll_view_background_color));
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		// Registered with each new view, as onDestroyView unregisters them with the old one.
		registerReceivers();
	}


}
