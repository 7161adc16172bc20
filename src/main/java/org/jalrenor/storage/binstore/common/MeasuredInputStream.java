/*
 * Wraps a stream and counts every byte read or skipped, reads through ProxyInputStream's afterRead
 * hook and skips through the override. On the first close it adds the count to a bytes metric, and
 * reports the count with the start time to a speed metric in the registry. Any later close reports
 * nothing.
 */
package org.jalrenor.storage.binstore.common;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.ProxyInputStream;
import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;

/**
 * Passes a download through, counting its bytes; when closed it adds them to the bytes metric and records the speed
 * of the download since it started.
 */
public class MeasuredInputStream extends ProxyInputStream {
    private final long startMillis;
    private final StorageMetricRegistry registry;
    private final BinaryStoreMetric speedMetric;
    private final BinaryStoreMetric bytesMetric;
    private long bytesRead;
    /**
     * Guards the report, so closing twice doesn't count the bytes twice.
     */
    private boolean measured;

    public MeasuredInputStream(InputStream in, StorageMetricRegistry registry, BinaryStoreMetric speedMetric,
                               BinaryStoreMetric bytesMetric) {
        this(in, System.currentTimeMillis(), registry, speedMetric, bytesMetric);
    }

    /**
     * @param startMillis when the download started
     */
    public MeasuredInputStream(InputStream in, long startMillis, StorageMetricRegistry registry,
                               BinaryStoreMetric speedMetric, BinaryStoreMetric bytesMetric) {
        super(in);
        this.startMillis = startMillis;
        this.registry = registry;
        this.speedMetric = speedMetric;
        this.bytesMetric = bytesMetric;
    }

    public InputStream getInternalInputStream() {
        return in;
    }

    @Override
    protected void afterRead(int n) {
        // End of stream gives -1 and a zero-length read gives 0; only positive counts are added.
        if (n > 0) {
            bytesRead += n;
        }
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        // A negative skip result is counted as zero.
        bytesRead += Math.max(skipped, 0);
        return skipped;
    }

    @Override
    public void close() throws IOException {
        try {
            // The metrics are recorded in finally, so a close that fails on the inner stream still
            // reports what was read.
            super.close();
        } finally {
            if (!measured) {
                measured = true;
                registry.inc(bytesMetric, bytesRead);
                registry.observeSpeed(speedMetric, bytesRead, startMillis);
            }
        }
    }
}
