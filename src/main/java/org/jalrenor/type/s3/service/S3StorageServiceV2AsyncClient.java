/*
 * Implements S3StorageService on the AWS SDK v2 async client, blocking on every returned future
 * with join, so callers see synchronous calls and SDK errors arrive as CompletionException
 * wrapping the S3 exception. Each key is routed to a bucket by the BucketResolver built in the
 * constructor, and KMS settings and the storage-class header are applied to puts and copies. File
 * uploads use either the transfer manager or a single putObject, depending on multiPartLimit.
 * Streams are first put under a random temporary key, then copied to a key derived from their
 * SHA1, and the temporary object is deleted afterwards. Two thread pools are created per instance
 * and shut down together with the clients in shutDown.
 */
package org.jalrenor.type.s3.service;

import static java.lang.String.format;
import static java.util.UUID.randomUUID;
import static org.apache.commons.io.IOUtils.closeQuietly;
import static org.jalrenor.common.ExceptionLogUtils.debugOrWarn;
import static org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders.REPOSITORY_KEY;
import static org.jalrenor.storage.binstore.metrics.BinaryStoreMetric.internalCopyDuration;
import static org.jalrenor.storage.binstore.metrics.BinaryStoreMetric.internalSmallUploadSpeed;
import static org.jalrenor.storage.binstore.metrics.BinaryStoreMetric.internalUploadSpeed;
import static org.jalrenor.storage.binstore.utils.TmpFileHelper.buildSuffix;
import static org.jalrenor.storage.binstore.utils.TmpFileHelper.limitFileNameFullLength;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;
import org.jalrenor.type.s3.PresignRequestGenerator;
import org.jalrenor.type.s3.S3AwsBinaryProvider;
import org.jalrenor.type.s3.S3StorageService;
import org.jalrenor.type.s3.record.S3AbortMultipartUploadRequestRecord;
import org.jalrenor.type.s3.record.S3CompleteMultipartUploadRequestRecord;
import org.jalrenor.type.s3.record.S3CopyObjectRequestRecord;
import org.jalrenor.type.s3.record.S3CopyPartRequestRecord;
import org.jalrenor.type.s3.record.S3CopyPartResultRecord;
import org.jalrenor.type.s3.record.S3InitiateMultipartUploadRequestRecord;
import org.jalrenor.type.s3.record.S3InitiateMultipartUploadResultRecord;
import org.jalrenor.type.s3.record.S3ListPartsRequestRecord;
import org.jalrenor.type.s3.record.S3ObjectMetadata;
import org.jalrenor.type.s3.record.S3ObjectRecord;
import org.jalrenor.type.s3.record.S3PartListingRecord;
import org.jalrenor.type.s3.record.S3RestoreObjectRequestRecord;
import org.jalrenor.type.s3.service.resolver.BucketResolver;
import org.jalrenor.type.s3.service.resolver.BucketResolverFactory;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.core.async.AsyncResponseTransformer;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectResponse;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListPartsResponse;
import software.amazon.awssdk.services.s3.model.NoSuchBucketException;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;
import software.amazon.awssdk.services.s3.model.UploadPartCopyResponse;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import software.amazon.awssdk.transfer.s3.model.CopyRequest;
import software.amazon.awssdk.transfer.s3.model.DownloadRequest;
import software.amazon.awssdk.transfer.s3.model.UploadFileRequest;
import software.amazon.awssdk.transfer.s3.progress.LoggingTransferListener;

/**
 * This is the AWS S3 SDK v2 S3 storage service provider implementation.
 */
@Slf4j
public class S3StorageServiceV2AsyncClient implements S3StorageService {

