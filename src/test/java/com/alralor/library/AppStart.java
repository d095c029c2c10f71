/*
 * Runs one test that walks the app from launch to a synced library, printing each step instead of
 * asserting. Every step goes through AppDriver. The StoreServer starts first, so the app's store
 * URL points at it. The launcher then signs in, the activity it starts is the library, and one
 * sync fills the lists before their rows are printed.
 */
package com.alralor.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import store.StoreServer;

/**
 * The README's start: runs the app in Robolectric from its manifest against the store stand-in,
 * signs in, syncs once and prints what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StoreServer store = AppDriver.startStore();
        System.out.println("Store stand-in at " + store.url());
        Activity login = AppDriver.launch();
        WebView webView = login.findViewById(R.id.webview);
        // The WebView's last loaded URL is the page that the launcher opened for sign-in.
        System.out.println("Launched " + login.getClass().getSimpleName() + ", showing " + shadowOf(webView).getLastLoadedUrl());

        AppDriver.signIn(login, "alice-session", "alice@example.com");
        DownloadListActivity library = (DownloadListActivity) AppDriver.startNext(login);
        System.out.println("Signed in as " + HBApplication.accountPrefs.getEmail() + "; opened " + library.getTitle());

        // Blocks until the sync reports finished, so the library's rows are filled before they are
        // printed.
        AppDriver.sync();
        System.out.println("Synced. The library shows:");
        printRows(library.findViewById(android.R.id.list));
        System.out.println("Drawer:");
        // The drawer's filter list is found inside the fragment_filter view, not at the top of the
        // screen.
        printRows(library.findViewById(R.id.fragment_filter).findViewById(android.R.id.list));
        store.stop();
    }

    private static void printRows(ListView list) {
        // Gives the list a size before its rows are read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        // Starts past the header rows, which the list's adapter counts before the data rows.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder line = new StringBuilder("  ");
            appendTexts(row, line);
            System.out.println(line);
        }
    }

    private static void appendTexts(View view, StringBuilder line) {
        // Only non-empty texts are kept; any other container is searched child by child, depth
        // first, so a row prints in layout order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(((TextView) view).getText()).append("  ");
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                appendTexts(((android.view.ViewGroup) view).getChildAt(i), line);
            }
        }
    }
}
