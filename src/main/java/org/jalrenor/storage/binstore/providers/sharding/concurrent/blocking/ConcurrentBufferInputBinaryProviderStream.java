/*
 * Shares one source BinaryStream among several leg readers that each receive every byte, through a
 * single fixed-size buffer. Legs copy out with readFromBuffer at their own position inside the
 * window [bufferStartPosition, realPosition). A leg that drains the window calls reloadBuffer only
 * once no other open leg still has unread bytes, so no data is overwritten before all live legs
 * have consumed it. Legs are indexed by id and removed by nulling their slot; the source is closed
 * at end of file or when the last leg closes.
 */
package org.jalrenor.storage.binstore.providers.sharding.concurrent.blocking;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import lombok.Getter;

import org.apache.commons.io.IOUtils;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.exception.ConcurrentBufferInputStreamException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConcurrentBufferInputBinaryProviderStream implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(ConcurrentBufferInputBinaryProviderStream.class);
    @Getter
    private final ConcurrentBufferInputBinaryStreamLeg[] legs;
    @Getter
    private final ExecutorService executor;

    private final byte[] buffer;
    private final BinaryStream source;
    /**
     * From the Content-Length header, or -1 when absent; in that case only a negative read marks
     * end of file.
     */
    private final long contentLength;
    @Getter
    private volatile boolean endOfFile = false;
    /**
     * Source offset just past the last buffered byte; a leg at this position has drained the
     * buffer.
     */
    private volatile long realPosition = 0;
    private volatile long bufferStartPosition = 0;
    /**
     * Lets legs tell a failed source from a normal end, since both set endOfFile.
     */
    private volatile boolean sourceThrewException = false;

    public ConcurrentBufferInputBinaryProviderStream(BinaryStream source, int bufferSize, long waitTimeoutMillis, int nbLegs, ExecutorService executor) {
        this.executor = executor;
        this.source = source;
        this.buffer = new byte[bufferSize ];
        contentLength = Optional.ofNullable(source.getHeaders().get("Content-Length")).map(Long::parseLong).orElse(-1L);
        legs = new ConcurrentBufferInputBinaryStreamLeg[nbLegs];
        for (int i =0; i< nbLegs; i++) {
            legs[i] = new ConcurrentBufferInputBinaryStreamLeg(i, this, waitTimeoutMillis);
        }
        // Loads the first chunk eagerly; -1 marks that no leg triggered the reload.
        reloadBuffer(-1);
    }

    /**
     * Slides the window forward by one source read, which may be shorter than the buffer. Example:
     * with bufferSize 8, realPosition 16 and a read of 5, bufferStartPosition becomes 16 and
     * realPosition becomes 21.
     */
    public void reloadBuffer(int sourceLegId) {
        try {
            int read = source.getStream().read(buffer, 0, buffer.length);
            log.trace("Reload Buffer {}: {}, {}, {}, {}", buffer.length, read, bufferStartPosition, realPosition, endOfFile);
            // Reaching Content-Length counts as end of file, so legs need no further read that
            // returns -1; for example contentLength 21, realPosition 16 and a read of 5.
            if (read < 0 || (contentLength >= 0 && contentLength == read + realPosition)) {
                endOfFile = true;
            }
            bufferStartPosition = realPosition;
            this.realPosition += Math.max(read, 0);
        } catch (Exception e) {
            // A failure ends the stream for all legs and makes their later reads throw.
            sourceThrewException = true;
            endOfFile = true;
            log.trace("Exception while reloading buffer from source. Setting sourceThrewException to true. LegId {}", sourceLegId);
            throw new ConcurrentBufferInputStreamException("Failed to read " + buffer.length + " bytes stream from inputStream to buffer. LegId " + sourceLegId, e);
        }
    }

    /**
     * Copies bytes from the leg's position, never past realPosition. Example: with
     * bufferStartPosition 8, realPosition 16, position 10 and length 100, startByte is 2 and 6
     * bytes are copied.
     */
    public int readFromBuffer(int legId, byte[] bytes, int offset, int length, long position) {
        int startByte;
        // At realPosition with the source still open, the leg should have waited for a reload.
        if (position >= realPosition) {
            if (endOfFile) {
                if (sourceThrewException) {
                    log.trace("Source threw an exception to another leg. Throwing exception for leg {} as well instead of returning EOF", legId);
                    throw new RuntimeException("Source threw an exception to another leg. Failing also this one, legId: " + legId);
                }
                return -1;
            }
            throw new RuntimeException("Invalid read position:" + position + " expecting value between (" + (realPosition - realPosition % buffer.length) + " - " + realPosition + ")");
        } else if (position < bufferStartPosition) {
            throw new RuntimeException("Invalid read position:" + position + " expecting value between (" + (realPosition - realPosition % buffer.length) + " - " + realPosition + ")");
        } else {
            startByte = (int) (position - bufferStartPosition);
        }
        // Arraycopy
        int newLength = (int) Math.min(length, realPosition - position); // Length relative to buffer position
        log.trace("Leg {}: {}, {}, {}, {}, {}", legId, startByte, bytes.length, offset, length, newLength);
        long startBefore = bufferStartPosition;
        long realBefore = realPosition;
        try {
            System.arraycopy(buffer, startByte, bytes, offset, newLength);
            return newLength;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new RuntimeException("Array Copy on Leg: " + legId + ": " + startByte + ", " + bytes.length + ", " + offset + ", " + length
                    + ", " + newLength + ", " + position + "\nBuffer Before: " + startBefore + ", " + realBefore + "\nBuffer: " + buffer.length + ", "
                    + bufferStartPosition + ", " + realPosition + ", " + endOfFile, e);
        }
    }


    /**
     * True while an open leg still has unread bytes, meaning a reload now would overwrite them.
     */
    public boolean unblockedStreamExist() {
        for (ConcurrentBufferInputBinaryStreamLeg leg : legs) {
            if (leg != null && !leg.isClosed() && !leg.isEndOfBuffer()) {
                return true;
            }
        }
        return false;
    }

    public void removeLeg(ConcurrentBufferInputBinaryStreamLeg leg) {
        this.legs[leg.getLegId()] = null;
    }

    public long getMainStreamPosition() {
        return realPosition;
    }

    /**
     * At end of file the source closes even with legs open, since their data is already buffered;
     * otherwise it closes once no leg remains open.
     */
    @Override
    public void close() throws IOException {
        if (endOfFile) {
            try {
                IOUtils.closeQuietly(source);
            } catch (Exception e) {
                // Could be already closed
            }
        }
        synchronized (this) {
            for (ConcurrentBufferInputBinaryStreamLeg leg : legs) {
                if (leg != null && !leg.isClosed()) {
                    return;
                }
            }
        }
        IOUtils.closeQuietly(source);
    }

    /**
     * Checksums and the binary element require endOfFile to be set.
     */
    public String getSha1() {
        if (endOfFile) {
            return source.getSha1();
        }
        throw new IllegalStateException("Sha1 info is only available after successful read of the entire stream");
    }

    public String getSha2() {
        if (endOfFile) {
            return source.getSha2();
        }
        throw new IllegalStateException("Sha2 info is only available after successful read of the entire stream");
    }

    public String getMd5() {
        if (endOfFile) {
            return source.getMd5();
        }
        throw new IllegalStateException("Md5 info is only available after successful read of the entire stream");
    }

    public BinaryElement getBinaryElement() {
        if (endOfFile) {
            return source.getBinaryElement();
        }
        throw new IllegalStateException("Binary info is only available after successful read of the entire stream");
    }

    public Map<String, String> getHeaders() {
        return source.getBinaryElement().getHeaders();
    }

    /**
     * Reports the source's length, not the bytes served to legs.
     */
    public long getTotalBytesRead() {
        return source.getLength();
    }
}
