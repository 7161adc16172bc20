package org.jalrenor.stubs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.jalrenor.storage.binstore.providers.base.PersistedRemoteTask;
import org.jalrenor.storage.binstore.providers.base.PersistedTaskManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the hosting server's table of federation import tasks, kept as a JSON file in the host's data folder.
 * A task is put once per sha1 and repository. It is due when it has run fewer than {@code maxExecutionsCount} times
 * and either never ran, or its last run failed ({@link #updateError}) at least
 * {@code firstRetryDelay * retryBackoffBase^(runs - 1)} ago, or its run started more than {@code maximumExecTimeMs}
 * ago; handing it out counts a run. A task stays in the table until deleted.
 */
public class StandInTaskTable implements PersistedTaskManager<PersistedRemoteTask> {
    private static final Logger log = LoggerFactory.getLogger(StandInTaskTable.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    private final File file;
    private final Map<Long, Row> rows = new LinkedHashMap<>();

    public StandInTaskTable(File file) {
        this.file = file;
        if (file.exists()) {
            try {
                JSON.readValue(file, new TypeReference<List<Row>>() { }).forEach(row -> rows.put(row.id, row));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read the task table " + file, e);
            }
        }
    }

    /**
     * A task of the table: its runs, when its current run started (0 when none runs) and when its last run failed.
     */
    public static class Row {
        public long id;
        public String sha1;
        public String repoKey;
        public int urlHash;
        public int executions;
        public long startedAt;
        public long failedAt;

        PersistedRemoteTask toTask() {
            return new PersistedRemoteTask(id, sha1, repoKey, urlHash);
        }
    }

    @Override
    public synchronized List<PersistedRemoteTask> getTasks(String sha1) {
        return rows.values().stream().filter(row -> row.sha1.equals(sha1)).map(Row::toTask).toList();
    }

    @Override
    public synchronized List<PersistedRemoteTask> getTasks(int batchSize, int maxExecutionsCount,
            Duration firstRetryDelay, int retryBackoffBase, long maximumExecTimeMs) {
        long now = System.currentTimeMillis();
        List<PersistedRemoteTask> due = new ArrayList<>();
        for (Row row : rows.values()) {
            if (due.size() >= batchSize) {
                break;
            }
            if (row.executions >= maxExecutionsCount) {
                continue;
            }
            boolean isDue;
            if (row.startedAt > 0) {
                isDue = now - row.startedAt > maximumExecTimeMs;
            } else {
                isDue = row.executions == 0 || now - row.failedAt >=
                        firstRetryDelay.toMillis() * (long) Math.pow(retryBackoffBase, row.executions - 1);
            }
            if (isDue) {
                row.executions++;
                row.startedAt = now;
                due.add(row.toTask());
            }
        }
        if (!due.isEmpty()) {
            save();
        }
        return due;
    }

    @Override
    public synchronized void put(PersistedRemoteTask task) {
        if (rows.values().stream().anyMatch(row -> row.sha1.equals(task.getSha1()) &&
                row.repoKey.equals(task.getRepoKey()))) {
            return;
        }
        Row row = new Row();
        row.id = rows.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1;
        row.sha1 = task.getSha1();
        row.repoKey = task.getRepoKey();
        row.urlHash = task.getUrlHash();
        rows.put(row.id, row);
        log.info("Host: import task {} of sha1 {} for repository '{}' added", row.id, row.sha1, row.repoKey);
        save();
    }

    @Override
    public synchronized void updateError(PersistedRemoteTask task) {
        Row row = rows.get(task.getId());
        if (row != null) {
            row.startedAt = 0;
            row.failedAt = System.currentTimeMillis();
            log.info("Host: import task {} of sha1 {} failed (run {})", row.id, row.sha1, row.executions);
            save();
        }
    }

    @Override
    public synchronized void delete(PersistedRemoteTask task) {
        if (rows.remove(task.getId()) != null) {
            log.info("Host: import task {} of sha1 {} done", task.getId(), task.getSha1());
            save();
        }
    }

    private void save() {
        try {
            Files.createDirectories(file.getParentFile().toPath());
            File temp = new File(file.getPath() + ".tmp");
            JSON.writeValue(temp, new ArrayList<>(rows.values()));
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write the task table " + file, e);
        }
    }
}
