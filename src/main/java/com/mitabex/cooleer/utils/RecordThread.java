/*
 * Decodes JPEG frames from a bounded queue on its own thread, turns and optionally flips each one,
 * and while recording scales it to the video size and hands its ARGB pixels to a pooled task that
 * converts them to YUV. A timer then feeds the latest YUV buffer to the VideoModel encoder at a
 * fixed rate, so the encoding pace does not follow frame arrival. Still pictures take a separate
 * path: savePicture stores a path, and takePicture decodes, transforms and saves one frame on the
 * pool. Call order is startRecordVideo, then addData for each frame, then stopRecordVideo, which
 * stops the loop and the timer.
 */
package com.mitabex.cooleer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class RecordThread extends Thread {

    private int streamType = 1;
    private int displayMode = 0;
    /**
     * Holds at most five pending JPEG frames; its monitor also guards the wait and notify
     * handshake between addData and run.
     */
    private final LinkedBlockingQueue<byte[]> mBufList = new LinkedBlockingQueue<>(5);
    private Context mContext;
    private final static String tag = "RecordThread";
    private int fps = 20;
    /**
     * Latest converted frame, written by encode tasks and read by the timer thread, hence
     * volatile; it stays null until the first conversion finishes.
     */
    private volatile byte[] yuv42sp;
    /**
     * Static, so every new instance replaces the shared options; frames decode to 32-bit
     * ARGB_8888.
     */
    private static BitmapFactory.Options bitmapoptions;
    /**
     * Set by run just before it waits, letting addData skip the monitor when the consumer is busy.
     */
    private volatile boolean isWaiting = false;
    private boolean isMirror, isSavePicture;
    private boolean isRotate = false;
    private int[] argb;
    private boolean isTurnBitmap;

    private boolean isVideoThreadRunning = false;

    private VideoModel videoModel;
    private int mVideoWidth, mVideoHeight;
    private Timer timer;
    private Paint paint;
    private String photoPath = "";
    private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

    /**
     * Both start at 1; encodeTime numbers conversions as they start and encodeEnd counts them as
     * they finish, which lets a finished task tell whether a newer frame has already been
     * published.
     */
    private final AtomicInteger encodeTime = new AtomicInteger(1), encodeEnd = new AtomicInteger(1);
    private float rotateAngle = 0;

    public RecordThread(Context context) {
        this.mContext = context;
        videoModel = new VideoModel(context);
        bitmapoptions = new BitmapFactory.Options();
        bitmapoptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    public boolean isRecording() {
        return videoModel != null && videoModel.isRecording();
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void savePicture(String photoPath) {
        // While a request is pending, new ones are ignored, so the first path asked for wins until
        // takePicture clears the flag.
        if (isSavePicture) {
            return;
        }
        this.photoPath = photoPath;
        isSavePicture = true;
    }

    public boolean isSavePicture() {
        return isSavePicture;
    }

    public void setTurnBitmap(boolean turnBitmap) {
        isTurnBitmap = turnBitmap;
    }

    public void setMirror() {
        isMirror = !isMirror;
    }

    public boolean isMirror() {
        return isMirror;
    }

    public boolean getTurnBitmap() {
        return isTurnBitmap;
    }

    public void setRotate(float rotate) {
        this.rotateAngle = rotate;
    }

    public boolean isRotate() {
        return isRotate;
    }

    public void setRotate(boolean rotate) {
        this.isRotate = rotate;
    }

    public void addData(byte[] jpegData) {
        // Once four frames are queued the oldest is dropped before the new one goes in, so recent
        // frames win over a complete history.
        if (mBufList.remainingCapacity() <= 1)
            mBufList.poll();
        try {
            mBufList.put(jpegData);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // notify needs the monitor held; skipping it when run is not waiting avoids taking the
        // lock on every frame.
        if (isWaiting) {
            synchronized (mBufList) {
                mBufList.notify();
            }
        }
    }

    /**
     * Clears the pending-capture flag first so savePicture can queue the next path; the decode,
     * transform and save run off the caller's thread, to the path that was asked for this picture.
     */
    public void takePicture(final byte[] data) {
        isSavePicture = false;
        final String photoPath = this.photoPath;
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bitmapoptions);
                // Bytes that do not decode to an image end the task silently, so no file is
                // written.
                if (bitmap == null) return;
                Bitmap rotateBitmap ;
                if (isRotate) {
                    rotateBitmap = BitmapUtil.rotateBitmap(90, bitmap);
                } else {
                    rotateBitmap = bitmap;
                }

                if (isMirror) {
                    Matrix matrix = new Matrix();
                    // A Y scale of -1 flips the image top to bottom, before the final 90-degree
                    // turn below.
                    matrix.postScale(1, -1);
                    rotateBitmap = Bitmap.createBitmap(rotateBitmap, 0, 0, rotateBitmap.getWidth(), rotateBitmap.getHeight(), matrix, true);
                }
                // Called with 90 on every picture, on top of the call gated by isRotate, so with
                // isRotate set the picture gets two 90-degree turns.
                rotateBitmap = BitmapUtil.rotateBitmap(90, rotateBitmap);
                rotateBitmap = BitmapUtil.fakeBitmapky012(rotateBitmap,false);
                BitmapUtil.saveBitmap(photoPath, rotateBitmap);
                File f = new File(photoPath);
                AppUtils.mediaScanImage(mContext, f);
            }

        });

    }

    /**
     * Thread.start may be called only once per thread, so one RecordThread records a single
     * session; the VideoModel is set up at 20 fps, the same rate the timer uses.
     */
    public void startRecordVideo(int mVideoWidth, int mVideoHeight) {
        this.mVideoWidth = mVideoWidth;
        this.mVideoHeight = mVideoHeight;
        videoModel.init(mVideoWidth, mVideoHeight, 20);
        videoModel.startRecorder();
        this.start();
    }

    public void stopRecordVideo() {
        videoModel.stopRecorder();
        release();
    }

    @Override
    public void run() {
        super.run();
        isVideoThreadRunning = true;

        // The monitor is held for the whole loop; wait releases it so addData and release can
        // notify.
        synchronized (mBufList) {
            while (isVideoThreadRunning) {
                if (mBufList.isEmpty()) {
                    try {
                        isWaiting = true;
                        // Checked again so a frame added between the outer check and setting
                        // isWaiting is not missed.
                        if (mBufList.isEmpty()) mBufList.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    isWaiting = false;
                    byte[] jpegData = mBufList.remove();

                    Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, bitmapoptions);
                    // An undecodable frame is dropped and the loop moves on to the next one.
                    if (bitmap == null) continue;
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    if (isRotate) {
                        bitmap = BitmapUtil.rotateBitmap(90,bitmap);
                    }
                    if (isMirror) {
                        Matrix matrix = new Matrix();
                        matrix.postScale(1, -1);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                    // As in takePicture, every frame gets this 90-degree turn whether or not
                    // isRotate added one earlier.
                    bitmap = BitmapUtil.rotateBitmap(90, bitmap);

                    // The timer runs only while recording; the first frame after recording stops
                    // cancels it.
                    if (videoModel != null && videoModel.isRecording()) {
                        width = bitmap.getWidth();
                        height = bitmap.getHeight();

                        Matrix matrix = new Matrix();
                        float scaleX = 0, scaleY = 0;
                        // Scales when the width or the height differs from the target, so the
                        // pixels always fill the target size.
                        if (mVideoWidth != width || mVideoHeight != height) {
                            // Example: a 480x640 frame with a 720x1280 target gives scaleX 1.5 and
                            // scaleY 2.0; the factors are independent, so the aspect ratio can
                            // change.
                            scaleX = (float) mVideoWidth / (float) width;
                            scaleY = (float) mVideoHeight / (float) height;
                        }
                        if (scaleX != 0 && scaleY != 0) {
                            matrix.postScale(scaleX, scaleY);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                        }
                        argb = videoModel.bitmap2argb(bitmap);
                        // A local copy of the reference lets the task keep this frame's pixels
                        // after the next frame reassigns argb.
                        final int[] frameArgb = argb;

                        cachedThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                int encodeStart = encodeTime.incrementAndGet();
                                // YUV 4:2:0 needs a full-size luma plane plus two quarter-size
                                // chroma planes, so 640x480 takes 460800 bytes per buffer.
                                byte[] yuv420sp = new byte[mVideoWidth * mVideoHeight * 3 / 2];
                                byte[] yuv420p = new byte[mVideoWidth * mVideoHeight * 3 / 2];
                                videoModel.encodeYUV420SP(yuv420sp, yuv420p, frameArgb, mVideoWidth, mVideoHeight);
                                // Example: task A starts as 2 and task B as 3; if B finishes
                                // first, encodeEnd becomes 2, which is at most 3, so B publishes;
                                // A then gets 3, above its 2, and its older frame is discarded.
                                if (encodeEnd.incrementAndGet() <= encodeStart) {
                                    // Both layouts are filled, but only the one the encoder
                                    // reports it needs is published.
                                    if (videoModel.isYUV420P()) {//YV12
                                        yuv42sp = yuv420p;
                                    } else {//NV12
                                        yuv42sp = yuv420sp;
                                    }
                                }
                            }
                        });
                        openTimer();
                    } else {
                        cancelTimer();
                    }
                }
            }
        }
    }


    void openTimer() {
        // An fps of zero would divide by zero in the period, so it disables the timer; a non-null
        // timer means one is already running.
        if (timer == null && fps != 0) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Resends the latest buffer every 1000/fps ms, 50 ms at 20 fps, starting after
                    // 100 ms, so the encoder gets a steady rate even when a conversion lags and
                    // the same frame repeats.
                    if (yuv42sp != null && yuv42sp.length != 0)
                        videoModel.offerEncoder(yuv42sp);// 视频编码
                }
            }, 100, 1000 / fps);
        }
    }

    void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void release() {
        // Clearing the flag before notifying makes the woken loop exit instead of waiting again;
        // clearing the queue drops frames not yet processed.
        isVideoThreadRunning = false;
        synchronized (mBufList) {
            mBufList.notify();
            mBufList.clear();
        }
        cancelTimer();

    }


    /**
     * Takes the centred square whose side is the shorter edge: for 640x480 the side is 480 at x
     * offset 80, y 0. The source is recycled only when asked and when createBitmap returned a new
     * object, since it can return the same bitmap for a full, untransformed region.
     */
    public static Bitmap ImageCrop(Bitmap bitmap, boolean isRecycled) {
        int w = bitmap.getWidth(); // 得到图片的宽，高
        int h = bitmap.getHeight();
        int wh = w > h ? h : w;// 裁切后所取的正方形区域边长
        int retX = w > h ? (w - h) / 2 : 0;// 基于原图，取正方形左上角x坐标
        int retY = w > h ? 0 : (h - w) / 2;
        Bitmap cropped = Bitmap.createBitmap(bitmap, retX, retY, wh, wh, null, false);
        if (isRecycled && !bitmap.equals(cropped) && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return cropped;
    }


}
