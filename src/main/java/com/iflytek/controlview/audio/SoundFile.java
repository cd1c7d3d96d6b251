/*
 * Reads a whole file into memory and walks its RIFF chunks. Decoding needs a fmt chunk for 16-bit
 * PCM with one or two channels, followed by a data chunk. The data becomes mono samples and
 * per-frame gains. Any other input ends in an IOException, so every instance returned by create
 * has its sample rate and both arrays set.
 */
package com.iflytek.controlview.audio;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

// A 16-bit PCM WAV (mono or stereo) read as mono samples (stereo averaged) and frame gains: the RMS
// (0..32767) of each 256 samples.
public class SoundFile {
    private static final int SAMPLES_PER_FRAME = 256;
    private int sampleRate;
    private short[] samples;
    private int[] frameGains;

    public static SoundFile create(String path) throws IOException {
        File f = new File(path);
        byte[] bytes = new byte[(int) f.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            in.readFully(bytes);
        }
        SoundFile file = new SoundFile();
        file.decode(bytes);
        return file;
    }

    private void decode(byte[] b) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0;
        // Requires RIFF at offset 0 and WAVE at 8; otherwise the walk starts at the end, the loop
        // never runs and the exception below is thrown.
        boolean wav = b.length >= 12 && (tag(b, 0) + tag(b, 8)).equals("RIFFWAVE");
        for (int pos = wav ? 12 : b.length; pos + 8 <= b.length; ) {
            String id = tag(b, pos);
            // Chunk sizes are unsigned 32-bit, so the mask keeps large values positive.
            long size = buf.getInt(pos + 4) & 0xFFFFFFFFL;
            int body = pos + 8;
            if (id.equals("fmt ") && size >= 16) {
                int format = buf.getShort(body) & 0xFFFF;
                channels = buf.getShort(body + 2);
                sampleRate = buf.getInt(body + 4);
                // Accepts format 1 (PCM) or 0xFFFE (extensible) with 16 bits per sample, read at
                // body offset 14; any other fmt stops the walk and ends in the exception.
                if ((format != 1 && format != 0xFFFE) || buf.getShort(body + 14) != 16 || channels < 1
                        || channels > 2 || sampleRate <= 0) {
                    break;
                }
            } else if (id.equals("data")) {
                // A data chunk met before any fmt chunk cannot be decoded.
                if (channels == 0) {
                    break;
                }
                // A streamed WAV may give a wrong size: keep what the file holds.
                readSamples(buf, body, (int) Math.min(size, b.length - body) / (2 * channels), channels);
                return;
            }
            // Chunks are padded to an even length, hence size & 1; the min caps a huge size at the
            // buffer end, which ends the loop.
            pos = (int) Math.min(b.length, body + size + (size & 1));
        }
        throw new IOException("不支持的音频格式");
    }

    private void readSamples(ByteBuffer buf, int start, int count, int channels) {
        samples = new short[count];
        for (int i = 0; i < count; i++) {
            int at = start + i * 2 * channels;
            // For mono both reads hit the same sample, so (s + s) / 2 = s; for stereo, left 100
            // and right 300 give 200, and the int sum cannot overflow a short.
            samples[i] = (short) ((buf.getShort(at) + buf.getShort(at + 2 * (channels - 1))) / 2);
        }
        // Ceiling division: 1000 samples give 4 frames, the last holding 232.
        frameGains = new int[(count + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME];
        for (int f = 0; f < frameGains.length; f++) {
            int from = f * SAMPLES_PER_FRAME;
            int to = Math.min(count, from + SAMPLES_PER_FRAME);
            double sum = 0;
            for (int i = from; i < to; i++) {
                sum += (double) samples[i] * samples[i];
            }
            // Divides by the real count, so a short last frame is not diluted by missing samples.
            frameGains[f] = (int) Math.sqrt(sum / (to - from));
        }
    }

    private static String tag(byte[] b, int at) {
        return new String(b, at, 4, StandardCharsets.US_ASCII);
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getNumFrames() {
        return frameGains.length;
    }

    public int[] getFrameGains() {
        return frameGains;
    }

    public long getDuration() {
        // Length of the mono track in ms: 44100 samples at 44100 Hz give 1000; the long math
        // avoids overflow.
        return samples.length * 1000L / sampleRate;
    }

    public short[] getSamples() {
        return samples;
    }
}
