/*
 * Copies a remote binary into a local temp file as it is read and, on close, decides whether that
 * file becomes a lazy import task. The constructor reserves quota for the expected length before
 * any bytes arrive. myAfterClose then checks, in order, for a recorded write error, an unfinished
 * read and a checksum mismatch. Only when all of these pass does it add the file to the shared
 * lazy task queue.
 */
package org.jalrenor.storage.binstore.providers.federated.v1;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.jalrenor.storage.binstore.multi.ClosedAction;
import org.jalrenor.storage.binstore.multi.CommonReadWhileWriteStreamWriter;
import org.jalrenor.storage.binstore.quota.BinaryStoreTempFolderType;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of ReadWhileWriteStreamWriter which writes all the bytes it gets into a local file
 */
final class FederatedReadWhileWriteStreamWriter extends CommonReadWhileWriteStreamWriter {

    private static final Logger log = LoggerFactory.getLogger(FederatedReadWhileWriteStreamWriter.class);

    private final String expectedSha1;
    private final String repoKey;
    private final PersistedTaskQueue<LocalTaskData> lazyBinaries;

    FederatedReadWhileWriteStreamWriter(InputStream in, File tempFile, ClosedAction closedAction,
                                               @Nullable String expectedSha1, long expectedLength,
                                               String repoKey, PersistedTaskQueue<LocalTaskData> lazyBinaries)
            throws IOException {
        // Checksum validation is switched on exactly when an expected sha1 is given. With null,
        // myAfterClose skips the sha1 comparison and queues the task with a null sha1.
        super(in, tempFile, closedAction, expectedSha1, expectedSha1 != null);
        this.expectedSha1 = expectedSha1;
        this.repoKey = repoKey;
        this.lazyBinaries = lazyBinaries;
        TmpFileHelper.getQuotaTracker().allocate(BinaryStoreTempFolderType.FEDERATION_V1, tempFile, expectedLength);
    }

    /**
     * Returns true on each rejection path and false only after the task was queued. The order
     * matters, since the checksum is computed only for a stream that was read to its end without
     * error.
     */
    protected boolean myAfterClose() {
        if (somethingWrong != null) {
            log.error("Something went wrong saving the file! for path {}", expectedSha1, somethingWrong);
            return true;
        }

        if (!fullyRead) {
            log.debug("Did not fully read entry {}. Not using temp file.", expectedSha1);
            return true;
        }

        if (validateChecksum) {
            sha1Sum.calc();
            if (!sha1Sum.getChecksum().equals(expectedSha1)) {
                log.warn("Calculated wrong sha1 from stream. Expected: {}, Calculated: {}. " +
                        "The file will not be populated to filestore", expectedSha1, sha1Sum.getChecksum());
                return true;
            }
        }
        // The task records the temp file's name rather than its path, along with the sha1 and
        // repository key that also name the queue entry.
        lazyBinaries.add(new LocalTaskData(tempFile.getName(), expectedSha1, repoKey));
        return false;
    }

    /**
     * Always throws, so this writer cannot move its temp file to another location.
     */
    public void moveTempFileTo(File cachedFile) {
        throw new UnsupportedOperationException();
    }
}
