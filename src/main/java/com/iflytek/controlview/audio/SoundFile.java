package com.iflytek.controlview.audio;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A PCM 16-bit WAV (mono or stereo) read into mono samples and per-frame gains.
 * A frame is SAMPLES_PER_FRAME samples; its gain is the RMS of its samples (0..32767).
 */
public class SoundFile {

    private static final int SAMPLES_PER_FRAME = 256;

    private int sampleRate;
    private int channels;
    private short[] samples;
    private int[] frameGains;

    public static SoundFile create(String path) throws IOException {
        byte[] bytes = readAll(new File(path));
        SoundFile file = new SoundFile();
        file.decode(bytes);
        return file;
    }

    private static byte[] readAll(File f) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            byte[] bytes = new byte[(int) f.length()];
            in.readFully(bytes);
            return bytes;
        }
    }

    private void decode(byte[] bytes) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.length < 12 || !"RIFF".equals(tag(bytes, 0)) || !"WAVE".equals(tag(bytes, 8))) {
            throw unsupported();
        }
        int bits = 0;
        int pos = 12;
        while (pos + 8 <= bytes.length) {
            String id = tag(bytes, pos);
            long size = buf.getInt(pos + 4) & 0xFFFFFFFFL;
            int body = pos + 8;
            if ("fmt ".equals(id) && size >= 16) {
                int format = buf.getShort(body) & 0xFFFF;
                channels = buf.getShort(body + 2);
                sampleRate = buf.getInt(body + 4);
                bits = buf.getShort(body + 14);
                if ((format != 1 && format != 0xFFFE) || bits != 16 || channels < 1 || channels > 2
                        || sampleRate <= 0) {
                    throw unsupported();
                }
            } else if ("data".equals(id)) {
                if (bits == 0) {
                    throw unsupported();
                }
                // A streamed WAV may give a wrong size: keep what the file holds.
                int len = (int) Math.min(size, bytes.length - body);
                readSamples(buf, body, len);
                return;
            }
            pos = (int) Math.min(bytes.length, body + size + (size & 1));
        }
        throw unsupported();
    }

    private void readSamples(ByteBuffer buf, int start, int len) {
        int count = len / (2 * channels);
        samples = new short[count];
        for (int i = 0; i < count; i++) {
            int at = start + i * 2 * channels;
            samples[i] = channels == 1 ? buf.getShort(at)
                    : (short) ((buf.getShort(at) + buf.getShort(at + 2)) / 2);
        }
        int frames = (count + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME;
        frameGains = new int[frames];
        for (int f = 0; f < frames; f++) {
            int from = f * SAMPLES_PER_FRAME;
            int to = Math.min(count, from + SAMPLES_PER_FRAME);
            double sum = 0;
            for (int i = from; i < to; i++) {
                sum += (double) samples[i] * samples[i];
            }
            frameGains[f] = (int) Math.sqrt(sum / (to - from));
        }
    }

    private static String tag(byte[] b, int at) {
        return new String(b, at, 4, StandardCharsets.US_ASCII);
    }

    private static IOException unsupported() {
        return new IOException("不支持的音频格式");
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getNumFrames() {
        return frameGains.length;
    }

    public int[] getFrameGains() {
        return frameGains;
    }

    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    /** Duration in ms. */
    public long getDuration() {
        return samples.length * 1000L / sampleRate;
    }

    /** Mono samples (stereo averaged). */
    public short[] getSamples() {
        return samples;
    }
}
