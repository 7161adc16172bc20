/*
 * Carries out bucket operations for Google Cloud Storage directly through the Storage SDK client:
 * upload, download, delete, existence checks, copy, listing, bucket creation and URL signing.
 * Operations that can fail in passing share one retry scheme: retryCount rises on each failure,
 * retryLogMessage logs it, sleepBetweenRetries waits retryInterval milliseconds, and the original
 * exception is rethrown once retryCount passes maxRetries. A 429 response, and a socket timeout
 * during copy, count as success when an existence check finds the destination object. Retry
 * settings and isRateLimitAndPathExist are protected so subclasses use the same rules.
 */
package org.jalrenor.type.googlecloud;

import com.google.api.gax.paging.Page;
import com.google.auth.ServiceAccountSigner;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.CopyWriter;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageClass;
import com.google.cloud.storage.StorageException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.channels.Channels;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.springframework.http.HttpStatus;

@Getter
@AllArgsConstructor
@Slf4j
public class GoogleSdkClient implements GoogleClient {

    /**
     * Lombok builds the constructor from these fields in declared order and adds a getter for each
     * one.
     */
    private final Storage googleService;
    private final String bucketName;
    protected final int retryInterval;
    /**
     * Number of retries after the first attempt, so an operation runs at most maxRetries + 1
     * times.
     */
    protected final int maxRetries;
    /**
     * Chooses whether copy drives the rewrite to completion or checks only the state after the
     * first call.
     */
    private final boolean useChunkedCopy;
    /**
     * When null, the SDK's default chunk size is used.
     */
    private final Long copyChunkSizeMB;

    @Override
    public void addFile(File file, String destPath, String md5, StorageClass storageClass) throws IOException {
        BlobInfo.Builder builder = BlobInfo.newBuilder(bucketName, destPath)
                .setMd5(Base64.getEncoder().encodeToString(HexFormat.of().parseHex(md5)));
        if (storageClass != null) {
            builder.setStorageClass(storageClass);
        }
        BlobInfo blobInfo = builder.build();
        log.debug("Uploading file to path: {}", destPath);
        try {
            googleService.createFrom(blobInfo, file.toPath());
            log.debug("Finished uploading to: {}", destPath);
        } catch (StorageException e) {
            // A 429 is ignored only when the object is already at destPath; any other storage
            // error propagates.
            if (!isRateLimitAndPathExist(destPath, e.getCode())) {
                throw e;
            }
        }
    }

    @Override
    public String addStream(InputStream inputStream, String destPath) throws IOException {
        BlobInfo tempFileBlobInfo = BlobInfo.newBuilder(bucketName, destPath).build();

        log.debug("Uploading file to temp location: {}", destPath);
        // The caller's stream is closed whether the upload succeeds or fails.
        try (inputStream) {
            Blob tempFileBlob = googleService.createFrom(tempFileBlobInfo, inputStream);
            log.debug("Finished uploading file: {}", destPath);
            // Returns the checksum that Google computed for the stored object, as hex.
            return tempFileBlob.getMd5ToHexString();
        }
    }

    @Override
    public InputStream getStream(String fullPath) throws IOException {
        // Checking first turns a missing object into BinaryNotFoundException rather than an error
        // from the reader.
        if (isExist(fullPath)) {
            log.trace("Downloading for: {}", fullPath);
            return Channels.newInputStream(googleService.reader(bucketName, fullPath));
        }
        log.trace("File not found: {}", fullPath);
        throw new BinaryNotFoundException("File not found: " + fullPath);
    }

    @Override
    public boolean delete(String fullPath) {
        log.debug("Deleting from bucket {}: '{}'", bucketName, fullPath);
        // The SDK returns false when there was no object to delete.
        boolean isDelete = googleService.delete(bucketName, fullPath);
        log.debug("Deleted from bucket {}: '{}'", bucketName, fullPath);
        return isDelete;
    }

    @Override
    public boolean isExist(String fullPath) {
        // Storage.get returns null for a missing object, so only a found object gives true.
        return googleService.get(bucketName, fullPath) != null;
    }

    @Override
    public boolean copy(String srcPath, String destPath, StorageClass storageClass) {
        BlobInfo.Builder builder = BlobInfo.newBuilder(bucketName, destPath);
        if (storageClass != null) {
            builder.setStorageClass(storageClass);
        }

        BlobInfo finalFileBlobInfo = builder.build();

        Storage.CopyRequest.Builder copyRequestBuilder = new Storage.CopyRequest.Builder()
                .setSource(bucketName, srcPath)
                .setTarget(finalFileBlobInfo);
        if (copyChunkSizeMB != null) {
            copyRequestBuilder.setMegabytesCopiedPerChunk(copyChunkSizeMB);
        }
        Storage.CopyRequest copyRequest = copyRequestBuilder.build();

        log.debug("Copying '{}' to final location: '{}'", srcPath, destPath);
        int retryCount = 0;
        while (true) {
            try {
                if (useChunkedCopy) {
                    // getResult keeps issuing rewrite calls until every chunk is copied, so large
                    // objects finish within this call.
                    return googleService.copy(copyRequest).getResult() != null;
                } else {
                    CopyWriter copyWriter = googleService.copy(copyRequest);
                    boolean isDone = copyWriter.isDone();
                    // Only the first rewrite call has run here, so an unfinished copy falls back
                    // to checking whether the destination exists.
                    return isCopyEffectivelyComplete(srcPath, destPath, storageClass, isDone, copyWriter);
                }
            } catch (StorageException e) {
                if (isRateLimitAndPathExist(destPath, e.getCode())) {
                    return true;
                }
                if (isSocketTimeoutAndPathExist(destPath, e)) {
                    return true;
                }
                // The same copy request is sent again. With maxRetries = 2, the third failure
                // raises retryCount to 3, the sleep is skipped and the exception is rethrown.
                retryCount++;
                retryLogMessage(retryCount, "Failed to copy file to: %s code: %s".formatted(destPath, e.getCode()), e);
                sleepBetweenRetries(retryCount);
                if (retryCount > maxRetries) {
                    // Give up and propagate the original exception
                    throw e;
                }
            }
        }
    }

