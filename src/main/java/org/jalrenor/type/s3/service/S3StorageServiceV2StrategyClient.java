/*
 * Uploads binaries to S3 by picking a client per request: a standard async client for smaller
 * payloads and a CRT client for large files and copies. It builds on the synchronous parent
 * service and reuses its request builders, bucket resolver, existence checks and delete. addFile
 * sends an already spooled local file, while addStream uploads to a temporary key, copies the
 * object to its SHA1-derived path and then deletes the temporary key. A throttling error is
 * ignored when the object already exists at the destination. shutDown releases both clients and
 * the read pool.
 */
package org.jalrenor.type.s3.service;

import java.io.File;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;
import org.jalrenor.type.s3.S3AwsBinaryProvider;
import org.jalrenor.type.s3.record.S3CopyObjectRequestRecord;

import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;

@Slf4j
public class S3StorageServiceV2StrategyClient extends S3StorageServiceV2SyncClient {

    private final S3AsyncClient asyncClient;
    private final S3AsyncClient crtClient;
    /**
     * A file longer than this goes through the CRT client; a length equal to it still uses a
     * single putObject.
     */
    private final long multiPartLimit;
    /**
     * Streams shorter than this use the parent's single synchronous request; a length equal to it
     * takes the async path.
     */
    private final long singleRequestLimit;
    /**
     * Not final because it is set in createThreadPools rather than directly in the constructor.
     */
    private ExecutorService blockingDataReadExecutorService;

    public S3StorageServiceV2StrategyClient(@NonNull S3AwsBinaryProvider binaryProvider) {
        super(binaryProvider);
        this.multiPartLimit = binaryProvider.getLongParam("multiPartLimit");
        this.singleRequestLimit = binaryProvider.getLongParam("singleRequestLimit");
        this.asyncClient = S3ClientV2Builder.createS3AsyncClient(binaryProvider);
        this.crtClient = S3ClientV2Builder.createS3CrtClient(binaryProvider);
        createThreadPools(binaryProvider);
    }

    private void createThreadPools(@NonNull S3AwsBinaryProvider binaryProvider) {
        BinaryStoreExecutorFactory binaryStoreExecutorFactory =
                binaryProvider.getCallbackService().getBinaryStoreContext().getBinaryStoreExecutorFactory();
        // Fixed pool that supplies the threads AsyncRequestBody uses to read blocking input
        // streams; its size comes from the blockingDataReadThreads parameter.
        blockingDataReadExecutorService = binaryStoreExecutorFactory.newFixedThreadPool(
                binaryProvider.getIntParam("blockingDataReadThreads"), "s3-async-blocking-data-read", true);
    }

    @Override
    public void addFile(BinaryStream binaryStream, String path) {
        // The cast requires the stream to be a PreProcessChecksumBinaryStream backed by a local
        // file; any other type fails with ClassCastException.
        File file = ((PreProcessChecksumBinaryStream) binaryStream).getFile();
        PutObjectRequest.Builder putRequestBuilder = getPutObjectRequestBuilder(path)
                .key(path);
        // A storage class is set only when the header is non-empty, so the request otherwise keeps
        // the bucket default.
        String storageClass = getStorageClassHeader(binaryStream);
        if (StringUtils.isNotEmpty(storageClass)) {
            putRequestBuilder.storageClass(storageClass);
        }

        // Taken before dispatch so the speed metric covers the whole upload.
        long startMillis = System.currentTimeMillis();
        // For example, with multiPartLimit 100, a 100-byte file goes to addFile and a 101-byte
        // file goes to addFileAsMultipart.
        if (binaryStream.getLength() > multiPartLimit) {
            addFileAsMultipart(binaryStream, path, putRequestBuilder, file, startMillis);
        } else {
            addFile(binaryStream, path, putRequestBuilder, file, startMillis);
        }
    }

