/*
 * Lists orders that are not yet claimed as checkboxes and claims the ticked ones. If the session
 * is signed in, onCreate starts LoadPurchasesTask, which fetches orders through HumbleApi off the
 * main thread and posts one row per order to the UI thread. With no orders it adds a placeholder;
 * otherwise it reveals the submit button. Submit collects the keys of ticked boxes and runs a
 * ClaimTask, which claims them one by one and then opens the download list. The load task's
 * callbacks and onDestroy share progressDialog.
 */
package com.alralor.library;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.alralor.library.HumbleApi.ApiException;
import com.alralor.library.HumbleApi.LoggedOutException;
import com.alralor.library.HumbleApi.UnclaimedOrder;
import com.alralor.library.ui.ViewPaddingHelper;

import java.util.ArrayList;
import java.util.Hashtable;

public class ClaimingActivity extends Activity {
	
	private LoadPurchasesTask purchaseTask;
	private HumbleApi claimer;
	private LinearLayout claimList;
	private ProgressDialog progressDialog;
	
	private Hashtable<String, String> paths = new Hashtable<String, String>();

	private void loadPurchases() {
		purchaseTask = new LoadPurchasesTask();
		purchaseTask.execute();
	}

	/**
	 * Each key goes out in its own single-element claimKeys request. Progress is the index of the
	 * key being handled, so with three keys the maximum is 3 and the bar shows 0, 1 and 2 before
	 * the dialog is dismissed.
	 */
	private void claimSelected(ArrayList<String> keys){
		class ClaimTask extends AsyncTask<Void, Integer, Void> {

			ProgressDialog dialog;
			@Override
			protected Void doInBackground(Void... v) {
				int i = 0;
				dialog.setMax(keys.size());

				for (String key : keys) {
					dialog.setProgress(i);
					ArrayList<String> list = new ArrayList<String>();
					list.add(key);
					claimer.claimKeys(list);
					publishProgress(i);
					i++;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				dialog.dismiss();
				Intent intent = new Intent(getApplicationContext(), DownloadListActivity.class);
				startActivity(intent);
				// Finishing removes the claiming screen, so pressing back from the download list
				// does not come back here.
				finish();
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				int i = values[0];

				// The first update switches the dialog from the spinner set in onPreExecute to a
				// determinate bar.
				dialog.setIndeterminate(false);
				dialog.setProgress(i);
			}

			@Override
			protected void onCancelled() {
				dialog.dismiss();
			}

			@Override
			protected void onPreExecute() {
				dialog = new ProgressDialog(ClaimingActivity.this);
				dialog.setTitle("Claiming...");
				dialog.setMessage("Please wait");
				dialog.setIndeterminate(true);
				dialog.show();
			}    	
		}

		AsyncTask<Void, Integer, Void> task = new ClaimTask();

		task.execute();
	}

	@Override
	public void onBackPressed() {
		// purchaseTask is set only when onCreate reaches loadPurchases; if the user was not signed
		// in it is still null here, and there is nothing to cancel.
		if (purchaseTask != null)
			purchaseTask.cancel(true);

		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When not signed in, setup stops before setContentView, so no layout is shown and nothing
		// is loaded.
		if (!new SessionCookies(this).isSignedIn()) return;

		claimer = new HumbleApi(this);

		setContentView(R.layout.activity_claiming);

		claimList = (LinearLayout) findViewById(R.id.claiming_scroll_pane);

		((Button) findViewById(R.id.claim_submit_button)).setOnClickListener(new SubmitClickListener());

		loadPurchases();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the reference makes the task callbacks skip dismissing a dialog from a destroyed
		// activity.
		progressDialog = null;
	}

	class LoadPurchasesTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onCancelled(Void result) {
			// After cancel(true) from onBackPressed, AsyncTask calls onCancelled instead of
			// onPostExecute, so only one of these two callbacks dismisses the dialog.
			if (progressDialog == null)
				return;

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog == null)
				return;

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}	
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ClaimingActivity.this);
			progressDialog.setTitle("Please wait");
			progressDialog.setMessage("Getting purchases...");
			progressDialog.show();
			// Cancelling the dialog, for example by pressing back while it shows, finishes the
			// whole activity instead of leaving a half-built list.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					ClaimingActivity.this.finish();
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The list starts empty, so after an ApiException or LoggedOutException no rows are
			// added and the no-orders placeholder branch runs.
			ArrayList<UnclaimedOrder> orders = new ArrayList<UnclaimedOrder>();
			HumbleApi api = new HumbleApi(ClaimingActivity.this);
			try {
				orders = api.getUnclaimedOrders();
			}
			catch (ApiException e) {
				e.showError(ClaimingActivity.this);
			}
			catch (LoggedOutException e) {
				HBApplication.accountPrefs.logout();
				Intent intent = new Intent(ClaimingActivity.this, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
			
			for (final UnclaimedOrder order : orders) {
				// Views may only be changed on the UI thread, so each row is inflated and added
				// through runOnUiThread; order is final so that the Runnable can read it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						View view = getLayoutInflater().inflate(R.layout.claiming_list_entry, null);
						CheckBox checkBox = (CheckBox) view.findViewById(R.id.claiming_checkbox);
						checkBox.setText(order.productName);
						// The tag carries the game key, which SubmitClickListener later reads back
						// as the key to claim.
						checkBox.setTag(order.gamekey);
						ViewPaddingHelper.setPaddingDp(ClaimingActivity.this, checkBox, 40.0F);
						claimList.addView(view);
						// A tap anywhere in the row toggles its checkbox, not just a tap on the
						// box itself.
						view.setOnClickListener(new ToggleClickListener());
					}
				});
			}
			if (orders.size() == 0)	{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.claiming_no_unclaimed, null);
						claimList.addView(layout);
					}
				});
			}
			else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Button submit = (Button) findViewById(R.id.claim_submit_button);
						submit.setVisibility(View.VISIBLE);
					}
				});
			}

			return null;
		}

	}

	private class SubmitClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			ArrayList<String> claimKeys = new ArrayList<String>();
			// Checks the checkbox of every row in claimList. claimSelected runs only when at least
			// one box is ticked, so submitting with nothing ticked does nothing.
			for (int i = 0; i < claimList.getChildCount(); i++) {
				View view = claimList.getChildAt(i);
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.claiming_checkbox);
				if (checkBox.isChecked()) {
					claimKeys.add((String) checkBox.getTag());
				}
			}

			if (claimKeys.size() > 0) {
				claimSelected(claimKeys);
			}
		}
	}

	private class ToggleClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			CheckBox checkbox = (CheckBox) view.findViewById(R.id.claiming_checkbox);
			checkbox.toggle();
		}
		
	}
}
