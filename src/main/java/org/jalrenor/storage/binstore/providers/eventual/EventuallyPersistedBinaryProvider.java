/*
 * Stages binary adds and deletes on local disk in front of the next provider in the chain. An add
 * saves the stream to a temp file in a shared "_pre" directory and then persists it under "_add".
 * A delete records an empty marker file under "_delete". Existence checks and reads look at the
 * delete markers first, then the add files, then defer to the next provider. A per-sha1 lock from
 * the cluster conflicts guard serializes an add and a delete of the same checksum, and a pending
 * opposite operation is canceled by removing its file. A task manager is built with this provider
 * and registered for context events, and the public getters expose the configured values.
 */
package org.jalrenor.storage.binstore.providers.eventual;

import com.google.common.base.Suppliers;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.plexus.util.FileUtils;
import org.jalrenor.common.concurrency.ConflictsGuard;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderProtector;
import org.jalrenor.storage.binstore.providers.base.FileProviderStrategy;
import org.jalrenor.storage.binstore.providers.eventual.task.EventuallyPersisterTasksManager;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;
import org.jalrenor.storage.binstore.providers.utils.FileBinaryProviderUtil;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.jalrenor.storage.binstore.validators.EnterpriseBinaryProviderProtector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BinaryProviderClassInfo(nativeName = "eventual")
public class EventuallyPersistedBinaryProvider extends BinaryProviderBase {

    private static final Logger log = LoggerFactory.getLogger(EventuallyPersistedBinaryProvider.class);

    /**
     * Set in initialize and used only by permittedByLicense, which guards getStream and addStream.
     */
    private BinaryProviderProtector binaryProviderProtector;
    /**
     * Staged additions live under "eventual/_add" and delete markers under "eventual/_delete";
     * both strategies share "eventual/_pre" for temp files.
     */
    private FileProviderStrategyImpl addFileProvider;
    private FileProviderStrategyImpl deleteFileProvider;
    /**
     * Total wait budget in milliseconds for waitForPermissions; it is compared against differences
     * of System.currentTimeMillis.
     */
    private long timeout;
    private long eventulSleepingTime;
    private long dispatcherInterval;
    private int numberOfThreads;
    private int queueSize;
    /**
     * When true, addStream and delete go straight to the next provider, skipping local staging,
     * locking and the license check.
     */
    private boolean passThrough;
    private EventuallyPersisterTasksManager taskManager;
    /**
     * Caches the disk accessibility check so that isAccessible does not probe four directories on
     * every call.
     */
    private Supplier<Boolean> isAccessibleProvider;
    private long checkPeriod;

    @Override
    public void initialize() {
        super.initialize();
        binaryProviderProtector = new EnterpriseBinaryProviderProtector(this.getClass(), getParam("endpoint"), getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService());
        // Variables are read before the directories are built, so the accessibility supplier
        // exists before any strategy does; its lambda only runs on the first get, by which time
        // both strategies are set.
        setVariables();
        createEventuallyPersistedDirs();
        // Runs last, so the provider handed to the task manager already has its parameters and
        // directories assigned.
        createTaskManager();
    }

    private void setVariables () {
        this.timeout = getLongParam("timeout");
        this.eventulSleepingTime = getLongParam("hazelcastWaitingTime");
        this.dispatcherInterval = getLongParam("dispatcherInterval");
        this.numberOfThreads = getIntParam("numberOfThreads");
        this.queueSize = getIntParam("queueSize");
        this.passThrough = getBooleanParam("passThrough");
        // Must be assigned before the next line, because memoizeWithExpiration captures
        // checkPeriod when the supplier is created.
        this.checkPeriod = getLongParam("checkPeriod");
        this.isAccessibleProvider = getIsAccessibleSupplier();
    }

    private void createEventuallyPersistedDirs() {
        String dataDir = getParam("clusterDataDir");
        // The cluster data dir takes priority. If both parameters are null, java.io.File treats
        // the null parent as absent, and "eventual" resolves relative to the working directory.
        if (dataDir == null) {
            dataDir = getParam("baseDataDir");
        }
        File baseDir = new File(dataDir, "eventual");
        File preBinariesDir = new File(baseDir, "_pre");
        File additionBinariesDir = new File(baseDir, "_add");
        File deleteBinariesDir = new File(baseDir, "_delete");
        String id = getId();
        // Both strategy constructors create their directories, so a directory that cannot be
        // created fails initialize with IllegalStateException.
        addFileProvider = new FileProviderStrategyImpl(id, additionBinariesDir, preBinariesDir);
        deleteFileProvider = new FileProviderStrategyImpl(id, deleteBinariesDir, preBinariesDir);
    }

