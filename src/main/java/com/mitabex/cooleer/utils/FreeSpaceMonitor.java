package com.mitabex.cooleer.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Watches the free space of external storage while recording: once a second it checks, and when
 * 50 MB or less is left it calls onExceed() (on the main thread) and stops watching.
 */
public class FreeSpaceMonitor {

    /** Same bound as the record screens: recording needs more than 50 MB. */
    private static final long MIN_FREE_BYTES = 50L * 1024 * 1024;
    /**
     * The first check runs one interval after start(), not at once.
     */
    private static final long CHECK_INTERVAL_MS = 1000;

    public interface FreeSpaceCheckerListener {
        void onExceed();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private FreeSpaceCheckerListener mListener;

    private final Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            if (checkFreeSpace()) {
                // It is posted again only while space remains. After onExceed nothing is posted,
                // so start() must be called to watch again.
                mHandler.postDelayed(this, CHECK_INTERVAL_MS);
            } else if (mListener != null) {
                // With no listener set the watch still ends, only silently.
                mListener.onExceed();
            }
        }
    };

    /**
     * @return true when there is enough space to record
     */
    public boolean checkFreeSpace() {
        return AppUtils.getSdCardFreeBytes() > MIN_FREE_BYTES;
    }

    public void setListener(FreeSpaceCheckerListener listener) {
        this.mListener = listener;
    }

    public void start() {
        // Clearing first means repeated start() calls never leave two check chains running.
        mHandler.removeCallbacks(mCheck);
        mHandler.postDelayed(mCheck, CHECK_INTERVAL_MS);
    }

    public void stop() {
        mHandler.removeCallbacks(mCheck);
    }
}
