/*
 * An SDK-level failure that also carries the HTTP status code returned by the S3 service.
 */
package org.jalrenor.type.s3.exception;

import lombok.Getter;

@Getter
public class S3ServiceException extends S3SdkException {
    private final int statusCode;

    public S3ServiceException(String message, int statusCode, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }
}
