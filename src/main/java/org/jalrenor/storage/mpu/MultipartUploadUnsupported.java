package org.jalrenor.storage.mpu;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.storage.binstore.common.OutputStreamListener;
import org.jalrenor.storage.mpu.entity.MultipartUploadData;
import org.jalrenor.storage.mpu.entity.MultipartUploadTask;
import org.jalrenor.storage.mpu.exceptions.MultipartUploadException;
import org.springframework.http.HttpStatus;

/**
 * The multipart upload of a storage that cannot do one: it says so, refuses every upload operation with a
 * {@link MultipartUploadException}, and has nothing to clean up.
 */
public class MultipartUploadUnsupported implements MultipartUploadInternal {

    @Override
    public boolean isMultipartUploadSupported() {
        return false;
    }

    @Override
    public MultipartUploadInitiateResponse initiateMultipartUpload(String repoKey, int partSizeMB) {
        throw unsupported();
    }

    @Override
    public String generateUploadUrl(String path, MultipartUploadParameters parameters) {
        throw unsupported();
    }

    @Override
    public Map<Integer, String> generateUploadUrls(int fromPartNumber, int toPartNumber, String path,
            MultipartUploadParameters uploadParameters) {
        throw unsupported();
    }

    @Override
    public void completeMultipartUpload(String uploadId, String path, String expectedSha1) {
        throw unsupported();
    }

    @Override
    public MultipartUploadData downloadBinaryAfterMultipartUpload(String uploadId, String tempPath,
            OutputStreamListener listener) {
        throw unsupported();
    }

    @Override
    public void moveObject(String path, String sha1, String originalUploadId, OutputStreamListener listener) {
        throw unsupported();
    }

    @Override
    public void abortMultipartUpload(String uploadId, String path) {
        throw unsupported();
    }

    @Override
    public Pair<MultipartUploadTask, String> getMultipartUploadStatus(String uploadId) {
        throw unsupported();
    }

    @Override
    public void cleanupTempPath(String tempPath) {
        // No upload can have been started, so there is no temp object to delete
    }

    @Override
    public void cleanupFinalPath(String sha1) {
        // No upload can have been completed, so there is no moved object to delete
    }

    private static MultipartUploadException unsupported() {
        return new MultipartUploadException("Multipart upload is not supported by this storage",
                HttpStatus.BAD_REQUEST.value());
    }
}
