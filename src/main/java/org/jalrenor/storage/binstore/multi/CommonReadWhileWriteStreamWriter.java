package org.jalrenor.storage.binstore.multi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The writer of a read-while-write download: copies a source stream into a temp file, one chunk at a time, when a
 * reader needs bytes that are not in the file yet, so that several readers read the same bytes from the file while
 * they are written; the other readers wait meanwhile. Once closed, {@link #myAfterClose()} says whether the temp file is dropped or kept.
 */
public abstract class CommonReadWhileWriteStreamWriter {
    private static final Logger log = LoggerFactory.getLogger(CommonReadWhileWriteStreamWriter.class);
    private static final int CHUNK_SIZE = 64 * 1024;

    private final InputStream in;
    private final OutputStream out;
    private final ClosedAction closedAction;
    private final String expectedSha1;
    private final ReentrantLock fillLock = new ReentrantLock();
    private final Object progress = new Object();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final byte[] buffer = new byte[CHUNK_SIZE];
    private volatile long written;

    protected final File tempFile;
    protected final boolean validateChecksum;
    protected final Sha1Sum sha1Sum = new Sha1Sum();
    /** Why the copy failed, null while it did not */
    protected volatile Exception somethingWrong;
    /** Whether the source was read to its end */
    protected volatile boolean fullyRead;

    protected CommonReadWhileWriteStreamWriter(InputStream in, File tempFile, ClosedAction closedAction,
                                               String expectedSha1, boolean validateChecksum) throws IOException {
        this.in = in;
        this.tempFile = tempFile;
        this.closedAction = closedAction;
        this.expectedSha1 = expectedSha1;
        this.validateChecksum = validateChecksum;
        this.out = new FileOutputStream(tempFile);
    }

    /**
     * Called once the writer is closed, the source and the temp file closed.
     *
     * @return true to delete the temp file, false to keep it
     */
    protected abstract boolean myAfterClose();

    public abstract void moveTempFileTo(File cachedFile);

    /**
     * Waits until the temp file holds bytes at the position, copying the next chunk of the source into it when no
     * other reader is doing so.
     *
     * @return how many bytes from the position are in the temp file, -1 when the position is the end of the binary
     * @throws IOException when the copy failed or the writer is closed
     */
    long awaitBytes(long position) throws IOException {
        while (true) {
            checkUsable();
            long available = written - position;
            if (available > 0) {
                return available;
            }
            if (fullyRead) {
                if (written > position) {
                    continue;
                }
                return -1;
            }
            if (fillLock.tryLock()) {
                fill(position);
            } else {
                awaitProgress(position);
            }
        }
    }

    long getWritten() {
        return written;
    }

    boolean isClosed() {
        return closed.get();
    }

    private void checkUsable() throws IOException {
        if (somethingWrong != null) {
            throw new IOException("Failed to download " + expectedSha1, somethingWrong);
        }
        if (closed.get()) {
            throw new IOException("The download of " + expectedSha1 + " is closed");
        }
    }

    /**
     * Waits while another reader copies a chunk; the filler notifies once it released the fill lock.
     */
    private void awaitProgress(long position) throws InterruptedIOException {
        synchronized (progress) {
            while (written <= position && !fullyRead && somethingWrong == null && !closed.get()
                    && fillLock.isLocked()) {
                try {
                    progress.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Interrupted while waiting for the download of " + expectedSha1);
                }
            }
        }
    }

    /**
     * Copies the next chunk of the source to the temp file; called holding the fill lock, which it releases.
     */
    private void fill(long position) {
        try {
            if (written > position || fullyRead || somethingWrong != null || closed.get()) {
                // Another reader copied the chunk meanwhile
                return;
            }
            int read = in.read(buffer);
            if (read < 0) {
                log.debug("Finished downloading {} ({} bytes)", expectedSha1, written);
                fullyRead = true;
                IOUtils.closeQuietly(in);
                return;
            }
            out.write(buffer, 0, read);
            sha1Sum.update(buffer, read);
            written += read;
        } catch (IOException | RuntimeException e) {
            if (!closed.get()) {
                somethingWrong = e;
            }
        } finally {
            fillLock.unlock();
            notifyProgress();
        }
        if (somethingWrong != null) {
            // The readers fail from now on, so nothing needs the temp file any more
            close();
        }
    }

    private void notifyProgress() {
        synchronized (progress) {
            progress.notifyAll();
        }
    }

    /**
     * Closes the source and the temp file, drops the temp file unless {@link #myAfterClose()} keeps it, and runs the
     * closed action. Only the first call does anything.
     */
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        IOUtils.closeQuietly(in);
        fillLock.lock();
        try {
            IOUtils.closeQuietly(out);
        } finally {
            fillLock.unlock();
        }
        notifyProgress();
        boolean discard = true;
        try {
            discard = myAfterClose();
        } catch (RuntimeException e) {
            log.error("Failed to finish the download of {}", expectedSha1, e);
        }
        if (discard) {
            try {
                Files.deleteIfExists(tempFile.toPath());
            } catch (IOException e) {
                log.error("Could not delete temp file '{}'", tempFile.getAbsolutePath(), e);
            }
        }
        TmpFileHelper.getQuotaTracker().release(tempFile);
        try {
            closedAction.onClosed();
        } catch (RuntimeException e) {
            log.error("Closed action of the download of {} failed", expectedSha1, e);
        }
    }

    /**
     * The sha1 of the bytes written to the temp file.
     */
    protected static final class Sha1Sum {
        private final MessageDigest digest = DigestUtils.getSha1Digest();
        private String checksum;

        private void update(byte[] bytes, int length) {
            digest.update(bytes, 0, length);
        }

        /**
         * Ends the computation; call once all the bytes are written.
         */
        public synchronized void calc() {
            if (checksum == null) {
                checksum = Hex.encodeHexString(digest.digest());
            }
        }

        /**
         * @return the sha1 in lower case hex, null before {@link #calc()}
         */
        public synchronized String getChecksum() {
            return checksum;
        }
    }
}
