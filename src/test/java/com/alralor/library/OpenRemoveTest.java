/*
 * Exercises what a library row's action button does for each kind of download: it launches an
 * installed app, offers update files, opens a downloaded APK or ebook, unzips archives into the
 * ebook or music folder, and uninstalls or deletes on a long press. setUp starts the stub store,
 * signs in and runs one sync, so rows exist before any button is pressed. Files are written
 * straight into HBApplication.downloadPath, and packages are registered with the shadow package
 * manager so the app sees them as installed. Results are read from the next started intent, the
 * latest dialog, the database and the button's background drawable.
 */
package com.alralor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPackageManager;

import store.StoreServer;

/**
 * Runs under Robolectric with SystemMediaScanner installed as a shadow for every test in the
 * class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemMediaScanner.class)
public class OpenRemoveTest {
    /**
     * Stub store server, started in setUp and stopped in tearDown.
     */
    private StoreServer store;
    /**
     * Application context, used for the package manager, the files directory and broadcasts.
     */
    private Context app;
    /**
     * Library screen returned by signing in; pressButton and nextStarted both work through it.
     */
    private DownloadListActivity library;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = AppDriver.startStore();
        library = AppDriver.signInToLibrary();
        // This sync fills the database with the store's rows, which pressButton later finds by
        // their titles.
        AppDriver.sync();
    }

    @After
    public void tearDown() {
        store.stop();
    }

    /** Installs the package as the system would, with a launcher activity. */
    private void install(String packageName, int versionCode) {
        // installedAppLaunches expects the component packageName + ".Main", so that activity and
        // its MAIN/LAUNCHER filter are registered along with the package info.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // In these tests version 12 leads to a launch and version 5 to an update entry.
        info.versionCode = versionCode;
        packages.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }

    /** Writes a downloaded file where DownloadManager puts it. */
    private static File downloaded(String name) throws Exception {
        // The name decides the contents: a .zip gets one small entry named track01.mp3 so the
        // extraction tests have a file to look for, and any other name gets an empty file.
        File file = new File(HBApplication.downloadPath, name);
        if (name.endsWith(".zip")) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
                zip.putNextEntry(new ZipEntry("track01.mp3"));
                zip.write(new byte[] { 1, 2, 3 });
                zip.closeEntry();
            }
        } else {
            new FileOutputStream(file).close();
        }
        return file;
    }

    private void pressButton(String title) {
        // idle is called after the click so that work the click posted can run before the test
        // checks its results.
        AppDriver.rowView(library, title).findViewById(R.id.actionButton).performClick();
        AppDriver.idle();
    }

    private Intent nextStarted() {
        // Each call removes and returns one started intent, or null when none is left.
        return shadowOf(library.getApplication()).getNextStartedActivity();
    }

    @Test
    public void installedAppLaunches() throws Exception {
        install("com.example.tilegame", 12);
        pressButton("Tile Game");
        Intent launch = nextStarted();
        // The intent must name the Main component that install registered.
        assertEquals(new ComponentName("com.example.tilegame", "com.example.tilegame.Main"), launch.getComponent());
    }

    @Test
    public void updateButtonShowsFileListAndStartsNothing() throws Exception {
        // Version 5 is installed and a second sync is run, so the press shows the file list
        // instead of launching.
        install("com.example.tilegame", 5);
        AppDriver.sync();
        pressButton("Tile Game");
        AlertDialog files = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Download APK (24.1 MB)", files.getListView().getAdapter().getItem(0));
        // No activity may be started while the file list is shown.
        assertNull(nextStarted());
        // The updates filter must hold exactly one row.
        assertEquals(1, DownloadFilter.queryForFilter(HBApplication.database, "updates").getCount());
    }

    @Test
    public void downloadedApkOpensInstaller() throws Exception {
        // No package is installed, only the APK file, so the press must open the package installer
        // on that file.
        File apk = downloaded("tilegame-12.apk");
        pressButton("Tile Game");
        Intent installer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer intent's data must be "file:" followed by the APK's absolute path.
        assertEquals(Uri.parse("file:" + apk.getAbsolutePath()), installer.getData());
    }

    @Test
    public void epubOpensViewerAndZipIsUnzippedIntoEbookLocation() throws Exception {
        File epub = downloaded("lighthouse.epub");
        library.selectFilter("ebook");
        pressButton("The Lighthouse");
        Intent viewer = nextStarted();
        assertEquals("application/epub+zip", viewer.getType());
        assertEquals(Uri.parse("file:" + epub.getAbsolutePath()), viewer.getData());

        // In the second half the epub is removed and the row's local URI is reset to
        // workingDirPath, so the row no longer points at the epub.
        epub.delete();
        HBApplication.database.setLocalUri("lighthouse_ebook", ClaimedEntitiesDatabase.workingDirPath);
        File ebooks = new File(app.getFilesDir(), "ebooks");
        ebooks.mkdirs();
        // ebook_path points at a folder under filesDir; the zip's entry must end up directly
        // inside it.
        HBApplication.preferences.putString("ebook_path", ebooks.getAbsolutePath());
        downloaded("lighthouse-pdf.zip");
        // The broadcast is sent so the rows are refreshed and see the zip before the second press.
        app.sendBroadcast(new Intent("com.alralor.library.ROWS_UPDATED"));
        AppDriver.idle();
        pressButton("The Lighthouse");
        // The zip holds only track01.mp3, so finding it directly under ebooks shows it was
        // unzipped there and not into a subfolder, as audio zips are.
        assertTrue(new File(ebooks, "track01.mp3").isFile());
    }

    @Test
    public void ebookWithNoViewerInstalledKeepsTheLibraryOpen() throws Exception {
        downloaded("lighthouse.epub");
        // With checkActivities(true), startActivity throws when no activity matches the intent, as
        // on a device with no epub viewer; the test only checks that the library stays open.
        shadowOf(library.getApplication()).checkActivities(true);
        library.selectFilter("ebook");
        pressButton("The Lighthouse");
        assertFalse(library.isFinishing());
    }

    @Test
    public void audioZipIsExtractedIntoMusicLocationAndMusicAppAskedFor() throws Exception {
        File music = new File(app.getFilesDir(), "music");
        music.mkdirs();
        // music_path is pointed at a folder under filesDir so the extracted files can be checked
        // there.
        HBApplication.preferences.putString("music_path", music.getAbsolutePath());
        downloaded("seasongs-mp3.zip");
        library.selectFilter("audio");
        pressButton("Sea Songs");
        // The extraction runs in the background, so those tasks are finished before any file is
        // checked.
        AppDriver.finishBackgroundTasks();
        // The zip's name without ".zip" becomes the subfolder: seasongs-mp3.zip unpacks to
        // music/seasongs-mp3/track01.mp3.
        File folder = new File(music, "seasongs-mp3");
        assertTrue(new File(folder, "track01.mp3").isFile());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(folder, "track01.mp3").getPath()));
        // The row records the extraction folder as its local_install_uri.
        assertEquals(folder.getAbsolutePath(), HBApplication.database.getDownloadValues("seasongs_audio").getAsString("local_install_uri"));
        Intent player = nextStarted();
        assertEquals(Intent.ACTION_MAIN, player.getAction());
        // After extracting, the app asks for any music app through ACTION_MAIN with
        // CATEGORY_APP_MUSIC.
        assertTrue(player.hasCategory(Intent.CATEGORY_APP_MUSIC));
    }

    @Test
    public void longPressUninstallsAppOrDeletesFileAfterConfirm() throws Exception {
        install("com.example.tilegame", 12);
        // A long press on an installed app starts the system uninstall for its package, with no
        // dialog first.
        AppDriver.rowView(library, "Tile Game").findViewById(R.id.actionButton).performLongClick();
        Intent uninstall = nextStarted();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.example.tilegame", uninstall.getDataString());

        // For a downloaded file the long press only asks for confirmation, so the file must still
        // exist until the positive button is pressed.
        File apk = downloaded("skyrace-3.apk");
        AppDriver.rowView(library, "Sky Race").findViewById(R.id.actionButton).performLongClick();
        assertTrue(apk.exists());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertFalse(apk.exists());
        // Once the file is deleted, local_uri goes back to workingDirPath and the button turns
        // gray.
        assertEquals(ClaimedEntitiesDatabase.workingDirPath, HBApplication.database.getDownloadValues("skyrace_android").getAsString("local_uri"));
        assertEquals(R.drawable.button_gray, AppDriver.resourceOf(AppDriver.rowView(library, "Sky Race").findViewById(R.id.actionButton).getBackground()));
    }

    /**
     * Delivers a package broadcast to the receivers that the manifest declares for it, as the
     * system does; Robolectric registers manifest receivers without their data schemes.
     */
    private void deliver(Intent intent) throws Exception {
        // Exactly one receiver is expected for each package action; zero or several fail the test.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        for (ResolveInfo receiver : receivers) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
        // idle lets the receiver's follow-up work reach the database and the list before the
        // asserts.
        AppDriver.idle();
    }

    @Test
    public void packageBroadcastsMarkRowsInstalledAndUninstalled() throws Exception {
        install("com.example.tilegame", 12);
        // The added broadcast carries only a UID, so 10042 is mapped to the package for anything
        // that resolves EXTRA_UID.
        shadowOf(app.getPackageManager()).setPackagesForUid(10042, "com.example.tilegame");
        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.tilegame")).putExtra(Intent.EXTRA_UID, 10042));
        assertEquals(1, DownloadFilter.queryForFilter(HBApplication.database, "installed").getCount());

        // An installed row shows a green button.
        assertEquals(R.drawable.button_green, AppDriver.resourceOf(AppDriver.rowView(library, "Tile Game").findViewById(R.id.actionButton).getBackground()));

        // The package is deleted before the removal broadcast is sent; after it, no row counts as
        // installed and the button turns blue.
        shadowOf(app.getPackageManager()).deletePackage("com.example.tilegame");
        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.tilegame")));
        assertEquals(0, DownloadFilter.queryForFilter(HBApplication.database, "installed").getCount());
        assertEquals(R.drawable.button_blue, AppDriver.resourceOf(AppDriver.rowView(library, "Tile Game").findViewById(R.id.actionButton).getBackground()));
    }
}
