/*
 * Checks process start-up and the simple screens without a store. The application object sets up
 * its shared database, download store, preferences and download folder, and a first launch shows
 * the sign-in web page. About shows the name, version and asset text and goes up to settings. The
 * post-signup and force-update screens show their strings.
 */
package com.alralor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationStartsAndLauncherLoadsSignInPage() throws Exception {
        AppDriver.freshProcess();
        assertTrue(RuntimeEnvironment.getApplication() instanceof HBApplication);
        assertNotNull(HBApplication.database.getReadableDatabase());
        assertNotNull(HBApplication.downloadStore);
        assertNotNull(HBApplication.preferences);
        assertNotNull(HBApplication.accountPrefs);
        // The download folder must end in /alralor and exist as a directory after start-up.
        assertTrue(HBApplication.downloadPath.endsWith("/alralor") && new File(HBApplication.downloadPath).isDirectory());

        Activity launcher = AppDriver.launch();
        assertTrue(launcher instanceof LoginActivity);
        WebView webView = launcher.findViewById(R.id.webview);
        assertEquals("https://www.store.example/account-start", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsNameVersionAndAssetText() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Alralor Library 1.0", ((TextView) about.findViewById(R.id.heading)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.about_this_app)).getText().toString().startsWith("Alralor Library keeps"));
        // Home on About starts SettingsActivity.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(SettingsActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void postSignupAndForceUpdateShowTheirLayouts() {
        assertEquals(R.string.post_signup, shownTextOf(PostSignupActivity.class));
        assertEquals(R.string.force_update, shownTextOf(ForceUpdateActivity.class));
    }

    /**
     * Maps the first content child's text back to the string resource it matches, or to 0 if it
     * matches neither, so callers can compare resource ids.
     */
    private static int shownTextOf(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        String text = ((TextView) content.getChildAt(0)).getText().toString();
        return text.equals(activity.getString(R.string.post_signup)) ? R.string.post_signup
                : text.equals(activity.getString(R.string.force_update)) ? R.string.force_update : 0;
    }
}
