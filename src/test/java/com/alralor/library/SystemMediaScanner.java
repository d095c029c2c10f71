package com.alralor.library;

import android.content.Context;
import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * The system's part of the media scanner that Robolectric's shadow lacks: each scanned file is
 * reported back to the caller as done.
 */
@Implements(MediaScannerConnection.class)
public class SystemMediaScanner extends ShadowMediaScannerConnection {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        // The shadow's own handling runs first. Then every path is reported, in order; an empty
        // array reports nothing.
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        for (String path : paths) {
            // The Uri is null: no content entry is given for the file.
            callback.onScanCompleted(path, null);
        }
    }
}
