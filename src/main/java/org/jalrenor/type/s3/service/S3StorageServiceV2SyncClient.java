/*
 * Stores and fetches binaries in S3 through the synchronous AWS SDK v2 client, with a separate
 * presigner for URL generation. The constructor reads provider parameters once to fix the bucket
 * resolver, encryption settings and retry behaviour, and every key-based call asks bucketResolver
 * which bucket a key belongs to. addStream first uploads to a unique temporary key, then copies
 * server-side to a key derived from the stream's SHA-1, and always tries to delete the temporary
 * key afterwards. On both write paths a throttling reply is treated as success when the target
 * object already exists, and shutDown closes the client and presigner.
 */
package org.jalrenor.type.s3.service;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.StreamSupport;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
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

import software.amazon.awssdk.awscore.AwsRequestOverrideConfiguration;
import software.amazon.awssdk.core.SdkPlugin;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.exception.SdkServiceException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectResponse;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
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
import software.amazon.awssdk.services.s3.paginators.ListObjectsV2Iterable;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;

import static org.apache.commons.io.IOUtils.closeQuietly;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;
import static org.jalrenor.common.ExceptionLogUtils.debugOrWarn;
import static org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders.REPOSITORY_KEY;
import static org.jalrenor.storage.binstore.metrics.BinaryStoreMetric.internalCopyDuration;
import static org.jalrenor.storage.binstore.metrics.BinaryStoreMetric.internalSmallUploadSpeed;
import static org.jalrenor.storage.binstore.utils.TmpFileHelper.buildSuffix;
import static org.jalrenor.storage.binstore.utils.TmpFileHelper.limitFileNameFullLength;

@Slf4j
public class S3StorageServiceV2SyncClient implements S3StorageService {

    /**
     * Caps each request at a single attempt so a failed call is not retried by the SDK; it is
     * attached per request only in addStreamToRandomKey, and only when
     * disableRetriesOnStreamUpload is set.
     */
    private final static SdkPlugin noRetriesPlugin = (builder) -> builder.overrideConfiguration(
            configurationBuilder -> configurationBuilder.retryStrategy(
                    retryStrategyBuilder -> retryStrategyBuilder.maxAttempts(1)
            )
    );
    private final S3Presigner s3Presigner;
    final S3Client syncClient;
    protected final BucketResolver bucketResolver;
    /**
     * Maps a name, either the temporary name or a SHA-1, to the object key actually used in S3;
     * addStream passes both of its keys through it.
     */
    UnaryOperator<String> calculateRelativePath;
    final Supplier<String> traceIdSource;
    final StorageMetricRegistry storageMetricRegistry;
    /**
     * When true, put and copy requests ask for AWS_KMS server-side encryption.
     */
    final boolean sseKms;
    /**
     * Applied to put and copy requests whenever it is not blank, independently of the sseKms flag.
     */
    final String kmsKeyId;
    private final boolean disableRetriesOnStreamUpload;

    public S3StorageServiceV2SyncClient(@NonNull S3AwsBinaryProvider binaryProvider) {

        calculateRelativePath = binaryProvider::getRelativePath;
        traceIdSource = binaryProvider::getContextTracingId;
        String bucketName = binaryProvider.getParam("bucketName");
        boolean useChecksumBucketRouting = binaryProvider.getBooleanParam("useChecksumBucketRouting");
        int folderPrefixLength = binaryProvider.getIntParam("rootFoldersNameLength");
        // Built from the configured bucket name, the checksum-routing flag and the root folder
        // name length, the resolver chooses a bucket per key, so different keys may land in
        // different buckets.
        bucketResolver = BucketResolverFactory.createBucketResolver(bucketName, useChecksumBucketRouting, folderPrefixLength);
        sseKms = binaryProvider.getBooleanParam("server-side-encryption-aws-kms");
        kmsKeyId = S3ProviderConfigUtils.getClientSideKmsEncryptionId(binaryProvider);
        storageMetricRegistry = binaryProvider.getStorageMetricRegistry();
        disableRetriesOnStreamUpload = binaryProvider.getBooleanParam("disableRetriesOnStreamUpload");
        syncClient = S3ClientV2Builder.createS3Client(binaryProvider);
        s3Presigner = S3ClientV2Builder.createS3Presigner(binaryProvider);
    }

