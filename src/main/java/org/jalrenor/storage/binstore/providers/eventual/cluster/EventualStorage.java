package org.jalrenor.storage.binstore.providers.eventual.cluster;

import com.google.common.collect.Maps;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see EventualAction
 */
class EventualStorage {
    private static final Logger log = LoggerFactory.getLogger(EventualStorage.class);
    private final File queueDir;

    /**
     * A temp dir to temp stash incoming streams
     * The files are then atomically moved into {@link #queueDir} as soon as the stream has been fully read and materialized
     */
    private final File preDir;

    /**
     * Both directories are created up front, so later temp-file creation, moves and marker
     * creation never need to create a parent.
     */
    EventualStorage(File eventualDir) throws IOException {
        preDir = new File(eventualDir, "_pre");
        FileUtils.forceMkdir(preDir);

        queueDir = new File(eventualDir, "_queue");
        FileUtils.forceMkdir(queueDir);
    }

    /**
     * Queue name pattern is <sha1>-<millis>-<type>; for example sha1 "ab12" at millis 5 gives
     * "ab12-5-add". Two calls for one sha1 in the same millisecond yield the same name.
     */
    String addBinaryQueueFileName(String sha1) {
        return sha1 + "-" + System.currentTimeMillis() + "-add";
    }

    String deleteBinaryQueueFileName(String sha1) {
        return sha1 + "-" + System.currentTimeMillis() + "-delete";
    }


    /**
     * Collect all actions which can be performed
     * An eventual action is collected if the action file name is accepted by {@link EventualAction#isValid(String)}.
     * The name structure of an action is {@code <sha1>-<creation-timestamp>-<action-type>}, where the action type
     * is either "add" or "delete".
     *
     * @return a map of format <SHA1, ChecksumActions>
     * @see EventualAction
     */
    @Nonnull
    Map<String, ChecksumActions> getActionsMap() {
        // listFiles returns null when queueDir is not a readable directory; that case yields an
        // empty map rather than null.
        File[] allFiles = queueDir.listFiles();
        if (allFiles != null) {
            Map<String, ChecksumActions> allActions = Maps.newHashMap();
            for (File file : allFiles) {
                if (EventualAction.isValid(file.getName())) {
                    EventualAction action = new EventualAction(file.getName());
                    // Groups actions by checksum; the first action seen for a checksum creates its
                    // entry.
                    ChecksumActions actions = allActions.get(action.getChecksum());
                    if (actions == null) {
                        actions = new ChecksumActions(action.getChecksum());
                        allActions.put(actions.getSha1(), actions);
                    }
                    actions.add(action);
                }
            }
            return allActions;
        }
        return Collections.emptyMap();
    }

    /**
     * @return all actions queued for the given sha1
     */
    @Nonnull
    ChecksumActions getActions(String sha1) {
        // Get all the 'add' or 'delete' action files for this checksum
        String[] files = getChecksumNames(sha1);
        // Never returns null; with no matching files the result simply holds no actions.
        ChecksumActions actions = new ChecksumActions(sha1);
        if (files != null && files.length > 0) {
            for (String file : files) {
                actions.add(new EventualAction(file));
            }
        }
        return actions;
    }

    void removeActions(ChecksumActions actions) {
        // Actions after the one that could not be deleted stay in the queue and are listed again
        // by later scans.
        for (EventualAction action : actions.getSortedActions()) {
            try {
                FileUtils.forceDelete(getFile(action));
            } catch (IOException e) {
                log.warn("Failed to delete action file: {}", getFile(action));
                log.error("", e);
                // Stop at the first file that could not be deleted
                break;
            }
        }
    }

    public File getFile(EventualAction action) {
        return getFile(action.toFileName());
    }

    public File getFile(String fileName) {
        return new File(queueDir, fileName);
    }

    /**
     * Each call takes a fresh timestamp, so repeated calls for one sha1 normally give different
     * paths.
     */
    Path targetAddPath(String sha1) {
        String targetFileName = addBinaryQueueFileName(sha1);
        return Paths.get(queueDir.getAbsolutePath(), targetFileName);
    }

