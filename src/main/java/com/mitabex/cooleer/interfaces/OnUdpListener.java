package com.mitabex.cooleer.interfaces;

/**
 * One callback carries the packet buffer, its valid length and the header fields; total/current
 * give its position in a sequence.
 */
public interface OnUdpListener {
    void onReceiver(byte[] data, int length, int result, String localIp, int rf, int channel, int total, int current, int packetType);

    void onConnect();
}
