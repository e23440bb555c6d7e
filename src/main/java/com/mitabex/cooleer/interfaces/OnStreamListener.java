package com.mitabex.cooleer.interfaces;

/**
 * onReceiver gives the stream parameters; onVideo passes frame data along with its sps bytes.
 */
public interface OnStreamListener {
    void onReceiver(int width, int height, int frameRate, int format);

    void onVideo(byte[] data, int width, int height, byte[] sps);
}
