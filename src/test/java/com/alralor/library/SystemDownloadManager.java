package com.alralor.library;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The system's part of DownloadManager that Robolectric's shadow lacks: a new request is pending,
 * as on a device, and a failed request answers the reason that a test gives it.
 */
@Implements(DownloadManager.class)
public class SystemDownloadManager extends ShadowDownloadManager {
    static final Map<Long, Integer> reasons = new HashMap<Long, Integer>();

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ((ShadowRequest) Shadow.extract(request)).setStatus(DownloadManager.STATUS_PENDING);
        return id;
    }

    /** Robolectric finds only the shadow methods that this class declares itself. */
    @Implementation
    @Override
    protected int remove(long... ids) {
        return super.remove(ids);
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public int getInt(int column) {
                if (column == getColumnIndex(DownloadManager.COLUMN_REASON)) {
                    Integer reason = reasons.get(getLong(getColumnIndex(DownloadManager.COLUMN_ID)));
                    return reason == null ? 0 : reason;
                }
                return super.getInt(column);
            }
        };
    }

    /** Robolectric does not reset a test's own shadows; AppDriver does, before each test. */
    public static void reset() {
        ShadowDownloadManager.reset();
        reasons.clear();
    }
}
