/*
 * Receives a picture stream with device status over UDP port 50050. The receive callback turns
 * each packet's payload into hex, appends it to a shared buffer, and on an end packet checks that
 * the data is a JPEG of the declared length before decoding header fields and passing image and
 * status to each OnUdpListener. start sends a command after 500 ms; if no datagram has arrived by
 * 1500 ms, it stops and calls start again 500 ms later. isActive is set by the first datagram and
 * cleared by stop.
 */
package com.mitabex.cooleer.socket;

import android.os.Handler;

import com.mitabex.cooleer.interfaces.OnUdpListener;
import com.mitabex.cooleer.utils.BufChangeHex;
import com.mitabex.cooleer.utils.Dbug;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Description:  UdpClient Class -- control Udp Communication
 */
public class UdpClient {

    private static String TAG = UdpClient.class.getSimpleName();

    //size of packet header in bytes, image data follows it
    private static final int PACKET_HEADER_LENGTH = 40;
    /** The device's address; the system property device.host points it elsewhere (runs and tests). */
    private static final String DEVICE_HOST = System.getProperty("device.host", "192.168.1.1");
    //image length field is two bytes, so an image holds at most 0xFFFF bytes (two hex chars each)
    private static final int MAX_IMAGE_HEX_LENGTH = 0xFFFF * 2;


    private static volatile UdpClient mUdpClient = null;

    private final ReentrantLock sendLock = new ReentrantLock();
    private UdpComm udpComm;
    private Timer netSendTimer;

    //Listeners
    private List<OnUdpListener> mOnUdpListeners = new CopyOnWriteArrayList<>();

    //flag parameters
    private boolean isChangeLanguage;
    /**
     * The first datagram sets this; stop and setActive(false) clear it, and start's retry check
     * reads it.
     */
    private boolean isActive;


    /**
     * Holds payload hex across packets; cleared at each end packet, on overflow and at each
     * startUdpTask.
     */
    private final StringBuilder images = new StringBuilder();
    /**
     * Offset byte and first byte of the previous packet, -1 before any packet; used to spot
     * repeated end packets and repeats after an end packet.
     */
    private int lastOffset = -1;
    private int lastNum = -1;

    /**
     * constructor and  class instant
     *
     * @return instant of class -- singleton
     */
    public static UdpClient getInstance() {
        if (mUdpClient == null) {
            synchronized (UdpClient.class) {
                if (mUdpClient == null) {
                    mUdpClient = new UdpClient();
                }
            }
        }
        return mUdpClient;
    }

    /**
     * set flag of is changing  application-language
     *
     * @param isChangeLanguage is changing  application-language or not
     */
    public void setChangeLanguage(boolean isChangeLanguage) {
        this.isChangeLanguage = isChangeLanguage;
    }

    /**
     * add OnUdpListener
     *
     * @param l OnUdpListener
     */
    public void addOnUdpListener(OnUdpListener l) {
        if (mOnUdpListeners != null) {
            mOnUdpListeners.add(l);
        }
    }

    /**
     * remove OnUdpListener
     *
     * @param l OnUdpListener
     */
    public void removeOnUdpListener(OnUdpListener l) {
        if (mOnUdpListeners != null) {
            mOnUdpListeners.remove(l);
        }
    }

