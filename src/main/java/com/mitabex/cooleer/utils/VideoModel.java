package com.mitabex.cooleer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records frames into an H.264 .mp4 in the app's video folder: the frame threads turn bitmaps
 * into YUV (bitmap2argb, encodeYUV420SP), a timer hands the latest frame to offerEncoder at the
 * frame rate, and MediaCodec's output goes to MediaMuxer. Encoder and muxer are touched only
 * under one lock, since offers come from a timer thread and start/stop from the UI.
 */
public class VideoModel {

    private static final String TAG = "VideoModel";
    private static final String MIME_TYPE = "video/avc";
    private static final int I_FRAME_INTERVAL = 1;
    /**
     * 10 ms wait for an input or output buffer.
     */
    private static final long TIMEOUT_US = 10000;
    /** How many empty polls stopRecorder waits for the end-of-stream buffer (about 1 s). */
    private static final int EOS_MAX_TRIES = 100;

    private final Context mContext;
    private final Object mLock = new Object();

    private int mWidth, mHeight, mFps;
    private MediaCodec mEncoder;
    private MediaMuxer mMuxer;
    private String mFilePath;
    /**
     * Stays -1 until the muxer is started at the first sample.
     */
    private int mTrackIndex = -1;
    private boolean mMuxerStarted;
    private long mFrameCount;
    /**
     * Volatile so isRecording() sees the current state without taking the lock.
     */
    private volatile boolean mRecording;
    private volatile boolean mYuv420p;

    public VideoModel(Context context) {
        this.mContext = context;
    }

    public void init(int width, int height, int fps) {
        mWidth = width;
        mHeight = height;
        mFps = fps;
    }

    public boolean isRecording() {
        return mRecording;
    }

    /**
     * @return true when the encoder takes the planar (I420) buffer, false for semi-planar (NV12)
     */
    public boolean isYUV420P() {
        return mYuv420p;
    }

    public void startRecorder() {
        synchronized (mLock) {
            // A second start while recording is ignored and keeps the current file.
            if (mRecording) {
                return;
            }
            try {
                MediaCodecInfo codecInfo = findEncoder();
                int colorFormat = chooseColorFormat(codecInfo);
                // The codec is opened by name so it matches the colour format chosen from its
                // capabilities. When the list names no encoder, the type lookup is paired with
                // semi-planar.
                mEncoder = codecInfo != null ? MediaCodec.createByCodecName(codecInfo.getName())
                        : MediaCodec.createEncoderByType(MIME_TYPE);
                MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                // Four bits per pixel per second: 640x480 asks for 1,228,800 bit/s.
                format.setInteger(MediaFormat.KEY_BIT_RATE, mWidth * mHeight * 4);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, mFps);
                // One key frame each second.
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
                mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                mEncoder.start();
                // Set only after the encoder started. Frame producers read it to pick which of the
                // two YUV buffers to offer.
                mYuv420p = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;

                mFilePath = AppUtils.getVideoPath(mContext) + File.separator + AppUtils.getVideoFileName();
                mMuxer = new MediaMuxer(mFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                mTrackIndex = -1;
                mMuxerStarted = false;
                mFrameCount = 0;
                // Set last, so any failure above leaves the model not recording.
                mRecording = true;
                Dbug.i(TAG, "recording " + mWidth + "x" + mHeight + "@" + mFps + " to " + mFilePath);
            } catch (IOException | RuntimeException e) {
                Dbug.e(TAG, "startRecorder failed: " + e);
                // Frees whatever was created before the failure.
                release();
            }
        }
    }

