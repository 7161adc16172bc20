package org.jalrenor.type.s3.exception;

public class RestoreAlreadyInProgressException extends S3ServiceException {
    public RestoreAlreadyInProgressException(Throwable cause) {
        super("RestoreAlreadyInProgress", 409, cause);
    }
}