    @Override
    public URL generateSignedUrl(BlobInfo blobInfo, int expiryInSeconds, Storage.SignUrlOption... options) {
        int retryCount = 0;
        while (true) {
            log.trace("Generating signed Url. Attempt: {} out of {}", retryCount + 1, maxRetries);
            try {
                // Only signing failures are retried; any other exception leaves at once.
                return googleService.signUrl(blobInfo, expiryInSeconds, TimeUnit.SECONDS, options);
            } catch (ServiceAccountSigner.SigningException e) {
                retryCount++;
                retryLogMessage(retryCount, "Failed to generate signed URL", e);
                sleepBetweenRetries(retryCount);
                if (retryCount > maxRetries) {
                    // Give up and propagate the original exception
                    throw e;
                }
            }
        }
    }

    protected void retryLogMessage(int retryCount, String msg, Exception e) {
        // With maxRetries = 3 and retryInterval = 500, the second failure logs "Retrying 2/3,
        // delay 500 ms. Error: ".
        String retryPrefix = retryCount <= maxRetries ?
                "Retrying %d/%d, delay %d ms. Error: ".formatted(retryCount, maxRetries, retryInterval) :
                "No more retries. Error: ";
        ExceptionLogUtils.debugOrWarn(log, retryPrefix + msg, e);
    }

    protected void sleepBetweenRetries(int retryCount) {
        // No wait after the last failure or when the interval is zero or negative; an interrupt
        // restores the flag and returns early, so the retry still happens.
        if (!(retryCount > maxRetries) && retryInterval > 0) {
            try {
                log.debug("Sleeping for {} ms before retrying", retryInterval);
                TimeUnit.MILLISECONDS.sleep(retryInterval);
            } catch (InterruptedException interruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public Page<Blob> listBlobs(String blobNamePrefix) {
        log.trace("Getting list of objects in {}", blobNamePrefix);
        // A "/" is appended, so prefix "a" lists objects under "a/" but not "ab".
        return googleService.list(bucketName, Storage.BlobListOption.prefix(blobNamePrefix + "/"));
    }

    @Override
    public Page<Bucket> listContainer(String bucketNamePrefix) {
        log.trace("Checking if container exists: {}", bucketNamePrefix);
        // Only the name field is requested, so the returned buckets carry names and little else.
        return googleService.list(Storage.BucketListOption.prefix(bucketNamePrefix), Storage.BucketListOption.fields(Storage.BucketField.NAME));
    }

    @Override
    public void createContainer(String bucketName) {
        log.trace("Creating container: {}", bucketName);
        BucketInfo bucketInfo = BucketInfo.of(bucketName);
        googleService.create(bucketInfo);
        log.trace("Container created");
    }

    @Override
    public List<Metric> getMetrics() {
        return List.of();
    }

    @Override
    public void close() {
        try {
            googleService.close();
        } catch (Exception e) {
            log.error("Failed to close Google Cloud Storage client", e);
        }
    }

    protected boolean isRateLimitAndPathExist(String finalPath, int code) {
        // Only 429 triggers the check; any other code returns false without a lookup.
        if (code == HttpStatus.TOO_MANY_REQUESTS.value()) {
            if (isExist(finalPath)) {
                log.info("Recovering from 429 Too Many Requests (rateLimit) in {}", finalPath);
                return true;
            } else {
                log.warn("Couldn't find binary in {} after rateLimit", finalPath);
            }
        }
        return false;
    }

    private boolean isSocketTimeoutAndPathExist(String finalPath, StorageException e) {
        // Only the direct cause is examined; a timeout wrapped more deeply is not recognized.
        if (e.getCause() instanceof SocketTimeoutException) {
            if (isExist(finalPath)) {
                log.info("Recovering from SocketTimeoutException in {}", finalPath);
                return true;
            } else {
                log.warn("Socket timeout while copying file. Consider setting copyChunkSizeMB to a lower value");
            }
        }
        return false;
    }

    private boolean isCopyEffectivelyComplete(String srcPath, String destPath, StorageClass storageClass, boolean isDone, CopyWriter copyWriter) {
        if (isDone) {
            log.debug("Copied successfully '{}' to final location '{}' with StorageClass '{}'", srcPath, destPath, storageClass);
            return true;
        } else {
            // A destination that already exists is taken as a completed copy even though the
            // writer is not done.
            if (isExist(destPath)) {
                log.info("Recovering from !isDone in {}", destPath);
                return true;
            } else {
                log.warn("Copying '{}' to final location '{}' with StorageClass '{}'. TotalBytesCopied: '{}', blobSize: '{}'",
                        srcPath, destPath, storageClass, copyWriter.getTotalBytesCopied(), copyWriter.getBlobSize());
            }
        }
        // Returns false after logging how many bytes were copied out of the blob size.
        return false;
    }
}
