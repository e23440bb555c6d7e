package com.mitabex.cooleer.utils;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Recording clock: once a second it sends what = 43971 with the elapsed seconds (an Integer,
 * counting on from the value given to setTimer) until stopTimer().
 */
public class MyTimer {

    public static final int MSG_RECORD_TIME = 43971;

    private final Handler mHandler;
    private int seconds;
    private Timer timer;

    public MyTimer(Handler handler) {
        this.mHandler = handler;
    }

    public void setTimer(int startSeconds) {
        this.seconds = startSeconds;
    }

    public void start() {
        // The Timer has its own thread. seconds is changed there and delivered to the handler's
        // thread.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                seconds++;
                // The Integer travels in Message.obj.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RECORD_TIME, seconds));
            }
        }, 1000, 1000);
    }

    public void stopTimer() {
        if (timer != null) {
            // seconds is kept, so a later start() counts on from it unless setTimer resets it.
            timer.cancel();
            timer = null;
        }
    }

    public boolean isTimerRunning() {
        return timer != null;
    }
}
