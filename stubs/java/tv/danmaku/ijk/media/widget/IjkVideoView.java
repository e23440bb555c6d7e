/*
 * Stand-in for the ijkplayer video view: the video player is not rebuilt. It is a FrameLayout
 * with the members the app calls. On start() it opens a TCP connection (on its own thread) to the
 * host and port of the video path ("rtsp://HOST:7070/webcam" -> HOST, 7070), cuts the byte stream
 * into JPEG frames (FF D8 ... FF D9) and reports them through the listeners; it draws nothing.
 * Options, render and aspect ratio are only stored; recording is not supported.
 */
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * Draws nothing; it only reads the video path's host and port, on a Reader thread per start(), and
 * all playback state hangs on mReader, which the view's lock guards. close() and finish() clear
 * it, and every posted callback first checks that its Reader is still current, so a connection
 * that was stopped or replaced reports nothing afterwards. Reader.close() sets closed and takes
 * the socket under the Reader's lock, and run() checks closed under that same lock before storing
 * its socket, so the socket is always either never opened or closed. takePicture ignores width,
 * height and number and saves the last frame's bytes unchanged.
 */
public class IjkVideoView extends FrameLayout {

    public interface IVideoView {

        interface OnPreparedListener {
            void onPrepared(IjkVideoView mp);
        }

        interface OnErrorListener {
            boolean onError(IjkVideoView mp, int what, int extra);
        }

        interface OnReceivedOriginalDataListener {
            void onReceivedOriginalData(IjkVideoView mp, byte[] data, int len, int pktLen, int vtick, int tick);
        }

        interface OnCompletionListener {
            void onCompletion(IjkVideoView mp);
        }

        interface OnTookPictureListener {
            void onTookPicture(IjkVideoView mp, int status, String path);
        }

        interface OnRecordVideoListener {
            void onRecordVideo(IjkVideoView mp, int status, String path);
        }
    }

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_BUFFER_SIZE = 8192;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private String mVideoPath;
    private int mRender;
    private int mAspectRatio;
    private IjkMpOptions mOptions;
    private volatile boolean mOutputOriginalVideo;

    // the open connection, null when there is none; guarded by this
    private Reader mReader;
    private volatile boolean mPlaying;
    private volatile byte[] mLastFrame;

    private IVideoView.OnPreparedListener mOnPreparedListener;
    private IVideoView.OnErrorListener mOnErrorListener;
    private volatile IVideoView.OnReceivedOriginalDataListener mOnReceivedOriginalDataListener;
    private IVideoView.OnCompletionListener mOnCompletionListener;
    private IVideoView.OnTookPictureListener mOnTookPictureListener;
    private IVideoView.OnRecordVideoListener mOnRecordVideoListener;

