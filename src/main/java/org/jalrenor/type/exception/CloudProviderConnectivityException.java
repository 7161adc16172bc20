package org.jalrenor.type.exception;

import java.beans.ConstructorProperties;

import lombok.NoArgsConstructor;

/**
 * Signals a failure to connect to a cloud provider.
 *
 * Extend this base class to create cloud provider specific connectivity exceptions
 */
@NoArgsConstructor
public class CloudProviderConnectivityException extends RuntimeException {

    @ConstructorProperties("message")
    public CloudProviderConnectivityException(final String message) {
        this(message, null);
    }

    @ConstructorProperties("cause")
    public CloudProviderConnectivityException(final Throwable cause) {
        this(cause != null ? cause.getMessage() : null, cause);
    }

    @ConstructorProperties({"message", "cause"})
    public CloudProviderConnectivityException(final String message, final Throwable cause) {
        super(message);
        // The cause is attached only when given. A null cause leaves it unset, so initCause can
        // still be called once later.
        if (cause != null) {
            super.initCause(cause);
        }
    }
}
