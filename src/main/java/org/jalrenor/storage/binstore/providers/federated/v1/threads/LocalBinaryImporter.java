/*
 * Consumes local import tasks from a persisted queue. Each task names a file in the lazy temp
 * directory; that file is wrapped in a PostProcessChecksumBinaryStream, added to the federated
 * binary provider, and then deleted whether or not the import succeeded. The loop runs until
 * interrupt() sets the volatile flag, which is only noticed between polls.
 */
package org.jalrenor.storage.binstore.providers.federated.v1.threads;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.jalrenor.storage.binstore.common.PostProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.ifc.provider.BinaryProvider;
import org.jalrenor.storage.binstore.providers.federated.v1.LocalTaskData;
import org.jalrenor.storage.binstore.providers.federated.v1.PersistedTaskQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalBinaryImporter implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(LocalBinaryImporter.class);
    private final BinaryProvider federatedBp;
    private final File tempLazyDir;
    private final PersistedTaskQueue<LocalTaskData> tasks;
    /**
     * Volatile so the loop sees the flag when interrupt() is called from another thread.
     */
    private volatile boolean interrupt;

    public LocalBinaryImporter(PersistedTaskQueue<LocalTaskData> tasks, BinaryProvider federatedBp, File tempLazyDir) {
        this.tasks = tasks;
        this.federatedBp = federatedBp;
        this.tempLazyDir = tempLazyDir;
    }

    @Override
    public void run() {
        while (!interrupt) {
            log.debug("Trying to get local task from blocking queue");
            // The bounded wait means the interrupt flag is checked again at least every ten
            // minutes when no tasks arrive; a null result is treated as no task in that time.
            LocalTaskData data = tasks.poll(10L, TimeUnit.MINUTES);
            if (data == null) {
                log.debug("Didn't receive task during the last 10 minutes, trying again");
            } else {
                log.debug("Got task: {} from blocking queue", data.sha1());
                File tempFile = new File(tempLazyDir, data.fileName());
                try (InputStream in = new FileInputStream(tempFile)) {
                    federatedBp.addStream(new PostProcessChecksumBinaryStream(in));
                } catch (Exception e) {
                    String errMsg = String.format("Failed to add the binary: %s due to: %s", data.fileName(), e.getMessage());
                    log.error(errMsg);
                    log.debug(errMsg, e);
                } finally {
                    // In finally so the temp file is removed after both success and failure; if
                    // the file was never there, the delete fails and that is only logged.
                    handleDelete(tempFile);
                }
            }
        }
    }

    private void handleDelete(File tempFile) {
        try {
            Files.delete(tempFile.toPath());
            log.debug("File {} was deleted", tempFile.getAbsolutePath());
        } catch (IOException e) {
            String errMsg = String.format("Failed to delete temporary file: %s due to: %s", tempFile.getName(), e.getMessage());
            log.error(errMsg);
            log.debug(errMsg, e);
        }
    }

    public void interrupt() {
        interrupt = true;
    }
}
