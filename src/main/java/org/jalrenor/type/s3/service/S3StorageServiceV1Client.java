/*
 * Stores binaries in S3 through the V1 SDK client, writing either a prepared local file under a
 * caller-given key or a raw stream under a content-derived key. File uploads go straight to their
 * final key, through the TransferManager for files above multiPartLimit when one exists, and
 * otherwise with a single putObject. Stream uploads land first under a random temporary key; the
 * final key is computed from the SHA-1 only after that upload, the object is copied there
 * server-side, and the temporary object is deleted in every case. A SlowDown error is accepted as
 * success when the target object turns out to exist.
 */
package org.jalrenor.type.s3.service;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.SSEAwsKeyManagementParams;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;

@Slf4j
class S3StorageServiceV1Client extends S3StorageServiceV1Base {

    /**
     * Size in bytes above which addFile uses the TransferManager; the same value is the manager's
     * multipart upload threshold.
     */
    private final long multiPartLimit;
    /**
     * Null when transferManagerThreads is 1 or less, which sends every addFile through a single
     * putObject.
     */
    private final TransferManager transferManager;
    /**
     * Turns a name, either a SHA-1 or a temporary name, into the object key used in S3.
     */
    private final UnaryOperator<String> calculateRelativePath;
    /**
     * Null when no KMS setting is given, in which case no request carries SSE-KMS parameters.
     */
    private final SSEAwsKeyManagementParams sseAwsKeyManagement;
    private final Supplier<String> traceIdSource;
    private final StorageMetricRegistry storageMetricRegistry;

    S3StorageServiceV1Client(BinaryProviderBase binaryProvider, long multiPartLimit, String sseKmsId, long multipartElementSize,
                             int transferManagerThreads, UnaryOperator<String> calculateRelativePath,
                             Supplier<String> traceIdSource, StorageMetricRegistry metricRegistry) {
        super(binaryProvider);

        this.multiPartLimit = multiPartLimit;
        this.sseAwsKeyManagement = getSseAwsKeyManagementParams(sseKmsId);
        this.calculateRelativePath = calculateRelativePath;
        this.traceIdSource = traceIdSource;
        this.storageMetricRegistry = metricRegistry;

        // The executor factory gives the manager a fixed pool of transferManagerThreads threads,
        // and it reuses the base s3 client instead of building its own.
        if (transferManagerThreads > 1) {
            TransferManagerBuilder transferManagerBuilder = TransferManagerBuilder.standard()
                    .withMultipartUploadThreshold(multiPartLimit)
                    .withExecutorFactory(() -> Executors.newFixedThreadPool(transferManagerThreads))
                    .withS3Client(s3);
            // -1 keeps the SDK's default minimum part size; any value of 0 or more replaces it.
            if (multipartElementSize > -1) {
                transferManagerBuilder.withMinimumUploadPartSize(multipartElementSize);
            }
            this.transferManager = transferManagerBuilder.build();
        } else {
            this.transferManager = null;
        }
    }

    /**
     * Blank input disables SSE-KMS. A value that parses as true, case-insensitively, asks S3 for
     * its default KMS key; any other text is passed on as the KMS key ID to use.
     */
    private SSEAwsKeyManagementParams getSseAwsKeyManagementParams(String sseKmsId) {
        if (StringUtils.isBlank(sseKmsId)) {
            return null;
        }
        boolean useDefaultKey = Boolean.parseBoolean(sseKmsId);
        if (useDefaultKey) {
            return new SSEAwsKeyManagementParams();
        } else {
            return new SSEAwsKeyManagementParams(sseKmsId);
        }
    }

    @Override
    public void addFile(BinaryStream binaryStream, String relativePath) {
        // Precondition: the stream must be a PreProcessChecksumBinaryStream backed by a local
        // file, otherwise this cast throws ClassCastException.
        File file = ((PreProcessChecksumBinaryStream) binaryStream).getFile();
        PutObjectRequest putObjectRequest = new PutObjectRequest(bucketResolver.resolve(relativePath), relativePath, file);
        if (sseAwsKeyManagement != null) {
            putObjectRequest.setSSEAwsKeyManagementParams(sseAwsKeyManagement);
        }
        String storageClass = getStorageClassHeader(binaryStream);
        if (storageClass != null && !storageClass.isEmpty()) {
            putObjectRequest.setStorageClass(storageClass);
        }
        long startMillis = System.currentTimeMillis();
        // Only files longer than multiPartLimit use the TransferManager: with a 100 MB limit a 150
        // MB file is uploaded in parts, while a 50 MB file, or any file when no manager exists,
        // goes through a single putObject.
        if (transferManager != null && binaryStream.getLength() > multiPartLimit) {
            Upload upload = transferManager.upload(putObjectRequest);
            try {
                // Blocks until every part has finished, so the speed metric covers the whole
                // upload and upload failures surface here.
                upload.waitForUploadResult();
                storageMetricRegistry.observeSpeed(BinaryStoreMetric.internalUploadSpeed, binaryStream.getLength(), startMillis);
            } catch (InterruptedException e) {
                log.warn("Got interrupted while waiting for upload to complete", e);
                // Restores the interrupt flag before throwing so callers further up still see the
                // interruption.
                Thread.currentThread().interrupt();
                throw new BinaryStorageException("Interrupted while waiting for upload to complete", e);
            }
        } else {
            try {
                s3.putObject(putObjectRequest);
                storageMetricRegistry.observeSpeed(BinaryStoreMetric.internalSmallUploadSpeed, binaryStream.getLength(), startMillis);
            } catch (SdkClientException e) {
                // A SlowDown for an object that already exists is treated as success
                if (e instanceof AmazonS3Exception s3exception) {
                    if ("SlowDown".equals(s3exception.getErrorCode())) {
                        // The existence check turns a throttled write into success; if the object
                        // is absent, the original exception is rethrown unchanged.
                        if (exists(relativePath)) {
                            log.info("Ignoring SlowDown from S3 while uploading file to existing location {}", relativePath);
                            return;
                        }
                    }
                }
                throw e;
            }
        }
    }