    Path targetDeletePath(String sha1) {
        String targetFileName = deleteBinaryQueueFileName(sha1);
        return Paths.get(queueDir.getAbsolutePath(), targetFileName);
    }

    BinaryElement addStream(BinaryStream in, @Nullable String traceID) throws IOException {

        // The temp file sits in preDir, a sibling of queueDir under the same eventual dir, which
        // the atomic move below relies on.
        File preFile = TmpFileHelper.createTempFile(preDir, TmpFileHelper.buildSuffix(traceID, in.getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName())));
        try {
            //Save the stream to temp file, used later as target for moving to queue directory
            BinaryElement binaryElement = FilePersistenceHelper.saveStreamToTempFile(in, preFile);
            // The target name is only known once the stream has been fully read and hashed.
            Path targetPath = targetAddPath(binaryElement.getSha1());
            moveFromPreToFinalStorage(preFile, targetPath);
            return binaryElement;
        } catch (Exception e) {
            log.warn("Caught exception while saving incoming stream to file {} : {}. deleting corrupted file", preFile.getAbsolutePath(), e.getMessage());
            log.debug("", e);
            // If anything went wrong in the copying or sha1 calculation, delete the pre file
            removeFile(preFile);
            throw e;
        } finally {
            // Catches a pre file left behind when removeFile itself failed, on both the success
            // and the failure path.
            if (preFile.exists()) {
                FileUtils.deleteQuietly(preFile);
            }
        }
    }

    /**
     * Returns true when the delete marker exists afterwards, whether created now or already
     * present; false on any other I/O failure.
     */
    boolean markForDeletion(String sha1) {
        boolean deleted = false;
        try {
            Files.createFile(targetDeletePath(sha1));
            deleted = true;
        } catch (FileAlreadyExistsException e) {
            log.trace("Failed creating delete marker file '{}'. File already exist", targetDeletePath(sha1));
            deleted = true;
        } catch (IOException e) {
            log.trace("Failed marking {} for deletion: {}", sha1, e.getMessage());
        }
        return deleted;
    }

    /**
     * Atomically move the pre file into the final store. If the target already exists, the pre file is removed.
     *
     * @param preFile    The existing pre added file
     * @param targetPath The file's target path under the queue directory
     *
     * @throws IOException If moving the pre added file into the queue failed
     */
    private void moveFromPreToFinalStorage(File preFile, Path targetPath) throws IOException {
        try {
            log.trace("Moving {} to  '{}'", preFile.getAbsolutePath(), targetPath);
            // Readers of the queue never see a partially written file, because it appears under
            // its final name only when complete.
            Files.move(preFile.toPath(), targetPath, StandardCopyOption.ATOMIC_MOVE);
            log.trace("Moved  {} to  '{}'", preFile.getAbsolutePath(), targetPath);
        } catch (FileAlreadyExistsException ignore) {
            log.debug("Failed moving  '{}'  to  '{}'. File already exist", preFile.getAbsolutePath(), targetPath);
            // An existing target is treated as already queued, so the duplicate pre file is
            // dropped and no error is raised.
            removeFile(preFile);
        }
    }

    private void removeFile(File file) {
        try {
            FileUtils.forceDelete(file);
        } catch (Exception delEx) {
            log.warn("Failed to delete file {} : {}.", file.getAbsolutePath(), delEx.getMessage());
            log.debug("", delEx);
        }
    }

    File getEventualDir() {
        // preDir was created as a direct child of the eventual dir, so its parent is that dir.
        return preDir.getParentFile();
    }

    private String[] getChecksumNames(String sha1) {
        // Plain prefix match on the file name against the given sha1.
        return queueDir.list((dir, name) -> name.startsWith(sha1));
    }

    void verifyState() throws BinaryStorageException {
        if (!preDir.exists() || !preDir.canWrite()) {
            String msg = "_pre dir at " + preDir.getAbsolutePath() + " is not writable!";
            log.debug(msg);
            throw new BinaryStorageException(msg);
        }

        if (!queueDir.exists() || !queueDir.canWrite()) {
            String msg = "_queue dir at " + queueDir.getAbsolutePath() + " is not writable!";
            log.debug(msg);
            throw new BinaryStorageException(msg);
        }
    }
}
