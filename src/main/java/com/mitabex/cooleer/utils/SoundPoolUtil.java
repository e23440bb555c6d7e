/*
 * A lazily created singleton that preloads a click sound into a SoundPool and plays a sound only
 * when system sound effects are switched on.
 */
package com.mitabex.cooleer.utils;

import android.content.Context;
import android.media.SoundPool;
import android.provider.Settings;

import com.mitabex.cooleer.R;

public class SoundPoolUtil {

    private static SoundPoolUtil soundPoolUtil;
    private SoundPool soundPool = new SoundPool.Builder().build();
    private static Context mContext;

    /**
     * 获取该对象，若对象不存在，创建SoundPoolUtil对象
     */
    public static SoundPoolUtil getInstance(Context context) {

        // The context is kept only on the first call; later calls return the existing instance and
        // ignore their argument.
        if (soundPoolUtil == null) {
            soundPoolUtil = new SoundPoolUtil(context);
            mContext = context;
        }
        return soundPoolUtil;
    }

    private SoundPoolUtil(Context context) {
        soundPool.load(context, R.raw.record_click, 1);
    }

    /**
     * 播放音乐
     */
    public void play(int raw) {
        // Plays only when the system setting reads 1; a missing setting reads as 0, no sound.
        int soundEffectsEnabled=Settings.System.getInt(mContext.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0);
        if(soundEffectsEnabled==1){
            // Full volume on both channels, no looping, normal speed; raw is passed to SoundPool
            // as a sound ID.
            soundPool.play(raw, 1, 1, 100, 0, 1);
        }

    }

}
