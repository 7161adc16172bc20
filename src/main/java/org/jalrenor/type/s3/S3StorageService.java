package org.jalrenor.type.s3;

import jakarta.annotation.Nullable;

import java.io.InputStream;
import java.net.URL;
import java.util.function.Consumer;
import java.util.function.Predicate;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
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

/**
 * S3 sdk client for standard s3 provider
 */
public interface S3StorageService {

    boolean doesBucketExist(String bucketName);

    void createBucket(String bucketName);

    boolean exists(String fileKey);

    void addFile(BinaryStream binaryStream, String fileKey);

    void addStream(BinaryStream binaryStream, long bytesLength);

    boolean delete(String fileKey);

    InputStream getStream(String fileKey);

    S3ObjectMetadata getObjectMetadata(String fileKey);

    void listObjects(String prefixKey, int maxItems, Predicate<S3ObjectRecord> filter, Consumer<S3ObjectRecord> objectProcessor);

    void restoreObject(S3RestoreObjectRequestRecord restoreObjectRequestRecord);

    /**
     * Generates a presigned url
     *
     * @param presignRequestGenerator generator of the request to presign
     * @return generated presigned URL
     */
    URL generatePresignedUrl(PresignRequestGenerator presignRequestGenerator);

    S3InitiateMultipartUploadResultRecord initiateMultipartUpload(S3InitiateMultipartUploadRequestRecord initiateMultipartUploadRequestRecord);

    void completeMultipartUpload(S3CompleteMultipartUploadRequestRecord completeMultipartUploadRequestRecord);

    void abortMultipartUpload(S3AbortMultipartUploadRequestRecord abortMultipartUploadRequestRecord);

    S3PartListingRecord listParts(S3ListPartsRequestRecord s3ListPartsRequestRecord);

    S3CopyPartResultRecord copyPart(S3CopyPartRequestRecord s3CopyPartRequestRecord);

    void copyObject(S3CopyObjectRequestRecord copyObjectRequestRecord);

    void shutDown();

    /**
     * Defaults to true. An implementation that cannot copy parts overrides this to return false.
     */
    default boolean isMultipartCopySupported() {
        return true;
    }

    /**
     * Fetches the storage class header from the provided {@link BinaryStream}.
     * If the headers are missing or the storage class is empty or equals to "cold", it returns null.
     *
     * @param binaryStream - the {@link BinaryStream} containing the headers
     * @return the storage class as a String, or null if it is missing, empty or "cold"
     */
    @Nullable
    default String getStorageClassHeader(@NonNull BinaryStream binaryStream) {
        // Missing headers mean no storage class, so null is returned instead of an exception. A
        // null binaryStream is still rejected by the Lombok @NonNull check.
        if (binaryStream.getHeaders() == null) {
            return null;
        }
        // The header is looked up by STORAGE_TYPE's header name, not by the enum constant itself.
        String storageClass = binaryStream.getHeaders().get(BinaryElementHeaders.STORAGE_TYPE.getHeaderName());
        // Empty values and the lowercase tier name "cold" both yield null, which means no explicit
        // storage class. The match is case-sensitive, so "COLD" or "GLACIER" is returned as given.
        if (StringUtils.isEmpty(storageClass) || "cold".equals(storageClass)) {
            return null;
        }
        return storageClass;
    }
}
