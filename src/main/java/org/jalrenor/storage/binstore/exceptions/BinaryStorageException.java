/*
 * Unchecked storage failure carrying an int status code. Every constructor delegates to the
 * three-argument one; those without a status code set it to 0, and those without a cause pass
 * null.
 */
package org.jalrenor.storage.binstore.exceptions;

import lombok.Getter;

@Getter
public class BinaryStorageException extends RuntimeException {
    private final int statusCode;

    public BinaryStorageException(String message) {
        this(message, null, 0);
    }

    public BinaryStorageException(String message, int statusCode) {
        this(message, null, statusCode);
    }

    public BinaryStorageException(String message, Throwable cause) {
        this(message, cause, 0);
    }

    public BinaryStorageException(String message, Throwable cause, int statusCode) {
        super(message, cause);
        this.statusCode = statusCode;
    }
}