    private void createTaskManager() {
        taskManager = new EventuallyPersisterTasksManager(this,getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService());
        getCallbackService().registerContextListener(taskManager);
    }

    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) {
        log.debug("Starting to check if the file  '{}'  exist in the eventually persisted", request);
        // A delete marker wins over an add file, so a sha1 with both files is reported as
        // DELETING. In every branch the state is recorded on the request and next() is still
        // consulted; its return value is ignored because the responses accumulate on the request
        // itself.
        if (deleteFileProvider.isFileExists(request.getSha1())) {
            log.debug("Finished to check if the file  '{}'  exist in the eventually persisted", request);
            this.addResponse(BinaryElementState.DELETING, request);
            next().exists(request);
        } else if (addFileProvider.isFileExists(request.getSha1())) {
            log.trace("The file exist locally  '{}'", request);
            log.debug("Finished to check if the file  '{}'  exist in the eventually persisted", request);
            this.addResponse(BinaryElementState.PRESENT, request);
            next().exists(request);
        } else {
            log.debug("File '{}' not found in the local persist dir trying to check if the file exist in the next binary provider", request);
            this.addResponse(BinaryElementState.NOT_PRESENT, request);
            next().exists(request);
        }
        return request.response();
    }

    @Override
    @Nonnull
    public InputStream getStream(BinaryElementRequest request) {
        // The license check comes before any lookup, so an unlicensed read fails even for binaries
        // held only by the next provider.
        permittedByLicense();
        String sha1 = request.getSha1();
        log.debug("Starting to get file  '{}' from eventually persisted", sha1);
        // A pending delete hides the binary entirely; the next provider is not asked even if it
        // still holds the content.
        if (deleteFileProvider.isFileExists(sha1)) {
            throw new BinaryNotFoundException("Binary is scheduled for deletion '" + sha1 + "'");
        }
        if (addFileProvider.isFileExists(sha1)) {
            try {
                log.debug("Returning file {} from local eventual storage", sha1);
                // The caller owns the returned stream and must close it.
                return new FileInputStream(addFileProvider.getFile(sha1));
            } catch (FileNotFoundException e) {
                log.debug("File {} not found in the local persist dir trying to get the file from the next binary provider", sha1);
                return forwardStreamInternal(request);
            }
        }
        log.debug("File '{}' not found in the local persist dir trying to get the file from the next binary provider", sha1);
        return forwardStreamInternal(request);
    }

    @Override
    public BinaryElement addStream(BinaryStream in) throws IOException {
        // Pass-through is checked before the license check, so pass-through adds are never
        // license-gated here.
        if (passThrough) {
            return next().addStream(in);
        }
        permittedByLicense();

        File preFileStoreFile = null;
        BinaryElement binary = null;
        PersistedFileState persistedFileState = null;
        try {
            // Create a temporary file
            preFileStoreFile = addFileProvider.createTempFile(TmpFileHelper.buildSuffix(getContextTracingId(), in.getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName())));
            // Saving the stream yields the BinaryElement whose sha1 keys the lock and the staged
            // file names.
            binary = FilePersistenceHelper.saveStreamToTempFile(in, preFileStoreFile);
            log.debug("Starting to persist 'add file'  '{}'  locally", binary.getSha1());
            // The delete strategy is passed as the one to cancel, so a pending delete marker for
            // this sha1 is removed rather than raced. On return the lock is held.
            persistedFileState = waitForPermissions(binary.getSha1(), "binary add", deleteFileProvider, addFileProvider);
            switch (persistedFileState) {
                // Only the delete marker is removed here; nothing is written under "_add", and the
                // temp file is removed in finally.
                case CANCELED:
                    log.debug("Finished to persist 'add file' '{}'  locally, (persisted 'delete file' has been canceled)", binary.getSha1());
                    break;
                // Identical content is already staged, so the temp file is simply discarded in
                // finally.
                case DESTINATION_FILE_EXIST:
                    break;
                case PERSIST_FILE_NOT_EXIST:
                    // The returned file replaces the temp reference, so finally deletes whatever
                    // persistFile hands back if it still exists.
                    preFileStoreFile = FilePersistenceHelper.persistFile(binary, preFileStoreFile, addFileProvider);
                    log.debug("Finished to persist 'add file'  '{}'  locally",  binary.getSha1());
                    break;
                default:
                    String message = String.format("Unsupported persisted file state '%s', The persisted file state should be either canceled or DESTINATION_FILE_EXIST or PERSIST_FILE_NOT_EXIST",
                            persistedFileState);
                    throw new IllegalStateException(message);
            }
            return binary;
        } catch (InterruptedException | TimeoutException e) {
            // Only waitForPermissions throws these exceptions, and it runs after binary is
            // assigned, so binary is non-null here.
            String message = String.format("Could not acquire lock to persist 'add file':  '%s'  ", binary.getSha1());
            if (log.isDebugEnabled()) {
                log.error(message, e);
            } else {
                log.error(message);
            }
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that Thread.sleep or tryToLock cleared, so callers
                // can still see the interruption.
                Thread.currentThread().interrupt();
            }
            throw new IllegalStateException(message, e);
        } finally {
            if (binary != null) {
                log.debug("Attempting to release lock for: {}", binary.getSha1());
                // persistedFileState is non-null only when waitForPermissions returned, which is
                // exactly when the lock is held. After a timeout the lock is not held, so no
                // unlock happens.
                if (persistedFileState != null) {
                    getExecutionsGuard().forceUnlock(binary.getSha1());
                }
            }
            // The temp file is removed on every path, success or failure. A failed delete is only
            // logged, not thrown.
            if (preFileStoreFile != null && preFileStoreFile.exists())
            {
                if (!preFileStoreFile.delete()) {
                    log.error("Could not delete temp file '{}'", preFileStoreFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * A cluster-wide guard keyed by sha1; add and delete lock the same key, so they exclude each
     * other.
     */
    public ConflictsGuard<String> getExecutionsGuard() {
        return getCallbackService().getBinaryStoreContext().getLockingMapFactoryProvider().getConflictsGuard();
    }

    /**
     * Returns the cluster singleton guard from the same locking map factory.
     */
    public ConflictsGuard<String> getSingletonExecutionConflictsGuard() {
        return getCallbackService().getBinaryStoreContext().getLockingMapFactoryProvider().getClusterSingletonConflictsGuard();
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        if (passThrough) {
            return next().delete(request);
        }
        String sha1 = request.getSha1();
        PersistedFileState persistedFileState = null;
        try {
            log.debug("Starting to persist 'delete file'  '{}'  locally", sha1);
            // The roles are reversed compared with addStream: a pending add file is the one
            // removed, and the marker goes into "_delete".
            persistedFileState = waitForPermissions(sha1, "binary delete", addFileProvider, deleteFileProvider);
            switch (persistedFileState) {
                // The staged add file was removed before it reached the next provider, so no
                // delete marker is created and the call reports success.
                case CANCELED:
                    log.debug("Finished to persist 'delete file' locally '{}' locally, (persisted 'add file' has been canceled)", sha1);
                    return true;
                case DESTINATION_FILE_EXIST:
                    return true;
                case PERSIST_FILE_NOT_EXIST:
                    log.debug("Finished to persist 'delete file'  '{}'  locally", sha1);
                    // An empty marker file is the whole delete record; its presence is what exists
                    // and getStream check.
                    return createEmptyFile(sha1);
                default:
                    String message = "Unsupported persisted file state " + persistedFileState + ", The persisted file state should be either canceled or DESTINATION_FILE_EXIST or PERSIST_FILE_NOT_EXIST";
                    throw new IllegalStateException(message);
            }
        } catch (InterruptedException | TimeoutException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            String message = String.format("Could not acquire lock to persist \"delete file\": '%s'", sha1);
            if (log.isDebugEnabled()) {
                log.error(message, e);
            } else {
                log.error(message);
            }
            return false;
        } catch (Exception e) {
            log.error("Failed to delete the file  '{}'", sha1, e);
            return false;
        } finally {
            if (persistedFileState != null) {
                getExecutionsGuard().forceUnlock(sha1);
            }
        }
    }

    @Override
    @Nonnull
    public StorageInfo getStorageInfo() {
        // Capacity comes entirely from the next provider, since local staging holds only pending
        // work.
        return next().getStorageInfo();
    }

    public boolean isAccessibleInternal() {
        // Both strategies are probed before the result is combined, so both directories are
        // checked on every refresh.
        boolean isAddProviderAccessible = addFileProvider.isAccessible(Collections.EMPTY_MAP);
        boolean isDeleteProviderAccessible = deleteFileProvider.isAccessible(Collections.EMPTY_MAP);
        return isAddProviderAccessible && isDeleteProviderAccessible;
    }

    @Override
    public boolean isAccessible(Map <String, String> headers) {
        // Served from the memoized supplier; a false result stops the chain without asking the
        // next provider.
        boolean isAccessible = isAccessibleProvider.get();
        if (!isAccessible) {
            log.error("BinaryProvider '{}' is not accessible ", getId());
            return false;
        }
        return next().isAccessible(headers);
    }

    private Supplier<Boolean> getIsAccessibleSupplier() {
        // With checkPeriod 5000, the directories are probed at most once per 5 seconds, and calls
        // in between get the cached answer.
        return Suppliers.memoizeWithExpiration(this::isAccessibleInternal, this.checkPeriod, TimeUnit.MILLISECONDS);
    }

    /**
     * On a normal return the lock on sha1 is held, and the caller must release it with
     * forceUnlock. If the file to cancel exists but cannot be deleted, the lock is released, the
     * method sleeps one second and retries. If the budget is spent, it throws TimeoutException
     * without holding the lock. With timeout 0 the loop runs once with a 1 ms lock wait; with a
     * negative timeout it throws immediately.
     */
    private PersistedFileState waitForPermissions(String sha1, String taskType, FileProviderStrategyImpl cancel, FileProviderStrategyImpl add) throws InterruptedException, TimeoutException {

        long start = System.currentTimeMillis();
        long current = System.currentTimeMillis();
        ConflictsGuard<String> conflictsGuard = getExecutionsGuard();

        while (current - start <= timeout) {

            // This is the time left in the budget, never below 1 ms. For example, with timeout
            // 30000 and 12000 ms elapsed, the lock wait is up to 18000 ms.
            long remainder = Math.max(timeout - (current - start), 1);

            boolean acquired = conflictsGuard.tryToLock(sha1, remainder, TimeUnit.MILLISECONDS);
            if (acquired) {
                log.trace("acquired lock for sha1 '{}' type '{}'", sha1, taskType);
                if (!cancel.isFileExists(sha1)) {
                    if (add.isFileExists(sha1)) {
                        return PersistedFileState.DESTINATION_FILE_EXIST;
                    } else {
                        return PersistedFileState.PERSIST_FILE_NOT_EXIST;
                    }
                } else {
                    boolean deleted = cancel.delete(sha1);
                    if (deleted) {
                        log.trace("successfully cancel delete task for file  '{}'", sha1);
                        return PersistedFileState.CANCELED;
                    } else {
                        log.error("Failed to delete persisted 'add file'  '{}'", sha1);
                        conflictsGuard.forceUnlock(sha1);
                        Thread.sleep(1000);
                    }
                }
            } else {
                // The one-second sleep after a failed tryToLock can carry the final iteration past
                // the timeout before the loop condition is checked again.
                Thread.sleep(1000);
            }
            current = System.currentTimeMillis();
        }
        //timeout occurred
        String message = String.format("Waiting for file '%s' to be removed exceeded timeout", sha1);
        throw new TimeoutException(message);
    }

    private InputStream forwardStreamInternal(BinaryElementRequest request) {
        log.trace("Trying to return file  '{}'  from next binary provider ", request.getSha1());
        return next().getStream(request);
    }

    /**
     * Parent directories are created first because getFile nests the marker in a prefix folder
     * that may not exist yet. The method returns true if the marker already existed or was
     * created, and false only when createNewFile reports that it did not create the file.
     */
    private boolean createEmptyFile(String sha1) throws IOException {
        File targetFile = deleteFileProvider.getFile(sha1);
        log.trace("Creating empty file for deletion:  '{}'", targetFile);
        Path targetPath = targetFile.toPath();
        boolean fileToDeleteExist = true;
        if (!targetFile.exists()) {
            Files.createDirectories(targetPath.getParent());
            boolean created = targetFile.createNewFile();
            if (!created) {
                fileToDeleteExist = false;
                log.error("Could not delete file " + targetFile.getAbsolutePath());
            }
        } else {
            log.trace("File {} already exist in persist dir  '{}'", targetPath, deleteFileProvider.getBinariesDir());
        }
        return fileToDeleteExist;
    }

    public void stopPersister() {
        // taskManager is null until initialize has run, so stopping an uninitialized provider does
        // nothing.
        if (taskManager != null) {
            log.info("Stopping the task persister process for " + getProviderMetaData().getId());
            taskManager.stop();
        }
    }

    public int getQueueSize() {
        return queueSize;
    }

    public long getTimeout() {
        return timeout;
    }

    public FileProviderStrategyImpl getDeleteFileProvider() {
        return deleteFileProvider;
    }

    public FileProviderStrategyImpl getAddFileProvider() {
        return addFileProvider;
    }

    public int getNumberOfThreads() {
        return numberOfThreads;
    }

    public long getEventulSleepingTime() {
        return eventulSleepingTime;
    }

    public long getDispatcherInterval() {
        return dispatcherInterval;
    }

    /**
     * Outcomes of waitForPermissions; each is returned only while the sha1 lock is held.
     */
    private enum PersistedFileState {
        CANCELED,
        DESTINATION_FILE_EXIST,
        PERSIST_FILE_NOT_EXIST
    }

    /**
     * Maps a sha1 to a file under one binary directory, using
     * FilePersistenceHelper.getRelativePath with FOLDER_PREFIX_LENGTH. Temp files are created in a
     * separate pre directory. The constructor rejects a blank id or null directories and creates
     * both directories, throwing IllegalStateException if it cannot.
     */
    public static class FileProviderStrategyImpl implements FileProviderStrategy {
        private String binaryProviderId;
        private File binaryDir;
        private File preBinaryDir;
        private static final int FOLDER_PREFIX_LENGTH = 2;

        public FileProviderStrategyImpl(String binaryProviderId, File binaryDir, File preBinaryDir) {
            if (StringUtils.isBlank(binaryProviderId)) {
                throw new IllegalArgumentException("Cannot have a sub file strategy with no id");
            }
            this.binaryProviderId = binaryProviderId;
            if (binaryDir == null) {
                throw new IllegalArgumentException("Cannot have a sub file strategy for '" + binaryProviderId + "' with no binary folder");
            }
            this.binaryDir = binaryDir;
            if (preBinaryDir == null) {
                throw new IllegalArgumentException("Cannot have a sub file strategy for '" + binaryProviderId + "' with no pre binary folder");
            }
            this.preBinaryDir = preBinaryDir;
            try {
                FileUtils.forceMkdir(preBinaryDir);
                FileUtils.forceMkdir(binaryDir);
            } catch (IOException e) {
                throw new IllegalStateException("Failed to create binary directory for " + binaryProviderId + " : " + e.getMessage(), e);
            }
        }

        /**
         * The headers are ignored. Both directories must be readable and writable, and any
         * exception from the probes is treated as inaccessible.
         */
        public boolean isAccessible(Map <String, String> headers) {
            try {
                boolean isPreReadable = FileBinaryProviderUtil.isDirReadable(this.preBinaryDir);
                boolean isPreWritable = FileBinaryProviderUtil.isDirWriteable(this.preBinaryDir);
                boolean isBinDirReadable = FileBinaryProviderUtil.isDirReadable(this.binaryDir);
                boolean isBinDirWritable = FileBinaryProviderUtil.isDirWriteable(this.binaryDir);
                return isPreReadable && isPreWritable && isBinDirReadable && isBinDirWritable;
            } catch (Exception e) {
                return false;
            }
        }

        @Nonnull
        public File createTempFile(String suffix) {
            return TmpFileHelper.createTempFile(preBinaryDir, suffix);
        }


        @Nonnull
        public File getFile(String sha1) {
            return new File(binaryDir, FilePersistenceHelper.getRelativePath(sha1, FOLDER_PREFIX_LENGTH));
        }

        @Override
        public File getBinariesDir() {
            return binaryDir;
        }

        public boolean isFileExists(String sha1) {
            return exists(sha1);
        }

        public boolean exists(String sha1) {
            return getFile(sha1).exists();
        }

        /**
         * Relies on File.delete, which returns false both when the file is missing and when it
         * cannot be removed.
         */
        public boolean delete(String sha1) {
            return (getFile(sha1).delete());
        }

        @Override
        public String toString() {
            return  binaryProviderId + ":" + binaryDir.getName();
        }
    }

    /**
     * The same message is passed on every call, and enforcement is left to the protector built in
     * initialize.
     */
    private void permittedByLicense() {
        String errorMessage = "Eventual binary provider is supported only with HA license";
        binaryProviderProtector.assertPermitted(errorMessage);
    }

    public EventuallyPersisterTasksManager getTaskManager() { return taskManager; }
}