    /**
     * Either the CRT-based client or the standard async client, chosen by the constructor's client
     * argument; the transfer manager is built on top of this same instance.
     */
    private final S3AsyncClient s3Client;
    private final S3Presigner s3Presigner;
    /**
     * Used for large file uploads, for copies and for downloads; it runs its background work on
     * transferManagerExecutorService.
     */
    private final S3TransferManager transferManager;
    private final BucketResolver bucketResolver;
    /**
     * Maps a binary name, such as a temporary name or a SHA1, to the object key used in S3,
     * through the provider's getRelativePath.
     */
    private final UnaryOperator<String> calculateRelativePath;
    private final Supplier<String> traceIdSource;
    private final StorageMetricRegistry storageMetricRegistry;
    private final boolean sseKms;
    private final String kmsKeyId;
    /**
     * Byte threshold for addFile: only a file strictly longer than this goes through the transfer
     * manager.
     */
    private final long multiPartLimit;
    /**
     * Not final because createThreadPools assigns it after the final fields; it must be set before
     * the transfer manager is built.
     */
    private ExecutorService transferManagerExecutorService;
    /**
     * Supplies the threads that read from the caller's InputStream in the private addStream, so
     * slow reads do not block the SDK's own threads.
     */
    private ExecutorService blockingDataReadExecutorService;

    /**
     * Reads all configuration from the provider, then builds the clients. createThreadPools must
     * run before the transfer manager builder, because the builder reads
     * transferManagerExecutorService.
     */
    public S3StorageServiceV2AsyncClient(@NonNull S3AwsBinaryProvider binaryProvider, S3V2Client client) {
        calculateRelativePath = binaryProvider::getRelativePath;
        traceIdSource = binaryProvider::getContextTracingId;
        String bucketName = binaryProvider.getParam("bucketName");
        boolean useChecksumBucketRouting = binaryProvider.getBooleanParam("useChecksumBucketRouting");
        int folderPrefixLength = binaryProvider.getIntParam("rootFoldersNameLength");
        bucketResolver = BucketResolverFactory.createBucketResolver(bucketName, useChecksumBucketRouting, folderPrefixLength);
        sseKms = binaryProvider.getBooleanParam("server-side-encryption-aws-kms");
        multiPartLimit = binaryProvider.getLongParam("multiPartLimit");
        kmsKeyId = S3ProviderConfigUtils.getClientSideKmsEncryptionId(binaryProvider);
        this.storageMetricRegistry = binaryProvider.getStorageMetricRegistry();
        // Calling equals on the constant means a null client argument falls through to the
        // standard async client instead of failing.
        if (S3V2Client.CRT.equals(client)) {
            this.s3Client = S3ClientV2Builder.createS3CrtClient(binaryProvider);
        } else {
            this.s3Client = S3ClientV2Builder.createS3AsyncClient(binaryProvider);
        }
        this.s3Presigner = S3ClientV2Builder.createS3Presigner(binaryProvider);
        // TransferManager processes all transfers asynchronously,
        // so this thread pool is for operations performed in the background behind the scenes.
        createThreadPools(binaryProvider);
        this.transferManager = S3TransferManager.builder()
                .executor(transferManagerExecutorService)
                .s3Client(s3Client)
                .build();
    }

    /**
     * Both pool sizes come from provider parameters. The pools live until shutDown is called.
     */
    private void createThreadPools(@NonNull S3AwsBinaryProvider binaryProvider) {
        BinaryStoreExecutorFactory binaryStoreExecutorFactory = binaryProvider.getCallbackService()
                .getBinaryStoreContext()
                .getBinaryStoreExecutorFactory();

        this.transferManagerExecutorService = binaryStoreExecutorFactory.newFixedThreadPool(binaryProvider.getIntParam("transferManagerThreads"), "s3-async-transfer-manager",
                true);

        // This thread pool is used for the blocking data read operations while the actual upload is not blocking.
        this.blockingDataReadExecutorService = binaryStoreExecutorFactory
                .newFixedThreadPool(binaryProvider.getIntParam("blockingDataReadThreads"), "s3-async-blocking-data-read", true);
    }

    @Override
    public boolean doesBucketExist(String bucketName) {
        // A non-successful HTTP status that raises no exception also yields false here.
        try {
            return s3Client.headBucket(HeadBucketRequest.builder().bucket(bucketName).build())
                    .join()
                    .sdkHttpResponse()
                    .isSuccessful();
        } catch (CompletionException e) {
            // join wraps failures in CompletionException, so the SDK exception is found through
            // getCause; only a missing bucket counts as absence, and every other failure is
            // rethrown.
            if (e.getCause() instanceof NoSuchBucketException) {
                return false;
            }
            throw e;
        }
    }

