/*
 * Reports the media stream's volume, maximum volume and mute state through static getters. They
 * are backed by a single instance holding the system AudioManager. Each Initialize call replaces
 * that instance, and the getters need it to have run.
 */
package com.belrolin.apputility;

import android.content.Context;
import android.media.AudioManager;

public class SoundUtility {

    private static SoundUtility instance;

    private Context context;
    private AudioManager audioManager;

    protected static void Initialize(Context context) {
        instance = new SoundUtility(context);
    }

    private SoundUtility(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static int getVolume() {
        // The volume is an index from 0 up to getMaxVolume.
        return instance.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static int getMaxVolume() {
        return instance.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public static boolean isMuted() {
        return instance.audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
    }
}
