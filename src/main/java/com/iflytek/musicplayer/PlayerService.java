/*
 * One MediaPlayer is built on the first play and then reused, reset before each new source. Every
 * state change goes through changeStatus, which records the status first and then tells the
 * listeners, so a listener that reads getPlayState during its callback sees the new value. pause,
 * resume, stop and seekTo check the status first, so a call made in the wrong state is ignored
 * instead of reaching the MediaPlayer.
 */
package com.iflytek.musicplayer;

import android.media.MediaPlayer;

import com.iflytek.common.util.log.Logger;
import com.iflytek.musicplayer.state.Status;

import java.util.ArrayList;
import java.util.List;

// Plays one source at a time: play gives OPENING, then PLAYING once prepared; pause PAUSED; resume
// PLAYING; stop, completion and errors STOPPED (then onComplete / onError). All on the main thread,
// where the MediaPlayer calls back. Position and duration are 0 unless playing or paused.
public class PlayerService implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * A listener gets onStatusChanged for every change; onComplete or onError follow it, for that
     * same listener, only after a completion or failure.
     */
    public interface Listener {
        void onStatusChanged(AudioSource item, Status status);

        void onComplete(AudioSource item);

        void onError(AudioSource item);
    }

    /**
     * These codes tell changeStatus which extra callback, if any, follows onStatusChanged.
     */
    private static final int EVENT_NONE = 0, EVENT_COMPLETE = 1, EVENT_ERROR = 2;

    /**
     * addListener refuses duplicates, so a listener is called once per change even if it registers
     * twice.
     */
    private final List<Listener> listeners = new ArrayList<>();
    private MediaPlayer player;
    private AudioSource currentItem;
    private Status status = Status.IDLE;

    public void addListener(Listener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    /**
     * The MediaPlayer and its three callbacks are set up only once; reset puts it back into the
     * idle state that setDataSource requires, even if it was playing.
     */
    public void play(AudioSource s) {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        player.reset();
        // currentItem is set before OPENING is announced, so listeners compare the new item, not
        // the previous one.
        currentItem = s;
        changeStatus(Status.OPENING, EVENT_NONE);
        try {
            player.setDataSource(s.getPath());
            player.prepareAsync();
        } catch (Exception e) {
            Logger.error("PlayerService", "cannot play " + s.getPath(), e);
            player.reset();
            changeStatus(Status.STOPPED, EVENT_ERROR);
        }
    }

    public void pause() {
        // Only a playing source can be paused; in OPENING the call does nothing, and playback
        // still starts once preparation ends.
        if (status == Status.PLAYING) {
            player.pause();
            changeStatus(Status.PAUSED, EVENT_NONE);
        }
    }

    public void resume() {
        if (status == Status.PAUSED) {
            player.start();
            changeStatus(Status.PLAYING, EVENT_NONE);
        }
    }

    public void stop() {
        // Ignored when nothing has started or it has already stopped, so listeners never get a
        // second STOPPED for the same stop.
        if (status != Status.IDLE && status != Status.STOPPED) {
            player.reset();
            changeStatus(Status.STOPPED, EVENT_NONE);
        }
    }

    public void seekTo(int ms) {
        // Seeking is ignored while OPENING, so a position asked for before preparation is lost.
        if (prepared()) {
            player.seekTo(ms);
        }
    }

    public Status getPlayState() {
        return status;
    }

    public AudioSource getCurrentItem() {
        return currentItem;
    }

    public int getCurrentPosition() {
        return prepared() ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared() ? player.getDuration() : 0;
    }

    private boolean prepared() {
        // Only these two states have a prepared MediaPlayer; position and duration read 0 in every
        // other state.
        return status == Status.PLAYING || status == Status.PAUSED;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as preparation ends; there is no separate start call for the
        // caller to make.
        mp.start();
        changeStatus(Status.PLAYING, EVENT_NONE);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        changeStatus(Status.STOPPED, EVENT_COMPLETE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.reset();
        changeStatus(Status.STOPPED, EVENT_ERROR);
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well and listeners see one STOPPED.
        return true;
    }

    private void changeStatus(Status newStatus, int event) {
        status = newStatus;
        // The item is read once so every listener sees the same one even if a callback starts
        // another source; the list is copied so a listener may remove itself while being notified.
        AudioSource item = currentItem;
        for (Listener l : new ArrayList<>(listeners)) {
            l.onStatusChanged(item, newStatus);
            if (event == EVENT_COMPLETE) {
                l.onComplete(item);
            } else if (event == EVENT_ERROR) {
                l.onError(item);
            }
        }
    }
}
