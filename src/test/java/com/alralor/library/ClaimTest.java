/*
 * Tests the claiming screen against the StoreServer: checking an order and submitting it, the
 * empty case, closing on back, closing the loading dialog after a pause, an unreachable store and
 * a logged-out answer. Each test starts the store itself, since two of them change its data first,
 * and tearDown stops it. Screens are opened through AppDriver. finishBackgroundTasks is called
 * wherever the screen's load or submit has to finish before the next check.
 */
package com.alralor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class ClaimTest {
    private StoreServer store;

    @After
    public void tearDown() {
        store.stop();
    }

    /**
     * Reaches the claiming screen the way a user does, from the library's claim-purchases menu
     * item, then waits for its load of unclaimed orders.
     */
    private ClaimingActivity openClaiming() throws Exception {
        DownloadListActivity library = AppDriver.signInToLibrary();
        library.onMenuItemSelected(0, new org.robolectric.fakes.RoboMenuItem(R.id.option_claim_purchases));
        ClaimingActivity claiming = (ClaimingActivity) AppDriver.startNext(library);
        AppDriver.finishBackgroundTasks();
        return claiming;
    }

    @Test
    public void checkedOrdersAreClaimedAndLibraryOpens() throws Exception {
        store = AppDriver.startStore();
        ClaimingActivity claiming = openClaiming();
        LinearLayout list = claiming.findViewById(R.id.claiming_scroll_pane);
        // The store's data gives exactly one unclaimed order, so there is one row.
        assertEquals(1, list.getChildCount());
        CheckBox box = list.getChildAt(0).findViewById(R.id.claiming_checkbox);
        assertEquals("Strategy Bundle", box.getText().toString());
        assertEquals(View.VISIBLE, claiming.findViewById(R.id.claim_submit_button).getVisibility());

        // A click on the row, not on the box itself, must check the box.
        list.getChildAt(0).performClick();
        assertTrue(box.isChecked());
        claiming.findViewById(R.id.claim_submit_button).performClick();
        AppDriver.finishBackgroundTasks();

        JSONArray orders = HBApplication.downloadStore.getOrders();
        // After the claim the stored orders number three, and the claimed gamekey is the last of
        // them.
        assertEquals(3, orders.length());
        assertEquals("NEW00003", orders.getJSONObject(2).getString("gamekey"));
        assertTrue(HBApplication.downloadStore.getUnclaimedOrders().isEmpty());
        assertTrue(claiming.isFinishing());
        assertEquals(DownloadListActivity.class.getName(), shadowOf(claiming).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedOutScreenClosesOnBack() throws Exception {
        store = AppDriver.startStore();
        // Built directly, with no sign-in before it.
        ClaimingActivity claiming = Robolectric.buildActivity(ClaimingActivity.class).setup().get();
        claiming.onBackPressed();
        assertTrue(claiming.isFinishing());
    }

    @Test
    public void loadingDialogClosesWhenPausedWhileLoading() throws Exception {
        store = AppDriver.startStore();
        AppDriver.signInToLibrary();
        List<Runnable> held = new ArrayList<Runnable>();
        // New AsyncTasks are held in this list rather than run, so the load is still pending while
        // the screen pauses and resumes.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<ClaimingActivity> controller = Robolectric.buildActivity(ClaimingActivity.class).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        controller.pause().resume();
        // Running the held tasks now delivers the load's result after the pause; the dialog shown
        // before it must still close.
        held.forEach(Runnable::run);
        AppDriver.idle();
        assertFalse(loading.isShowing());
    }

    @Test
    public void noUnclaimedOrdersShowsItsView() throws Exception {
        JSONObject data = StoreServer.loadData();
        // Empties the user's unclaimed list in a copy of the data before the store starts.
        data.getJSONObject("users").getJSONObject("alice@example.com").put("unclaimed", new JSONArray());
        store = AppDriver.startStore(data);
        ClaimingActivity claiming = openClaiming();
        LinearLayout list = claiming.findViewById(R.id.claiming_scroll_pane);
        assertEquals(1, list.getChildCount());
        // The placeholder row is a LinearLayout whose first child holds the no-unclaimed text.
        assertEquals(claiming.getString(R.string.no_unclaimed), ((TextView) ((LinearLayout) list.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals(View.GONE, claiming.findViewById(R.id.claim_submit_button).getVisibility());
    }

    @Test
    public void unreachableStoreOpensErrorScreenWithTheRequest() throws Exception {
        store = AppDriver.startStore();
        AppDriver.signInToLibrary();
        // Stopped after sign-in, so only the claiming screen's own request fails.
        store.stop();
        ClaimingActivity claiming = Robolectric.buildActivity(ClaimingActivity.class).setup().get();
        AppDriver.finishBackgroundTasks();
        Intent error = shadowOf(claiming).getNextStartedActivity();
        assertEquals(NoConnectionActivity.class.getName(), error.getComponent().getClassName());

        Activity noConnection = AppDriver.buildFromIntent(error);
        noConnection.findViewById(R.id.more_details_button).performClick();
        AlertDialog details = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String shown = shadowOf(details).getMessage().toString();
        // The details dialog names the full request URL that failed.
        assertTrue(shown, shown.contains(store.url() + "/user/unclaimed_orders?ajax=true"));

        noConnection.findViewById(R.id.retry_button).performClick();
        assertEquals(DownloadListActivity.class.getName(), shadowOf(noConnection).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedOutAnswerOpensSignIn() throws Exception {
        store = AppDriver.startStore();
        // Signs in with a session that the test expects the store to answer as logged out, then
        // goes straight to the claiming screen.
        AppDriver.signIn(AppDriver.launch(), "expired-session", "alice@example.com");
        ClaimingActivity claiming = Robolectric.buildActivity(ClaimingActivity.class).setup().get();
        AppDriver.finishBackgroundTasks();
        assertEquals(LoginActivity.class.getName(), shadowOf(claiming).getNextStartedActivity().getComponent().getClassName());
        assertTrue(claiming.isFinishing());
        // The logged-out answer also clears the saved sign-in.
        assertFalse(HBApplication.accountPrefs.isSignedIn());
    }
}
