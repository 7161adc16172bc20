package org.jalrenor.storage;

/**
 * A failure of the storage behind a binary provider.
 */
public class StorageException extends RuntimeException {

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
