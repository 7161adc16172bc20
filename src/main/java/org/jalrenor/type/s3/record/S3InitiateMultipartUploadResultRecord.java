/*
 * Copies the bucket and upload id out of the response that starts a multipart upload, from either
 * SDK v1 or v2. Callers get one record no matter which SDK made the call.
 */
package org.jalrenor.type.s3.record;

import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;

import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;

/**
 * A record to hold the parameters for AWS's InitiateMultipartUploadResult
 */
public record S3InitiateMultipartUploadResultRecord(String bucketName, String uploadId) {

    /**
     * Maps the v1 `InitiateMultipartUploadResult` getters one to one.
     */
    public static S3InitiateMultipartUploadResultRecord valueOf(InitiateMultipartUploadResult initiateMultipartUploadResult) {
        return new S3InitiateMultipartUploadResultRecord(
            initiateMultipartUploadResult.getBucketName(),
            initiateMultipartUploadResult.getUploadId()
        );
    }

    /**
     * Maps the v2 `CreateMultipartUploadResponse` accessors `bucket()` and `uploadId()`.
     */
    public static S3InitiateMultipartUploadResultRecord valueOf(CreateMultipartUploadResponse createMultipartUploadResponse) {
        return new S3InitiateMultipartUploadResultRecord(
            createMultipartUploadResponse.bucket(),
            createMultipartUploadResponse.uploadId()
        );
    }
}
