/*
 * Implements `S3StorageService` for an S3-compatible GCP endpoint using one SDK v2 `S3Client`,
 * bound to a single bucket fixed at construction. Reads, deletes, metadata lookups, copies and the
 * whole multipart upload cycle (start, list parts, copy part, complete, abort) go through that
 * client. Request records supply their v2 conversions, and responses are wrapped back into
 * records. Bucket management, plain uploads, listing, restore and pre-signing throw
 * `UnsupportedOperationException`. `shutDown` closes the shared client, so no other call should
 * follow it.
 */
package org.jalrenor.type.s3.service;

import java.io.InputStream;
import java.net.URL;
import java.util.function.Consumer;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.binstore.ifc.BinaryStream;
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

import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectResponse;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListPartsResponse;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.StorageClass;
import software.amazon.awssdk.services.s3.model.UploadPartCopyResponse;

@Slf4j
public class GcpS3CompatibleService implements S3StorageService {

    /**
     * Created once in the constructor and shared by every operation until `shutDown` closes it.
     */
    private final S3Client s3Client;
    /**
     * Used as the bucket for every object request. The `bucketName` parameters of the bucket
     * methods are never read, because those methods throw.
     */
    private final String bucketName;

    public GcpS3CompatibleService(BinaryProviderBase binaryProviderBase, String endpoint,
                                  StaticCredentialsProvider credentialsProvider, String bucketName) {
        this.bucketName = bucketName;
        s3Client = S3ClientV2Builder.createGcpClient(binaryProviderBase, endpoint, credentialsProvider);
    }

    @Override
    public boolean doesBucketExist(String bucketName) {
        throw new UnsupportedOperationException("doesBucketExist is not supported for GCP service");
    }

    @Override
    public void createBucket(String bucketName) {
        throw new UnsupportedOperationException("createBucket is not supported for GCP service");
    }

    @Override
    public boolean exists(String path) {
        // Existence is tested with a HEAD request through `getObjectMetadata`. Only
        // `NoSuchKeyException` counts as absent; any other failure, such as a permission error,
        // propagates to the caller.
        try {
            getObjectMetadata(path);
            return true;
        } catch (NoSuchKeyException e) {
            return false;
        }
    }

    @Override
    public void addFile(BinaryStream binaryStream, String path) {
        throw new UnsupportedOperationException("addFile is not supported for GCP service");
    }

    @Override
    public void addStream(BinaryStream binaryStream, long contentLength) {
        throw new UnsupportedOperationException("addStream is not supported for GCP service");
    }

    @Override
    public boolean delete(String path) {
        DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder().bucket(bucketName).key(path).build();
        DeleteObjectResponse deleteObjectResponse = s3Client.deleteObject(deleteObjectRequest);
        // The result comes from the HTTP status of the delete response. Failures the SDK raises as
        // exceptions propagate instead of returning false.
        return deleteObjectResponse.sdkHttpResponse().isSuccessful();
    }

    @Override
    public InputStream getStream(String path) {
        GetObjectRequest getObjectRequest = GetObjectRequest.builder().bucket(bucketName).key(path).build();
        // The SDK returns a `ResponseInputStream` backed by the open HTTP connection, so the
        // caller must close it to release that connection.
        return s3Client.getObject(getObjectRequest);
    }

    @Override
    public S3ObjectMetadata getObjectMetadata(String key) {
        HeadObjectRequest headObjectRequest = HeadObjectRequest.builder().bucket(bucketName).key(key).build();
        HeadObjectResponse headObjectResponse = s3Client.headObject(headObjectRequest);

        StorageClass storageClass = headObjectResponse.storageClass();
        log.debug("headObjectResponse.restore(): {}", headObjectResponse.restore());
        // The restore header looks like `ongoing-request="true"` while a restore runs, which gives
        // true. A value such as `ongoing-request="false", expiry-date=...` or a missing header
        // gives false.
        boolean ongoingRestore = headObjectResponse.restore() != null && headObjectResponse.restore().contains("ongoing-request=\"true\"");

        // `name()` gives the SDK enum constant name, e.g. GLACIER, so a storage class the SDK does
        // not recognize arrives as UNKNOWN_TO_SDK_VERSION. A response with no storage class gives
        // null.
        return new S3ObjectMetadata(
                storageClass != null ? storageClass.name() : null,
                ongoingRestore,
                headObjectResponse.contentLength()
        );
    }

    @Override
    public void listObjects(String prefix, int skipBlobs, Predicate<S3ObjectRecord> filterFunction,
                            Consumer<S3ObjectRecord> consumer) {
        throw new UnsupportedOperationException("listObjects is not supported for GCP service");
    }

    @Override
    public void restoreObject(S3RestoreObjectRequestRecord s3RestoreObjectRequest) {
        throw new UnsupportedOperationException("restoreObject is not supported for GCP service");
    }

    @Override
    public URL generatePresignedUrl(PresignRequestGenerator preSignedUrlRequest) {
        throw new UnsupportedOperationException("generatePresignedUrl is not supported for GCP service");
    }

    @Override
    public S3InitiateMultipartUploadResultRecord initiateMultipartUpload(S3InitiateMultipartUploadRequestRecord initiateMultipartUploadRequest) {
        // The v2 conversion applies the record's SSE-KMS setting: none, the default key, or an
        // explicit key id.
        CreateMultipartUploadResponse multipartUploadResponse = s3Client.createMultipartUpload(initiateMultipartUploadRequest.toCreateMultipartUploadRequest());
        return S3InitiateMultipartUploadResultRecord.valueOf(multipartUploadResponse);
    }

    @Override
    public void completeMultipartUpload(S3CompleteMultipartUploadRequestRecord s3CompleteMultipartUploadRequest) {
        s3Client.completeMultipartUpload(s3CompleteMultipartUploadRequest.toCompleteMultipartUploadRequestV2());
    }

    @Override
    public void abortMultipartUpload(S3AbortMultipartUploadRequestRecord s3AbortMultipartUploadRequest) {
        s3Client.abortMultipartUpload(s3AbortMultipartUploadRequest.toAbortMultipartUploadRequestV2());
    }

    @Override
    public S3PartListingRecord listParts(S3ListPartsRequestRecord s3ListPartsRequest) {
        // Paging is driven by the caller: the returned record carries `truncated` and
        // `nextPartNumberMarker` to set on the next request.
        ListPartsResponse listPartsResponse = s3Client.listParts(s3ListPartsRequest.toListPartsRequestV2());
        return S3PartListingRecord.valueOf(listPartsResponse);
    }

    @Override
    public S3CopyPartResultRecord copyPart(S3CopyPartRequestRecord s3CopyPartRequest) {
        UploadPartCopyResponse uploadPartCopyResponse = s3Client.uploadPartCopy(s3CopyPartRequest.toUploadPartCopyRequest());
        // The part number comes from the request, so the result record can be matched to its part
        // when the upload is completed.
        return S3CopyPartResultRecord.valueOf(uploadPartCopyResponse, s3CopyPartRequest.partNumber());
    }

    @Override
    public void copyObject(S3CopyObjectRequestRecord s3CopyObjectRequest) {
        s3Client.copyObject(s3CopyObjectRequest.toCopyObjectRequestV2());
    }

    @Override
    public void shutDown() {
        // Releases the client's connections. Later calls on this service use a closed client.
        s3Client.close();
    }

    @Override
    public boolean isMultipartCopySupported() {
        return false;
    }

}
