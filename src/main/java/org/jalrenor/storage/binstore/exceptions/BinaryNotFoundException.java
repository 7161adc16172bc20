/*
 * Unchecked exception for a binary that cannot be found, with or without an underlying cause.
 */
package org.jalrenor.storage.binstore.exceptions;

public class BinaryNotFoundException extends RuntimeException {

    public BinaryNotFoundException(String message) {
        super(message);
    }

    public BinaryNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