    @Override
    public void addStream(BinaryStream binaryStream, long contentLength) {
        // Temporary key: _pre_ plus a random UUID whose first hyphen becomes a slash, so
        // 123e4567-e89b-... yields _pre_123e4567/e89b-..., then a suffix built from the trace id
        // and the repository key header, length-limited and mapped through calculateRelativePath.
        String tempName = calculateRelativePath.apply(TmpFileHelper.limitFileNameFullLength("_pre_"
                + (UUID.randomUUID().toString().replaceFirst("-", "/"))
                + TmpFileHelper.buildSuffix(traceIdSource.get(),
                        binaryStream.getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName()))));

        // Stays null until the temporary upload has succeeded and the final key is computed; the
        // catch block uses this to tell upload failures from copy failures.
        String relativePath = null;
        try {
            addStream(contentLength, binaryStream.getStream(), tempName);
            // Computed only after the upload above has read the stream.
            relativePath = calculateRelativePath.apply(binaryStream.getSha1());
            log.debug("Moving file from temporary location to permanent location {} in S3", relativePath);
            CopyObjectRequest copyObjectRequest = new CopyObjectRequest(bucketResolver.resolve(tempName), tempName,
                    bucketResolver.resolve(relativePath), relativePath);
            if (sseAwsKeyManagement != null) {
                copyObjectRequest.setSSEAwsKeyManagementParams(sseAwsKeyManagement);
            }
            String storageClass = getStorageClassHeader(binaryStream);
            if (StringUtils.isNotEmpty(storageClass)) {
                copyObjectRequest.setStorageClass(storageClass);
            }
            // The copy runs inside S3, so the bytes are not sent again; its duration is recorded
            // as internalCopyDuration.
            storageMetricRegistry.time(BinaryStoreMetric.internalCopyDuration, () -> s3.copyObject(copyObjectRequest));
        } catch (SdkClientException e) {
            // A SlowDown for a copy target that already exists is treated as success
            if (relativePath != null && e instanceof AmazonS3Exception s3exception) {
                if ("SlowDown".equals(s3exception.getErrorCode())) {
                    if (exists(relativePath)) {
                        log.info("Ignoring SlowDown from S3 while copying file to existing location: {} to {}", tempName, relativePath);
                        return;
                    }
                }
            }
            String message = relativePath == null
                    ? String.format("Failed to upload binary %s", tempName)
                    : String.format("Unable to copy binary %s to correct location %s", tempName, relativePath);
            ExceptionLogUtils.debugOrWarn(log, message, e);
            // Any other SDK failure in upload or copy is wrapped in BinaryStorageException.
            throw new BinaryStorageException("Failed during addStream to bucket", e);
        } finally {
            log.debug("Deleting temporary file at {}", tempName);
            try {
                // Runs after success and failure alike; only AmazonServiceException is caught
                // here, and that failure is logged without failing the call.
                s3.deleteObject(bucketResolver.resolve(tempName), tempName);
            } catch (AmazonServiceException e) {
                log.warn("Failed to delete temp file {} from S3 binary provider", tempName);
                log.debug("Failed to delete temp file {} from S3 binary provider", tempName, e);
            }
        }
    }

    private void addStream(long contentLength, InputStream stream, String randomName) {
        ObjectMetadata metadata = new ObjectMetadata();
        // Declaring the length up front lets the SDK send the stream without first buffering it to
        // learn its size.
        metadata.setContentLength(contentLength);
        log.debug("Uploading file to temporary location: {} in S3", randomName);
        // The temporary object gets no storage class; the class is applied only on the copy to the
        // final key.
        PutObjectRequest putObjectRequest = new PutObjectRequest(bucketResolver.resolve(randomName), randomName, stream, metadata);
        if (sseAwsKeyManagement != null) {
            putObjectRequest.setSSEAwsKeyManagementParams(sseAwsKeyManagement);
        }
        long startMillis = System.currentTimeMillis();

        PutObjectResult putObjectResult = s3.putObject(putObjectRequest);

        log.debug("Binary upload finished successfully with MD5: {}", putObjectResult.getContentMd5());
        storageMetricRegistry.observeSpeed(BinaryStoreMetric.internalSmallUploadSpeed, contentLength, startMillis);
    }

    @Override
    public boolean delete(String key) {
        // Returns true whenever deleteObject does not throw; errors reach the caller as SDK
        // exceptions, not as a false result.
        s3.deleteObject(bucketResolver.resolve(key), key);
        // if no exception - successful delete
        return true;
    }

    @Override
    public InputStream getStream(String key) {
        // The caller owns the returned stream and must close it to release the underlying HTTP
        // connection.
        return s3.getObject(bucketResolver.resolve(key), key).getObjectContent();
    }

    @Override
    public void shutDown() {
        if (transferManager != null) {
            // shutdownNow(true) also shuts down the shared s3 client; when no manager exists,
            // nothing is closed here.
            transferManager.shutdownNow(true);
        }
    }
}
