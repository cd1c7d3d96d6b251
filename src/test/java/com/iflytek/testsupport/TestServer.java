package com.iflytek.testsupport;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.function.BooleanSupplier;

/** Starts stubs/StubServer (the server replacement) in-process and waits on the main looper. */
public final class TestServer {
    private static Object server;

    private TestServer() {
    }

    public static synchronized void start() {
        if (server == null) {
            try {
                // StubServer lives in the default package, which named packages cannot import.
                server = Class.forName("StubServer").getMethod("start", int.class).invoke(null, 8090);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The host's stand-in for the device's decoder: the path plays for durationMs. */
    public static void mediaInfo(String path, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }
}