    private void addFile(BinaryStream binaryStream, String path, PutObjectRequest.Builder putRequestBuilder,
            File file, long startMillis) {
        try {
            log.debug("Uploading using putObject for file: {}", path);
            // join blocks the caller, and any async failure arrives wrapped in a
            // CompletionException.
            asyncClient.putObject(putRequestBuilder.build(), file.toPath())
                    .join();
            storageMetricRegistry.observeSpeed(
                    BinaryStoreMetric.internalSmallUploadSpeed, binaryStream.getLength(), startMillis);
        } catch (CompletionException e) {
            Throwable cause = e.getCause();
            // A throttled upload to a key that already exists counts as done, and no speed metric
            // is recorded.
            if (handleSlowdownError(cause, path)) {
                return;
            }
            // The original wrapper is rethrown, not the unwrapped cause.
            throw e;
        }
    }

    private void addFileAsMultipart(BinaryStream binaryStream, String path,
            PutObjectRequest.Builder putRequestBuilder, File file, long startMillis) {
        log.debug("Uploading using multipart upload for file: {}", path);
        try {
            crtClient.putObject(putRequestBuilder.build(), file.toPath())
                    .join();
            storageMetricRegistry.observeSpeed(
                    BinaryStoreMetric.internalUploadSpeed,
                    binaryStream.getLength(),
                    startMillis);
        } catch (CompletionException e) {
            Throwable cause = e.getCause();
            if (handleSlowdownError(cause, path)) {
                return;
            }
            // join can surface an interruption as the cause, so the thread's interrupt flag is
            // restored before rethrowing.
            if (cause instanceof InterruptedException) {
                log.warn("Got interrupted while waiting for upload to complete", e);
                Thread.currentThread().interrupt();
            }
            throw e;
        }
    }

    /**
     * Returns true only for a throttling error whose target already exists: either an
     * SdkClientException with the throttling message, or an S3Exception that reports throttling.
     * Each form performs its own existence check.
     */
    private boolean handleSlowdownError(Throwable e, String path) {
        if (!isSlowdownAndExists(e, path) && !(
                e instanceof S3Exception s3 && s3.isThrottlingException() && exists(
                        path))) {
            return false;
        }
        log.info("Ignoring SlowDown from S3 while uploading file to existing location {}", path);
        return true;
    }