    @Override
    public void createBucket(String bucketName) {
        s3Client.createBucket(CreateBucketRequest.builder().bucket(bucketName).build()).join();
    }

    @Override
    public boolean exists(String path) {
        // Existence is tested with a HEAD request through getObjectMetadata; a missing key arrives
        // as NoSuchKeyException inside the CompletionException thrown by join.
        try {
            getObjectMetadata(path);
            return true;
        } catch (CompletionException e) {
            if (e.getCause() instanceof NoSuchKeyException) {
                return false;
            }
            throw e;
        }
    }


    @Override
    public void addFile(BinaryStream binaryStream, String path) {
        // The stream must be a PreProcessChecksumBinaryStream, otherwise this cast throws
        // ClassCastException; the upload reads the backing file, not the stream.
        File file = ((PreProcessChecksumBinaryStream) binaryStream).getFile();
        // The path is used both as the object key and as the input for bucket resolution.
        PutObjectRequest.Builder putRequestBuilder = getPutObjectRequestBuilder(path).key(path);
        String storageClass = getStorageClassHeader(binaryStream);
        if (StringUtils.isNotEmpty(storageClass)) {
            putRequestBuilder.storageClass(storageClass);
        }
        long startMillis = System.currentTimeMillis();
        // With multiPartLimit of 100 MB, a 150 MB file takes the transfer-manager branch, while a
        // file of exactly 100 MB goes to putObject.
        if (transferManager != null && binaryStream.getLength() > multiPartLimit) {
            log.debug("Uploading using transfer manager for file: {}", path);
            try {
                UploadFileRequest uploadFileRequest = UploadFileRequest.builder()
                        .putObjectRequest(putRequestBuilder.build())
                        .addTransferListener(LoggingTransferListener.create())
                        .source(file)
                        .build();
                transferManager.uploadFile(uploadFileRequest).completionFuture().join();
                storageMetricRegistry.observeSpeed(internalUploadSpeed, binaryStream.getLength(), startMillis);
            } catch (CompletionException e) {
                // Failures other than interruption are rethrown unchanged.
                if (!(e.getCause() instanceof InterruptedException)) {
                    throw e;
                }
                // Restore the interrupted status
                log.warn("Got interrupted while waiting for upload to complete", e);
                // Restores the thread's interrupted flag so callers can still see the
                // interruption, then rethrows the same exception.
                Thread.currentThread().interrupt();
                throw e;
            }
        } else {
            try {
                log.debug("Uploading using putObject for file: {}", path);
                s3Client.putObject(putRequestBuilder.build(), file.toPath()).join();
                storageMetricRegistry.observeSpeed(internalSmallUploadSpeed, binaryStream.getLength(), startMillis);
            } catch (CompletionException ce) {
                // Throttling is forgiven only when a HEAD request then finds an object at the
                // path; that check can itself throw.
                if (isSlowdownAndExists(ce.getCause(), path)) {
                    log.info("Ignoring SlowDown from S3 while uploading file to existing location {}", path);
                    return;
                }
                throw ce;
            }
        }
    }

