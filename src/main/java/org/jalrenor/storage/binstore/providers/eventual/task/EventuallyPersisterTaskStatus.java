package org.jalrenor.storage.binstore.providers.eventual.task;

/**
 * Represent the eventually persister  task status
 *
 */
public enum EventuallyPersisterTaskStatus {
    /**
     * Lower-case constants; name() and valueOf use exactly these spellings.
     */
    pending,
    failed,
    success,
    inProcess,
    canceled
}
