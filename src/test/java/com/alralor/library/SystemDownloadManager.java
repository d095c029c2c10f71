package com.alralor.library;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The system's part of DownloadManager that Robolectric's shadow lacks: a new request is pending,
 * as on a device, a failed request answers the reason that a test gives it, and a successful
 * request's file is where its request put it.
 */
@Implements(DownloadManager.class)
public class SystemDownloadManager extends ShadowDownloadManager {
    /**
     * Reasons that a test sets, by download id, shared by every instance; an id with no entry
     * reads as reason 0, and reset() empties the map.
     */
    static final Map<Long, Integer> reasons = new HashMap<Long, Integer>();

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        // The status is set after super.enqueue, so later queries report pending rather than any
        // status the shadow gave the request.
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
        // Only COLUMN_REASON is changed; every other column comes from the shadow's cursor.
        return new CursorWrapper(super.query(query)) {
            @Override
            public int getInt(int column) {
                if (column == getColumnIndex(DownloadManager.COLUMN_REASON)) {
                    // The id is read from the current row, so each row answers its own reason.
                    Integer reason = reasons.get(getLong(getColumnIndex(DownloadManager.COLUMN_ID)));
                    return reason == null ? 0 : reason;
                }
                return super.getInt(column);
            }
        };
    }

    /** The system answers null for a download that has not succeeded. */
    @Implementation
    protected Uri getUriForDownloadedFile(long id) {
        DownloadManager.Request request = getRequest(id);
        // An unknown id, whose request is null, is treated the same as a download that has not
        // succeeded.
        if (request == null || ((ShadowRequest) Shadow.extract(request)).getStatus() != DownloadManager.STATUS_SUCCESSFUL) {
            return null;
        }
        return ((ShadowRequest) Shadow.extract(request)).getDestination();
    }

    @Implementation
    protected ParcelFileDescriptor openDownloadedFile(long id) throws FileNotFoundException {
        Uri file = getUriForDownloadedFile(id);
        if (file == null) {
            throw new FileNotFoundException("no finished download " + id);
        }
        // The Uri's path is opened as a plain file; ParcelFileDescriptor.open throws
        // FileNotFoundException if nothing is there.
        return ParcelFileDescriptor.open(new File(file.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Robolectric does not reset a test's own shadows; AppDriver does, before each test. */
    public static void reset() {
        // Both are cleared together, so a reason set in one test can't show in the next.
        ShadowDownloadManager.reset();
        reasons.clear();
    }
}
