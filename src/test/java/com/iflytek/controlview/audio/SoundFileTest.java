package com.iflytek.controlview.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public class SoundFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void wavGivesDurationAndLoudAndQuietFrames() throws IOException {
        // 2 s of 16 kHz mono: a loud second, then a quiet one.
        int rate = 16000;
        int n = 2 * rate;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) {
            b.putShort((short) ((i < rate ? 20000 : 200) * Math.sin(i * 0.1)));
        }
        File f = folder.newFile("a.wav");
        Files.write(f.toPath(), b.array());

        SoundFile sound = SoundFile.create(f.getPath());
        assertEquals(2000, sound.getDuration());
        int[] gains = sound.getFrameGains();
        assertTrue(gains[0] > 10000);
        assertTrue(gains[sound.getNumFrames() - 1] < 200);
    }

    @Test(expected = IOException.class)
    public void notAWavFails() throws IOException {
        File f = folder.newFile("a.mp3");
        Files.write(f.toPath(), "ID3 not a wave file".getBytes());
        SoundFile.create(f.getPath());
    }
}
