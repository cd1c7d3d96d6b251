package com.iflytek.uvoice.res.advanced;

import com.iflytek.domain.bean.BgMusic;

import java.io.Serializable;

/**
 * The advanced settings that save returns and a later open restores. Times in ms.
 */
public class AdvancedSetupState implements Serializable {

    /** The work note stays closed for the rest of the process once closed. */
    public static boolean workNoteClosed;

    public float ganVolume;
    public float bgmVolume;
    public boolean textLoop;
    /** Gap between two repeats of the voice. */
    public long dividerDuration;
    /** Lower the music while the voice sounds. */
    public boolean decreaseVolume;
    /** Voice start after the music selection's start. */
    public long audioOffset;
    public long bgmStart;
    /** Selection end; 0 means the music's end. */
    public long bgmEnd;
    /** Null: no music. */
    public BgMusic bgMusic;

    public AdvancedSetupState() {
        reset();
    }

    /** The defaults; the music stays. */
    public void reset() {
        ganVolume = 1f;
        bgmVolume = 0.5f;
        textLoop = false;
        dividerDuration = 2000;
        decreaseVolume = false;
        audioOffset = 0;
        bgmStart = 0;
        bgmEnd = 0;
    }
}
