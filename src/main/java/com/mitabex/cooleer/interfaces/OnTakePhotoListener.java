/*
 * A single callback that reports a photo capture's int status and URL string.
 */
package com.mitabex.cooleer.interfaces;

public interface OnTakePhotoListener {
    void onTakePhoto(int status, String url);
}
