package org.jalrenor.storage.mpu;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.storage.binstore.common.OutputStreamListener;
import org.jalrenor.storage.mpu.entity.MultipartUploadData;
import org.jalrenor.storage.mpu.entity.MultipartUploadTask;
import org.jalrenor.storage.mpu.exceptions.MultipartUploadException;
import org.springframework.http.HttpStatus;

/**
 * Storage side of a multipart upload, where the client uploads the parts straight to the cloud storage through
 * pre-signed URLs: start the upload in a temp path, sign the part URLs, complete it, read the assembled binary
 * back for its checksums, move it to its checksum path, abort and clean up. The host runs the upload and keeps
 * its book-keeping; the operations throw {@link MultipartUploadException} carrying the HTTP status to answer.
 */
public interface MultipartUploadInternal {

    boolean isMultipartUploadSupported();

    MultipartUploadInitiateResponse initiateMultipartUpload(String repoKey, int partSizeMB);

    String generateUploadUrl(String path, MultipartUploadParameters parameters);

    Map<Integer, String> generateUploadUrls(int fromPartNumber, int toPartNumber, String path,
            MultipartUploadParameters uploadParameters);

    void completeMultipartUpload(String uploadId, String path, String expectedSha1);

    MultipartUploadData downloadBinaryAfterMultipartUpload(String uploadId, String tempPath,
            OutputStreamListener listener);

    void moveObject(String path, String sha1, String originalUploadId, OutputStreamListener listener);

    void abortMultipartUpload(String uploadId, String path);

    void cleanupTempPath(String tempPath);

    void cleanupFinalPath(String sha1);

    /**
     * The task of an upload and its status, as the host keeps them. The storage keeps no upload tasks, so by
     * default there is none to answer with.
     */
    default Pair<MultipartUploadTask, String> getMultipartUploadStatus(String uploadId) {
        throw new MultipartUploadException("The storage keeps no multipart upload tasks, no status for upload: "
                + uploadId, HttpStatus.NOT_IMPLEMENTED.value());
    }

    /**
     * Periodic clean up of stale uploads; the storage has no upload tasks of its own to clean by default.
     */
    default void cleanupMultipartUploads() {
    }

    /**
     * Called by the host when its context goes down; nothing to release by default.
     */
    default void onContextDestroyed() {
    }
}
