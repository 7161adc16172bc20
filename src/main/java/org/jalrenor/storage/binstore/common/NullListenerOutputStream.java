package org.jalrenor.storage.binstore.common;

import java.io.OutputStream;

/**
 * Discards the bytes written to it and tells the listener, at each whole percent, how much of the expected size was
 * written so far.
 */
public class NullListenerOutputStream extends OutputStream {
    private final OutputStreamListener listener;
    private final long expectedSize;
    private long written;
    private int lastPercent = -1;

    public NullListenerOutputStream(OutputStreamListener listener, long expectedSize) {
        this.listener = listener;
        this.expectedSize = expectedSize;
    }

    @Override
    public void write(int b) {
        written(1);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        written(len);
    }

    private void written(int count) {
        written += count;
        if (expectedSize <= 0 || listener == null) {
            return;
        }
        double percent = Math.min(written * 100.0 / expectedSize, 100);
        if ((int) percent > lastPercent) {
            lastPercent = (int) percent;
            listener.onBytesRead(percent);
        }
    }
}
