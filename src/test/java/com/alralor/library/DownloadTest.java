/*
 * Tests downloads started from library rows on a signed-in, synced library: the file list, the
 * request given to DownloadManager, network checks, cancel, completion, errors and the
 * notification click. setUp makes Wi-Fi the active network before the store starts, and tests
 * change it when they need to. Robolectric's DownloadManager shadow records each request. The
 * app's progress, error and completion broadcasts are sent by hand, then the main looper is idled
 * so the receivers run. Tests check the row, toasts, notifications and the database's running
 * download id.
 */
package com.alralor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import store.StoreServer;

/**
 * SystemDownloadManager is installed as a Robolectric shadow; freshProcess resets it, and its
 * reasons map sets a failure reason per download id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemDownloadManager.class)
public class DownloadTest {
    private StoreServer store;
    private Context app;
    private DownloadListActivity library;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Wi-Fi is active before the first download, so starting one does not wait for the
        // mobile-data confirm.
        AppDriver.network(ConnectivityManager.TYPE_WIFI);
        store = AppDriver.startStore();
        library = AppDriver.signInToLibrary();
        // One sync fills the library, so every test has rows to press.
        AppDriver.sync();
    }

    @After
    public void tearDown() {
        store.stop();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Presses the row's button and returns the file list that it shows. */
    private AlertDialog fileList(String title) {
        AppDriver.rowView(library, title).findViewById(R.id.actionButton).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Starts the Tile Game download and waits until DownloadManager has it and the list shows it. */
    private long startTileDownload() throws Exception {
        // Item 0 is the APK entry; waiting for background tasks lets the start task enqueue the
        // request and store its id before it is read.
        shadowOf(fileList("Tile Game")).clickOnItem(0);
        AppDriver.finishBackgroundTasks();
        return runningId();
    }

    /**
     * Reads the running download id of the tilegame_android row straight from the database.
     */
    private static long runningId() {
        return HBApplication.database.queryDownloadValues("tilegame_android", HBApplication.database.getReadableDatabase()).getAsLong("running_download_id");
    }

    @Test
    public void fileListShowsSizesAndDownloadIsEnqueued() throws Exception {
        AlertDialog list = fileList("Sky Race");
        // The file's size from the store's data shows in megabytes in the item text.
        assertEquals("Download APK (80 MB)", list.getListView().getAdapter().getItem(0));
        assertEquals("App store page", list.getListView().getAdapter().getItem(1));
        list.dismiss();

        long id = startTileDownload();
        assertEquals("Downloading Tile Game", ShadowToast.getTextOfLatestToast());
        // The start is also sent as an analytics hit that carries the file name as its label.
        assertTrue(SignInTest.sentHits().contains("&ea=start download, &ec=Download, &el=tilegame-12.apk"));
        DownloadManager.Request request = downloads().getRequest(id);
        ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
        assertEquals(store.url() + "/downloads/tilegame-12.apk", shadowRequest.getUri().toString());
        assertEquals("Tile Game APK", shadowRequest.getTitle().toString());
        // The file is saved under the app's download path by its own name, given as a file URI.
        assertEquals("file://" + HBApplication.downloadPath + "/tilegame-12.apk", shadowRequest.getDestination().toString());
        assertEquals("application/vnd.android.package-archive", shadowRequest.getMimeType().toString());
        // While the download runs, the row's button turns red.
        assertEquals(R.drawable.button_red, AppDriver.resourceOf(AppDriver.rowView(library, "Tile Game").findViewById(R.id.actionButton).getBackground()));
        assertEquals(id, HBApplication.database.getDownloadById(id).downloadId);

        // A progress of 0.42 must show as 42% once the main looper has run the receiver.
        app.sendBroadcast(new Intent("com.alralor.library.DOWNLOAD_PROGRESS").putExtra("extra_download_id", id).putExtra("extra_download_progress", 0.42f));
        AppDriver.idle();
        assertEquals("42%", ((TextView) AppDriver.rowView(library, "Tile Game").findViewById(R.id.progressText)).getText().toString());
    }

    @Test
    public void noNetworkSaysSoAndMobileDataWaitsForConfirm() throws Exception {
        // A negative type leaves no active network.
        AppDriver.network(-1);
        shadowOf(fileList("Tile Game")).clickOnItem(0);
        assertEquals("No network connection is available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(0, downloads().getRequestCount());

        AppDriver.network(ConnectivityManager.TYPE_MOBILE);
        shadowOf(fileList("Tile Game")).clickOnItem(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // On mobile data the download waits for this confirm: background work alone enqueues
        // nothing, and the positive button enqueues the one request.
        assertEquals(app.getString(R.string.confirm_mobile_download), shadowOf(confirm).getMessage().toString());
        AppDriver.finishBackgroundTasks();
        assertEquals(0, downloads().getRequestCount());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.finishBackgroundTasks();
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void externalLinkOpensBrowser() throws Exception {
        shadowOf(fileList("Sky Race")).clickOnItem(1);
        // The browser intent is started from the application, so it is read there.
        Intent browser = shadowOf(library.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(store.url() + "/external/skyrace", browser.getDataString());
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void cancelRemovesRequestAndResetsRow() throws Exception {
        long id = startTileDownload();
        AppDriver.rowView(library, "Tile Game").findViewById(R.id.actionButton).performClick();
        // On a running download the row's button asks to cancel, and the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(0, downloads().getRequestCount());
        // After cancel the running id reads -2.
        assertEquals(-2, runningId());
        assertEquals("Download of Tile Game cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.button_blue, AppDriver.resourceOf(AppDriver.rowView(library, "Tile Game").findViewById(R.id.actionButton).getBackground()));
    }

    @Test
    public void downloadingUpdateOffersCancel() throws Exception {
        // Tile Game is installed at version 5 and synced again, so an update is offered; while
        // that download runs, the row's button must still offer cancel.
        PackageInfo older = new PackageInfo();
        older.packageName = "com.example.tilegame";
        older.versionCode = 5;
        shadowOf(app.getPackageManager()).installPackage(older);
        AppDriver.sync();
        startTileDownload();
        AppDriver.rowView(library, "Tile Game").findViewById(R.id.actionButton).performClick();
        assertEquals(app.getString(R.string.cancel_download) + ": Tile Game", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    private static Set<Thread> timers() {
        // java.util.Timer names its threads Timer-0, Timer-1 and so on, so the prefix finds them.
        Set<Thread> timers = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    @Test
    public void titleWithDollarSignAndEmptyLinkAreToldAndTheStatusTimerEnds() throws Exception {
        // The store restarts on changed data: a title with a dollar sign, and an empty web link
        // for the first download.
        store.stop();
        JSONObject data = StoreServer.loadData();
        JSONObject tile = data.getJSONObject("orders").getJSONObject("GAMES0001").getJSONArray("subproducts").getJSONObject(0);
        tile.put("human_name", "Tile Game $1");
        tile.getJSONArray("downloads").getJSONObject(0).getJSONArray("download_struct").getJSONObject(0).getJSONObject("url").put("web", "");
        store = AppDriver.startStore(data);
        AppDriver.sync();
        // Timers that are alive before the click are set aside, so only those started by this
        // download are joined.
        Set<Thread> before = timers();
        shadowOf(fileList("Tile Game $1")).clickOnItem(0);
        AppDriver.finishBackgroundTasks();
        assertTrue(ShadowToast.showedToast("Downloading Tile Game $1"));
        assertTrue(ShadowToast.showedToast("Unexpected download link"));
        for (Thread timer : timers()) {
            if (!before.contains(timer)) {
                // Each new timer gets five seconds to end.
                timer.join(5000);
                assertFalse(timer.isAlive());
            }
        }
    }

    @Test
    public void completionRecordsFileNotifiesAndClearsRunningId() throws Exception {
        // The start task runs to its end at once, as it may on a busy machine; the row keeps its id.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With tasks run at once, the click itself enqueues the request and sets the running id.
        shadowOf(fileList("Tile Game")).clickOnItem(0);
        long id = runningId();
        assertNotNull(downloads().getRequest(id));
        File apk = new File(HBApplication.downloadPath, "tilegame-12.apk");
        // Creates an empty file at the expected path, as the finished download would leave.
        new FileOutputStream(apk).close();
        shadowOf(downloads().getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The request is marked successful before the completion broadcast, so the receiver finds
        // it finished.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppDriver.idle();
        assertEquals(apk.getPath(), HBApplication.database.getDownloadValues("tilegame_android").getAsString("local_uri"));
        // The notification's id is the download id cast to int.
        Notification done = shadowOf(notifications()).getNotification((int) id);
        assertEquals(app.getString(R.string.download_complete), shadowOf(done).getContentText().toString());
        // Completion clears the running id, so that id no longer finds a download.
        assertEquals(null, HBApplication.database.getDownloadById(id));
    }

    @Test
    public void errorShowsMessageAndOutOfSpaceHasItsOwn() throws Exception {
        long id = startTileDownload();
        // A plain error shows the same message as a toast and in the notification.
        app.sendBroadcast(new Intent("com.alralor.library.DOWNLOAD_ERROR").putExtra("extra_download_id", id));
        AppDriver.idle();
        assertEquals(app.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.download_error), shadowOf(shadowOf(notifications()).getNotification((int) id)).getContentText().toString());

        long second = startTileDownload();
        // The second download is given the insufficient-space reason before its error is sent, and
        // that reason switches the message.
        SystemDownloadManager.reasons.put(second, DownloadManager.ERROR_INSUFFICIENT_SPACE);
        app.sendBroadcast(new Intent("com.alralor.library.DOWNLOAD_ERROR").putExtra("extra_download_id", second));
        AppDriver.idle();
        assertEquals(app.getString(R.string.download_out_of_space), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationClickOpensDownloadingFilter() throws Exception {
        long id = startTileDownload();
        // The notification click carries the download ids as an array.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
                .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] { id }));
        AppDriver.idle();
        Intent show = shadowOf(library.getApplication()).getNextStartedActivity();
        assertEquals(DownloadListActivity.class.getName(), show.getComponent().getClassName());
        // The library opens on the downloading filter, titled Downloading.
        assertEquals("downloading", show.getStringExtra("filter"));
        assertEquals("Downloading", ((DownloadListActivity) AppDriver.buildFromIntent(show)).getTitle().toString());
    }
}
