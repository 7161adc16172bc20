/*
 * Pushes one locally stored file into the next binary provider, then removes the local copy once
 * that succeeds. The file's name is used as its checksum and keys the conflict lock, the existence
 * request and the manager's pending-task map. Work runs under a per-checksum lock taken with the
 * manager's timeout. It is skipped when the lock is not obtained or the file is gone, and every
 * exit path releases the task entry and the lock.
 */
package org.jalrenor.storage.binstore.providers.eventual.task;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.jalrenor.common.concurrency.ConflictsGuard;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.provider.BinaryProvider;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This task persists add file in the next binary provider
 *
 */
public class EventuallyPersistedAddFileTask implements EventuallyPersistedTask {
    private static final Logger log = LoggerFactory.getLogger(EventuallyPersistedAddFileTask.class);

    /**
     * Local file to persist; run() passes its name unchanged as the checksum to the lock, the
     * request and the provider.
     */
    private final File file;
    private final EventuallyPersisterTasksManager persisterTasksManager;

    public EventuallyPersistedAddFileTask(File file, EventuallyPersisterTasksManager persisterTasksManager) {
        this.file = file;
        this.persisterTasksManager = persisterTasksManager;
    }

    @Override
    public void run() {
        PreProcessChecksumBinaryStream inputStream = null;
        String sha1 = file.getName();
        // Set only once the next provider holds the content; it alone decides whether the finally
        // block deletes the local file.
        boolean success = false;
        ConflictsGuard executionGuard = persisterTasksManager.getExecutionGuard();
        try {
            log.trace("Trying to acquire lock for file '{}' the task", FilePersistenceHelper.getRelativePath(sha1));
            // Waits up to the manager's timeout in milliseconds; if the lock is not obtained,
            // nothing is persisted and the local file is left in place.
            boolean acquired = executionGuard.tryToLock(sha1, persisterTasksManager.getTimeout(), TimeUnit.MILLISECONDS);
            if (acquired) {
                log.trace("Successfully acquire lock for file '{}' the task", FilePersistenceHelper.getRelativePath(sha1));
                if (!file.exists()) {
                    // There is a chance, that the file was deleted after it was added, or it was cleaned by the unit test.
                    String message = String.format("The file  '%s'  doesn't exist, probably was deleted before task execution", file.getAbsolutePath());
                    log.trace(message);
                    return;
                }
                // start to persist the file in the next binary provider
                log.trace("Starting to persist file '{}'in the next binaryProvider", sha1);
                BinaryProvider nextBinaryProvider = persisterTasksManager.getNextBinaryProvider();
                // check if the file already exist in the file store
                BinaryElementRequest request = new BinaryElementRequestImpl(sha1, null, null, file.length());
                // Checks the next provider by checksum and file length; if it already has the
                // content, no upload happens and the local file still counts as persisted.
                boolean exist = nextBinaryProvider.exists(request).exists();
                if (exist) {
                    log.trace("File  '{}'  already exist in the file store", FilePersistenceHelper.getRelativePath(sha1));
                    success = true;
                } else {
                    inputStream = new PreProcessChecksumBinaryStream(file);
                    BinaryElement binaryInfo = nextBinaryProvider.addStream(inputStream);
                    // A null result from addStream is treated as failure, so the local file is
                    // kept.
                    if (binaryInfo != null) {
                        log.trace("File  '{}'  was successfully  persisted in the next binary provider ", FilePersistenceHelper.getRelativePath(sha1));
                        success = true;
                    } else {
                        log.error("Failed to persist 'add file'  '{}'  to the next binary provider ", FilePersistenceHelper.getRelativePath(sha1));
                    }
                }
            } else {
                log.trace("Fail to acquire lock for file '{}' skipping the task", FilePersistenceHelper.getRelativePath(sha1));
            }
        } catch (Exception e) {
            String message = String.format("Fail to persist 'add file' '%s'", file.getAbsoluteFile());
            // The stack trace is logged only at debug level; either way the exception is swallowed
            // and success stays false.
            if (log.isDebugEnabled()) {
                log.error(message, e);
            } else {
                log.error(message);
            }
        } finally {
            // Runs on every path, including the early return for a missing file; inputStream is
            // still null unless the upload branch ran.
            IOUtils.closeQuietly(inputStream);
            if (success) {
                // delete the file in the add folder
                if (file.exists()) {
                    // A failed delete is only warned about; the task entry and lock are still
                    // released below.
                    boolean delete = file.delete();
                    if (!delete) {
                        log.warn("Failed to delete 'add file' after completing eventually persisted task '{}'", file.getAbsoluteFile());
                    }
                }
            }
            // remove the key from the map of pending operations
            persisterTasksManager.removeTask(sha1);
            executionGuard.unlock(sha1);
        }
    }
}
