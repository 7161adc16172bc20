package org.jalrenor.storage.concurrent;

import java.util.concurrent.ScheduledExecutorService;

/**
 * A thread pool of the binary store.
 */
public interface BinaryStoreExecutor extends ScheduledExecutorService {
}
