/*
 * Keeps process-wide sound playback in static state. initSoundPool stores a context and loads the
 * beep into one SoundPool and the msg sound into a second, each under key 1. play then picks a
 * pool by type and plays at the current music volume. initSoundPool must run before play, which
 * reads the context, pools and maps it sets.
 */
package de.velnevex.android.kt40plusscanner;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

public class Util {
    public static Map<Integer, Integer> soundMap;
    public static Map<Integer, Integer> soundMap2;
    public static SoundPool sp;
    public static SoundPool sp2;
    public static Context context;

    public static void initSoundPool(Context context_) {
        Util.context = context_;
        // Each pool plays one stream at a time.
        Util.sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
        Util.sp2 = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
        Util.soundMap = new HashMap<>();
        soundMap.put(1, sp.load(Util.context, R.raw.beep, 1));
        Util.soundMap2 = new HashMap<>();
        soundMap2.put(1, sp2.load(Util.context, R.raw.msg, 1));


    }

    /**
     * Volume is the current music level over its maximum, e.g. 6 of 15 gives 0.4 on both channels.
     * Type 2 selects the msg pool and any other type the beep pool. number is the SoundPool loop
     * count, so 0 plays once. An unknown sound key, or a call before initSoundPool, fails inside
     * the catch and plays nothing.
     */
    public static void play(int sound, int number, int type) {
        try {

            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            float audioMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float audioCurrentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            float volumeRatio = audioCurrentVolume / audioMaxVolume;
            switch (type) {
                case (2):
                    sp2.play(soundMap2.get(sound), volumeRatio, volumeRatio, 1, number, 1);
                    break;
                default:
                    sp.play(soundMap.get(sound), volumeRatio, volumeRatio, 1, number, 1);
                    break;
            }
        } catch (Exception ignored) {
        }
    }


}
