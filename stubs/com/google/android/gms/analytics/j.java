package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for an analytics tracker: it keeps the current screen name and logs each hit it is
 * sent, with that screen, under the tag "Analytics" instead of sending it to the service.
 */
public class j {
    private String screenName;

    /** Sets the screen that later hits belong to. */
    public void a(String screenName) {
        this.screenName = screenName;
    }

    /** Sends one hit. */
    public void a(Map<String, String> hit) {
        Log.i("Analytics", "screen=" + screenName + " hit=" + hit);
    }
}
