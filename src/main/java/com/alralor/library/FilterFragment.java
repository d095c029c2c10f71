/*
 * Drawer list of download filters; each row shows a label, an icon and a row count, and the
 * selected filter is highlighted. onViewCreated builds seven DownloadGroup items, wraps them in
 * FilterAdapter, and registers a receiver that recounts them on COUNT_CHANGED broadcasts.
 * FilterAdapter.notifyDataSetChanged refreshes each group's cursor and stores its count before
 * redrawing, so every notify recounts. A click tells DownloadListActivity to switch filter and
 * close the drawer. currentMode drives the highlight on later redraws and is kept in saved state.
 */
package com.alralor.library;

import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/*
 * The filter fragment includes the UI for choosing "all games", or "installed games"
 * etc.
 */

public class FilterFragment extends ListFragment  {
	
	/**
	 * Null until onViewCreated; setCurrentMode and the count receiver call through it.
	 */
	private FilterAdapter adapter;
	private BroadcastReceiver countReceiver;
	
	// for keeping track of which one is selected
	private String currentMode;
	
	/**
	 * Holds the same DownloadGroup objects as the adapter's array, so counts written through this
	 * list appear in the rows. Its index matches the list position.
	 */
	private ArrayList<DownloadGroup> filterItems;

	/*
	 * If the download count changes, update the filter
	 */
	private void registerCountReceiver() {
		// The catches mean a broadcast arriving before the adapter exists only prints a stack
		// trace.
		countReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The count changed, try to update the filter
				Log.d("Broadcast Receiver", "count changed!");
				try {
					adapter.notifyDataSetChanged();
				} catch (java.lang.NullPointerException e1) {
					e1.printStackTrace();
				} catch (java.lang.IllegalStateException e2) {
					e2.printStackTrace();
				}
			}
		};
		// Unregistered in onDestroyView through the same activity.
		getActivity().registerReceiver(countReceiver, new IntentFilter("com.alralor.library.COUNT_CHANGED"));
	}
	
	/**
	 * Lets the activity set the selection from outside. The notify redraws the highlight and also
	 * recounts every group. Call it only after onViewCreated, or adapter is null.
	 */
	public void setCurrentMode(String mode) {
		this.currentMode = mode;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Not attached here: the framework adds the returned layout to the container itself.
		return inflater.inflate(R.layout.fragment_filter, container, false);
	}

	@Override
	public void onDestroyView() {
		// Pairs with registerCountReceiver in onViewCreated; both use the activity as the
		// registering context.
		getActivity().unregisterReceiver(countReceiver);
		super.onDestroyView();
	}
	
	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		// position indexes filterItems directly, since this list has no header views.
		DownloadGroup group = filterItems.get(position);
		DownloadListActivity activity = (DownloadListActivity)getActivity();
		
		// update the activity, so it change the cursor for instance
		activity.selectFilter(group.filterName);
		
		// remember the current selected filter 
		this.currentMode = group.filterName;
		
		// Toggle the drawer
		activity.toggleDrawer();
		
		// Set the highlights
		for (int i = 0; i < listView.getChildCount(); i++) {
			View filterItem = listView.getChildAt(i);
			TextView textView = (TextView)filterItem.findViewById(R.id.singleFilterItem);
			TextView numView = (TextView)filterItem.findViewById(R.id.itemCount);
			int color;
			// v is the view that was clicked on
			Resources res = this.getResources();
			// Compared by identity with v, the view that was clicked.
			if (v == filterItem) {
				filterItem.setBackgroundColor(res.getColor(R.color.button_blue));
				textView.setTextColor(getResources().getColor(R.color.white));
				color = getResources().getColor(R.color.white);
			} else {
				filterItem.setBackgroundColor(res.getColor(R.color.white));
				textView.setTextColor(getResources().getColor(R.color.dark_text_color));
				color = getResources().getColor(R.color.text_gray);
			}
			numView.setTextColor(color);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Stored under "current_mode" and read back in onViewCreated.
		savedInstanceState.putString("current_mode", currentMode);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// default to "all games"
		currentMode = "all_games";

		// Resources supply the labels and icons of the filter rows built below.
		Resources res = this.getResources();
		
		// Set email address
		TextView emailTextView = (TextView)(view.findViewById(R.id.display_email_address));
		// The signed-in email comes from SessionCookies and is shown above the filters.
		SessionCookies accountPrefs = new SessionCookies(getActivity());
		emailTextView.setText(accountPrefs.getEmail());
		
		// Set up the filter items
		filterItems = new ArrayList<DownloadGroup>();
		// Each group pairs a shown label, a filter name and an icon. The filter name is passed to
		// selectFilter and compared with currentMode. The order of these adds is the order on
		// screen.
		filterItems.add(new DownloadGroup(res.getString(R.string.option_all), "all_games", res.getDrawable(R.drawable.ic_action_hardware_gamepad)));
		filterItems.add(new DownloadGroup(res.getString(R.string.option_installed), "installed", res.getDrawable(R.drawable.ic_action_hardware_gamepad)));
		filterItems.add(new DownloadGroup(res.getString(R.string.option_updates), "updates", res.getDrawable(R.drawable.ic_action_hardware_gamepad)));
		filterItems.add(new DownloadGroup(res.getString(R.string.option_audio), "audio", res.getDrawable(R.drawable.ic_action_hardware_headphones)));
		filterItems.add(new DownloadGroup(res.getString(R.string.option_ebooks), "ebook", res.getDrawable(R.drawable.ic_action_collections_view_as_list)));
		filterItems.add(new DownloadGroup(res.getString(R.string.option_downloading), "downloading", res.getDrawable(R.drawable.ic_action_av_download)));
		filterItems.add(new DownloadGroup(res.getString(R.string.option_most_recent), "most_recent", res.getDrawable(R.drawable.ic_action_action_query_builder)));

		// ArrayAdapter takes an array here, so the list is copied element by element; the seven
		// groups become an array of length 7 holding the same objects.
		DownloadGroup[] groups = new DownloadGroup[filterItems.size()];
		for (int i = 0; i < filterItems.size(); i++) {
			groups[i] = filterItems.get(i);
		}
		
		adapter = new FilterAdapter(getActivity(), R.layout.single_filter_row, groups);
		
		setListAdapter(adapter);
		
		// A saved mode overrides the default; a missing key falls back to "all_games".
		if (savedInstanceState != null) {
			currentMode = savedInstanceState.getString("current_mode", "all_games");
		}
		
		// Forces the first count pass, so the counts show on the first draw.
		adapter.notifyDataSetChanged();
		
		registerCountReceiver();
	}
	
	/**
	 * Inner class, so getView and notifyDataSetChanged read the fragment's currentMode and
	 * filterItems directly.
	 */
	private class FilterAdapter extends ArrayAdapter<DownloadGroup> {
		
	    public FilterAdapter(Context context, int resource, DownloadGroup[] groups) {
			// R.id.singleFilterItem is passed as the text view id, though getView below inflates
			// and binds rows itself.
			super(context, resource, R.id.singleFilterItem, groups);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DownloadGroup downloadGroup = getItem(position);
			View row = convertView;
			// Reuses convertView when it is given. A new row is inflated with the parent for
			// layout params but not attached, since the list attaches it.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.single_filter_row, parent, false);	
			}
			
			// Set the label
			TextView label = (TextView)(row.findViewById(R.id.singleFilterItem));
			label.setText(downloadGroup.label);

			// Set the count
			TextView itemCount = (TextView)(row.findViewById(R.id.itemCount));
			// A rowCount of 12 is shown as "(12)".
			itemCount.setText("(" + String.valueOf(downloadGroup.rowCount) + ")");

			label.setCompoundDrawablesWithIntrinsicBounds(downloadGroup.icon, null, null, null);

			// If the group is selected, highlight the color
			int color;
			// equals is called on the group's name, so a null currentMode just highlights no row.
			if (downloadGroup.filterName.equals(currentMode)) {
				row.setBackgroundColor(getResources().getColor(R.color.button_blue));
				label.setTextColor(getResources().getColor(R.color.white));
				color = getResources().getColor(R.color.white);
			} else {
				row.setBackgroundColor(getResources().getColor(R.color.white));
				label.setTextColor(getResources().getColor(R.color.dark_text_color));
				color = getResources().getColor(R.color.text_gray);
			}
			itemCount.setTextColor(color);
			
			return row;
		}

		/**
		 * Calls refreshCursor on each group and reads its cursor's count before the base notify
		 * redraws. Every call, whether from setCurrentMode, a click or a broadcast, recounts all
		 * seven groups on the calling thread.
		 */
		@Override
		public void notifyDataSetChanged() {
			Log.d("FilterFragment", "requerying the counts");
			// update the count column for the groups
			for (DownloadGroup group : filterItems) {
				group.refreshCursor();
				group.rowCount = group.cursor.getCount();
			}
			
			super.notifyDataSetChanged();
		}
	}
}
