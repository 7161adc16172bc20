/*
 * Moves remote tasks from a file-backed task list into the persisted task manager, then deletes
 * the list's directory once the list is empty. Each pass tries to persist every element and
 * removes the ones that succeeded. While any remain, it repeats at once with no pause, so it
 * returns only when all tasks are converted or interrupt() is called.
 */
package org.jalrenor.storage.binstore.providers.federated.v1.threads;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.binstore.providers.base.PersistedRemoteTask;
import org.jalrenor.storage.binstore.providers.base.PersistedTaskManager;
import org.jalrenor.storage.binstore.providers.base.RemoteTaskData;
import org.jalrenor.storage.binstore.providers.federated.v1.PersistedTaskList;

@Slf4j
public class RemoteTasksConverter implements Runnable {
    private final PersistedTaskManager<PersistedRemoteTask> taskManager;
    private final PersistedTaskList<RemoteTaskData> fsTasksToConvert;
    private volatile boolean interrupted;

    public RemoteTasksConverter(PersistedTaskList<RemoteTaskData> persistedTaskList, PersistedTaskManager<PersistedRemoteTask> taskManager) {
        this.taskManager = taskManager;
        fsTasksToConvert = persistedTaskList;
    }

    @Override
    public void run() {
        while (!interrupted) {
            List<RemoteTaskData> toRemove = new ArrayList<>();
            log.debug("Starting to persist remote tasks");
            for (RemoteTaskData task : fsTasksToConvert.getElements()) {
                try {
                    // The new persisted task carries only the sha1 and the repository key of the
                    // file task.
                    taskManager.put(new PersistedRemoteTask(task.getSha1(), task.getRepoKey()));
                    toRemove.add(task);
                    log.trace("task {} was converted", task);
                } catch (SQLException e) {
                    log.error("Failed to convert remote task {}", task);
                    log.debug("", e);
                }
            }
            // Removal waits until the pass is over, and only successful tasks are removed, so any
            // element whose put failed stays for the next pass.
            for (RemoteTaskData removable: toRemove) {
                fsTasksToConvert.remove(removable);
            }
            int size = fsTasksToConvert.getElements().size();
            if (size == 0) {
                log.info("Finished converting all remote tasks to persisted tasks");
                cleanTasksDirectory();
                return;
            } else {
                log.debug("Finished conversion interval with {} failures", size);
            }
        }
    }

    private void cleanTasksDirectory() {
        File underlyingDirectory = fsTasksToConvert.getUnderlyingDirectory();
        // File.delete() removes only an empty directory, so leftover files make it fail; that is
        // logged and not retried.
        if (!underlyingDirectory.delete()) {
            log.info("Failed to clean directory {}, some items may remain", underlyingDirectory.getName());
        }
    }

    public void interrupt() {
        interrupted = true;
    }
}
