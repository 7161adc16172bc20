/*
 * Deletes top-level entries of the lazy temp directory once their creation time is older than the
 * retention interval. run() lists the directory and hands each path to cleanupIfNeeded(), which
 * compares the file's age with orphanArtifactsInterval seconds. If the listing fails, the pass
 * ends with an error log; a failure on one file is logged and the other files are still processed.
 */
package org.jalrenor.storage.binstore.providers.federated.v1.threads;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.TimeUnit;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

@Value
@Slf4j
public class LazyTempCleanupJob implements Runnable {
    public static final String NAME = "federated-lazy-temp-dir-cleanup";

    File lazyTempDir;
    long orphanArtifactsInterval;

    @Override
    public void run() {
        log.trace("Job {} started", NAME);
        try (var tempFiles = Files.list(lazyTempDir.toPath())) {
            tempFiles.forEach(this::cleanupIfNeeded);
        } catch (IOException e) {
            String errMsg = String.format("Failed to cleanup the artifacts from %s due to: %s", lazyTempDir.getName(), e.getMessage());
            log.error(errMsg);
            log.debug(errMsg, e);
        }
        log.trace("Job {} finished", NAME);
    }

    /**
     * Catches IOException itself, so one unreadable or undeletable entry, such as a non-empty
     * subdirectory, does not stop the stream in run().
     */
    void cleanupIfNeeded(Path path) {
        try {
            BasicFileAttributes fileAttributes = Files.readAttributes(path, BasicFileAttributes.class);
            FileTime fileTime = fileAttributes.creationTime();
            long creationTime = fileTime.toMillis();
            log.trace("Creation time is: {} of file {}", creationTime, path.getFileName());

            if (isRetentionPeriodExceeded(creationTime)) {
                log.info("File {} marked for deletion", path.getFileName());
                Files.delete(path);
            }
        } catch (IOException e) {
            String errMsg = String.format("File %s wasn't removed due to: %s", path.getFileName(), e.getMessage());
            log.error(errMsg);
            log.debug(errMsg, e);
        }
    }

    private boolean isRetentionPeriodExceeded(long creationTime) {
        // The interval is in seconds and the comparison is strict: with 3600, a file aged
        // 3,600,000 ms is kept and one aged 7,200,000 ms is deleted.
        return System.currentTimeMillis() - creationTime > TimeUnit.SECONDS.toMillis(orphanArtifactsInterval);
    }
}
