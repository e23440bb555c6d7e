package com.mitabex.cooleer.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Hands a saved file to the media scanner so galleries see it.
 */
public class ScanFilesHelper {

    private final Context mContext;

    public ScanFilesHelper(Context context) {
        this.mContext = context;
    }

    public void scanFiles(String path) {
        // No MIME types are given, so the scanner decides from the file extension. No callback is
        // wanted.
        MediaScannerConnection.scanFile(mContext, new String[]{path}, null, null);
    }
}
