/*
 * A sync adapter whose onPerformSync does two jobs in order. First it fetches the store's
 * service_check list and shows a notification for each bundle that is not yet recorded in the
 * bundle_release preference. Then, if a network is active and mobile sync is allowed, it syncs
 * orders through HumbleApi. It notifies when the claimed-entities database has updatable rows and
 * broadcasts ROWS_UPDATED. The static notificationManager and prefs are replaced by every new
 * adapter. HBApplication.preferences and the adapter's own prefs are separate AppPrefs objects
 * over the same preference file.
 */
package com.alralor.library;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.alralor.library.ui.HttpHelper;

class BundleSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Static and reassigned in the constructor, so all adapters use whichever manager and prefs
     * were set last.
     */
    private static NotificationManager notificationManager;
    /**
     * The string resource id doubles as the notification id, so a new update notice replaces the
     * previous one instead of stacking.
     */
    private int updateNotificationId = R.string.update_available;
    private static AppPrefs prefs;

    private Context context;

    public BundleSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        prefs = new AppPrefs(context);
        notificationManager = (NotificationManager) HBApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications and strings use the application object, while getContext() at the API and
        // broadcast calls still returns the context given to super.
        this.context = HBApplication.getInstance();
    }

    private void checkServiceNotifications() {
        // Default true: bundle announcements are checked until the user turns them off.
        if (HBApplication.preferences.getBoolean("launch_notifications", /* defaultValue */ true)) {
            try {
                // Any network or parse failure lands in the catch below and is only logged, so
                // onPerformSync still goes on to the order sync.
                String response = HttpHelper.get(HBApplication.preferences.getStoreUrl() + "/androidapp/v2/service_check", new BasicHttpContext());
                JSONArray servicesJSONArray;
                // The body must be a JSON array of objects; an object or a non-JSON page throws
                // and ends the whole check.
                servicesJSONArray = new JSONArray(response);
                Log.d("AlraLorService", "Response=" + response);
                for(int i = 0; i < servicesJSONArray.length(); ++i) {
                    JSONObject bundleObject = servicesJSONArray.getJSONObject(i);
                    // An entry without bundle_name is skipped; the loop goes on to the next one.
                    if(bundleObject.optString("bundle_name", null) != null) {
                        showBundleNotification(bundleObject);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("AlraLorService", "Error parsing response: " + e);
            }
        }
    }

    private void showUpdateNotification(CharSequence text) {
        Notification notification = new Notification(R.drawable.ic_stat_h, text, System.currentTimeMillis());
        Intent downloadListIntent = new Intent(this.context, DownloadListActivity.class);
        downloadListIntent.putExtra("filter", "updates");
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so the tap
        // always carries the current "updates" filter extra.
        PendingIntent intent = PendingIntent.getActivity(this.context, 0, downloadListIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setLatestEventInfo(this.context, this.context.getText(R.string.update_service_label), text, intent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        this.notificationManager.notify(updateNotificationId, notification);
    }

    /**
     * Returns true when an entry with the same bundle_machine_name is already stored; otherwise it
     * appends the bundle and returns false. Example: stored [{"bundle_machine_name":"a"}] and a
     * new "b" gives two entries and false, so a notice is shown; the next run finds "b" and
     * returns true. If the stored text is not a JSON array, or a lookup throws, nothing is written
     * and false is returned, so the caller notifies.
     */
    private boolean rememberBundle(JSONObject bundle) {
        String bundleRelease = HBApplication.preferences.getString("bundle_release", "[]");
        Log.d("AlraLorService", "bundle_release: " + bundleRelease);
        try {
            JSONArray servicesJSONArray = new JSONArray(bundleRelease);
            boolean found = false;
            for (int i = 0; i < servicesJSONArray.length(); i++) {
                JSONObject bundleObject = (JSONObject)servicesJSONArray.get(i);
                String machineName = bundleObject.getString("bundle_machine_name");
                String newMachineName = bundle.getString("bundle_machine_name");
                if (machineName.equals(newMachineName)) {
                    found = true;
                    Log.d("AlraLorService", "FOUND " + bundle);
                    break;
                }
            }
            if (!found) {
                Log.d("AlraLorService", "Adding " + bundle);
                // put at index length() appends to the end of the array.
                servicesJSONArray.put(servicesJSONArray.length(), bundle);
            }
            // Written back even when found, which then stores the unchanged list.
            HBApplication.preferences.putString("bundle_release", servicesJSONArray.toString());
            return found;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("AlraLorService", "Invalid JSON for preferences bundle_release: " + bundleRelease);
        }
        return false;
    }

    private void showBundleNotification(JSONObject bundle) {
        boolean foundBundle = rememberBundle(bundle);
        // A bundle seen in an earlier run gets no second notification.
        if (foundBundle) {
            return;
        }
        String contentText;
        try {
            Uri.Builder uriBuilder = Uri.parse(bundle.getString("url")).buildUpon();
            // The link opens with utm_source=hbapp added to whatever query the bundle's url
            // already has.
            uriBuilder.appendQueryParameter("utm_source", "hbapp");
            Intent notificationIntent = new Intent(Intent.ACTION_VIEW, uriBuilder.build());
            // "%1" in the resource text is replaced by the bundle's name.
            contentText = context.getString(R.string.service_check_bundle).replace("%1", bundle.getString("bundle_name"));
            Notification notification = new Notification(R.drawable.ic_stat_h, contentText, System.currentTimeMillis());
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            notification.setLatestEventInfo(context, context.getText(R.string.update_service_label), contentText, contentIntent);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // A fixed id is used, so when several new bundles arrive in one run each notice
            // replaces the last and only the final one stays visible.
            notificationManager.notify(R.string.service_check_bundle, notification);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("AlraLorService", "Invalid JSON at URL for object: " + bundle);
        } 
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

        Log.d("SyncAdapter", "Checking for bundle launches");
        try {
            // checkServiceNotifications catches its own errors; this outer catch covers anything
            // thrown outside that, so the order sync below always runs.
            checkServiceNotifications();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("SyncAdapter", "Done checking for bundle launches");

        Log.d("SyncAdapter", "Beginning network synchronization");
        HumbleApi api = new HumbleApi(getContext());
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // Re-register the periodic sync if its period differs
        SyncScheduler.ensurePeriodicSync();

        // A null NetworkInfo means no active network, so neither the order sync nor the update
        // check runs.
        if (networkInfo == null) {
          Log.d("SyncAdapter", "Not syncing, no network");
        } else if (!prefs.getBoolean("sync_on_mobile", true) && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            Log.d("SyncAdapter", "Not syncing, on a mobile network");
        } else {
            try {
                api.syncOrders();
                // Skipped when syncOrders throws ApiException, but the update check and broadcast
                // below still run in that case.
                prefs.putBoolean("before_first_fetch", false);
            } catch (HumbleApi.LoggedOutException e) {
                // A logged-out session signs out through accountPrefs and returns at once,
                // skipping the update check, the broadcast and the database.
                HBApplication.accountPrefs.logout();
                e.printStackTrace();
                Log.d("SyncAdapter", "caught log out exception");
                return;
            } catch (HumbleApi.ApiException e) {
                e.printStackTrace();
            }
            ClaimedEntitiesDatabase db = new ClaimedEntitiesDatabase(context);

            Cursor updatable = db.queryUpdatable();
            // Only the row count matters; the cursor is closed straight away.
            boolean updatesAvailable = updatable.getCount() > 0;
            updatable.close();
            // The setting is on until the user turns it off, as launch_notifications is.
            if (updatesAvailable && prefs.getBoolean("update_notifications", true)) {
                showUpdateNotification(context.getString(R.string.update_available));
            }
            // Broadcast after every sync attempt that reaches this point, whether or not orders
            // changed.
            getContext().sendBroadcast(new Intent("com.alralor.library.ROWS_UPDATED"));
            db.close();
            Log.d("SyncAdapter", "Network synchronization complete");
        }
    }
}
