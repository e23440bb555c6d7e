/*
 * Drives the live video from the device: an IjkVideoView plays an RTSP stream, and once the player
 * reports it is prepared, a UDP channel to the same host is opened with a one-second heartbeat and
 * incoming datagrams are relayed to the registered video listeners. A player error closes the UDP
 * channel and schedules a restart of playback, while completion or stop() closes both the player
 * and the channel. Photo and recording requests go through the view, and its callbacks are routed
 * to one photo listener and one record listener, with a free-space monitor running while a
 * recording is active. initVideoView must run before takePhoto, recordVideo or
 * stopAndRestartPlayback, which use the stored view without a null check.
 */
package com.mitabex.cooleer.socket;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.mitabex.cooleer.R;
import com.mitabex.cooleer.interfaces.OnRecordVideoListener;
import com.mitabex.cooleer.interfaces.OnTakePhotoListener;
import com.mitabex.cooleer.interfaces.OnVideoListener;
import com.mitabex.cooleer.utils.AppUtils;
import com.mitabex.cooleer.utils.BufChangeHex;
import com.mitabex.cooleer.utils.Dbug;
import com.mitabex.cooleer.utils.FreeSpaceMonitor;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import tv.danmaku.ijk.media.widget.IjkMpOptions;
import tv.danmaku.ijk.media.widget.IjkVideoView;

/**
 * Description:  SocketClient Class -- control FPV View of UI
 */
public class SocketClient {

    private static String TAG = SocketClient.class.getSimpleName();
    //select how to render screen: by SurfaceView\TextureView etc.
    private static final int VIDEO_VIEW_RENDER = 2;
    //select how to show view-ratio of video
    private static final int VIDEO_VIEW_ASPECT = 3;

    //reconnect time set --milliseconds
    private static final int RECONNECT_INTERVAL = 500;
    /** The device's address; the system property device.host points it elsewhere (runs and tests). */
    private static final String DEVICE_HOST = System.getProperty("device.host", "192.168.1.1");

    private static volatile SocketClient mSocketClient = null;

    /**
     * Built once from DEVICE_HOST and port 7070; initVideoView, start and the restart path all
     * reuse this same address.
     */
    private String mVideoPath = "rtsp://" + DEVICE_HOST + ":7070/webcam";
    private IjkVideoView mVideoView;

    /**
     * Guards the send path and the teardown in cancelUdpTask, so a heartbeat or debugSend never
     * runs against a UdpComm that is being closed and nulled.
     */
    private final ReentrantLock sendLock = new ReentrantLock();
    private UdpComm udpComm;
    /**
     * A Timer cannot be scheduled again after cancel, so startUdpTask creates a new one for each
     * session and cancelUdpTask cancels it and nulls it.
     */
    private Timer netSendTimer;

    /**
     * recordVideo replaces this with a new monitor on each start attempt; onRecord stops it when a
     * recording ends or fails.
     */
    private FreeSpaceMonitor mFreeSpaceMonitor;

    //Listeners
    private List<OnVideoListener> mOnVideoListeners = new CopyOnWriteArrayList<>();
    /**
     * Only one record listener is held; setting another replaces it, and while it is null record
     * results are dropped.
     */
    private OnRecordVideoListener mOnRecordVideoListener;
    private OnTakePhotoListener mOnTakePhotoListener;

    //flag parameters
    private boolean isChangeLanguage;

    //recording video or not
    private boolean recording = false;

    /**
     * constructor and  class instant
     *
     * @return instant of class -- singleton
     */
    public static SocketClient getInstance() {
        // Double-checked lazy singleton; the field is volatile, so no thread sees a half-built
        // instance.
        if (mSocketClient == null) {
            synchronized (SocketClient.class) {
                if (mSocketClient == null) {
                    mSocketClient = new SocketClient();
                }
            }
        }
        return mSocketClient;
    }

    /**
     * set flag of is changing  application-language
     *
     * @param isChangeLanguage is changing  application-language or not
     */
    public void setChangeLanguage(boolean isChangeLanguage) {
        // When true, the next startUdpTask clears the flag and skips opening the channel, and
        // cancelUdpTask does nothing for as long as the flag stays set.
        this.isChangeLanguage = isChangeLanguage;
    }

    /**
     * add OnVideoListener
     *
     * @param l OnVideoListener
     */
    public void addOnVideoListener(OnVideoListener l) {
        if (mOnVideoListeners != null) {
            // The list is a CopyOnWriteArrayList, so player and UDP threads can iterate it while
            // listeners change; duplicates are kept, and a listener added twice gets every event
            // twice.
            mOnVideoListeners.add(l);
        }
    }

