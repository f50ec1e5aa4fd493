package com.netflix.android.volley.e;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Input stream wrapper that throttles {@link #read(byte[])} to a global bandwidth limit
 * shared by all instances.
 */
public final class ThrottledInputStream extends InputStream {

    private static long maxBytesPerSecond = -1;
    /**
     * Integer division makes this 0 until setLimit runs.
     */
    private static long burstThreshold = -25 / TimeUnit.SECONDS.toMillis(1);

    public static InputStream wrap(InputStream inputStream) {
        // Decided once per stream: streams wrapped while disabled stay unthrottled after a later
        // setLimit.
        if (maxBytesPerSecond == -1) {
            return inputStream;
        }
        return new ThrottledInputStream(inputStream);
    }

    private final InputStream in;
    private static long bytesInWindow = 0;
    private static long windowStartMillis = 0;
    private static final Object lock = new Object();

    private ThrottledInputStream(InputStream in) {
        this.in = in;
    }

    /**
     * Sets the limit in bits per second; -1 disables throttling.
     */
    public static void setLimit(long bits) {
        // Under the readers' lock, so a reader never sees a new limit with an old threshold.
        synchronized (lock) {
            if (bits != -1) {
                maxBytesPerSecond = bits / 8;
                // Threshold is the byte count allowed in 25 ms, e.g. setLimit(8,000,000) gives
                // 1,000,000 B/s and 25,000; it is at least 1, as reads divide by it.
                burstThreshold = Math.max(1, maxBytesPerSecond * 25 / TimeUnit.SECONDS.toMillis(1));
                return;
            }
            maxBytesPerSecond = -1;
        }
    }

    @Override
    public final int read() throws IOException {
        return in.read();
    }

    private static long lastResetMillis = 0;
    private static long bytesSinceReset = 0;

    @Override
    public final int read(byte[] buffer) throws IOException {
        final int bytesRead = in.read(buffer);
        if (bytesRead < 0) {
            return bytesRead;
        }
        if (maxBytesPerSecond == -1) {
            return bytesRead;
        }
        // One lock for all instances, held while sleeping, so every throttled reader waits
        // together.
        synchronized (lock) {
            final long currentTime = System.currentTimeMillis();
            bytesSinceReset += bytesRead;
            bytesInWindow += bytesRead;
            if (windowStartMillis == 0) {
                windowStartMillis = currentTime;
            }
            if (bytesInWindow > burstThreshold) {
                long now = System.currentTimeMillis();
                final long elapsedSinceWindowStart = now - windowStartMillis;
                // Sleep target is the time these bytes should take at the limit: at 1,000,000 B/s
                // the threshold is 25,000, so 50,000 bytes give 50 ms, minus time already spent.
                long targetDuration = bytesInWindow * 25 / burstThreshold;
                long timeToSleep = targetDuration - elapsedSinceWindowStart;
                final long sinceReset = now - lastResetMillis;

                // The sinceReset check avoids dividing by zero. If the rate since the last
                // one-second reset is within the limit, the window sleep is skipped; 600,000 bytes
                // in 800 ms is 750,000 B/s.
                if (sinceReset > 0 && bytesSinceReset > 0) {
                    if (bytesSinceReset * 1000 / sinceReset <= maxBytesPerSecond) {
                        // rate since the last reset is within the limit, no need to sleep
                        timeToSleep = 0;
                    }
                }
                try {
                    if (timeToSleep > 0) {
                        Thread.sleep(timeToSleep);
                    }
                } catch (final InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                    // Kept for the reading thread, so a cancelled request sees it.
                    Thread.currentThread().interrupt();
                }
                // The window restarts whether or not a sleep happened, including after an
                // interrupt.
                bytesInWindow = 0;
                windowStartMillis = 0;
            }
            final long currentTimeForReset = System.currentTimeMillis();
            if (currentTimeForReset - lastResetMillis >= 1000) {
                lastResetMillis = currentTimeForReset;
                bytesSinceReset = 0;
            }
        }
        return bytesRead;
    }

    /**
     * Only read(byte[]) is throttled; this and read() pass straight through.
     */
    @Override
    public final int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        return in.read(buffer, byteOffset, byteCount);
    }

    @Override
    public final long skip(long byteCount) throws IOException {
        return in.skip(byteCount);
    }

    @Override
    public final int available() throws IOException {
        return in.available();
    }

    @Override
    public final void close() throws IOException {
        in.close();
    }

    @Override
    public final synchronized void mark(int readLimit) {
        in.mark(readLimit);
    }

    @Override
    public final synchronized void reset() throws IOException {
        in.reset();
    }

    @Override
    public final boolean markSupported() {
        return in.markSupported();
    }

    @Override
    public final String toString() {
        return in.toString();
    }

}
