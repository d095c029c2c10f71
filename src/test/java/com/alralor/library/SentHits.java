package com.alralor.library;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Keeps each hit that the app sends through its analytics tracker, with the screen it was sent
 * from, in place of the analytics service's delivery.
 */
@Implements(Tracker.class)
public class SentHits {
    /**
     * Static and shared by every Tracker; the tests search it as one joined string.
     */
    static final List<String> hits = new ArrayList<String>();

    @RealObject
    private Tracker tracker;

    @Implementation
    protected void send(Map<String, String> hit) {
        // "&cd" is the screen name set on the tracker. The TreeMap sorts the keys, so the same hit
        // always gives the same text.
        hits.add("screen=" + tracker.get("&cd") + " hit=" + new TreeMap<String, String>(hit));
    }
}
