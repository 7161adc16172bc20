package org.jalrenor.storage.binstore.providers.exception;

/**
 * The source stream that feeds the legs of a concurrent buffer failed: the client's fault, not a shard's.
 */
public class ConcurrentBufferInputStreamException extends RuntimeException {

    public ConcurrentBufferInputStreamException(String message, Throwable cause) {
        super(message, cause);
    }
}
