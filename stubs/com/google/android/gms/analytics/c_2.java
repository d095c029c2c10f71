package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service's entry point, which is not rebuilt: one instance per
 * process, handing out trackers that log their hits.
 */
public class c_2 {
    private static c_2 instance;

    public static synchronized c_2 a(Context context) {
        if (instance == null) {
            instance = new c_2();
        }
        return instance;
    }

    /** Returns a tracker for the given tracker configuration resource. */
    public j a(int configResId) {
        return new j();
    }
}
