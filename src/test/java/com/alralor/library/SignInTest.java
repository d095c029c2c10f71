/*
 * Covers the account flow against the stub store. Signing in saves the session and email and opens
 * the library, and a later launch with a stored session goes straight to the library. Logging out
 * clears the session and the database and opens sign-in. A store minimum version above the app's
 * starts the force-update screen. Analytics hits recorded by the SentHits shadow are read back as
 * one newline-joined string.
 */
package com.alralor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private StoreServer store;

    @Before
    public void setUp() throws Exception {
        store = AppDriver.startStore();
    }

    @After
    public void tearDown() {
        store.stop();
    }

    @Test
    public void signInStoresSessionAndEmailAndOpensLibrary() throws Exception {
        DownloadListActivity library = AppDriver.signInToLibrary();
        assertTrue(HBApplication.accountPrefs.isSignedIn());
        assertEquals("alice@example.com", HBApplication.accountPrefs.getEmail());
        assertEquals("alice-session", HBApplication.accountPrefs.buildSessionCookie().getValue());
        assertTrue(library.isTaskRoot() || !library.isFinishing());
        // The hits are matched as substrings of the joined string.
        assertTrue(sentHits().contains("&ec=Login"));
        assertTrue(sentHits().contains("screen=class com.alralor.library.DownloadListFragment hit={&t=screenview}"));

        // With a session stored, a new launch finishes at once and forwards to the library.
        Activity again = AppDriver.launch();
        assertTrue(again.isFinishing());
        assertEquals(DownloadListActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sessionValueKeepsItsEqualsSignsAndAnEmptyOneIsNoSession() throws Exception {
        // A session value ending in "=" must come back whole, so the cookie value is not cut at
        // equals signs.
        AppDriver.signIn(AppDriver.launch(), "YWxpY2U=", "alice@example.com");
        assertEquals("YWxpY2U=", HBApplication.accountPrefs.buildSessionCookie().getValue());
        HBApplication.accountPrefs.logout();
        // An empty session value counts as signed out.
        AppDriver.signIn(AppDriver.launch(), "", "alice@example.com");
        assertFalse(HBApplication.accountPrefs.isSignedIn());
    }

    @Test
    public void logOutClearsSessionAndDatabaseAndOpensSignIn() throws Exception {
        DownloadListActivity library = AppDriver.signInToLibrary();
        AppDriver.sync();
        // There are rows to clear, so the empty check after logout means something.
        assertTrue(HBApplication.database.queryMostRecent().getCount() > 0);

        library.onMenuItemSelected(0, new RoboMenuItem(R.id.option_log_out));
        assertFalse(HBApplication.accountPrefs.isSignedIn());
        assertEquals(0, HBApplication.database.queryMostRecent().getCount());
        assertTrue(sentHits().contains("&ea=logout user"));
        Intent next = shadowOf(library).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(library.isFinishing());
    }

    @Test
    public void versionBelowStoreMinimumForcesUpdate() throws Exception {
        DownloadListActivity atMinimum = AppDriver.signInToLibrary();
        AppDriver.finishBackgroundTasks();
        assertFalse(forceUpdateStarted(atMinimum));

        // The store is restarted with minimum_version 1.1, which is above the app's version; the
        // About screen shows it as 1.0.
        store.stop();
        JSONObject data = StoreServer.loadData();
        data.put("minimum_version", "1.1");
        store = AppDriver.startStore(data);
        // A new library activity is built so its startup check runs against the restarted store.
        DownloadListActivity belowMinimum = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        AppDriver.finishBackgroundTasks();
        assertTrue(forceUpdateStarted(belowMinimum));
    }

    private static boolean forceUpdateStarted(Activity library) {
        // Every started intent is drained, since other screens may start before the force-update
        // one; the method returns true at the first match.
        for (Intent intent = shadowOf(library).getNextStartedActivity(); intent != null; intent = shadowOf(library).getNextStartedActivity()) {
            if (ForceUpdateActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    static String sentHits() {
        return String.join("\n", SentHits.hits);
    }
}