    @Override
    public void addStream(BinaryStream binaryStream, long contentLength) {
        // The temporary name is "_pre_" plus a random UUID whose first hyphen becomes a slash, so
        // "1a2b3c4d-5e6f-..." yields "_pre_1a2b3c4d/5e6f-...". A suffix built from the trace id
        // and the repository header is appended, and the whole name is length-limited before it is
        // mapped to a key.
        String tempName = calculateRelativePath.apply(
                limitFileNameFullLength(
                        "_pre_" + randomUUID().toString().replaceFirst("-", "/") + buildSuffix(traceIdSource.get(), binaryStream.getHeaders().get(REPOSITORY_KEY.getHeaderName()))));

        // Stays null until the upload succeeds, so the catch block can tell an upload failure from
        // a copy failure.
        String relativePath = null;
        try {
            addStream(contentLength, binaryStream, tempName);
            // All files are stored in binary provider by their SHA1 checksum. This will include them into appropriate folder structure.
            relativePath = calculateRelativePath.apply(binaryStream.getSha1());
            log.debug("Moving file from temporary location to permanent location {} in S3", relativePath);
            // Source and destination buckets are resolved separately from their own keys, so the
            // copy may cross buckets.
            CopyObjectRequest.Builder copyObjectRequestBuilder = CopyObjectRequest.builder()
                    .sourceBucket(bucketResolver.resolve(tempName))
                    .sourceKey(tempName)
                    .destinationBucket(bucketResolver.resolve(relativePath))
                    .destinationKey(relativePath);
            if (sseKms) {
                copyObjectRequestBuilder.serverSideEncryption(ServerSideEncryption.AWS_KMS);
                if (StringUtils.isNotBlank(kmsKeyId)) {
                    copyObjectRequestBuilder.ssekmsKeyId(kmsKeyId);
                }
            }
            String storageClass = getStorageClassHeader(binaryStream);
            if (StringUtils.isNotEmpty(storageClass)) {
                copyObjectRequestBuilder.storageClass(storageClass);
            }

            CopyRequest copyRequest = CopyRequest.builder()
                    .copyObjectRequest(copyObjectRequestBuilder.build())
                    .build();
            // The copy runs through the transfer manager, and its duration is recorded under
            // internalCopyDuration.
            storageMetricRegistry.time(internalCopyDuration, () -> transferManager.copy(copyRequest).completionFuture().join());
        } catch (CompletionException ce) {
            // Only CompletionException is handled here; any other exception still passes through
            // the finally block, which deletes the temporary object.
            var cause = ce.getCause();
            // Ignore if it's a slowdown exception, and the file was created successfully
            if (relativePath != null && isSlowdownAndExists(cause, relativePath)) {
                log.info("Ignoring SlowDown from S3 while copying file to existing location: {} to {}", tempName, relativePath);
                return;
            }
            String message = relativePath == null ? format("Unable to upload binary stream %s", tempName) :
                    format("Unable to copy binary %s to destination %s", tempName, relativePath);
            debugOrWarn(log, message, cause);
            // The cause is wrapped rather than the CompletionException itself, so callers see the
            // SDK exception directly.
            throw new BinaryStorageException("Failed during addStream to bucket ", cause);
        } finally {
            // Runs after success, after failure and after the early return on throttling, so the
            // temporary object is always attempted for deletion.
            log.debug("Deleting temporary file at {}", tempName);
            try {
                DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder()
                        .bucket(bucketResolver.resolve(tempName))
                        .key(tempName)
                        .build();
                s3Client.deleteObject(deleteObjectRequest).join();
            } catch (SdkException | CompletionException e) {
                // Delete failures are only logged, so they never replace the original exception or
                // turn a success into a failure.
                log.warn("Failed to delete temp file {} from S3 binary provider", tempName);
                log.debug("Failed to delete temp file {} from S3 binary provider", tempName, e);
            }
        }
    }

    /**
     * Short-circuit evaluation means exists, and its extra HEAD request, runs only for throttling
     * S3 exceptions.
     */
    private boolean isSlowdownAndExists(Throwable cause, String relativePath) {
        return cause instanceof S3Exception s3exception &&
                s3exception.isThrottlingException() &&
                exists(relativePath);
    }

    /**
     * The content length is set on the request and also passed to the request body. The body reads
     * the stream on blockingDataReadExecutorService, and join waits for the whole upload.
     */
    private void addStream(long contentLength, BinaryStream binaryStream, String randomName) {
        log.debug("Uploading file to temporary location: {} in S3", randomName);
        PutObjectRequest putObjectRequest = getPutObjectRequestBuilder(randomName)
                .contentLength(contentLength)
                .key(randomName)
                .build();
        long startMillis = System.currentTimeMillis();
        try {
            log.debug("Uploading known length stream to S3");
            AsyncRequestBody asyncRequestBody = AsyncRequestBody.fromInputStream(binaryStream.getStream(),
                    contentLength,
                    blockingDataReadExecutorService); // The data stream may be produced slower than the upload to S3
            PutObjectResponse putObjectResponse = s3Client.putObject(putObjectRequest, asyncRequestBody).join();
            log.debug("Binary upload finished successfully with SHA1: {}", putObjectResponse.checksumSHA1());
            storageMetricRegistry.observeSpeed(internalSmallUploadSpeed, contentLength, startMillis);
        } finally {
            // The source stream is closed on success and on failure; closeQuietly swallows any
            // IOException from the close.
            closeQuietly(binaryStream.getStream());
        }
    }


