/*
 * Worker that takes persisted remote tasks from a blocking queue and makes sure each task's binary
 * is in the local provider. Each task becomes a request carrying its sha1 and repository key. If
 * the binary is already local, the task is deleted; otherwise the stream is fetched through the
 * federation remotes, stored locally, and then the task is deleted. A null stream, a not-found
 * result, or a checked failure leads to updateError or deletion on the task manager, while other
 * throwables are only logged and the loop goes on until interrupt().
 */
package org.jalrenor.storage.binstore.providers.federated.v1.threads;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PostProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.providers.base.PersistedRemoteTask;
import org.jalrenor.storage.binstore.providers.base.PersistedTaskManager;
import org.jalrenor.storage.binstore.providers.federated.FederatedBinaryProviderBase;
import org.jalrenor.storage.binstore.providers.federated.v1.FederatedBinaryProvider;

import static java.lang.String.format;
import static org.jalrenor.common.ExceptionLogUtils.debugOrError;
import static org.jalrenor.common.ExceptionLogUtils.debugOrWarn;
import static org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders.REPOSITORY_KEY;

@RequiredArgsConstructor
@Slf4j
public class PersistedTaskConsumer implements Runnable {
    @NonNull
    private final BlockingQueue<PersistedRemoteTask> queue;
    @NonNull
    private final PersistedTaskManager<PersistedRemoteTask> taskManager;
    @NonNull
    private final FederatedBinaryProvider federatedBp;
    /**
     * Volatile so that interrupt() from another thread is seen; it does not wake queue.take(), so
     * a blocked consumer stops only after a task arrives.
     */
    private volatile boolean interrupt;

    @Override
    public void run() {
        PersistedRemoteTask task = null;
        while (!interrupt) {
            try {
                log.debug("Trying to get task from the queue");
                // Reset before take(), so that if take() throws, the catch sees null and does not
                // mark the previous, already handled task as failed.
                task = null;
                task = queue.take();
                // A task taken after interrupt() is left unprocessed, and the method returns at
                // once without the exit log.
                if(!interrupt) {
                    log.debug("Got task: {} from blocking queue", task.getSha1());
                    final BinaryElementRequestImpl binaryElement = prepareBinaryElementRequest(task);
                    handleTask(task, binaryElement);
                }
                else {
                    return;
                }
            } catch (InterruptedException | IOException | SQLException e) {
                if (null != task) {
                    try {
                        debugOrError(log, format("Failed to operate on task %s got exception", task), e);
                        taskManager.updateError(task);
                    } catch (SQLException ex) {
                        debugOrError(log, format("Failed to deallocate task %s got exception", task), ex);
                    }
                }
            }
            catch (Throwable e) {
                debugOrWarn(log, format("Failed to operate on task %s, general exception", task), e);
            }
        }
        log.info("consumer exited");
    }

    @NonNull
    private BinaryElementRequestImpl prepareBinaryElementRequest(PersistedRemoteTask task) {
        final BinaryElementRequestImpl binaryElement = new BinaryElementRequestImpl(task.getSha1());
        binaryElement.addHeader(REPOSITORY_KEY, task.getRepoKey());
        return binaryElement;
    }

    private void handleTask(PersistedRemoteTask task, BinaryElementRequestImpl binaryElement) throws IOException, SQLException {
        // A binary that is already present locally needs no import, so the else branch just
        // deletes the task.
        boolean existsLocally = federatedBp.existsLocally(binaryElement).exists();
        if (!existsLocally) {
            try (InputStream in = federatedBp.runTaskOnRemotes(binaryElement, federatedBp::getStreamFromRemote, true, FederatedBinaryProviderBase.TASK)) {
                // try-with-resources skips close() on a null resource, so this branch is reached
                // normally; the task is marked as errored and a warning is logged.
                if (null == in) {
                    taskManager.updateError(task);
                    log.warn(getHandleImportExceptionMessage(task));
                } else {
                    // The repository key goes with the stream as a header. The task is deleted
                    // only after addStreamLocally returns, so if that call throws, run() marks the
                    // task as errored instead.
                    HashMap<String, String> headers = Maps.newHashMap();
                    headers.put(REPOSITORY_KEY.getHeaderName(), task.getRepoKey());
                    BinaryStream binaryStream = new PostProcessChecksumBinaryStream(in, headers);
                    federatedBp.addStreamLocally(binaryStream);
                    log.debug("Binary with sha1: {} was successfully imported to the local binary provider", task.getSha1());
                    taskManager.delete(task);
                }
            } catch (BinaryNotFoundException e) {
                handleBinaryNotFound(task);
            }
        } else {
            taskManager.delete(task);
        }
    }

    public void interrupt() {
        interrupt = true;
    }

    @VisibleForTesting
    public String getHandleImportExceptionMessage(@NonNull PersistedRemoteTask task) {
        // The remote is looked up from the task's URL hash; when the hash maps to no URL, the raw
        // hash is printed instead.
        String remoteUrl = federatedBp.getRemoteUrlByHash(task.getUrlHash());
        if (null != remoteUrl) {
            return format("Failed to import binary with sha1: %s, repoKey: %s, remoteUrl: %s",  task.getSha1(),  task.getRepoKey(), remoteUrl);
        } else {
            return format("Failed to import binary with sha1: %s, repoKey: %s. enable to mapped the hashcode from the federation member: %d", task.getSha1(), task.getRepoKey(), task.getUrlHash());
        }
    }

    private void handleBinaryNotFound(PersistedRemoteTask task) throws SQLException {
        // When skipBinaryTaskDeletionOnNotFound is true, the task is kept and marked as errored;
        // otherwise a not-found binary counts as done and the task is deleted.
        if (federatedBp.getBooleanParam("skipBinaryTaskDeletionOnNotFound")) {
            taskManager.updateError(task);
            log.error(getHandleImportExceptionMessage(task));
        } else {
            log.info("Deleting task with id {} and sha1 {} for repoKey: {}, as binary was not found in the remote binary provider",
                    task.getId(), task.getSha1(), task.getRepoKey());
            taskManager.delete(task);
        }
    }
}
