/*
 * Provides a testing S3 provider that fakes deletion with marker files. delete forwards to next()
 * and, on success, writes an empty file named after the SHA-1 under
 * baseDataDir/s3_shared_test/_deleted. exists and getStream then report that binary as absent, and
 * addStream forwards to next() and removes the marker. When getStream gets back a stream that is
 * not S3-backed, either directly or inside a MeasuredInputStream, it stores the content through
 * addStreamAfterRemoteGet and reads it again. initialize must run first, because it creates the
 * marker handler.
 */
package org.jalrenor.storage.binstore.providers.internal;

import com.amazonaws.services.s3.model.S3ObjectInputStream;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.common.MeasuredInputStream;
import org.jalrenor.storage.binstore.common.PostProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryRejectedException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.SignedUrl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;

@BinaryProviderClassInfo(nativeName = "s3-readonly-testing")
@Slf4j
public class S3AwsReadyOnlyTestingBinaryProvider extends S3AwsReadOnlyAbstractBinaryProvider {

    /**
     * Set only in initialize, so exists, getStream, addStream and delete hit a
     * NullPointerException if they are called before it.
     */
    private DeleteMarkerHandler deleteMarkerHandler;

    @Override
    public void initialize() {
        super.initialize();
        // The handler reads baseDataDir through getParam and creates the marker directory,
        // throwing IllegalStateException if it cannot.
        deleteMarkerHandler = new DeleteMarkerHandler();
    }

    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) throws BinaryStorageException {
        // The marker is checked before the superclass, so a binary deleted through this provider
        // reports NOT_PRESENT whatever the superclass would say.
        if (deleteMarkerHandler.isMarkedAsDeleted(request.getSha1())) {
            return addResponse(BinaryElementState.NOT_PRESENT, request);
        }
        return super.exists(request);
    }

    @NonNull
    @Override
    public InputStream getStream(BinaryElementRequest request) throws BinaryStorageException, BinaryNotFoundException {
        if (deleteMarkerHandler.isMarkedAsDeleted(request.getSha1())) {
            throw new BinaryNotFoundException("Binary provider has no content for '" + request.getSha1() + "'");
        }
        try {
            InputStream response = super.getStream(request);

            // If the stream didn't come from S3, store it in the shared storage and read it again from there
            if (!(response instanceof S3ObjectInputStream) && !(response instanceof MeasuredInputStream mis && mis.getInternalInputStream() instanceof S3ObjectInputStream)) {
                // The wrapper goes through addStreamAfterRemoteGet, the one write path that skips
                // the read-only override, and its SHA-1 is logged only after that write.
                PostProcessChecksumBinaryStream stream = new PostProcessChecksumBinaryStream(response);
                addStreamAfterRemoteGet(stream);
                log.info("Saved sha: {} from remote to shared storage", stream.getSha1());
                // Reads again so the caller gets the stored copy instead of the original stream
                // already handed to the write.
                response = super.getStream(request);
            }


            return response;
        } catch (BinaryNotFoundException e) {
            // BinaryNotFoundException passes through unchanged. Other checked storage errors
            // propagate through the throws clause, and only runtime failures are logged and
            // wrapped.
            throw e;
        } catch (RuntimeException e) {
            ExceptionLogUtils.debugOrError(log, e.getMessage(), e);
            throw new RuntimeException("Unable to get the requested stream", e);
        }
    }

    @Override
    public BinaryElement addStream(BinaryStream binaryStream) throws BinaryStorageException, BinaryRejectedException {
        BinaryElement binaryElement;
        try {
            // Writes go to next() instead of the read-only S3 parent, and an IOException from it
            // is rewrapped as BinaryStorageException.
            binaryElement = next().addStream(binaryStream);
        } catch (IOException e) {
            throw new BinaryStorageException("Couldn't add stream", e);
        }

        // Clearing the marker after a successful add makes a re-added binary visible again. A
        // failed add throws before this line, so any marker stays.
        deleteMarkerHandler.unmarkAsDeleted(binaryElement.getSha1());
        return binaryElement;
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        boolean deleted = next().delete(request);
        if (deleted) {
            // The marker is written only when next() reports a deletion, so a delete that returns
            // false leaves exists and getStream unchanged.
            deleteMarkerHandler.markAsDeleted(request.getSha1());
        }
        return deleted;
    }

    @Override
    public boolean allowedRedirection() {
        // Both redirection flags are false and getSignedUrl returns null, so this provider offers
        // no redirect or signed URL.
        return false;
    }

    @Override
    public boolean supportsRedirection() {
        return false;
    }

    @Nullable
    @Override
    public SignedUrl getSignedUrl(@NonNull BinaryElement request) {
        return null;
    }

    /**
     * Keeps deletion state on disk as empty files named by SHA-1. Markers therefore outlive the
     * process and are shared by every instance using the same baseDataDir.
     */
    private class DeleteMarkerHandler {
        private final File deleteBinariesDir;

        public DeleteMarkerHandler() {
            String dataDir = getParam("baseDataDir");
            File baseDir = new File(dataDir, "s3_shared_test");
            deleteBinariesDir = new File(baseDir, "_deleted");

            try {
                FileUtils.forceMkdir(deleteBinariesDir);
            } catch (IOException e) {
                throw new IllegalStateException("Unable to create folder for delete markers", e);
            }
        }

        public void markAsDeleted(String sha1) {
            try {
                // Only the file's existence matters. Rewriting an existing marker leaves it in
                // place, so repeated deletes are idempotent.
                FileUtils.write(new File(deleteBinariesDir, sha1), "", Charset.defaultCharset());
            } catch (IOException e) {
                throw new RuntimeException("Could not mark file as deleted: " + sha1, e);
            }
        }

        public void unmarkAsDeleted(String sha1) {
            // deleteQuietly ignores a missing file, so unmarking a SHA-1 that was never marked
            // does nothing.
            FileUtils.deleteQuietly(new File(deleteBinariesDir, sha1));
        }

        public boolean isMarkedAsDeleted(String sha1) {
            // isFile is false for a missing path and for a directory with that name.
            return new File(deleteBinariesDir, sha1).isFile();
        }
    }
}
