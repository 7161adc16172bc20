package org.jalrenor.storage.binstore.providers.eventual.task;

/**
 * Represent the eventually  persister  task types
 *
 */
public enum EventuallyPersisterTaskType {
    /**
     * Lower-case, like the "add" and "delete" suffixes of queue file names.
     */
    add,
    delete
}
