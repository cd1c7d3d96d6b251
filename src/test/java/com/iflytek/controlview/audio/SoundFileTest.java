/*
 * Checks SoundFile.create on a WAV built in memory. The decoder must report the duration and give
 * clearly different per-frame gains for a loud half and a quiet half, and a file that is not WAV
 * must raise IOException.
 */
package com.iflytek.controlview.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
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
    public void wavGivesDurationAndFrameGains() throws Exception {
        // 2 s of 16 kHz mono: a loud second, then a quiet one.
        int n = 32000;
        // A 44-byte header plus 2 bytes per 16-bit mono sample. At 16000 Hz, 32000 samples make
        // the asserted 2000 ms.
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) {
            // The sine has peak 20000 in the first 16000 samples and 200 in the rest. That is why
            // frame 0 must exceed 10000 and the last frame must stay below 200.
            b.putShort((short) ((i < n / 2 ? 20000 : 200) * Math.sin(i * 0.1)));
        }
        File f = folder.newFile("a.wav");
        Files.write(f.toPath(), b.array());
        SoundFile sound = SoundFile.create(f.getPath());
        assertEquals(2000, sound.getDuration());
        assertTrue(sound.getFrameGains()[0] > 10000);
        assertTrue(sound.getFrameGains()[sound.getNumFrames() - 1] < 200);

        // The same temp file is overwritten, so create sees only this non-WAV content and must
        // throw instead of returning a SoundFile.
        Files.write(f.toPath(), "ID3 not a wave file".getBytes());
        assertThrows(IOException.class, () -> SoundFile.create(f.getPath()));
    }
}
