package org.jalrenor.storage.binstore.providers.eventual.task;

/**
 * A task that persists a queued file action in the next binary provider
 */
public interface EventuallyPersistedTask extends Runnable {
}