    /**
     * remove OnVideoListener
     *
     * @param l OnVideoListener
     */
    public void removeOnVideoListener(OnVideoListener l) {
        if (mOnVideoListeners != null) {
            mOnVideoListeners.remove(l);
        }
    }

    /**
     * set OnRecordVideoListener
     *
     * @param l OnRecordVideoListener
     */
    public void setOnRecordVideoListener(OnRecordVideoListener l) {
        this.mOnRecordVideoListener = l;
    }

    /**
     * set OnTakePhotoListener
     *
     * @param l OnTakePhotoListener
     */
    public void setOnTakePhotoListener(OnTakePhotoListener l) {
        this.mOnTakePhotoListener = l;
    }

    /**
     * initiate video -view of playing stream
     *
     * @param view IJK-video-view object
     */
    public boolean initVideoView(IjkVideoView view) {
        // A null view leaves any earlier view in place and reports false.
        if (view == null) {
            return false;
        }
        mVideoView = view;
        mVideoView.setRender(VIDEO_VIEW_RENDER);
        mVideoView.setAspectRatio(VIDEO_VIEW_ASPECT);
        mVideoView.setOnPreparedListener(mPlayerPreparedListener);
        mVideoView.setOnErrorListener(mPlayerErrorListener);
        mVideoView.setOnReceivedOriginalDataListener(mReceivedOriginalDataListener);
        mVideoView.setOnCompletionListener(mPlayerCompletionListener);
        view.setOnTookPictureListener(mTookPictureListener);
        view.setOnRecordVideoListener(mRecordVideoListener);
        applyOptionsToVideoView(mVideoView);
        mVideoView.setVideoPath(mVideoPath);
        return true;
    }

    /**
     * Runs when the stream is ready: turns on raw frame output, which feeds
     * mReceivedOriginalDataListener, stops UdpClient's own channel, opens this client's channel,
     * then tells each video listener it is connected.
     */
    private final IjkVideoView.IVideoView.OnPreparedListener mPlayerPreparedListener = new IjkVideoView.IVideoView.OnPreparedListener() {
        @Override
        public void onPrepared(IjkVideoView mp) {
            mVideoView.setOutputOriginalVideo(true);
            UdpClient.getInstance().stop();
            startUdpTask();
            if (mOnVideoListeners != null && mOnVideoListeners.size() > 0) {
                for (OnVideoListener l : mOnVideoListeners) {
                    l.onConnect();
                }
            }
        }
    };

    /**
     * The restart is only posted to the view's queue, while cancelUdpTask runs at once and sends
     * onDisconnect; the channel opens again when onPrepared fires for the restarted stream.
     * Returning true marks the error as handled.
     */
    private final IjkVideoView.IVideoView.OnErrorListener mPlayerErrorListener = new IjkVideoView.IVideoView.OnErrorListener() {
        @Override
        public boolean onError(IjkVideoView mp, int what, int extra) {
            stopAndRestartPlayback();
            cancelUdpTask();
            return true;
        }
    };

    /**
     * Only the data array reaches listeners; len, pktLen and both ticks are not passed on.
     */
    private final IjkVideoView.IVideoView.OnReceivedOriginalDataListener mReceivedOriginalDataListener = new IjkVideoView.IVideoView.OnReceivedOriginalDataListener() {
        @Override
        public void onReceivedOriginalData(IjkVideoView mp, byte[] data, int len, int pktLen, int vtick, int tick) {
            if (mOnVideoListeners != null && mOnVideoListeners.size() > 0) {
                for (OnVideoListener l : mOnVideoListeners) {
                    l.onVideo(data);
                }
            }
        }
    };

