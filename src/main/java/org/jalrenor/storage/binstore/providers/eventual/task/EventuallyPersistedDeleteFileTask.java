/*
 * Forwards a queued delete for one checksum to the next binary provider and, once the provider
 * reports the delete, removes the local marker file. The marker's name is taken as the checksum
 * and keys the conflict lock, the delete request and the manager's pending-task map. The flow
 * matches the add task: lock with the manager's timeout, skip when locked out or the marker is
 * gone, and always drop the task entry and the lock on exit.
 */
package org.jalrenor.storage.binstore.providers.eventual.task;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.jalrenor.common.concurrency.ConflictsGuard;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This task persists the delete operation in the next binary provider.
 */
public class EventuallyPersistedDeleteFileTask implements EventuallyPersistedTask {
    private static final Logger log = LoggerFactory.getLogger(EventuallyPersistedDeleteFileTask.class);

    /**
     * Marker file whose name is the checksum; only its existence is checked, its contents are
     * never read.
     */
    private File file;
    private EventuallyPersisterTasksManager persisterTasksManager;

    public EventuallyPersistedDeleteFileTask(File file, EventuallyPersisterTasksManager persisterTasksManager) {
        this.file = file;
        this.persisterTasksManager = persisterTasksManager;
    }

    @Override
    public void run() {
        boolean success = false;
        String sha1 = file.getName();
        ConflictsGuard executionGuard = persisterTasksManager.getExecutionGuard();
        try {
            // If the lock is not obtained within the timeout, the marker is left untouched.
            boolean acquired = executionGuard.tryToLock(sha1, persisterTasksManager.getTimeout(), TimeUnit.MILLISECONDS);
            if (acquired) {
                if (!file.exists()) {
                    // There is a chance, that the file was deleted after it was added, or it was cleaned by the unit test.
                    String message = String.format("The file  '%s'  doesn't exist, probably was deleted before task execution", file.getAbsolutePath());
                    log.debug(message);
                    return;
                }
                // start to persist the file in the next binary provider
                log.trace("Starting to persist 'delete file'  '{}' in the next binary provider", sha1);
                // Only a true return from the provider counts as success; false or an exception
                // keeps the marker on disk.
                boolean deleted = persisterTasksManager.getNextBinaryProvider().delete(new BinaryElementRequestImpl(sha1));
                if (deleted) {
                    log.trace("File {} successfully persist 'delete file' in the next binary provider", file.getAbsoluteFile());
                    success = true;
                } else {
                    log.error("Failed to persist 'delete file' '{}'  in the next binary provider", sha1);
                }

            } else {
                log.trace("Fail to acquire lock for 'delete file' '{}' skipping the task", FilePersistenceHelper.getRelativePath(sha1));
            }
        } catch (Exception e) {
            String message = String.format("Fail to persist 'delete file' '%s'", file.getAbsoluteFile());
            if (log.isDebugEnabled()) {
                log.error(message, e);
            } else {
                log.error(message);
            }
        } finally {
            // The finally block also runs on the early return, so the task entry and lock are
            // released even when the marker was already missing.
            if (success) {
                // delete the file in the delete folder
                if (file.exists()) {
                    boolean delete = file.delete();
                    if (!delete) {
                        // A failed marker delete is logged as an error here, where the add task
                        // only warns.
                        log.error("Failed to delete the 'delete file' after completing eventually persisted task  '{}'", file.getAbsoluteFile());
                    }
                }
            }
            // remove the key from the map of pending operations
            persisterTasksManager.removeTask(sha1);
            executionGuard.unlock(sha1);
        }
    }
}
