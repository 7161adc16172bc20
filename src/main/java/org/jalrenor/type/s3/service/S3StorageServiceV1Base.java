/*
 * Implements the S3 storage operations shared by the V1 SDK services on one AmazonS3 client, which
 * the constructor builds from the binary provider's parameters along with a BucketResolver. Every
 * key-based call first passes the key, or the listing prefix, through bucketResolver.resolve, so
 * the bucket used can depend on the key. Project record types convert to SDK request objects
 * before each call and wrap SDK results afterwards. The abstract subclasses in this package add
 * upload, download and delete on top, reusing the protected client and resolver.
 */
package org.jalrenor.type.s3.service;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.iterable.S3Objects;
import com.amazonaws.services.s3.model.CopyPartResult;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.PartListing;

import java.net.URL;
import java.util.function.Consumer;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.type.s3.PresignRequestGenerator;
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

/**
 * Base class for S3 V1
 */
@Slf4j
public abstract class S3StorageServiceV1Base implements S3StorageService {
    /**
     * Created once per instance and shared with subclasses, which use it for their uploads,
     * copies, deletes and URL signing.
     */
    protected final AmazonS3 s3;
    /**
     * Maps an object key or key prefix to a bucket name; built once in the constructor from
     * bucketName, useChecksumBucketRouting and rootFoldersNameLength.
     */
    protected BucketResolver bucketResolver;
    /**
     * When true, doesBucketExist uses the older doesBucketExist call instead of doesBucketExistV2;
     * read once from the provider parameter of the same name.
     */
    boolean useDeprecatedBucketExistenceCheck;

    /**
     * Subclass constructors call this first, so s3 and bucketResolver are already set when they
     * configure a transfer manager or sign URLs.
     */
    protected S3StorageServiceV1Base(BinaryProviderBase binaryProvider) {
        s3 = S3ClientV1Builder.createS3Client(binaryProvider);

        String bucketName = binaryProvider.getParam("bucketName");
        boolean useChecksumBucketRouting = binaryProvider.getBooleanParam("useChecksumBucketRouting");
        int folderPrefixLength = binaryProvider.getIntParam("rootFoldersNameLength");
        bucketResolver = BucketResolverFactory.createBucketResolver(bucketName, useChecksumBucketRouting, folderPrefixLength);

        useDeprecatedBucketExistenceCheck = binaryProvider.getBooleanParam("useDeprecatedBucketExistenceCheck");
    }

    @Override
    public boolean doesBucketExist(String bucketName) {
        return useDeprecatedBucketExistenceCheck ? s3.doesBucketExist(bucketName) : s3.doesBucketExistV2(bucketName);
    }

    @Override
    public void createBucket(String bucketName) {
        s3.createBucket(bucketName);
    }

    @Override
    public boolean exists(String key) {
        // The bucket is resolved from the same key that is looked up, so a key is checked in the
        // bucket the add methods would write it to.
        return s3.doesObjectExist(bucketResolver.resolve(key), key);
    }

    @Override
    public void restoreObject(S3RestoreObjectRequestRecord restoreRequest) {
        s3.restoreObjectV2(restoreRequest.toRestoreObjectRequest());
    }

    @Override
    public S3ObjectMetadata getObjectMetadata(String key) {
        var awsObjectMetadata = s3.getObjectMetadata(bucketResolver.resolve(key), key);
        // Only storage class, the ongoing-restore flag and content length are carried over; any
        // other SDK metadata is dropped.
        return new S3ObjectMetadata(awsObjectMetadata.getStorageClass(), awsObjectMetadata.getOngoingRestore(),
                awsObjectMetadata.getContentLength());
    }

    @Override
    public URL generatePresignedUrl(PresignRequestGenerator preSignedUrlRequest) {
        return s3.generatePresignedUrl(preSignedUrlRequest.toGeneratePresignedUrlRequest());
    }

    @Override
    public void listObjects(String prefix, int skipBlobs, Predicate<S3ObjectRecord> filterFunction, Consumer<S3ObjectRecord> consumer) {
        // A one-element array because the lambda can only capture effectively final locals; it
        // counts objects that pass the filter, not every listed object.
        int[] skipped = {0};
        // S3Objects pages through the listing lazily, so a large prefix is fetched page by page
        // rather than all at once.
        S3Objects.withPrefix(s3, bucketResolver.resolve(prefix), prefix).forEach(objectSummary -> {
            S3ObjectRecord objectRecord = S3ObjectRecord.valueOf(objectSummary);
            if (filterFunction.test(objectRecord)) {
                skipped[0]++;
                // The first skipBlobs matching objects are dropped: with skipBlobs = 2 and matches
                // a, b, c the counter reaches 1, 2, 3 and only c reaches the consumer; a skipBlobs
                // of 0 or less passes every match.
                if (skipped[0] > skipBlobs) {
                    consumer.accept(objectRecord);
                } else {
                    log.trace("Object {} was skipped because the parameter skipBlobs was set to {}", objectRecord.key(), skipBlobs);
                }
            } else {
                log.trace("Object {} was skipped because of the filter function", objectRecord.key());
            }
        });
    }

    @Override
    public S3InitiateMultipartUploadResultRecord initiateMultipartUpload(S3InitiateMultipartUploadRequestRecord request) {
        InitiateMultipartUploadResult result = s3.initiateMultipartUpload(request.toInitiateMultipartUploadRequest());
        return S3InitiateMultipartUploadResultRecord.valueOf(result);
    }

    @Override
    public void completeMultipartUpload(S3CompleteMultipartUploadRequestRecord request) {
        s3.completeMultipartUpload(request.toCompleteMultipartUploadRequest());
    }

    @Override
    public void abortMultipartUpload(S3AbortMultipartUploadRequestRecord request) {
        s3.abortMultipartUpload(request.toAbortMultipartUploadRequest());
    }

    @Override
    public S3PartListingRecord listParts(S3ListPartsRequestRecord request) {
        PartListing partListing = s3.listParts(request.toListPartsRequest());
        return S3PartListingRecord.valueOf(partListing);
    }

    @Override
    public S3CopyPartResultRecord copyPart(S3CopyPartRequestRecord request) {
        CopyPartResult copyPartResult = s3.copyPart(request.toCopyPartRequest());
        return S3CopyPartResultRecord.valueOf(copyPartResult);
    }

    @Override
    public void copyObject(S3CopyObjectRequestRecord request) {
        s3.copyObject(request.toCopyObjectRequest());
    }
}
