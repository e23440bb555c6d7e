package com.mitabex.cooleer.interfaces;

/**
 * Connection state callbacks, raw video data, and the device's status datagrams.
 */
public interface OnVideoListener {
    void onConnect();

    void onDisconnect();

    void onVideo(byte[] data);

    void onReceiver(byte[] status);
}