    /**
     * Unlike the error path, completion does not restart; it releases the player and closes the
     * UDP channel, so start() is needed to resume.
     */
    private final IjkVideoView.IVideoView.OnCompletionListener mPlayerCompletionListener = new IjkVideoView.IVideoView.OnCompletionListener() {
        @Override
        public void onCompletion(IjkVideoView mp) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
            cancelUdpTask();
        }
    };

    private final IjkVideoView.IVideoView.OnTookPictureListener mTookPictureListener = new IjkVideoView.IVideoView.OnTookPictureListener() {
        @Override
        public void onTookPicture(IjkVideoView mp, int status, String path) {
            if (mOnTakePhotoListener != null) {
                mOnTakePhotoListener.onTakePhoto(status, path);
            }
        }
    };

    /**
     * onRecord moves the handling of this callback onto the main thread.
     */
    private final IjkVideoView.IVideoView.OnRecordVideoListener mRecordVideoListener = new IjkVideoView.IVideoView.OnRecordVideoListener() {
        @Override
        public void onRecordVideo(IjkVideoView mp, int status, String path) {
            onRecord(status, path);
        }
    };

    /**
     * Apply some options to VideoView to affect its behavior
     *
     * @param videoView
     */
    private void applyOptionsToVideoView(IjkVideoView videoView) {
        // The readtimeout value 5000 * 1000 = 5,000,000 is in microseconds, which gives the 5
        // seconds noted below.
        IjkMpOptions options = IjkMpOptions.defaultOptions();
        // disable mediacodec
        options.setPlayerOption("mediacodec", 0);
        /* Buffer management */
        options.setPlayerOption("readtimeout", 5000 * 1000);  // timeout 5s
        /* Output Thumbnail */
        options.setPlayerOption("preferred-image-type", 0);      //preference image-type
        options.setPlayerOption("image-quality-min", 2);         //image quality min
        options.setPlayerOption("image-quality-max", 20);        //image quality max
        /* Output Video */
        options.setPlayerOption("preferred-video-type", 2);     //preference video-type
        options.setPlayerOption("video-need-transcoding", 1);   //video transcoding
        options.setPlayerOption("mjpeg-pix-fmt", 1);            //mjpeg pixel format
        options.setPlayerOption("video-quality-min", 2);         //video quality min
        options.setPlayerOption("video-quality-max", 20);        //video quality max
        /* Video-Formats */
        options.setPlayerOption("x264-option-preset", 0);        //x264 preset
        options.setPlayerOption("x264-option-tune", 5);          //x264 tune
        options.setPlayerOption("x264-option-profile", 1);       //x264 profile
        // Concatenation yields the string "crf=23".
        options.setPlayerOption("x264-params", "crf=" + 23);         //x264-params:quality
        /* Drop Some Frames wen pressure is too high */
        options.setPlayerOption("auto-drop-record-frame", 3);    //auto drop frame
        options.setCodecOption("err_detect", "explode");         //codec error detect
        videoView.setOptions(options);
    }

    /**
     * Status rules: negative means failure, 0 means the recording started, positive means it
     * stopped and path names the file. The work is posted to the main looper, so the recording
     * flag and the listener calls are always handled on the main thread.
     */
    private void onRecord(int status, final String path) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (status < 0) {
                    //error
                    if (mFreeSpaceMonitor != null) {
                        mFreeSpaceMonitor.stop();
                    }
                    // Clearing the flag makes the next recordVideo call try to start a recording
                    // rather than stop one.
                    recording = false;
                    if (mOnRecordVideoListener != null) {
                        mOnRecordVideoListener.onStartRecord(status);
                    }
                } else if (status == 0) {
                    //record start
                    recording = true;
                    if (mOnRecordVideoListener != null) {
                        mOnRecordVideoListener.onStartRecord(status);
                    }
                    // monitor free space while recording
                    mFreeSpaceMonitor.setListener(new FreeSpaceMonitor.FreeSpaceCheckerListener() {
                        @Override
                        public void onExceed() {
                            if (recording) {
                                mVideoView.stopRecordVideo();
                            }
                        }
                    });
                    mFreeSpaceMonitor.start();
                } else {
                    //record stop
                    if (mFreeSpaceMonitor != null) {
                        mFreeSpaceMonitor.stop();
                    }
                    if (mOnRecordVideoListener != null) {
                        mOnRecordVideoListener.onStopRecord(path);
                    }
                    recording = false;
                }
            }
        });
    }

    /**
     * Opens the control channel on port 7099 and starts the heartbeat. If isChangeLanguage is set,
     * it clears the flag and returns, leaving any existing channel as it is.
     */
    private void startUdpTask() {
        if (isChangeLanguage) {
            isChangeLanguage = false;
            return;
        }
        udpComm = UdpComm.getInstance(DEVICE_HOST, 7099);
        udpComm.setCallback(new UdpComm.UdpCommCallback() {
            @Override
            public void onReceiveData(byte[] data) {
                if (mOnVideoListeners != null && mOnVideoListeners.size() > 0) {
                    for (OnVideoListener l : mOnVideoListeners) {
                        l.onReceiver(data);
                    }
                }
                Dbug.d("Udp Recv", "STR(" + BufChangeHex.bytesToHex(data) + ")");
            }
        });
        udpComm.initSendRecvThread();
        netSendTimer = new Timer();
        // The first heartbeat is sent at once (delay 0), then every 1000 ms on the Timer's own
        // thread.
        netSendTimer.schedule(new HeartBeatTask(), 0, 1 * 1000);
    }

    /**
     * Udp-send buffer -- p2p
     *
     * @param buf :udp-send buffer
     */
    public void debugSend(byte[] buf) {
        // The lock covers both the null check and the send, so cancelUdpTask cannot null udpComm
        // in between; with no channel open the buffer is dropped.
        sendLock.lock();
        if (udpComm != null) {
            udpComm.send(buf);
        }
        sendLock.unlock();
    }

    /**
     * Each tick sends the same two-byte packet through debugSend, so it is dropped whenever no
     * channel is open.
     */
    private class HeartBeatTask extends TimerTask {
        @Override
        public void run() {
            debugSend(new byte[]{0x01, 0x01});
        }
    }

    /**
     * Listeners get onDisconnect before the lock is taken, whether or not a channel was open; the
     * teardown itself runs under sendLock.
     */
    private void cancelUdpTask() {
        if (isChangeLanguage) {
            return;
        }
        if (mOnVideoListeners != null && mOnVideoListeners.size() > 0) {
            for (OnVideoListener l : mOnVideoListeners) {
                l.onDisconnect();
            }
        }
        sendLock.lock();
        if (netSendTimer != null) {
            netSendTimer.cancel();
            netSendTimer = null;
        }
        if (udpComm != null) {
            // The callback is cleared before closing, so no further datagrams from this channel
            // reach the listeners.
            udpComm.setCallback(null);
            udpComm.closeClient();
            udpComm = null;
        }
        sendLock.unlock();
    }

    /**
     * Ijk-video player is active or not
     *
     * @return flag of readiness for use or not
     */
    public boolean isActive() {
        // This is false before initVideoView and whenever the view does not report that it is
        // playing.
        if (mVideoView != null && mVideoView.isPlaying()) {
            return true;
        }
        return false;
    }

    /**
     * start streaming to update video-view
     */
    public void start() {
        // The path is set again because stop() and the completion handler release the player.
        if (mVideoView != null) {
            mVideoView.setRender(VIDEO_VIEW_RENDER);
            mVideoView.setAspectRatio(VIDEO_VIEW_ASPECT);
            mVideoView.setVideoPath(mVideoPath);
            mVideoView.start();
        }
    }

    /**
     * stop  video-view  streaming
     */
    public void stop() {
        // This does the same teardown as the completion listener; before initVideoView it does
        // nothing.
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
            cancelUdpTask();
        }
    }

    /**
     * reset video-view streaming information
     */
    public void stopAndRestartPlayback() {
        // Both steps go on the view's message queue: the teardown runs first and the restart
        // RECONNECT_INTERVAL (500 ms) later. mVideoView must already be set.
        mVideoView.post(new Runnable() {
            @Override
            public void run() {
                mVideoView.stopPlayback();
                mVideoView.release(true);
                mVideoView.stopBackgroundPlay();
            }
        });
        //need to wait for stop perfectly
        mVideoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mVideoView.setRender(VIDEO_VIEW_RENDER);
                mVideoView.setAspectRatio(VIDEO_VIEW_ASPECT);
                mVideoView.setVideoPath(mVideoPath);
                mVideoView.start();
            }
        }, RECONNECT_INTERVAL);

    }

    /**
     * take photo operation
     *
     * @param width   of picture
     * @param height  of picture
     * @param context
     */
    public void takePhoto(int width, int height, Context context) {
        // The result comes back through mTookPictureListener, not from this call; an exception is
        // only printed and no listener is told.
        String photoPath = AppUtils.getPhotoPath(context);
        String filename = AppUtils.getPhotoFileName();
        try {
            mVideoView.takePicture(photoPath, filename, width, height, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * record video  operation
     *
     * @param width   of picture
     * @param height  of picture
     * @param context
     */
    public void recordVideo(int width, int height, Context context) {
        // The recording flag makes this a toggle: a call during a recording asks the view to stop,
        // and the outcome arrives later through onRecord.
        if (recording) {
            mVideoView.stopRecordVideo();
        } else {
            // check free space before starting to record
            mFreeSpaceMonitor = new FreeSpaceMonitor();
            // When checkFreeSpace reports too little space, no recording is started.
            boolean isFreeSpaceEnough = mFreeSpaceMonitor.checkFreeSpace();
            if (isFreeSpaceEnough) {
                String videoPath = AppUtils.getVideoPath(context);
                String filename = AppUtils.getVideoFileName();
                try {
                    mVideoView.startRecordVideo(videoPath, filename, width, height);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The value -1 goes through onRecord's error branch, which stops the monitor,
                    // clears the recording flag and calls onStartRecord(-1).
                    onRecord(-1, null); // reported as the player reports a failed start
                }
            } else {
                // In this case no listener is called and the user sees only a short toast.
                Toast.makeText(context, context.getResources().getString(R.string.phone_space_inefficient), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
