package com.mitabex.cooleer.interfaces;

/**
 * onReceiver gives the device's message bytes (device id, battery, light, operation); onVideo
 * passes a JPEG frame with its quality, the last second's frame rate and the angle bytes that
 * followed the frame.
 */
public interface OnStreamListener {
    void onReceiver(int id, int battery, int light, int operation);

    void onVideo(byte[] data, int quality, int frameRate, byte[] angleData);
}