    /**
     * Adds a stream in steps:
     * <ul>
     *     <li>uploads to S3 under a temporary path</li>
     *     <li>copies the temporary object to the calculated SHA1 location</li>
     *     <li>deletes the temporary object</li>
     * </ul>
     */
    @Override
    public void addStream(BinaryStream binaryStream, long contentLength) {
        // The temporary key joins "_pre_", a random UUID with its first hyphen turned into a
        // slash, and a suffix built from the trace id and the repository header. It is
        // length-limited and then mapped through calculateRelativePath.
        String tempName = calculateRelativePath.apply(TmpFileHelper.limitFileNameFullLength("_pre_"
                + UUID.randomUUID().toString().replaceFirst("-", "/")
                + TmpFileHelper.buildSuffix(traceIdSource.get(), binaryStream.getHeaders()
                .get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName()))));
        // Stays null until the temporary upload succeeds, which lets the catch block tell an
        // upload failure from a copy failure.
        String relativePath = null;
        try {
            addStreamToRandomKey(contentLength, binaryStream, tempName);
            // The destination key is derived from the stream's SHA1 and computed only after the
            // temporary upload has finished.
            relativePath = calculateRelativePath.apply(binaryStream.getSha1());
            log.debug("Moving file from temporary location to permanent location {} in S3", relativePath);

            // Source and destination buckets are each resolved from their own key, so the copy may
            // cross buckets.
            CopyObjectRequest.Builder copyObjectRequestBuilder = CopyObjectRequest.builder()
                    .sourceBucket(bucketResolver.resolve(tempName))
                    .sourceKey(tempName)
                    .destinationBucket(bucketResolver.resolve(relativePath))
                    .destinationKey(relativePath);
            // KMS encryption and the key id are applied independently, so a key id can be set
            // without sseKms and the reverse.
            if (sseKms) {
                copyObjectRequestBuilder.serverSideEncryption(ServerSideEncryption.AWS_KMS);
            }
            if (StringUtils.isNotBlank(kmsKeyId)) {
                copyObjectRequestBuilder.ssekmsKeyId(kmsKeyId);
            }
            String storageClass = getStorageClassHeader(binaryStream);
            if (StringUtils.isNotEmpty(storageClass)) {
                copyObjectRequestBuilder.storageClass(storageClass);
            }
            // The copy runs on the CRT client and join blocks until it completes; its duration is
            // recorded.
            storageMetricRegistry.time(BinaryStoreMetric.internalCopyDuration,
                    () -> crtClient.copyObject(copyObjectRequestBuilder.build()).join());
        } catch (CompletionException |
                 SdkException e) {
            // Async failures are unwrapped so the throttling check and the log see the real S3
            // error.
            Throwable cause = e instanceof CompletionException ? e.getCause() : e;
            // Only a throttled copy to an existing destination is ignored; a throttled temporary
            // upload still fails.
            if (relativePath != null && isSlowdownAndExists(cause, relativePath)) {
                log.info("Ignoring SlowDown from S3 while copying file to existing location: {} to {}", tempName,
                        relativePath);
                return;
            }
            String message = (relativePath == null) ?
                    String.format("Upload binary %s unsuccessful", tempName) :
                    String.format("Unable to copy binary %s to %s", tempName, relativePath);
            ExceptionLogUtils.debugOrWarn(log, message, cause);
            // Any other failure is rethrown as BinaryStorageException carrying the unwrapped
            // cause.
            throw new BinaryStorageException("Failed during addStream to bucket", cause);
        } finally {
            log.debug("Deleting temporary file at {}", tempName);
            try {
                // The temporary key is deleted on success, on an ignored throttle and on failure
                // alike. A failed delete is only logged, so it never hides the original exception.
                super.delete(tempName);
            } catch (SdkException | CompletionException e) {
                log.warn("Failed to delete temp file {} from S3 binary provider", tempName);
                log.debug("Failed to delete temp file {} from S3 binary provider", tempName, e);
            }
        }
    }

    private void addStreamToRandomKey(long contentLength, BinaryStream binaryStream, String randomName) {
        log.debug("Uploading file to temporary location: {} in S3", randomName);

        // Example: with singleRequestLimit 1000, a 999-byte stream goes through the parent and a
        // 1000-byte stream takes the async branch below.
        if (contentLength < singleRequestLimit) {
            log.debug("Uploading using a single request to S3");
            super.addStreamToRandomKey(contentLength, binaryStream.getStream(), randomName);
        } else {
            PutObjectRequest putObjectRequest = getPutObjectRequestBuilder(randomName)
                    .contentLength(contentLength)
                    .key(randomName)
                    .build();
            long startMillis = System.currentTimeMillis();

            try {
                log.debug("Uploading known length stream to S3");
                // Reading the blocking stream on the dedicated pool keeps the async client's own
                // threads from blocking on I/O.
                AsyncRequestBody asyncRequestBody = AsyncRequestBody.fromInputStream(binaryStream.getStream(),
                        contentLength, blockingDataReadExecutorService);
                PutObjectResponse putObjectResponse = asyncClient.putObject(
                        putObjectRequest,
                        asyncRequestBody).join();
                log.debug("Binary upload finished successfully with SHA1: {}",
                        putObjectResponse.checksumSHA1());
                storageMetricRegistry.observeSpeed(BinaryStoreMetric.internalSmallUploadSpeed,
                        contentLength, startMillis);
            } finally {
                // The stream is closed here only on the async branch; on the single-request branch
                // that is left to the parent.
                IOUtils.closeQuietly(binaryStream.getStream());
            }
        }
    }

    private boolean isSlowdownAndExists(Throwable e, String relativePath) {
        // Matches the exact throttling message text, so any other wording of the same error is not
        // recognized.
        return e instanceof SdkClientException sdkException
                && (Objects.equals(sdkException.getMessage(),
                "Failed to send the request: Response code indicates throttling")
                && exists(relativePath));
    }

    /**
     * Copies using the CRT client.
     */
    @Override
    public void copyObject(S3CopyObjectRequestRecord request) {
        // Blocks until the CRT copy finishes and lets any CompletionException propagate unchanged.
        crtClient.copyObject(request.toCopyObjectRequestV2()).join();
    }

    @Override
    public void shutDown() {
        // The parent is shut down first, then both async clients are closed and the pool is told
        // to stop; running reads are not awaited.
        super.shutDown();
        asyncClient.close();
        crtClient.close();
        blockingDataReadExecutorService.shutdown();
    }
}
