package com.iflytek.musicplayer.state;

/**
 * Player states. After completion or an error the state is STOPPED.
 */
public enum Status {
    IDLE, OPENING, PREPARE, PLAYING, PAUSED, STOPPED
}
