/*
 * Signals a restore request for an object that is already being restored, carrying HTTP 409
 * Conflict.
 */
package org.jalrenor.type.s3.exception;

import org.apache.http.HttpStatus;

public class RestoreAlreadyInProgressException extends S3ServiceException {
    public RestoreAlreadyInProgressException(Throwable cause) {
        super("RestoreAlreadyInProgress", HttpStatus.SC_CONFLICT, cause);
    }
}
