package com.alralor.library;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The system's part of Up navigation that Robolectric lacks: the parent activity is brought back
 * to the front, with what stands above it cleared, and this activity finishes.
 */
@Implements(Activity.class)
public class SystemUpNavigation extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        // The flag is added to a copy, so the caller's intent is left unchanged.
        activity.startActivity(new Intent(upIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        activity.finish();
        // True tells the caller that Up navigation was done.
        return true;
    }
}