    @Override
    public boolean doesBucketExist(String bucketName) {
        try {
            // A missing bucket surfaces as NoSuchBucketException and yields false; any other SDK
            // error, such as an access denial, propagates to the caller.
            return syncClient.headBucket(HeadBucketRequest.builder().bucket(bucketName).build())
                    .sdkHttpResponse().isSuccessful();
        } catch (NoSuchBucketException e) {
            return false;
        }
    }

    @Override
    public void createBucket(String bucketName) {
        syncClient.createBucket(CreateBucketRequest.builder().bucket(bucketName).build());
    }

    @Override
    public boolean exists(String path) {
        try {
            // Relies on a HEAD request; only NoSuchKeyException means "absent", while other errors
            // propagate, including from the throttling checks that call this method.
            getObjectMetadata(path);
            return true;
        } catch (NoSuchKeyException e) {
            return false;
        }
    }

    @Override
    public void addFile(BinaryStream binaryStream, String path) {
        try {
            // Requires a PreProcessChecksumBinaryStream, because the body is read from its local
            // file; any other BinaryStream type fails here with ClassCastException.
            File file = ((PreProcessChecksumBinaryStream) binaryStream).getFile();
            PutObjectRequest.Builder putRequestBuilder = getPutObjectRequestBuilder(path).key(path);
            String storageClass = getStorageClassHeader(binaryStream);
            if (isNotEmpty(storageClass)) {
                putRequestBuilder.storageClass(storageClass);
            }
            syncClient.putObject(putRequestBuilder.build(), RequestBody.fromFile(file));
        } catch (S3Exception s3exception) {
            // A throttling reply is ignored only if an object is already present at the path; any
            // other S3 error, or throttling with nothing stored, is rethrown.
            if (s3exception.isThrottlingException() && exists(path)) {
                log.info("Ignoring SlowDown from S3 while uploading file to existing location {}", path);
            } else {
                throw s3exception;
            }
        }
    }

    @Override
    @SuppressWarnings("squid:S2095")
    public void addStream(BinaryStream binaryStream, long contentLength) {
        // The temporary name is "_pre_" plus a random UUID whose first hyphen becomes "/", e.g.
        // "_pre_1b4e28ba/2ad1-11d1-...", followed by a suffix built from the trace id and
        // repository header, length-limited, then mapped to a key.
        String tempName = calculateRelativePath.apply(limitFileNameFullLength(
                "_pre_" +
                        UUID.randomUUID().toString().replaceFirst("-", "/") +
                        buildSuffix(traceIdSource.get(), binaryStream.getHeaders().get(REPOSITORY_KEY.getHeaderName()))
        ));
        // Stays null until the temporary upload succeeds, which lets the catch block tell an
        // upload failure from a copy failure.
        String relativePath = null;
        try {
            addStreamToRandomKey(contentLength, binaryStream.getStream(), tempName);

            // The permanent key comes from the content's SHA-1, so identical content always maps
            // to the same key.
            relativePath = calculateRelativePath.apply(binaryStream.getSha1());
            log.debug("Moving file from temporary location to permanent location {} in S3", relativePath);

            // The copy happens inside S3, and source and destination buckets are resolved
            // separately because the two keys may route to different buckets.
            CopyObjectRequest.Builder copyObjectRequestBuilder = CopyObjectRequest.builder()
                    .sourceBucket(bucketResolver.resolve(tempName))
                    .sourceKey(tempName)
                    .destinationBucket(bucketResolver.resolve(relativePath))
                    .destinationKey(relativePath);
            if (sseKms) {
                copyObjectRequestBuilder.serverSideEncryption(ServerSideEncryption.AWS_KMS);
            }
            if (StringUtils.isNotBlank(kmsKeyId)) {
                copyObjectRequestBuilder.ssekmsKeyId(kmsKeyId);
            }
            String storageClass = getStorageClassHeader(binaryStream);
            if (isNotEmpty(storageClass)) {
                copyObjectRequestBuilder.storageClass(storageClass);
            }
            // Only the copy itself is timed, under the internal copy duration metric.
            storageMetricRegistry.time(internalCopyDuration, () -> syncClient.copyObject(copyObjectRequestBuilder.build()));
        } catch (SdkException e) {
            // Throttling is tolerated only during the copy (relativePath set) and only when the
            // permanent object already exists; upload-phase throttling always fails.
            if (relativePath != null && e instanceof SdkServiceException s3Exception && s3Exception.isThrottlingException() && exists(relativePath)) {
                log.info("Ignoring SlowDown from S3 while copying file to existing location: {} to {}", tempName, relativePath);
            } else {
                String message;
                if (relativePath == null) {
                    message = String.format("Unable to upload binary %s", tempName);
                } else {
                    message = String.format("Unable to copy binary %s to location %s", tempName, relativePath);
                }
                debugOrWarn(log, message, e);
                // Any other SdkException is wrapped in BinaryStorageException, while non-SDK
                // exceptions propagate unwrapped; in both cases the finally block still runs.
                throw new BinaryStorageException("Failed during addStream to bucket ", e);
            }
        } finally {
            // The temporary key is deleted after success and failure alike, even if the upload
            // never created it; a failed delete is only logged, so it never replaces the method's
            // result or exception.
            log.debug("Deleting temporary file at {}", tempName);
            try {
                DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder()
                        .bucket(bucketResolver.resolve(tempName))
                        .key(tempName)
                        .build();
                syncClient.deleteObject(deleteObjectRequest);
            } catch (SdkException e) {
                log.warn("Failed to delete temp file {} from S3 binary provider", tempName);
                log.debug("Failed to delete temp file {} from S3 binary provider", tempName, e);
            }
        }
    }

