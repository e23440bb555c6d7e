/*
 * Callbacks for a recording starting with an int result and stopping with a URL string.
 */
package com.mitabex.cooleer.interfaces;

public interface OnRecordVideoListener {
    void onStartRecord(int result);

    void onStopRecord(String url);
}
