/*
 * Tests the library list and its drawer against the StoreServer. It covers each row's text, icon
 * and button for each state, refresh after rotation, the header before the first sync, each
 * filter's empty text, the refresh menu item, the drawer's counts, and opening on a filter named
 * in an intent extra. Row states are changed in HBApplication.database and then pushed to the
 * screen by rowsUpdated. Each test starts its own store, and tearDown stops it.
 */
package com.alralor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;

import com.alralor.library.accounts.GenericAccountService;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryListTest {
    private StoreServer store;

    @After
    public void tearDown() {
        store.stop();
    }

    /**
     * Checks the button's background and its icon by the resources they were loaded from.
     */
    private static void assertButton(View row, int background, int icon) {
        ImageButton button = row.findViewById(R.id.actionButton);
        assertEquals(background, AppDriver.resourceOf(button.getBackground()));
        assertEquals(icon, AppDriver.resourceOf(button.getDrawable()));
    }

    /**
     * Sends the broadcast that makes the list redraw, then runs the main looper so the receiver
     * acts.
     */
    private static void rowsUpdated() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.alralor.library.ROWS_UPDATED"));
        AppDriver.idle();
    }

    @Test
    public void rowsShowNameSubheadingIconAndButtonForEachState() throws Exception {
        // Sky Race is installed at version 1 before the store starts, so the first sync sees an
        // older copy, and its row is expected in orange.
        PackageInfo older = new PackageInfo();
        older.packageName = "com.example.skyrace";
        older.versionCode = 1;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(older);
        store = AppDriver.startStore();
        DownloadListActivity library = AppDriver.signInToLibrary();
        AppDriver.sync();

        View tile = AppDriver.rowView(library, "Tile Game");
        assertEquals("APK", ((TextView) tile.findViewById(R.id.gameRowSubHeading)).getText().toString());
        assertNotNull(((ImageView) tile.findViewById(R.id.gameIcon)).getDrawable());
        assertButton(tile, R.drawable.button_blue, R.drawable.ic_action_download);
        View sky = AppDriver.rowView(library, "Sky Race");
        // The expected subheading puts the tablet-only tag first, then the kinds of file, joined
        // by a comma and a space.
        assertEquals("[Tablet only] APK, App store page", ((TextView) sky.findViewById(R.id.gameRowSubHeading)).getText().toString());
        assertButton(sky, R.drawable.button_orange, R.drawable.ic_action_download);

        // A running download id turns the row red with a cancel icon.
        HBApplication.database.setRunningDownloadId("tilegame_android", 7L);
        rowsUpdated();
        assertButton(AppDriver.rowView(library, "Tile Game"), R.drawable.button_red, R.drawable.ic_action_cancel);

        // Clearing the id and marking the package installed makes the button green with the
        // gamepad icon.
        HBApplication.database.clearRunningDownload(7L);
        HBApplication.database.markInstalled("com.example.tilegame");
        rowsUpdated();
        assertButton(AppDriver.rowView(library, "Tile Game"), R.drawable.button_green, R.drawable.ic_action_gamepad);
    }

    @Test
    public void rowsStillRefreshAfterRotation() throws Exception {
        store = AppDriver.startStore();
        AppDriver.signInToLibrary();
        // A second library screen is built and recreated, as on rotation, before any sync, so its
        // rows must come from the sync that runs after the recreate.
        ActivityController<DownloadListActivity> controller = Robolectric.buildActivity(DownloadListActivity.class).setup();
        controller.recreate();
        AppDriver.sync();
        AppDriver.rowView(controller.get(), "Tile Game");
    }

    @Test
    public void headerShowsUntilFirstSyncAndEachFilterHasItsEmptyMessage() throws Exception {
        JSONObject data = StoreServer.loadData();
        data.getJSONObject("users").getJSONObject("alice@example.com").put("claimed", new JSONArray());
        store = AppDriver.startStore(data);
        DownloadListActivity library = AppDriver.signInToLibrary();
        // Before the first sync only the pre-fetch header shows.
        assertEquals(View.VISIBLE, library.findViewById(R.id.headerHiderBeforeFirstFetch).getVisibility());
        assertEquals(View.GONE, library.findViewById(R.id.headerHider).getVisibility());

        // The user's claimed list was emptied, so after sync every filter is empty and shows its
        // own message in the header.
        AppDriver.sync();
        assertEquals(View.GONE, library.findViewById(R.id.headerHiderBeforeFirstFetch).getVisibility());
        String[][] messages = {
            { "all_games", "There are no Android games in your library." },
            { "installed", "There are no games installed from your library." },
            { "updates", "There are no updates currently available!" },
            { "audio", "There are no Audio downloads in your library." },
            { "ebook", "There are no eBooks in your library." },
            { "downloading", "There are no currently active downloads" },
            { "most_recent", "Weird. We can't find anything." } };
        for (String[] message : messages) {
            library.selectFilter(message[0]);
            rowsUpdated();
            assertEquals(View.VISIBLE, library.findViewById(R.id.headerHider).getVisibility());
            assertEquals(message[1], ((TextView) library.findViewById(R.id.no_visible_games_text_view)).getText().toString());
        }
    }

    @Test
    public void refreshRequestsSyncAndShowsSpinner() throws Exception {
        store = AppDriver.startStore();
        DownloadListActivity library = AppDriver.signInToLibrary();
        // Marks the first fetch as done before the menu is built.
        HBApplication.preferences.putBoolean("before_first_fetch", false);
        Account account = GenericAccountService.createSyncAccount();
        // The account's sync request count before the refresh, so the check can demand exactly one
        // more.
        int before = ShadowContentResolver.getStatus(account, "com.alralor.library").syncRequests;
        RoboMenu menu = new RoboMenu(library);
        // Builds the menu from both the activity and the list fragment, as the framework would for
        // this screen.
        library.onCreateOptionsMenu(menu);
        DownloadListFragment list = (DownloadListFragment) library.getFragmentManager().findFragmentById(R.id.fragment_download_list);
        list.onCreateOptionsMenu(menu, library.getMenuInflater());
        assertTrue(library.onMenuItemSelected(0, menu.findItem(R.id.option_refresh)));
        assertEquals(before + 1, ShadowContentResolver.getStatus(account, "com.alralor.library").syncRequests);

        // Tells each registered sync status listener that a sync is active; the refresh item must
        // then carry an action view.
        for (Object listener : ShadowSyncStatusResolver.listeners.toArray()) {
            ((android.content.SyncStatusObserver) listener).onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
        }
        AppDriver.idle();
        assertNotNull(menu.findItem(R.id.option_refresh).getActionView());
    }

    @Test
    public void drawerShowsCountsAndEmailAndChoosingFilterSwapsList() throws Exception {
        store = AppDriver.startStore();
        DownloadListActivity library = AppDriver.signInToLibrary();
        AppDriver.sync();
        View drawer = library.findViewById(R.id.fragment_filter);
        assertEquals("alice@example.com", ((TextView) drawer.findViewById(R.id.display_email_address)).getText().toString());
        ListView filters = drawer.findViewById(android.R.id.list);
        // Each filter's name followed by its count, in drawer order.
        String[] expected = { "All games (2)", "Installed (0)", "Updates (0)", "Audio (1)", "eBooks (1)", "Downloading (0)", "Most recent (4)" };
        assertEquals(expected.length, filters.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            View row = filters.getAdapter().getView(i, null, filters);
            assertEquals(expected[i], ((TextView) row.findViewById(R.id.singleFilterItem)).getText() + " " + ((TextView) row.findViewById(R.id.itemCount)).getText());
        }

        android.support.v4.widget.DrawerLayout drawerLayout = library.findViewById(R.id.filter_drawer_layout);
        assertFalse(drawerLayout.isDrawerOpen(Gravity.LEFT));
        // The home item opens the drawer, and settle lets its movement finish.
        library.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
        settle(drawerLayout);
        assertTrue(drawerLayout.isDrawerOpen(Gravity.LEFT));
        // Position 3 is Audio: choosing it retitles the screen, lists Sea Songs and closes the
        // drawer.
        filters.performItemClick(filters.getChildAt(3), 3, 3);
        assertEquals("Audio", library.getTitle().toString());
        AppDriver.rowView(library, "Sea Songs");
        settle(drawerLayout);
        assertFalse(drawerLayout.isDrawerOpen(Gravity.LEFT));
    }

    /** Runs a second of frames, each moving the drawer on as a drawn frame does. */
    private static void settle(View drawerLayout) {
        // 60 frames of 17 ms each come to 1020 ms, about one second.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            drawerLayout.computeScroll();
        }
        AppDriver.idle();
    }

    @Test
    public void filterExtraOpensLibraryOnThatFilter() throws Exception {
        store = AppDriver.startStore();
        AppDriver.signInToLibrary();
        AppDriver.sync();
        // One running download puts The Lighthouse in the downloading filter.
        HBApplication.database.setRunningDownloadId("lighthouse_ebook", 3L);
        DownloadListActivity downloading = Robolectric.buildActivity(DownloadListActivity.class,
                new Intent().putExtra("filter", "downloading")).setup().get();
        assertEquals("Downloading", downloading.getTitle().toString());
        // The adapter counts two entries beyond the rows, so one row remains.
        assertEquals(1, ((ListView) downloading.findViewById(android.R.id.list)).getAdapter().getCount() - 2);
        AppDriver.rowView(downloading, "The Lighthouse");
        DownloadListActivity updates = Robolectric.buildActivity(DownloadListActivity.class,
                new Intent().putExtra("filter", "updates")).setup().get();
        assertEquals("Updates", updates.getTitle().toString());
    }
}