    @Override
    public boolean delete(String path) {
        // Bucket and key come from the same path, as in the other single-object calls. Failures
        // propagate as CompletionException from join.
        DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder()
                .bucket(bucketResolver.resolve(path))
                .key(path)
                .build();
        DeleteObjectResponse deleteObjectResponse =
                s3Client.deleteObject(deleteObjectRequest).join();
        return deleteObjectResponse.sdkHttpResponse().isSuccessful();
    }


    @Override
    public InputStream getStream(String path) {
        // The request is sent through the transfer manager, and the toBlockingInputStream
        // transformer exposes the response body as a ResponseInputStream.
        GetObjectRequest getObjectRequest = GetObjectRequest.builder().bucket(bucketResolver.resolve(path)).key(path).build();
        DownloadRequest<ResponseInputStream<GetObjectResponse>> downloadRequest =
                DownloadRequest.builder()
                        .getObjectRequest(getObjectRequest)
                        .responseTransformer(AsyncResponseTransformer.toBlockingInputStream())
                        .build();
        return transferManager.download(downloadRequest).completionFuture().join().result(); // This returned stream must be manually closed by the caller

    }


    @Override
    public S3ObjectMetadata getObjectMetadata(String key) {
        HeadObjectRequest headObjectRequest = HeadObjectRequest.builder().bucket(bucketResolver.resolve(key)).key(key).build();
        HeadObjectResponse headObjectResponse = s3Client.headObject(headObjectRequest).join();
        log.debug("headObjectResponse.restore(): {}", headObjectResponse.restore());
        // Three states: null when S3 returns no restore header, true when the header contains
        // ongoing-request="true", and false otherwise, for example for ongoing-request="false"
        // with an expiry date.
        Boolean ongoingRestore = headObjectResponse.restore() == null ? null : headObjectResponse.restore().contains("ongoing-request=\"true\"");
        // A missing storage class is passed on as null rather than as a default class.
        return new S3ObjectMetadata(headObjectResponse.storageClass() != null ? headObjectResponse.storageClass()
                .name() : null, ongoingRestore, headObjectResponse.contentLength());
    }


    @Override
    public void listObjects(String prefix, int skipBlobs, Predicate<S3ObjectRecord> filterFunction, Consumer<S3ObjectRecord> consumer) {
        // A one-element array, so the lambda can increment a counter that is effectively final.
        int[] skipped = {0};
        ListObjectsV2Request request = ListObjectsV2Request.builder().bucket(bucketResolver.resolve(prefix)).prefix(prefix).build();
        // Subscribing returns a future that completes after every page has been processed; join
        // blocks until the listing ends. The bucket is resolved from the prefix alone.
        s3Client.listObjectsV2Paginator(request)
                .subscribe(response -> response.contents().forEach(s3Object -> {
                    S3ObjectRecord objectRecord = S3ObjectRecord.valueOf(s3Object);
                    if (filterFunction.test(objectRecord)) {
                                // Only objects that pass the filter are counted. With skipBlobs 2
                                // and matches A, B and C, the counter reaches 1, 2 and 3, so only
                                // C is consumed.
                                skipped[0]++;
                                if (skipped[0] > skipBlobs) {
                                    consumer.accept(objectRecord);
                                } else {
                                    log.trace("Object {} was skipped because the parameter skipBlobs was set to {}",
                                            objectRecord.key(),
                                            skipBlobs);
                                }
                            } else {
                                log.trace("Object {} was skipped because of the filter function", objectRecord.key());
                            }
                        }
                ))
                .join();
    }

