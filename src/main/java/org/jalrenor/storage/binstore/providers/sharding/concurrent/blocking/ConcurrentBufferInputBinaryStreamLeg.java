/*
 * One reader over a shared ConcurrentBufferInputBinaryProviderStream, tracking its own source
 * position. When it has drained the shared buffer, it waits on the main stream's monitor while
 * other legs still have unread bytes; if it is the last, it reloads the buffer and wakes them.
 * Closing or failing removes the leg so it no longer holds up reloads.
 */
package org.jalrenor.storage.binstore.providers.sharding.concurrent.blocking;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.ClientStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.exception.ConcurrentBufferInputStreamException;

public class ConcurrentBufferInputBinaryStreamLeg extends InputStream implements BinaryStream {
    private final ConcurrentBufferInputBinaryProviderStream mainStream;
    private final int legId;
    private final long waitTimeout;
    private long position = 0;
    private boolean closed;
    /**
     * Read from the system property sharding.skip.end.main, which defaults to false; when true,
     * the wait loop ignores end of file.
     */
    private final boolean skipEndOfMainStreamCheck;

    public ConcurrentBufferInputBinaryStreamLeg(int legId, ConcurrentBufferInputBinaryProviderStream mainStream, long waitTimeoutMillis) {
        this.legId = legId;
        this.mainStream = mainStream;
        this.waitTimeout = waitTimeoutMillis ;
        this.skipEndOfMainStreamCheck = Boolean.parseBoolean(System.getProperty("sharding.skip.end.main", "false"));
    }

    public int getLegId() {
        return legId;
    }

    @Override
    public int read() throws IOException {
        byte[] bytes = new byte[1];
        int read = read(bytes, 0, 1);
        if (read < 0) {
            return -1;
        }
        // Masking maps the byte to 0..255 so that only end of file gives -1.
        return bytes[0] & 0xFF;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {
        int result;
        try {
            while (isEndOfBuffer() && (!mainStream.isEndOfFile() || skipEndOfMainStreamCheck)) {
                synchronized (mainStream) {
                    // Rechecked under the lock, since another leg may have reloaded in the
                    // meantime.
                    if (isEndOfBuffer()&& (!mainStream.isEndOfFile() || skipEndOfMainStreamCheck)) {
                        if (mainStream.unblockedStreamExist()) {
                            // The timed wait releases the lock and rechecks even if no notifyAll
                            // arrives.
                            mainStream.wait(waitTimeout);
                        } else {
                            // Some stream should always read from main stream
                            mainStream.reloadBuffer(legId);
                            mainStream.notifyAll();
                        }
                    }
                }
            }
            result = mainStream.readFromBuffer(legId, bytes, offset, length, position);
            if (result >= 0) {
                position += result;
            }
            return result;
        } catch (ConcurrentBufferInputStreamException ce) {
            throw ce;
        } catch (Exception e) {
            // Other failures drop the leg so it stops blocking reloads.
            remove();
            throw new RuntimeException("Failed to read from stream removing leg from ConcurrentInputStream", e);
        }
    }

    public boolean isEndOfBuffer() {
        return mainStream.getMainStreamPosition() == position;
    }

    public void remove() {
        synchronized (mainStream) {
            // Marks the leg as at end of buffer; notifyAll lets waiting legs recheck whether to
            // reload.
            position = mainStream.getMainStreamPosition();
            mainStream.removeLeg(this);
            mainStream.notifyAll();
        }
    }

    /**
     * The checksum getters throw IllegalStateException until the main stream reaches end of file.
     */
    @Override
    @Nonnull
    public String getSha1() {
        return getBinaryElement().getSha1();
    }

    @Override
    @Nonnull
    public String getSha2() {
        return getBinaryElement().getSha2();
    }

    @Override
    @Nonnull
    public String getMd5() {
        return getBinaryElement().getMd5();
    }

    @Override
    public BinaryElement getBinaryElement() {
        return mainStream.getBinaryElement();
    }

    @Override
    public Map<String, String> getHeaders() {
        return mainStream.getHeaders();
    }

    @Override
    public InputStream getStream() {
        return new ClientStream(this);
    }

    @Override
    public long getLength() {
        return mainStream.getTotalBytesRead();
    }


    @Override
    public void close() throws IOException {
        synchronized(mainStream) {
            this.closed = true;
            remove();
            // mainStream.close locks the same monitor again, which Java allows because monitors
            // are reentrant.
            mainStream.close();
        }
    }

    public boolean isClosed() {
        return this.closed;
    }
}
