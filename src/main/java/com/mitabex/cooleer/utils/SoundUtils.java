/*
 * Plays the record click through SoundPoolUtil and the system shutter click through one shared
 * MediaActionSound that is created on first use.
 */
package com.mitabex.cooleer.utils;

import android.content.Context;
import android.media.MediaActionSound;

public class SoundUtils {

    /**
     * SoundPoolUtil loads only R.raw.record_click, and SoundPool numbers its first loaded sample 1.
     */
    private static final int RECORD_CLICK_SOUND_ID = 1;

    private static MediaActionSound shutterSound;

    public static void recordSound(Context context) {
        SoundPoolUtil.getInstance(context.getApplicationContext()).play(RECORD_CLICK_SOUND_ID);
    }

    /**
     * synchronized so that two threads cannot both see null and each create a MediaActionSound.
     */
    public static synchronized void shootSound(Context context) {
        if (shutterSound == null) {
            shutterSound = new MediaActionSound();
        }
        shutterSound.play(MediaActionSound.SHUTTER_CLICK);
    }
}
