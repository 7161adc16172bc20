/*
 * Tests ConcurrentReadWhileWriteStream, where a writer copies a slow source into a temp file while
 * two readers read the same bytes concurrently. SlowSource hands out 1000-byte chunks and stops at
 * 10,000 bytes until awaitReadersAtGate sees both readers at that mark. This proves the readers
 * get written bytes before the writer is done. KeepWhenComplete decides after closing whether the
 * temp file stays, and closedActions counts how often the close action ran. One test lets the
 * source finish; the other makes it fail after the gate.
 */
package org.jalrenor.storage.binstore.multi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConcurrentReadWhileWriteStreamTest {
    private static final int CHUNK = 1000;
    /**
     * The gate sits at 10,000 bytes, half of the 20,000-byte data.
     */
    private static final int GATE_AT = 10 * CHUNK;

    @TempDir
    Path dir;
    /**
     * One thread per reader; shutdownNow interrupts any reader still blocked after a failed test.
     */
    private final ExecutorService readers = Executors.newFixedThreadPool(2);
    private final byte[] data = new byte[20 * CHUNK];
    /**
     * Each reader's byte count is written on its pool thread and polled from the test thread,
     * hence atomic.
     */
    private final AtomicLong[] progress = {new AtomicLong(), new AtomicLong()};
    /**
     * Incremented by the close action handed to the writer; both tests expect exactly 1, even with
     * two readers.
     */
    private final AtomicInteger closedActions = new AtomicInteger();

    @AfterEach
    void stopReaders() {
        readers.shutdownNow();
    }

    @Test
    void twoReadersGetAllTheBytesWhileTheSlowWriterWrites() throws Exception {
        // A fixed seed keeps the data the same on every run; the failing test leaves the data all
        // zeros, which is enough there.
        new Random(7).nextBytes(data);
        File tempFile = Files.createFile(dir.resolve("temp")).toFile();
        SlowSource source = new SlowSource(false);
        ConcurrentReadWhileWriteStream stream = new ConcurrentReadWhileWriteStream(
                new KeepWhenComplete(source, tempFile, DigestUtils.sha1Hex(data)), new StorageMetricRegistry("test"));

        List<Future<byte[]>> results = startReaders(stream);
        // The source gives its second half only once both readers have read the first half
        awaitReadersAtGate(source);

        for (Future<byte[]> result : results) {
            assertArrayEquals(data, result.get(10, TimeUnit.SECONDS));
        }
        // The close action ran once for the whole stream, not once per reader.
        assertEquals(1, closedActions.get());
        assertTrue(stream.isClosed());
        assertArrayEquals(data, Files.readAllBytes(tempFile.toPath()), "a complete download keeps its temp file");
    }

    @Test
    void failingWriterFailsTheReadersAndDropsTheTempFile() throws Exception {
        File tempFile = Files.createFile(dir.resolve("temp")).toFile();
        SlowSource source = new SlowSource(true);
        ConcurrentReadWhileWriteStream stream = new ConcurrentReadWhileWriteStream(
                new KeepWhenComplete(source, tempFile, DigestUtils.sha1Hex(data)), new StorageMetricRegistry("test"));

        List<Future<byte[]>> results = startReaders(stream);
        awaitReadersAtGate(source);

        for (Future<byte[]> result : results) {
            // Each reader's IOException arrives wrapped in the ExecutionException that Future.get
            // throws.
            ExecutionException failure = assertThrows(ExecutionException.class,
                    () -> result.get(10, TimeUnit.SECONDS));
            assertInstanceOf(IOException.class, failure.getCause());
        }
        assertFalse(tempFile.exists(), "a failed download drops its temp file");
        assertEquals(1, closedActions.get());
        // After a failure, newReader returns null rather than a reader.
        assertNull(stream.newReader(), "no one joins a failed download");
    }

    /**
     * Both readers are taken on the test thread before either starts reading; each is then read on
     * its own pool thread.
     */
    private List<Future<byte[]>> startReaders(ConcurrentReadWhileWriteStream stream) {
        InputStream first = stream.newReader();
        InputStream second = stream.newReader();
        return List.of(readers.submit(() -> readAll(first, progress[0])),
                readers.submit(() -> readAll(second, progress[1])));
    }

    private static byte[] readAll(InputStream reader, AtomicLong progress) throws IOException {
        try (InputStream in = reader) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A 700-byte buffer does not divide the 1000-byte chunks, so reads end in the middle
            // of chunks; the loop stops only at -1.
            byte[] buffer = new byte[700];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
                progress.addAndGet(read);
            }
            return out.toByteArray();
        }
    }

    /**
     * Polls every 5 ms for up to 10 s, failing with both counts, and opens the gate only once both
     * readers have reached 10,000 bytes.
     */
    private void awaitReadersAtGate(SlowSource source) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (progress[0].get() < GATE_AT || progress[1].get() < GATE_AT) {
            assertTrue(System.currentTimeMillis() < deadline, "the readers did not get the bytes already written: " + progress[0] + ", " + progress[1]);
            Thread.sleep(5);
        }
        source.gate.countDown();
    }

    /**
     * Gives the data a chunk at a time, slowly; waits at the gate before its second half, then fails or goes on.
     */
    private class SlowSource extends InputStream {
        private final CountDownLatch gate = new CountDownLatch(1);
        private final boolean fail;
        private int position;

        SlowSource(boolean fail) {
            this.fail = fail;
        }

        @Override
        public int read() {
            // Only the bulk read is supported, so the writer must read through read(byte[], int,
            // int).
            throw new UnsupportedOperationException();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            try {
                // The 5 ms pause on each call spreads the 20 chunks out over time; an interrupt
                // while waiting becomes an IOException below.
                Thread.sleep(5);
                // The gate is checked only when position equals 10,000 exactly; with requests of
                // 1000 bytes or more, ten calls reach it.
                if (position == GATE_AT) {
                    // Waits up to 10 s for the readers; if the gate never opens, the writer fails
                    // with its own message.
                    if (!gate.await(10, TimeUnit.SECONDS)) {
                        throw new IOException("the readers never got the first half");
                    }
                    // The failure comes only after the gate, so the readers have the first half
                    // before they see it.
                    if (fail) {
                        throw new IOException("connection reset");
                    }
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            if (position == data.length) {
                return -1;
            }
            // Returns at most one chunk, never more than asked for or than is left; for example,
            // with len 4096 at position 19,000, it returns 1000.
            int read = Math.min(Math.min(len, CHUNK), data.length - position);
            System.arraycopy(data, position, b, off, read);
            position += read;
            return read;
        }
    }

    /**
     * Keeps the temp file only when the whole binary came with the expected sha1, as the federation's writer does.
     */
    private class KeepWhenComplete extends CommonReadWhileWriteStreamWriter {

        KeepWhenComplete(InputStream in, File tempFile, String expectedSha1) throws IOException {
            // Passes closedActions::incrementAndGet as the close action and the sha1 of the data
            // as the expected sum; the last argument is passed as true.
            super(in, tempFile, closedActions::incrementAndGet, expectedSha1, true);
        }

        @Override
        protected boolean myAfterClose() {
            // Returning true drops the temp file, as the failing test's missing file shows. This
            // happens when the inherited somethingWrong is set or the source was not fully read.
            if (somethingWrong != null || !fullyRead) {
                return true;
            }
            // The inherited sha1Sum is computed before its checksum is read and compared with the
            // sha1 of the data.
            sha1Sum.calc();
            return !DigestUtils.sha1Hex(data).equals(sha1Sum.getChecksum());
        }

        @Override
        public void moveTempFileTo(File cachedFile) {
            // These tests never move the temp file; any call fails with
            // UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }
    }
}