    /**
     * Clearing the reassembly state keeps a new session from appending to half an image left by
     * the last one.
     */
    private void startUdpTask() {
        if (isChangeLanguage) {
            isChangeLanguage = false;
            return;
        }

        if (images.length() > 0) {
            images.setLength(0);
        }
        lastNum = -1;
        lastOffset = -1;
        udpComm = UdpComm.getInstance(DEVICE_HOST, 50050);
        udpComm.setCallback(new UdpComm.UdpCommCallback() {
            @Override
            public void onReceiveData(byte[] buf) {
                // The first datagram after start, stop or setActive(false) sets the flag and fires
                // onConnect once, even when the packet is too short to use.
                if (!isActive) {
                    isActive = true;
                    if (mOnUdpListeners != null && mOnUdpListeners.size() > 0) {
                        for (OnUdpListener l : mOnUdpListeners) {
                            l.onConnect();
                        }
                    }
                }

                if (buf == null || buf.length < PACKET_HEADER_LENGTH) {
                    return;
                }
                // Each byte becomes two hex characters: substring(0,2) is byte 0, substring(80)
                // skips the 40-byte header, (6,10) is bytes 3–4 and (32,80) is bytes 16–39.
                String str = BufChangeHex.bytesToHex(buf);
                String stxFromBuf = str.substring(0, 2);
                // A value of 0x01 ends an image; any other value means more packets follow.
                byte bOffset = buf[1];
                String imageHex = str.substring(80);
                int stx = Integer.parseInt(stxFromBuf, 16);

                // When the hex would exceed 0xFFFF * 2 = 131070 characters, the partial image is
                // dropped and assembly restarts from this packet.
                if (images.length() + imageHex.length() > MAX_IMAGE_HEX_LENGTH) {
                    images.setLength(0);
                }
                images.append(imageHex);
                if (bOffset == 0x01) {  //end packet
                    // Two end packets in a row count as a repeat, and the data is dropped rather
                    // than decoded.
                    if (bOffset == lastOffset) {
                        images.setLength(0);
                    } else {
                        if (images.toString().startsWith("FFD8")) {
                            String sLen = str.substring(6, 10);
                            String wifiName = str.substring(32, 80);
                            // Bytes 3–4 give the length big-endian, e.g. "1A2B" is 6699; the image
                            // goes out only if the decoded byte count matches.
                            int len = Integer.parseInt(sLen, 16);
                            byte[] bytes = BufChangeHex.hexToByteArray(images.toString());
                            if (len == bytes.length) {
                                // buf[6] is signed; adding 256 when buf[5] is 0x01 or the value is
                                // negative gives e.g. -16 → 240, or 20 → 276 with buf[5] = 0x01.
                                int degree = buf[6];
                                if (buf[5] == 0x01 || degree < 0) {
                                    degree = degree + 0xff + 1;
                                }
                                byte battery = buf[7];
                                byte id = buf[8];
                                byte operation = buf[9];
                                byte photoCount = buf[10];
                                byte videoCount = buf[11];
                                byte flip = buf[12];
                                if (mOnUdpListeners != null && mOnUdpListeners.size() > 0) {
                                    for (OnUdpListener l : mOnUdpListeners) {
                                        // Each status byte is masked with 0xFF, so listeners get
                                        // 0–255, e.g. byte -1 becomes 255.
                                        l.onReceiver(bytes, degree, battery & 0xFF, wifiName, id & 0xFF, operation & 0xFF, photoCount & 0xFF, videoCount & 0xFF, flip & 0xFF);
                                    }
                                }
                            } else {
                                Dbug.d("Udp Recv", "HEX(" +
                                        "length:" + len + "," +
                                        "bytes  length:" + bytes.length + ")");
                            }
                        }
                        images.setLength(0);
                    }
                } else {
                    // After an end packet, a packet whose first byte matches the previous one
                    // clears the buffer, including the payload just appended.
                    if (lastOffset == 1) {
                        if (stx == lastNum) {
                            images.setLength(0);
                        }
                    }
                }

                // These are updated only after the checks, so the comparisons above always see the
                // previous packet.
                lastNum = stx;
                lastOffset = bOffset;

                Dbug.d("Udp Recv", "HEX(" + "hexBuf:" + str + ")");
            }
        });
        udpComm.initSendRecvThread();
        netSendTimer = new Timer();
        // As in SocketClient, the heartbeat starts at once and repeats every 1000 ms until
        // cancelUdpTask.
        netSendTimer.schedule(new HeartBeatTask(), 0, 1 * 1000);
    }

    /**
     * Udp-send buffer -- p2p
     *
     * @param buf :udp-send buffer
     */
    public void debugSend(byte[] buf) {
        // The lock covers both the check and the send, so teardown cannot null udpComm between
        // them; with no channel the buffer is dropped.
        sendLock.lock();
        if (udpComm != null) {
            udpComm.send(buf);
        }
        sendLock.unlock();
    }

    private class HeartBeatTask extends TimerTask {
        @Override
        public void run() {
            debugSend(new byte[]{0x01, 0x01});
        }
    }

    private void cancelUdpTask() {
        // While isChangeLanguage is set, stop only clears isActive and leaves the channel and
        // timer running.
        if (isChangeLanguage) {
            return;
        }
        sendLock.lock();
        if (netSendTimer != null) {
            netSendTimer.cancel();
            netSendTimer = null;
        }
        if (udpComm != null) {
            udpComm.setCallback(null);
            udpComm.closeClient();
            udpComm = null;
        }
        sendLock.unlock();
    }

    /**
     * force set flag of is-active
     *
     * @param isActive is active or not
     */
    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    /**
     * udp  is avtive or not
     *
     * @return flag of readiness for use or not
     */
    public boolean isActive() {
        return isActive;
    }

    /**
     * start receiving udp data
     *
     * @param mHandler in parent thread
     */
    public void start(final Handler mHandler) {
        // Each retry cycle takes 2000 ms (1500 ms wait plus 500 ms) and runs startUdpTask again;
        // mHandler must not be null.
        startUdpTask();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                byte[] data = {0x59, 0x6c, 0x73, 0x4b, 0x4a, 0x20, 0x35};
                debugSend(data);
            }
        }, 500);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isActive) {
                    stop();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            start(mHandler);
                        }
                    }, 500);
                }
            }
        }, 1500);
    }

    /**
     * stop  video-view -- MJPG  receiving
     */
    public void stop() {
        // Because isActive is cleared here, the first datagram after the next start fires
        // onConnect again.
        isActive = false;
        cancelUdpTask();
    }
}