    /**
     * Uploads the stream under the given key with its declared content length, and closes the
     * stream whether or not the upload succeeds.
     */
    void addStreamToRandomKey(long contentLength, InputStream stream, String randomName) {
        log.debug("Uploading file to temporary location: {} in S3", randomName);
        PutObjectRequest.Builder putObjectRequestBuilder = getPutObjectRequestBuilder(randomName).contentLength(contentLength).key(randomName);
        if (disableRetriesOnStreamUpload) {
            putObjectRequestBuilder.overrideConfiguration(
                    AwsRequestOverrideConfiguration.builder().addPlugin(noRetriesPlugin).build()
            );
        }
        PutObjectRequest putObjectRequest = putObjectRequestBuilder.build();
        RequestBody body;
        // Start time for the upload speed metric, which is recorded only after a successful put.
        long startMillis = System.currentTimeMillis();
        try {
            body = RequestBody.fromInputStream(stream, contentLength);
            PutObjectResponse putObjectResponse = syncClient.putObject(putObjectRequest, body);
            log.debug("Binary upload finished successfully with SHA1: {}", putObjectResponse.checksumSHA1());
            storageMetricRegistry.observeSpeed(internalSmallUploadSpeed, contentLength, startMillis);
        } finally {
            closeQuietly(stream);
        }
    }


    @Override
    public boolean delete(String path) {
        DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder()
                .bucket(bucketResolver.resolve(path))
                .key(path)
                .build();
        DeleteObjectResponse deleteObjectResponse = syncClient.deleteObject(deleteObjectRequest);
        // Reports the HTTP success flag of the delete; S3 error replies arrive as thrown
        // exceptions rather than as false.
        return deleteObjectResponse.sdkHttpResponse().isSuccessful();
    }

    @Override
    public InputStream getStream(String path) {
        GetObjectRequest getObjectRequest = GetObjectRequest.builder()
                .bucket(bucketResolver.resolve(path))
                .key(path)
                .build();
        // The returned stream holds the HTTP response open, so the caller must close it.
        return syncClient.getObject(getObjectRequest);
    }

    @Override
    public S3ObjectMetadata getObjectMetadata(String key) {
        HeadObjectRequest headObjectRequest = HeadObjectRequest.builder()
                .bucket(bucketResolver.resolve(key))
                .key(key)
                .build();
        HeadObjectResponse headObjectResponse = syncClient.headObject(headObjectRequest);
        log.debug("headObjectResponse.restore(): {}", headObjectResponse.restore());
        // Parse the restore header
        Boolean ongoingRestore = headObjectResponse.restore() == null ? null : headObjectResponse.restore().contains("ongoing-request=\"true\"");
        // The storage class name is null when the HEAD response carries no storage class.
        return new S3ObjectMetadata(
                headObjectResponse.storageClass() != null ? headObjectResponse.storageClass().name() : null,
                ongoingRestore, headObjectResponse.contentLength());
    }