    @Override
    public void restoreObject(S3RestoreObjectRequestRecord restoreRequest) {
        s3Client.restoreObject(restoreRequest.toRestoreObjectRequestV2()).join();
    }

    @Override
    public URL generatePresignedUrl(PresignRequestGenerator preSignedUrlRequest) {
        URL url;
        // Only GET and PUT are supported; any other method throws IllegalStateException.
        switch (preSignedUrlRequest.resolveHttpMethod()) {
            case GET -> url = s3Presigner.presignGetObject(preSignedUrlRequest.toGetObjectPresignRequest()).url();
            case PUT -> url = s3Presigner.presignPutObject(preSignedUrlRequest.toPutObjectPresignRequest()).url();
            default -> throw new IllegalStateException("Unexpected value: " + preSignedUrlRequest.resolveHttpMethod());
        }
        return url;
    }

    @Override
    public S3InitiateMultipartUploadResultRecord initiateMultipartUpload(S3InitiateMultipartUploadRequestRecord request) {
        // The request record is converted to the SDK request, and the response is converted back
        // into a record after join.
        CreateMultipartUploadResponse response = s3Client.createMultipartUpload(request.toCreateMultipartUploadRequest()).join();
        return S3InitiateMultipartUploadResultRecord.valueOf(response);
    }

    @Override
    public void completeMultipartUpload(S3CompleteMultipartUploadRequestRecord request) {
        // Blocks until S3 answers; failures surface as CompletionException.
        s3Client.completeMultipartUpload(request.toCompleteMultipartUploadRequestV2()).join();
    }

    @Override
    public void abortMultipartUpload(S3AbortMultipartUploadRequestRecord request) {
        // Blocks until S3 answers; failures surface as CompletionException.
        s3Client.abortMultipartUpload(request.toAbortMultipartUploadRequestV2()).join();
    }

    @Override
    public S3PartListingRecord listParts(S3ListPartsRequestRecord request) {
        // Returns one response converted to a record; this method does not page through further
        // parts.
        ListPartsResponse response = s3Client.listParts(request.toListPartsRequestV2()).join();
        return S3PartListingRecord.valueOf(response);
    }

    /**
     * Copy a part of the source to a destination.
     *
     * Used for multipart copy of large objects.
     *
     */
    @Override
    public S3CopyPartResultRecord copyPart(S3CopyPartRequestRecord request) {
        // The result record takes the part number from the request, next to the values in the SDK
        // response.
        UploadPartCopyResponse response = s3Client.uploadPartCopy(request.toUploadPartCopyRequest()).join();
        return S3CopyPartResultRecord.valueOf(response, request.partNumber());
    }

    @Override
    public void copyObject(S3CopyObjectRequestRecord request) {
        // The record builds the whole copy request itself, so no bucket resolution happens here,
        // unlike in the internal copy done by addStream.
        CopyRequest copyRequest = CopyRequest.builder().copyObjectRequest(request.toCopyObjectRequestV2()).build();
        transferManager.copy(copyRequest).completionFuture().join();
    }

    @Override
    public void shutDown() {
        // Closes the clients and the transfer manager, then shuts down both pools with shutdown,
        // which lets already submitted tasks finish.
        s3Client.close();
        s3Presigner.close();
        transferManager.close();
        transferManagerExecutorService.shutdown();
        blockingDataReadExecutorService.shutdown();
    }

    /**
     * Returns a builder with only the bucket and the encryption settings filled in; callers must
     * still set the key.
     */
    private PutObjectRequest.Builder getPutObjectRequestBuilder(String binaryName) {
        PutObjectRequest.Builder putRequestBuilder = PutObjectRequest.builder()
                .bucket(bucketResolver.resolve(binaryName));
        if (sseKms) {
            putRequestBuilder.serverSideEncryption(ServerSideEncryption.AWS_KMS);
            // A blank key id leaves SSE-KMS on without an explicit key id.
            if (StringUtils.isNotBlank(kmsKeyId)) {
                putRequestBuilder.ssekmsKeyId(kmsKeyId);
            }
        }
        return putRequestBuilder;
    }
}
