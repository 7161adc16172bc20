package org.jalrenor.storage.binstore.exceptions;

/**
 * A provider refused to store a binary.
 */
public class BinaryRejectedException extends RuntimeException {

    public BinaryRejectedException(String message) {
        super(message);
    }
}