    public IjkVideoView(Context context) {
        super(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRender(int render) {
        mRender = render;
    }

    public void setAspectRatio(int aspectRatio) {
        mAspectRatio = aspectRatio;
    }

    public void setOptions(IjkMpOptions options) {
        mOptions = options;
    }

    public void setVideoPath(String path) {
        mVideoPath = path;
    }

    /**
     * Raw frames reach OnReceivedOriginalDataListener only while this is on.
     */
    public void setOutputOriginalVideo(boolean output) {
        mOutputOriginalVideo = output;
    }

    public void setOnPreparedListener(IVideoView.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnErrorListener(IVideoView.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnReceivedOriginalDataListener(IVideoView.OnReceivedOriginalDataListener l) {
        mOnReceivedOriginalDataListener = l;
    }

    public void setOnCompletionListener(IVideoView.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnTookPictureListener(IVideoView.OnTookPictureListener l) {
        mOnTookPictureListener = l;
    }

    public void setOnRecordVideoListener(IVideoView.OnRecordVideoListener l) {
        mOnRecordVideoListener = l;
    }

    /**
     * Opens the connection to the video path, unless one is already open.
     */
    public synchronized void start() {
        if (mReader != null) {
            return;
        }
        mReader = new Reader(mVideoPath);
        mReader.start();
    }

    /**
     * True from the first frame until the connection is closed or ends.
     */
    public boolean isPlaying() {
        return mPlaying;
    }

    public void stopPlayback() {
        close();
    }

    public void release(boolean clearTargetState) {
        close();
    }

    public void stopBackgroundPlay() {
        close();
    }

    /**
     * Writes the last received frame, as received, to dir/fileName and reports status 0 and its
     * path, or -1 when there is no frame or the file cannot be written.
     */
    public void takePicture(String dir, String fileName, int width, int height, int number) {
        byte[] frame = mLastFrame;
        int status = -1;
        String path = null;
        if (frame != null) {
            File file = new File(dir, fileName);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(frame);
                status = 0;
                path = file.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final int tookStatus = status;
        final String tookPath = path;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnTookPictureListener != null) {
                    mOnTookPictureListener.onTookPicture(IjkVideoView.this, tookStatus, tookPath);
                }
            }
        });
    }

    /**
     * Recording is not supported: reports a failure status.
     */
    public void startRecordVideo(String dir, String fileName, int width, int height) {
        reportRecordFailure();
    }

    public void stopRecordVideo() {
        reportRecordFailure();
    }

    private void reportRecordFailure() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnRecordVideoListener != null) {
                    mOnRecordVideoListener.onRecordVideo(IjkVideoView.this, -1, null);
                }
            }
        });
    }

    private synchronized void close() {
        if (mReader != null) {
            mReader.close();
            mReader = null;
        }
        mPlaying = false;
    }

    private synchronized boolean isCurrent(Reader reader) {
        return mReader == reader;
    }

    /**
     * Clears the connection if it is still the current one; true when it was.
     */
    private synchronized boolean finish(Reader reader) {
        if (mReader != reader) {
            return false;
        }
        mReader = null;
        mPlaying = false;
        return true;
    }

    /**
     * One connection: reads the stream and cuts it into JPEG frames.
     */
    private class Reader extends Thread {
        private final String path;
        private volatile boolean closed;
        private Socket socket;
        private boolean prepared;
        private long startTime;

        Reader(String path) {
            super("IjkVideoView-reader");
            this.path = path;
        }

        @Override
        public void run() {
            startTime = SystemClock.uptimeMillis();
            Socket s = new Socket();
            synchronized (this) {
                if (closed) {
                    return;
                }
                socket = s;
            }
            try {
                URI uri = URI.create(path);
                s.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), CONNECT_TIMEOUT_MS);
                InputStream in = s.getInputStream();
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                byte[] buf = new byte[READ_BUFFER_SIZE];
                boolean inFrame = false;
                int prev = -1;
                int n;
                while ((n = in.read(buf)) != -1) {
                    for (int i = 0; i < n; i++) {
                        int b = buf[i] & 0xFF;
                        if (!inFrame) {
                            if (prev == 0xFF && b == 0xD8) {
                                inFrame = true;
                                frame.reset();
                                frame.write(0xFF);
                                frame.write(0xD8);
                            }
                        } else {
                            frame.write(b);
                            if (prev == 0xFF && b == 0xD9) {
                                inFrame = false;
                                onFrame(frame.toByteArray());
                            }
                        }
                        prev = b;
                    }
                }
                postEnd(false);
            } catch (IOException | IllegalArgumentException e) {
                postEnd(true);
            } finally {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }

        private void onFrame(byte[] frame) {
            mLastFrame = frame;
            if (!prepared) {
                prepared = true;
                synchronized (IjkVideoView.this) {
                    if (mReader == this) {
                        mPlaying = true;
                    }
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isCurrent(Reader.this) && mOnPreparedListener != null) {
                            mOnPreparedListener.onPrepared(IjkVideoView.this);
                        }
                    }
                });
            }
            IVideoView.OnReceivedOriginalDataListener l = mOnReceivedOriginalDataListener;
            if (!closed && mOutputOriginalVideo && l != null) {
                int tick = (int) (SystemClock.uptimeMillis() - startTime);
                l.onReceivedOriginalData(IjkVideoView.this, frame, frame.length, frame.length, tick, tick);
            }
        }

        /**
         * End of stream leads to onCompletion, a failed connection to onError, both on the main
         * thread and only if this connection was not closed meanwhile.
         */
        private void postEnd(final boolean error) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!finish(Reader.this)) {
                        return;
                    }
                    if (error) {
                        if (mOnErrorListener != null) {
                            mOnErrorListener.onError(IjkVideoView.this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                        }
                    } else if (mOnCompletionListener != null) {
                        mOnCompletionListener.onCompletion(IjkVideoView.this);
                    }
                }
            });
        }

        void close() {
            Socket s;
            synchronized (this) {
                closed = true;
                s = socket;
            }
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
