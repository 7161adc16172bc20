/*
 * Tee-style input stream that passes a remote binary through to its reader while copying each byte
 * read into a temp file, then registers the file as a lazy import task on close. Reads go through
 * a checksum-computing wrapper, so the sha1 of what was read is known by close time. Close keeps
 * the file only if the whole stream was read and its sha1 matches the expected one; otherwise the
 * file is deleted. If the file is good but either stream fails to close, close raises an
 * IOException.
 */
package org.jalrenor.storage.binstore.providers.federated.v1;

import jakarta.annotation.Nullable;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.NonNull;

import org.apache.commons.io.FileUtils;
import org.jalrenor.storage.binstore.common.Sha1Sha2Md5ChecksumInputStream;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FederatedSaveToFileOnReadInputStream extends InputStream {

    private static final Logger log = LoggerFactory.getLogger(FederatedSaveToFileOnReadInputStream.class);

    private final Sha1Sha2Md5ChecksumInputStream in;
    private final File tempBinFile;
    private final String sha1;
    private final OutputStream out;
    private final PersistedTaskQueue<LocalTaskData> lazyBinaries;
    private final String repoKey;

    public FederatedSaveToFileOnReadInputStream(InputStream in, File lazyTempDir,
                                                PersistedTaskQueue<LocalTaskData> lazyBinaries, String sha1,
                                                @Nullable String traceID, @Nullable String repoKey) {
        // Wrapping first means the checksum covers exactly the bytes handed to the caller and
        // copied to disk.
        this.in = new Sha1Sha2Md5ChecksumInputStream(in);
        this.tempBinFile = TmpFileHelper.createTempFile(lazyTempDir, TmpFileHelper.buildSuffix(traceID, repoKey));
        this.sha1 = sha1;
        this.lazyBinaries = lazyBinaries;
        this.repoKey = repoKey;
        try {
            // Opening with append false truncates anything already at that path. An open failure
            // is rethrown as BinaryStorageException.
            this.out = new FileOutputStream(tempBinFile, false);
        } catch (Exception e) {
            throw new BinaryStorageException("Failed to persist binary with sha1: " + sha1 + "on local disk", e);
        }
    }

    @Override
    public int read() throws IOException {
        int read = in.read();
        // -1 signals end of stream and must not be written out as a byte.
        if (read >= 0) {
            out.write(read);
        }
        return read;
    }

    @Override
    public int read(@NonNull byte[] b) throws IOException {
        int read = in.read(b);
        if (read >= 0) {
            out.write(b, 0, read);
        }
        return read;
    }

    @Override
    public int read(@NonNull byte[] b, int off, int len) throws IOException {
        int read = in.read(b, off, len);
        // Only the read count is copied, starting at the caller's offset. For example, off 10 and
        // a read of 4 writes b[10] through b[13].
        if (read >= 0) {
            out.write(b, off, read);
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        // Completeness is judged before closing, while the wrapper still reports its state, and
        // sha1 must be non-null here. A reader that stops halfway, or bytes that hash to a
        // different sha1, make this false.
        boolean complete = in.isEndOfStream() && sha1.equals(in.getSha1());
        boolean inClosed = closeInternal(in);
        boolean outClosed = closeInternal(out);
        if (!complete) {
            log.debug("Binary {} was not read to its end or has another sha1, it is not imported", sha1);
            // An incomplete file is discarded even when both closes succeeded, so no task points
            // at partial content.
            FileUtils.deleteQuietly(tempBinFile);
        } else if (inClosed && outClosed) {
            lazyBinaries.add(new LocalTaskData(tempBinFile.getName(), sha1, repoKey));
        } else {
            // Reached only with a complete file that failed to close; in that case the file is
            // neither queued nor deleted.
            throw new IOException("Failed to close lazy save to file stream for sha1: " + sha1 +
                    ", repoKey: " + repoKey);
        }
    }

    /**
     * Reports failure instead of throwing, so a failed input close still lets the output stream be
     * closed.
     */
    private boolean closeInternal(Closeable closeable) {
        try {
            closeable.close();
            return true;
        } catch (IOException e) {
            log.error("Failed to close stream for sha1: {}, repoKey: {}", sha1, repoKey);
            return false;
        }
    }
}
