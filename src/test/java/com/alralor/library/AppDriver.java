package com.alralor.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.alralor.library.accounts.GenericAccountService;

import store.StoreServer;

/**
 * Drives the app the way the system and the sign-in page do: launches the manifest's launcher,
 * plays the page, runs a sync through SyncService's binder, and waits for background work.
 */
public class AppDriver {

    /** Starts the store stand-in from its data file and points the app's setting at it. */
    static StoreServer startStore() throws Exception {
        return startStore(StoreServer.loadData());
    }

    static StoreServer startStore(JSONObject data) throws Exception {
        // Runs before the store starts so no static state from an earlier test reaches this one.
        freshProcess();
        StoreServer store = new StoreServer(data, 0).start();
        HBApplication.preferences.putString("store_url", store.url());
        return store;
    }

    /**
     * SessionCookies keeps its preferences, and SyncService its adapter, in static fields made
     * once per process; each test has a new application, so they are made anew for it. The
     * test's own shadows are cleared too, as Robolectric resets only its own.
     */
    static void freshProcess() throws Exception {
        ShadowSyncStatusResolver.listeners.clear();
        SentHits.hits.clear();
        SystemDownloadManager.reset();
        SessionCookies.prefs = HBApplication.preferences;
        // The field is private, hence reflection; null lets the next bind build an adapter for
        // this test's application.
        Field syncAdapter = SyncService.class.getDeclaredField("syncAdapter");
        syncAdapter.setAccessible(true);
        syncAdapter.set(null, null);
    }

    /** Builds the activity that the manifest names as the launcher, from the launch intent. */
    static Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.alralor.library");
        // The class comes from the manifest rather than being named here, so a new launcher needs
        // no change in the tests.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Plays the sign-in page: sets its session cookie, then calls the bridge's onLogin. */
    static void signIn(Activity login, String session, String email) {
        // The cookie is set before onLogin, in the same order as the page.
        CookieManager.getInstance().setCookie("https://www.store.example", "_simpleauth_sess=" + session);
        WebView webView = login.findViewById(R.id.webview);
        ((LoginActivity.JsBridge) shadowOf(webView).getJavascriptInterface("Android")).onLogin(email);
    }

    /** Signs in as the data's user and returns the library screen that opens. */
    static DownloadListActivity signInToLibrary() throws Exception {
        Activity login = launch();
        signIn(login, "alice-session", "alice@example.com");
        return (DownloadListActivity) startNext(login);
    }

    /** Builds the activity that this one started last. */
    static Activity startNext(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each started activity is built
        // once; with none started, next is null.
        Intent next = shadowOf(from).getNextStartedActivity();
        return buildFromIntent(next);
    }

    static Activity buildFromIntent(Intent next) {
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            // Wrapped so callers need not declare ClassNotFoundException; a bad component fails
            // the test.
            throw new AssertionError(e);
        }
    }

    /** Binds SyncService and runs one sync through the ISyncAdapter it returns, to its end. */
    static SyncResult sync() throws Exception {
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(SyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter")));
        final CountDownLatch finished = new CountDownLatch(1);
        // One-element array, so the anonymous callback can hand the result back to this method.
        final SyncResult[] result = new SyncResult[1];
        // The adapter takes sync requests from the system only, as the sync framework is.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                finished.countDown();
            }
        }, "com.alralor.library", GenericAccountService.createSyncAccount(), new Bundle());
        // Reset at once so later binder calls in the test no longer look as if they come from the
        // system.
        ShadowBinder.reset();
        // The result arrives through onFinished, possibly on another thread; a sync that never
        // reports back fails after 30 seconds instead of hanging.
        if (!finished.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("sync did not finish");
        }
        // Runs main-thread work that the sync posted before the caller looks at the screens.
        idle();
        return result[0];
    }

    /** The row view that the library's list shows for the named product. */
    static View rowView(Activity library, String title) {
        ListView list = library.findViewById(android.R.id.list);
        // Starts after the header views; a null convertView makes getView inflate a fresh row each
        // time.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.gameRowHumanName)).getText().toString().equals(title)) {
                return row;
            }
        }
        // Throws instead of returning null, so a missing row fails right here.
        throw new AssertionError("no row " + title);
    }

    /** Connects the device to a network of that type, or to none for a negative type. */
    static void network(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the device reads as having no connection at all.
        shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The resource that a drawable was loaded from. */
    static int resourceOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** Runs the main looper, waits until the AsyncTasks started so far have run, then runs it again. */
    static void finishBackgroundTasks() throws InterruptedException {
        idle();
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in order, so when this marker runs, every task
        // queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("background tasks did not finish");
        }
        // The second pass delivers the results those tasks posted back to the main thread.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
