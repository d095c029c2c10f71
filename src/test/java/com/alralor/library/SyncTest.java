/*
 * Runs the sync path against the stub store and checks what it leaves behind: the sync account and
 * its periodic schedule, the saved rows and cached icons, notifications for a new bundle and for
 * updates, the mobile-data setting, and sign-out when the store reports the session as gone. Most
 * tests sign in, call AppDriver.sync, then read the database helpers, the notification shadow and
 * the preferences.
 */
package com.alralor.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.alralor.library.accounts.GenericAccountService;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private StoreServer store;
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = AppDriver.startStore();
    }

    @After
    public void tearDown() {
        store.stop();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Reads _id from each row and closes the cursor, so callers must not use it afterwards.
     */
    private static List<String> rowIds(Cursor cursor) {
        List<String> ids = new ArrayList<String>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(cursor.getColumnIndex("_id")));
        }
        cursor.close();
        return ids;
    }

    @Test
    public void libraryOpeningSetsUpAccountAndPeriodicSync() throws Exception {
        AppDriver.signInToLibrary();
        // Calling createSyncAccount again must not add a second account; exactly one of the type
        // is expected.
        Account account = GenericAccountService.createSyncAccount();
        assertEquals(1, AccountManager.get(app).getAccountsByType("com.alralor.library").length);
        assertTrue(ContentResolver.getSyncAutomatically(account, "com.alralor.library"));
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, "com.alralor.library");
        assertEquals(1, syncs.size());
        // 43200 seconds is 12 hours between periodic syncs.
        assertEquals(43200, syncs.get(0).period);
    }

    @Test
    public void syncSavesAndroidAudioAndEbookDownloadsWithCachedIcons() throws Exception {
        AppDriver.signInToLibrary();
        AppDriver.sync();
        List<String> ids = rowIds(HBApplication.database.queryMostRecent());
        // The ids are sorted so the check does not depend on query order.
        assertEquals(List.of("lighthouse_ebook", "seasongs_audio", "skyrace_android", "tilegame_android"), ids.stream().sorted().toList());
        // before_first_fetch is cleared once a fetch has happened.
        assertFalse(HBApplication.preferences.getBoolean("before_first_fetch", true));
        byte[] icon = Files.readAllBytes(new java.io.File("stubs/store/icon.png").toPath());
        // Icons are cached by their full URL, the store's base URL plus the icon path, with bytes
        // equal to the stub file.
        assertArrayEquals(icon, HBApplication.database.queryIconBlob(store.url() + "/icons/tilegame.png", HBApplication.database.getReadableDatabase()));
        Cursor rows = HBApplication.database.queryByPlatform("android");
        rows.moveToFirst();
        assertArrayEquals(icon, HBApplication.database.cursorToDownload(rows).imageBytes);
        rows.close();
    }

    @Test
    public void newBundleNotifiesOnce() throws Exception {
        AppDriver.signInToLibrary();
        AppDriver.sync();
        assertNotNull(shadowOf(notifications()).getNotification(R.string.service_check_bundle));
        assertTrue(shadowOf(notifications()).getNotification(R.string.service_check_bundle).tickerText.toString().startsWith("Winter Bundle"));
        // After cancelling, a second sync must not post the bundle notification again.
        notifications().cancelAll();
        AppDriver.sync();
        assertNull(shadowOf(notifications()).getNotification(R.string.service_check_bundle));
    }

    @Test
    public void olderInstalledVersionNotifiesAndListsUpdateUnlessTurnedOff() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.tilegame";
        installed.versionCode = 5;
        shadowOf(app.getPackageManager()).installPackage(installed);
        AppDriver.signInToLibrary();

        // With update_notifications off, the sync posts no update notification.
        HBApplication.preferences.putBoolean("update_notifications", false);
        AppDriver.sync();
        assertNull(shadowOf(notifications()).getNotification(R.string.update_available));

        HBApplication.preferences.putBoolean("update_notifications", true);
        AppDriver.sync();
        assertNotNull(shadowOf(notifications()).getNotification(R.string.update_available));
        // With it on, the notification appears and the older package is listed under updates.
        assertEquals(List.of("tilegame_android"), rowIds(DownloadFilter.queryForFilter(HBApplication.database, "updates")));
    }

    @Test
    public void noOrdersFetchedOnMobileDataWhenTurnedOff() throws Exception {
        // On mobile data with sync_on_mobile off, nothing is fetched and before_first_fetch stays
        // true.
        AppDriver.network(ConnectivityManager.TYPE_MOBILE);
        AppDriver.signInToLibrary();
        HBApplication.preferences.putBoolean("sync_on_mobile", false);
        AppDriver.sync();
        assertEquals(0, HBApplication.database.queryMostRecent().getCount());
        assertTrue(HBApplication.preferences.getBoolean("before_first_fetch", true));
    }

    @Test
    public void loggedOutAnswerSignsUserOut() throws Exception {
        // The stub store is expected to answer this session as logged out, so after the sync the
        // user is signed out and the database is empty.
        AppDriver.signIn(AppDriver.launch(), "expired-session", "alice@example.com");
        assertTrue(HBApplication.accountPrefs.isSignedIn());
        AppDriver.sync();
        assertFalse(HBApplication.accountPrefs.isSignedIn());
        assertEquals(0, HBApplication.database.queryMostRecent().getCount());
    }
}
