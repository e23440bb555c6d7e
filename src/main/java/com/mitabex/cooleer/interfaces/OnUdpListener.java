package com.mitabex.cooleer.interfaces;

/**
 * One callback carries a whole JPEG frame and the header fields of its last packet: angle, battery,
 * the Wi-Fi name in hex, device id, operation, photo and video counters, and the flip flag.
 */
public interface OnUdpListener {
    void onReceiver(byte[] data, int degree, int battery, String wifiName, int id, int operation, int photoCount, int videoCount, int flip);

    void onConnect();
}
