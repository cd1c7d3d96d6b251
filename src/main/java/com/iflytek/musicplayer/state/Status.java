package com.iflytek.musicplayer.state;

// Player states; after completion or an error: STOPPED.
public enum Status {
    IDLE, OPENING, PREPARE, PLAYING, PAUSED, STOPPED
}