    @Override
    public void listObjects(String prefix, int skipBlobs, Predicate<S3ObjectRecord> filterFunction, Consumer<S3ObjectRecord> consumer) {
        // Counts only objects that pass the filter, so the first skipBlobs matching objects are
        // dropped. For example, with skipBlobs 2 and matches A, B, C, only C reaches the consumer.
        // An AtomicInteger is used because the lambda cannot modify a local int.
        AtomicInteger skipped = new AtomicInteger(0);

        // The bucket is resolved from the prefix itself, so a single call lists one bucket only.
        ListObjectsV2Request request = ListObjectsV2Request.builder()
                .bucket(bucketResolver.resolve(prefix))
                .prefix(prefix)
                .build();

        // The paginator fetches further pages as the stream advances, and each object is filtered
        // and consumed in listing order.
        ListObjectsV2Iterable responses = syncClient.listObjectsV2Paginator(request);
        StreamSupport.stream(responses.spliterator(), false)
                .forEach(response -> response.contents().forEach(s3Object -> {
                    S3ObjectRecord objectRecord = S3ObjectRecord.valueOf(s3Object);
                    if (filterFunction.test(objectRecord)) {
                        if (skipped.incrementAndGet() > skipBlobs) {
                            consumer.accept(objectRecord);
                        } else {
                            log.trace("Object {} was skipped because the parameter skipBlobs was set to {}", objectRecord.key(), skipBlobs);
                        }
                    } else {
                        log.trace("Object {} was skipped because of the filter function", objectRecord.key());
                    }
                }));
    }

    @Override
    public void restoreObject(S3RestoreObjectRequestRecord restoreRequest) {
        syncClient.restoreObject(restoreRequest.toRestoreObjectRequestV2());
    }

    @Override
    public URL generatePresignedUrl(PresignRequestGenerator preSignedUrlRequest) {
        // Only GET and PUT can be presigned; any other resolved method throws
        // IllegalStateException.
        return switch (preSignedUrlRequest.resolveHttpMethod()) {
            case GET -> s3Presigner.presignGetObject(preSignedUrlRequest.toGetObjectPresignRequest()).url();
            case PUT -> s3Presigner.presignPutObject(preSignedUrlRequest.toPutObjectPresignRequest()).url();
            default ->
                    throw new IllegalStateException("Unexpected value: " + preSignedUrlRequest.resolveHttpMethod());
        };
    }

    @Override
    public S3InitiateMultipartUploadResultRecord initiateMultipartUpload(S3InitiateMultipartUploadRequestRecord request) {
        CreateMultipartUploadResponse response = syncClient.createMultipartUpload(request.toCreateMultipartUploadRequest());
        return S3InitiateMultipartUploadResultRecord.valueOf(response);
    }

    @Override
    public void completeMultipartUpload(S3CompleteMultipartUploadRequestRecord request) {
        syncClient.completeMultipartUpload(request.toCompleteMultipartUploadRequestV2());
    }

    @Override
    public void abortMultipartUpload(S3AbortMultipartUploadRequestRecord request) {
        syncClient.abortMultipartUpload(request.toAbortMultipartUploadRequestV2());
    }

    @Override
    public S3PartListingRecord listParts(S3ListPartsRequestRecord request) {
        ListPartsResponse response = syncClient.listParts(request.toListPartsRequestV2());
        return S3PartListingRecord.valueOf(response);
    }

    @Override
    public S3CopyPartResultRecord copyPart(S3CopyPartRequestRecord request) {
        UploadPartCopyResponse response = syncClient.uploadPartCopy(request.toUploadPartCopyRequest());
        // The result is paired with the part number taken from the request.
        return S3CopyPartResultRecord.valueOf(response, request.partNumber());
    }

    @Override
    public void copyObject(S3CopyObjectRequestRecord request) {
        syncClient.copyObject(request.toCopyObjectRequestV2());
    }

    @Override
    public void shutDown() {
        // The client and presigner are separate SDK objects, and each must be closed.
        syncClient.close();
        s3Presigner.close();
    }

    /**
     * Shared by addFile and addStreamToRandomKey. It resolves the bucket from binaryName and
     * applies the encryption settings, but leaves the key for the caller to set.
     */
    protected PutObjectRequest.Builder getPutObjectRequestBuilder(String binaryName) {
        PutObjectRequest.Builder putRequestBuilder = PutObjectRequest.builder()
                .bucket(bucketResolver.resolve(binaryName));
        if (sseKms) {
            putRequestBuilder.serverSideEncryption(ServerSideEncryption.AWS_KMS);
        }
        if (StringUtils.isNotBlank(kmsKeyId)) {
            putRequestBuilder.ssekmsKeyId(kmsKeyId);
        }
        return putRequestBuilder;
    }
}
