/*
 * Records the observers passed to ContentResolver's static sync status listener calls in a shared
 * list, so tests can reach them. The handle add returns is the observer itself, and remove uses it
 * to take that observer off the list.
 */
package com.alralor.library;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Robolectric has no shadow for the sync status listeners; this one keeps those it is handed.
 */
@Implements(ContentResolver.class)
public class ShadowSyncStatusResolver extends ShadowContentResolver {
    /**
     * Static, so it is shared by every resolver.
     */
    static final List<SyncStatusObserver> listeners = new ArrayList<SyncStatusObserver>();

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        listeners.add(callback);
        // Returning the callback as the handle lets remove find it with List.remove(Object).
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        listeners.remove(handle);
    }
}
