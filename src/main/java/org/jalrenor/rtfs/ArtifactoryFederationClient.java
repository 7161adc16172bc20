package org.jalrenor.rtfs;

import org.jalrenor.rtfs.module.binariesTasks.RemotesInfo;
import org.jalrenor.rtfs.module.binariesTasks.Task;
import org.jalrenor.rtfs.module.binariesTasks.Tasks;

/**
 * The host's connection to the federation service, which knows the members of each federated repository and hands
 * out the binary import tasks. Handed in by the host; calls may fail with {@code io.grpc.StatusRuntimeException}, or
 * {@link IllegalStateException} while it is not connected.
 */
public interface ArtifactoryFederationClient {

    /**
     * @param query a task carrying the repository key (the members of that repository) or the sha1 (the members
     *              that hold that binary)
     * @return the repository key and the URL and access token of each member, or null
     */
    RemotesInfo getRemotes(Task query);

    /**
     * Records that this member now holds the sha1 of each task for its repository.
     */
    void insertTasks(Tasks tasks);

    /**
     * Reports the status of the task with the id of the given task.
     */
    void updateTask(Task task);
}
