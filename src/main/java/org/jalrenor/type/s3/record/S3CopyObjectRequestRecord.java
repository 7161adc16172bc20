/*
 * Holds the source and destination of a whole-object copy and converts them into an SDK v1 or SDK
 * v2 copy request.
 */
package org.jalrenor.type.s3.record;

import com.amazonaws.services.s3.model.CopyObjectRequest;

public record S3CopyObjectRequestRecord(
        String sourceBucketName,
        String sourceKey,
        String destinationBucketName,
        String destinationKey
) {

    /**
     * The constructor's argument order is source bucket, source key, destination bucket,
     * destination key.
     */
    public CopyObjectRequest toCopyObjectRequest() {
        return new CopyObjectRequest(sourceBucketName, sourceKey, destinationBucketName, destinationKey);
    }

    /**
     * SDK v2 takes the same four values through the sourceBucket, sourceKey, destinationBucket and
     * destinationKey builder fields.
     */
    public software.amazon.awssdk.services.s3.model.CopyObjectRequest toCopyObjectRequestV2() {
        return software.amazon.awssdk.services.s3.model.CopyObjectRequest.builder()
                .sourceBucket(sourceBucketName)
                .sourceKey(sourceKey)
                .destinationBucket(destinationBucketName)
                .destinationKey(destinationKey)
                .build();
    }
}
