/*
 * Describes copying a byte range of a source object into one numbered part of a multipart upload.
 * It converts into either an SDK v1 copy-part request or an SDK v2 upload-part-copy request.
 */
package org.jalrenor.type.s3.record;

import com.amazonaws.services.s3.model.CopyPartRequest;

import software.amazon.awssdk.services.s3.model.UploadPartCopyRequest;

public record S3CopyPartRequestRecord(
        String sourceBucketName,
        String sourceKey,
        String destinationBucketName,
        String destinationKey,
        String uploadId,
        Long firstByte,
        Long lastByte,
        int partNumber
) {

    /**
     * SDK v1 takes firstByte and lastByte as two separate values, passed through as given.
     */
    public CopyPartRequest toCopyPartRequest() {
        return new CopyPartRequest()
                .withSourceBucketName(sourceBucketName)
                .withSourceKey(sourceKey)
                .withDestinationBucketName(destinationBucketName)
                .withDestinationKey(destinationKey)
                .withUploadId(uploadId)
                .withFirstByte(firstByte)
                .withLastByte(lastByte)
                .withPartNumber(partNumber);
    }

    public UploadPartCopyRequest toUploadPartCopyRequest() {
        // SDK v2 needs the range as a single range string. For example, firstByte 0 and lastByte
        // 5242879 give "bytes=0-5242879", with both ends inclusive as in HTTP ranges.
        return UploadPartCopyRequest.builder()
                .sourceBucket(sourceBucketName)
                .sourceKey(sourceKey)
                .destinationBucket(destinationBucketName)
                .destinationKey(destinationKey)
                // This upload ID has to be the ID given by the createMultipartUpload api
                .uploadId(uploadId)
                // This range is for bytes within specific source part, not the whole object
                .copySourceRange(String.format("bytes=%d-%d", firstByte, lastByte))
                .partNumber(partNumber)
                .build();
    }
}
