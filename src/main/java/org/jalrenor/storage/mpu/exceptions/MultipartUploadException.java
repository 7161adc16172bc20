package org.jalrenor.storage.mpu.exceptions;

import lombok.Getter;

import org.springframework.http.HttpStatus;

/**
 * A multipart upload operation failed; carries the HTTP status the host should answer with
 * (500 when the failure names none).
 */
@Getter
public class MultipartUploadException extends RuntimeException {
    private final int statusCode;

    public MultipartUploadException(String message) {
        this(message, HttpStatus.INTERNAL_SERVER_ERROR.value());
    }

    public MultipartUploadException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }
}