    /**
     * Queues one YUV frame (in the layout isYUV420P() names) and writes what the encoder has
     * ready. The presentation time comes from the frame count and the frame rate.
     */
    public void offerEncoder(byte[] yuv) {
        synchronized (mLock) {
            if (!mRecording) {
                return;
            }
            // Waits up to 10 ms. When no buffer is free the frame is dropped and the count does
            // not advance, so timestamps stay evenly spaced.
            int index = mEncoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer input = mEncoder.getInputBuffer(index);
                input.clear();
                // A frame larger than the buffer is cut to fit, and a smaller one is queued at its
                // own length.
                int size = Math.min(yuv.length, input.remaining());
                input.put(yuv, 0, size);
                // Example: at 25 fps, frame 50 is stamped 50 * 1,000,000 / 25 = 2,000,000 µs.
                mEncoder.queueInputBuffer(index, 0, size, presentationTimeUs(), 0);
                mFrameCount++;
            }
            // A non-blocking drain after each frame keeps the encoder's output buffers from
            // filling up.
            drainEncoder(false);
        }
    }

    public void stopRecorder() {
        synchronized (mLock) {
            if (!mRecording) {
                return;
            }
            // Cleared first, so the state is already off if ending the stream throws.
            mRecording = false;
            try {
                int index = mEncoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    // An empty buffer with the end flag makes the encoder flush what it holds,
                    // then emit the end buffer.
                    mEncoder.queueInputBuffer(index, 0, 0, presentationTimeUs(),
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    drainEncoder(true);
                } else {
                    // Without an input buffer no end flag can be sent. Only what is ready now is
                    // written, and later frames are lost.
                    drainEncoder(false);
                }
            } catch (RuntimeException e) {
                Dbug.e(TAG, "stopRecorder failed: " + e);
            }
            // Read before release(), which clears mMuxerStarted.
            boolean hasSamples = mMuxerStarted;
            release();
            if (!hasSamples) {
                // Nothing was encoded: do not leave an empty file in the folder.
                new File(mFilePath).delete();
            }
            Dbug.i(TAG, "recording stopped: " + mFilePath);
        }
    }

    private long presentationTimeUs() {
        // init must set fps above 0, otherwise this divides by zero.
        return mFrameCount * 1000000L / mFps;
    }

    /**
     * Moves every ready output buffer into the muxer. The muxer is started at the first encoded
     * sample, with the encoder's output format (known by then, whether or not the encoder
     * announced it with INFO_OUTPUT_FORMAT_CHANGED), so a recording with no sample never starts it.
     */
    private void drainEncoder(boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int emptyPolls = 0;
        while (true) {
            // Blocks only while waiting for the end of stream. During recording it returns at
            // once.
            int index = mEncoder.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // When ending, it gives up after 100 empty polls of 10 ms, about one second.
                if (!endOfStream || ++emptyPolls >= EOS_MAX_TRIES) {
                    break;
                }
            } else if (index >= 0) {
                ByteBuffer output = mEncoder.getOutputBuffer(index);
                // The codec-config buffer carries the stream headers, not a frame.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec data reaches the muxer inside the output format.
                    info.size = 0;
                }
                if (info.size > 0) {
                    if (!mMuxerStarted) {
                        startMuxer();
                    }
                    // Bound the buffer to exactly this sample before handing it over.
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    mMuxer.writeSampleData(mTrackIndex, output, info);
                }
                // Every buffer goes back to the encoder, written or not, or the encoder runs out.
                mEncoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
            // INFO_OUTPUT_FORMAT_CHANGED (and the old INFO_OUTPUT_BUFFERS_CHANGED) need no action:
            // getOutputFormat() is read when the muxer starts.
        }
    }

    private void startMuxer() {
        // The track must be added before start(). This muxer has only the one video track.
        mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
        mMuxer.start();
        mMuxerStarted = true;
    }

    private void release() {
        if (mEncoder != null) {
            try {
                // Stop can throw when the codec never started. Release still has to run.
                mEncoder.stop();
            } catch (RuntimeException e) {
                Dbug.e(TAG, "encoder stop: " + e);
            }
            mEncoder.release();
            mEncoder = null;
        }
        if (mMuxer != null) {
            try {
                // Stopping a muxer that was never started throws, so stop only after samples.
                if (mMuxerStarted) {
                    mMuxer.stop();
                }
            } catch (RuntimeException e) {
                Dbug.e(TAG, "muxer stop: " + e);
            }
            mMuxer.release();
            mMuxer = null;
        }
        mMuxerStarted = false;
        mTrackIndex = -1;
    }

    /**
     * The first H.264 encoder the device lists, or null when the list names none.
     */
    private static MediaCodecInfo findEncoder() {
        // The first match in the device's list is taken.
        MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        for (MediaCodecInfo info : infos) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                // Type names are compared without case.
                if (type.equalsIgnoreCase(MIME_TYPE)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Semi-planar when the encoder takes it (or says nothing), planar when only that is offered.
     */
    private static int chooseColorFormat(MediaCodecInfo codecInfo) {
        int semiPlanar = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        int planar = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        if (codecInfo == null) {
            return semiPlanar;
        }
        boolean hasPlanar = false;
        // Semi-planar wins even when planar is listed before it.
        for (int format : codecInfo.getCapabilitiesForType(MIME_TYPE).colorFormats) {
            if (format == semiPlanar) {
                return semiPlanar;
            }
            if (format == planar) {
                hasPlanar = true;
            }
        }
        return hasPlanar ? planar : semiPlanar;
    }

    public int[] bitmap2argb(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        // Row stride equals the width, so the pixels are packed row after row.
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        return argb;
    }

    /**
     * Converts ARGB pixels (BT.601, video range) into both layouts the encoders take, each
     * width * height * 3 / 2 bytes: yuv420sp is NV12 (Y plane, then interleaved U,V) and yuv420p
     * is I420 (Y plane, U plane, V plane).
     */
    public void encodeYUV420SP(byte[] yuv420sp, byte[] yuv420p, int[] argb, int width, int height) {
        int frameSize = width * height;
        int uPlane = frameSize;
        // Width and height are expected even. For 640x480, frameSize is 307,200, U starts at
        // 307,200, V at 384,000, and both buffers hold 460,800 bytes.
        int vPlane = frameSize + frameSize / 4;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int pixel = argb[index];
                // Alpha is ignored.
                int r = (pixel >> 16) & 0xFF;
                int g = (pixel >> 8) & 0xFF;
                int b = pixel & 0xFF;

                // Integer BT.601 with coefficients scaled by 256; the +128 rounds. Black gives 16
                // and white gives ((220 * 255 + 128) >> 8) + 16 = 235.
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                byte yByte = (byte) clamp(y);
                yuv420sp[index] = yByte;
                yuv420p[index] = yByte;

                // One chroma pair per 2x2 block, taken from its top-left pixel, not averaged.
                if ((j & 1) == 0 && (i & 1) == 0) {
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    byte uByte = (byte) clamp(u);
                    byte vByte = (byte) clamp(v);
                    // An NV12 chroma row is width bytes of U,V pairs. i is even here, so U lands
                    // on even offsets and V after it.
                    int sp = frameSize + (j / 2) * width + i;
                    yuv420sp[sp] = uByte;
                    yuv420sp[sp + 1] = vByte;
                    int p = (j / 2) * (width / 2) + i / 2;
                    yuv420p[uPlane + p] = uByte;
                    yuv420p[vPlane + p] = vByte;
                }
                index++;
            }
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
