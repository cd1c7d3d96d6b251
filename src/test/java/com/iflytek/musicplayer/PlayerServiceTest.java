/*
 * Exercises PlayerService on Robolectric's main looper. A missing file must reach the listener's
 * onError and leave the player STOPPED. Pausing must freeze the position while the clock runs on,
 * and resuming must continue from that position.
 */
package com.iflytek.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.iflytek.musicplayer.state.Status;
import com.iflytek.testsupport.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private final PlayerService player = new PlayerService();
    private boolean error;

    @Test
    public void unplayableSourceReportsError() {
        player.addListener(new PlayerService.Listener() {
            public void onStatusChanged(AudioSource item, Status status) {
            }

            public void onComplete(AudioSource item) {
            }

            public void onError(AudioSource item) {
                error = true;
            }
        });
        player.play(new AudioSource("/nowhere/missing.wav"));
        // Idling runs the work the play call posted, so the error flag is checked only after
        // delivery has had its chance.
        ShadowLooper.idleMainLooper();
        assertTrue(error);
        assertEquals(Status.STOPPED, player.getPlayState());
    }

    @Test
    public void pauseKeepsPositionAndResumeGoesOn() {
        String path = "/tmp/voice.wav";
        // Registers a 10000 ms duration, so the shadow player can prepare and play this path even
        // though no such file exists.
        TestServer.mediaInfo(path, 10000);
        player.play(new AudioSource(path));
        ShadowLooper.idleMainLooper();
        assertEquals(Status.PLAYING, player.getPlayState());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        player.pause();
        // 2000 ms played before the pause and the 3 s paused must add nothing, so the position
        // stays at 2000. One more second after resume gives 3000.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(Status.PAUSED, player.getPlayState());
        assertEquals(2000, player.getCurrentPosition());
        player.resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(3000, player.getCurrentPosition());
    }
}
