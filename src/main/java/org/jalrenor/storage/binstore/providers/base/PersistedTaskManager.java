package org.jalrenor.storage.binstore.providers.base;

import java.sql.SQLException;
import java.time.Duration;
import java.util.List;

/**
 * The host's table of pending tasks. Handed in by the host.
 */
public interface PersistedTaskManager<T> {

    List<T> getTasks(String sha1);

    /**
     * @return up to batchSize tasks that are due: run fewer than maxExecutionsCount times, and whose last failure is
     * older than firstRetryDelay * retryBackoffBase^(executions - 1), or whose run started more than
     * maximumExecTimeMs ago
     */
    List<T> getTasks(int batchSize, int maxExecutionsCount, Duration firstRetryDelay, int retryBackoffBase,
            long maximumExecTimeMs) throws SQLException;

    void put(T task) throws SQLException;

    /**
     * Records a failed run of the task.
     */
    void updateError(T task) throws SQLException;

    void delete(T task) throws SQLException;
}
