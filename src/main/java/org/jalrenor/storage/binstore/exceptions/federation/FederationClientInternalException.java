package org.jalrenor.storage.binstore.exceptions.federation;

import lombok.Getter;

import org.jalrenor.rtfs.module.binariesTasks.STATUS;

/**
 * The federation service could not give the members of a repository; carries the task status to report for it.
 */
@Getter
public class FederationClientInternalException extends RuntimeException {
    private final STATUS statusCode;

    public FederationClientInternalException(String message, STATUS statusCode) {
        super(message);
        this.statusCode = statusCode;
    }
}
