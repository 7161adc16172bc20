package org.jalrenor.type.s3.exception;

import lombok.experimental.StandardException;

/**
 * The generated message/cause constructors are the ones the constructor below delegates to.
 */
@StandardException
public class S3SdkException extends RuntimeException {
    /**
     * Construct the exception with the specified cause, taking the detail message from the cause.
     *
     * @param exception the nested exception.
     */
    public S3SdkException(final Throwable exception) {
        // A null cause gives a null message instead of a NullPointerException.
        this(exception != null ? exception.getMessage() : null, exception);
    }
}
