package org.jalrenor.storage.binstore.exceptions.federation;

import lombok.Getter;

import org.springframework.http.HttpStatus;

/**
 * The federation service cannot be used now (not connected, too many tasks); carries the HTTP status to answer with.
 */
@Getter
public class FederationClientException extends RuntimeException {
    private final HttpStatus status;

    public FederationClientException(String message, HttpStatus status) {
        super(message);
        this.status = status;
    }
}
