package org.jalrenor.storage.binstore.multi;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import lombok.NonNull;

import org.apache.commons.io.IOUtils;
import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One download, many readers of the same bytes while they are written: each reader reads the writer's temp file from
 * its first byte and waits for the bytes not written yet. When the last reader is closed the writer is closed, and
 * the bytes it downloaded are counted in the metrics.
 */
public class ConcurrentReadWhileWriteStream {
    private static final Logger log = LoggerFactory.getLogger(ConcurrentReadWhileWriteStream.class);

    private final CommonReadWhileWriteStreamWriter writer;
    private final StorageMetricRegistry storageMetricRegistry;
    private final long startMillis = System.currentTimeMillis();
    private int readers;
    private boolean closed;

    public ConcurrentReadWhileWriteStream(CommonReadWhileWriteStreamWriter writer,
                                          StorageMetricRegistry storageMetricRegistry) {
        this.writer = writer;
        this.storageMetricRegistry = storageMetricRegistry;
    }

    /**
     * @return a new reader from the first byte, or null when the download is already over
     */
    public synchronized InputStream newReader() {
        if (isClosed()) {
            return null;
        }
        readers++;
        return new Reader();
    }

    /**
     * @return whether no more readers can join: the last reader left or the download failed
     */
    public synchronized boolean isClosed() {
        return closed || writer.isClosed();
    }

    private void onReaderClosed() {
        synchronized (this) {
            if (--readers > 0) {
                return;
            }
            closed = true;
        }
        log.debug("Last reader closed, closing the download into {}", writer.tempFile.getName());
        writer.close();
        if (storageMetricRegistry != null) {
            storageMetricRegistry.inc(BinaryStoreMetric.downloadedBytes, writer.getWritten());
            storageMetricRegistry.observeSpeed(BinaryStoreMetric.downloadBinarySpeed, writer.getWritten(), startMillis);
        }
    }

    /**
     * A reader of the download, from its own handle on the temp file; holds the download so that it stays in
     * weak-valued caches while read.
     */
    private class Reader extends InputStream {
        private RandomAccessFile file;
        private long position;
        private boolean readerClosed;

        @Override
        public int read() throws IOException {
            byte[] single = new byte[1];
            int read = read(single, 0, 1);
            return read < 0 ? -1 : single[0] & 0xFF;
        }

        @Override
        public int read(@NonNull byte[] b, int off, int len) throws IOException {
            if (readerClosed) {
                throw new IOException("Stream closed");
            }
            if (len == 0) {
                return 0;
            }
            long available = writer.awaitBytes(position);
            if (available < 0) {
                return -1;
            }
            if (file == null) {
                file = new RandomAccessFile(writer.tempFile, "r");
            }
            file.seek(position);
            int read = file.read(b, off, (int) Math.min(len, available));
            if (read > 0) {
                position += read;
            }
            return read;
        }

        @Override
        public int available() {
            return (int) Math.min(Math.max(writer.getWritten() - position, 0), Integer.MAX_VALUE);
        }

        @Override
        public void close() {
            if (!readerClosed) {
                readerClosed = true;
                IOUtils.closeQuietly(file);
                onReaderClosed();
            }
        }
    }
}
