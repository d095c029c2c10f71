/*
 * Drives the settings and advanced screens opened from the library's menu: the checkbox
 * preferences, the folder picker for the ebook and music paths, the About link, database reset and
 * deletion of downloaded files. setUp starts the stub store and signs in, so each test begins on
 * the library, and tests that need rows run a sync themselves. Screens are opened by selecting a
 * menu item and building the activity it started. Buttons are found by their label text, and
 * dialog buttons are pressed and followed by idle so their effects are in place before the
 * asserts.
 */
package com.alralor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private StoreServer store;
    private DownloadListActivity library;

    @Before
    public void setUp() throws Exception {
        store = AppDriver.startStore();
        library = AppDriver.signInToLibrary();
    }

    @After
    public void tearDown() {
        store.stop();
    }

    /**
     * The started screen is cast to the expected class, so a wrong screen fails with
     * ClassCastException.
     */
    private <T extends android.app.Activity> T openFromMenu(int option, Class<T> screen) {
        library.onMenuItemSelected(0, new RoboMenuItem(option));
        return screen.cast(AppDriver.startNext(library));
    }

    /** Clicks the layout's button with that text, so that its android:onClick runs. */
    private static void clickButton(android.app.Activity screen, int text) {
        // Only the direct children of the first view under the content frame are searched, and the
        // first Button whose text equals the string resource is clicked.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (buttons.getChildAt(i) instanceof Button && ((Button) buttons.getChildAt(i)).getText().toString().equals(screen.getString(text))) {
                buttons.getChildAt(i).performClick();
                return;
            }
        }
        // A missing button fails the test instead of doing nothing.
        throw new AssertionError("no button " + screen.getString(text));
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        // idle follows the click so the dialog's handler has run before the test checks.
        dialog.getButton(button).performClick();
        AppDriver.idle();
    }

    @Test
    public void checkboxesKeepTheirState() {
        SettingsActivity settings = openFromMenu(R.id.option_settings, SettingsActivity.class);
        int[] boxes = { R.id.settings_checkbox_launch_notifications, R.id.settings_checkbox_update_notifications, R.id.settings_sync_on_mobile };
        for (int box : boxes) {
            // All three boxes start checked, and each is clicked once to turn it off.
            assertTrue(((CheckBox) settings.findViewById(box)).isChecked());
            settings.findViewById(box).performClick();
        }
        assertFalse(HBApplication.preferences.getBoolean("launch_notifications", true));
        assertFalse(HBApplication.preferences.getBoolean("update_notifications", true));
        assertFalse(HBApplication.preferences.getBoolean("sync_on_mobile", true));
        // A fresh SettingsActivity must show the saved values, which shows they are stored in
        // preferences and not only in the first screen's views.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int box : boxes) {
            assertFalse(((CheckBox) again.findViewById(box)).isChecked());
        }
    }

    @Test
    public void directoryPickerEntersGoesUpAndSavesWritableFolder() {
        File root = Environment.getExternalStorageDirectory();
        // Books/Novels gives the picker two levels to walk down into and back up from.
        new File(root, "Books/Novels").mkdirs();
        SettingsActivity settings = openFromMenu(R.id.option_settings, SettingsActivity.class);
        settings.findViewById(R.id.ebook_directory).performClick();
        // The picker opens at the external storage root and uses its path as the dialog title.
        assertEquals(root.getAbsolutePath(), shadowOf(latest()).getTitle().toString());
        // Books is clicked by its index in the item list, then item 0, which the title check that
        // follows shows to be Novels.
        shadowOf(latest()).clickOnItem(java.util.Arrays.asList(shadowOf(latest()).getItems()).indexOf("Books"));
        shadowOf(latest()).clickOnItem(0);
        assertEquals(root.getAbsolutePath() + "/Books/Novels", shadowOf(latest()).getTitle().toString());
        // The neutral button goes up one level, from Novels back to Books.
        press(latest(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(root.getAbsolutePath() + "/Books", shadowOf(latest()).getTitle().toString());
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(root.getAbsolutePath() + "/Books", HBApplication.preferences.getEbookPath());
        assertEquals(root.getAbsolutePath() + "/Books", ((TextView) settings.findViewById(R.id.ebook_directory)).getText().toString());

        // Gone is selected and then deleted before saving, so the save must fail its write check
        // and the music path must stay at the public Music directory.
        new File(root, "Gone").mkdirs();
        settings.findViewById(R.id.music_directory).performClick();
        shadowOf(latest()).clickOnItem(java.util.Arrays.asList(shadowOf(latest()).getItems()).indexOf("Gone"));
        AlertDialog gone = latest();
        new File(root, "Gone").delete();
        press(gone, DialogInterface.BUTTON_POSITIVE);
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Can not write to " + root.getAbsolutePath() + "/Gone", shadowOf(refusal).getMessage().toString());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath(), HBApplication.preferences.getMusicPath());
    }

    @Test
    public void aboutOpensFromSettings() {
        SettingsActivity settings = openFromMenu(R.id.option_settings, SettingsActivity.class);
        clickButton(settings, R.string.about_title);
        // About is started by the settings screen itself.
        assertEquals(AboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetEmptiesDatabaseOnlyAfterYes() throws Exception {
        AppDriver.sync();
        AdvancedActivity advanced = openFromMenu(R.id.option_advanced, AdvancedActivity.class);
        clickButton(advanced, R.string.reset_db);
        // Answering no keeps all four synced rows.
        press(latest(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(4, HBApplication.database.queryMostRecent().getCount());
        clickButton(advanced, R.string.reset_db);
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, HBApplication.database.queryMostRecent().getCount());
        ListView list = library.findViewById(android.R.id.list);
        // An adapter count equal to the header count means the list shows no rows, only its
        // headers.
        assertEquals(list.getHeaderViewsCount(), list.getAdapter().getCount());
    }

    @Test
    public void deleteDownloadedRemovesFilesAndResetsRows() throws Exception {
        AppDriver.sync();
        File apk = new File(HBApplication.downloadPath, "tilegame-12.apk");
        // An empty APK with the row's file name stands in the download folder, and the broadcast
        // makes the row pick it up.
        new FileOutputStream(apk).close();
        library.sendBroadcast(new Intent("com.alralor.library.ROWS_UPDATED"));
        AppDriver.idle();
        AppDriver.rowView(library, "Tile Game");
        // The row's local_uri now points at the APK.
        assertEquals(apk.getAbsolutePath(), HBApplication.database.getDownloadValues("tilegame_android").getAsString("local_uri"));

        AdvancedActivity advanced = openFromMenu(R.id.option_advanced, AdvancedActivity.class);
        clickButton(advanced, R.string.delete_downloaded);
        // Confirming deletes the file, resets local_uri to workingDirPath and finishes the
        // advanced screen.
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(apk.exists());
        assertEquals(ClaimedEntitiesDatabase.workingDirPath, HBApplication.database.getDownloadValues("tilegame_android").getAsString("local_uri"));
        assertTrue(advanced.isFinishing());
    }
}
