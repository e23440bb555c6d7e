/*
 * A singleton wrapper around the mjpeg_jni native library that starts a native server, sends it
 * commands, camera and quality settings, and fans received frames and status messages out to
 * registered OnStreamListener instances. functionPicture also counts frames, and a one-second
 * timer publishes that count as a frames-per-second figure read through getFrameRate. Quality
 * parameters are pushed once per active session, on the first message with id 0x5e or 0x62, and
 * setIsActive(false) re-arms that.
 */
package com.mitabex.cooleer.utils;

import com.mitabex.cooleer.interfaces.OnStreamListener;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class StreamClient {
    private String TAG = StreamClient.class.getSimpleName();
    private static volatile StreamClient mStreamClient;
    private boolean isStartServer = false;
    /**
     * Copy-on-write, so listeners can be added or removed while a callback loop iterates without a
     * concurrent modification error.
     */
    private List<OnStreamListener> onStreamListeners = new CopyOnWriteArrayList<>();
    private boolean isActive = false;
    private boolean isSetQuality = false;
    private Timer frameTimer;
    private final AtomicInteger frameRate = new AtomicInteger();
    /**
     * Static and updated once per second by the frame timer; it reads zero until the first tick.
     */
    private static int frameRateTotal = 0;

    static {
        System.loadLibrary("mjpeg_jni");
    }

    private native void streamStartServer();

    private native int streamSwitchCamera(int value);

    private native int streamSendCommand(byte[] value, int valueLength);

    private native int setQPara(int qpMin, int qpMax, int qpInit, int qpChangeSpeed);

    public static int getFrameRate() {
        return frameRateTotal;
    }

    /**
     * Double-checked lazy singleton. The field is volatile, so no thread sees a half-built instance.
     */
    public static StreamClient getInstance() {
        if (mStreamClient == null) {
            synchronized (StreamClient.class) {
                if (mStreamClient == null) {
                    mStreamClient = new StreamClient();
                }
            }
        }
        return mStreamClient;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
        if (!isActive) {
            isSetQuality = false;
        }
    }

    public void startServer() {
        // The flag is never cleared, so the native server is started at most once per process; it
        // runs on a new thread.
        if (!isStartServer) {
            Dbug.e(TAG, "starting BL server...");
            isStartServer = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    streamStartServer();
                }
            }).start();
        }
    }

    public void setOnStreamListener(OnStreamListener onStreamListener) {
        if (onStreamListeners != null) {
            onStreamListeners.add(onStreamListener);
        }
    }

    public void removeOnStreamListener(OnStreamListener onStreamListener) {
        if (onStreamListeners != null) {
            onStreamListeners.remove(onStreamListener);
        }
    }

    public void functionPicture(byte[] data, long timestamp, byte quality, byte[] angleData) {
        Dbug.i(TAG, "data size = " + data.length / 1024 + "kb" + ",quality = " + quality);
        frameRate.incrementAndGet();
        // Created lazily on the first frame; each tick, after one second and then every second,
        // swaps the count back to zero and publishes it, so 25 frames in a second make
        // getFrameRate return 25.
        if (frameTimer == null) {
            frameTimer = new Timer();
            frameTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    frameRateTotal = frameRate.getAndSet(0);
                }
            }, 1000, 1000);

        }
        if (onStreamListeners != null && onStreamListeners.size() > 0)
            for (OnStreamListener onStreamListener : onStreamListeners) {
                onStreamListener.onVideo(data, quality, frameRateTotal, angleData);
            }
    }

    public void functionMessage(int id, int battery, int light, int operation) {
        Dbug.i(TAG, "message : id : " + id + "    battery : " + battery + "    light : " + light + "    operation : " + operation);
        // Once set, later matching messages skip this until setIsActive(false) clears the flag.
        if ((id == 0x5e || id == 0x62) && !isSetQuality) {
            isSetQuality = true;
            setQuality(10, 10, 30, 30);
        }

        if (onStreamListeners != null && onStreamListeners.size() > 0)
            for (OnStreamListener onStreamListener : onStreamListeners) {
                onStreamListener.onReceiver(id, battery, light, operation);
            }
    }

    public void sendCommand(byte[] buffer, int size) {
        streamSendCommand(buffer, size);
    }

    public void switchCamera(boolean flag) {
        // The native side receives 1 for true and 0 for false.
        streamSwitchCamera(flag ? 1 : 0);
    }

    public void setQuality(int qp_min, int qp_max, int qp_init, int qp_change_speed) {
        setQPara(qp_min, qp_max, qp_init, qp_change_speed);
    }
}
