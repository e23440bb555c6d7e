/*
 * A single callback that hands each frame over as a Bitmap.
 */
package com.mitabex.cooleer.interfaces;

import android.graphics.Bitmap;

public interface OnMjpegListener {
    void onFrame(Bitmap bitmap);
}
