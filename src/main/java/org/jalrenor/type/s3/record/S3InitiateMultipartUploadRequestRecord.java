/*
 * Builds the request that starts a multipart upload, in both AWS SDK v1 and v2 forms, from a
 * bucket, key and optional SSE-KMS setting. Both converters read `sseKmsId` the same way. A blank
 * value adds no encryption settings. A value that `Boolean.parseBoolean` reads as true asks for
 * SSE-KMS with the default key. Any other value asks for SSE-KMS and is passed on as the key id.
 */
package org.jalrenor.type.s3.record;

import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.SSEAwsKeyManagementParams;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;

/**
 * A record to hold the parameters for AWS's S3InitiateMultipartUploadRequest
 */
public record S3InitiateMultipartUploadRequestRecord(String bucketName, String key, String sseKmsId) {

    public InitiateMultipartUploadRequest toInitiateMultipartUploadRequest() {
        InitiateMultipartUploadRequest initiateMultipartUploadRequest = new InitiateMultipartUploadRequest(bucketName, key);
        setKeyManagementParams(initiateMultipartUploadRequest);
        return initiateMultipartUploadRequest;
    }


    public CreateMultipartUploadRequest toCreateMultipartUploadRequest() {
        CreateMultipartUploadRequest.Builder createMultipartUploadRequestBuilder = CreateMultipartUploadRequest.builder()
                .bucket(bucketName).key(key);

        if (!StringUtils.isBlank(sseKmsId)) {
            createMultipartUploadRequestBuilder.serverSideEncryption(ServerSideEncryption.AWS_KMS);
            // `Boolean.parseBoolean` is true only for "true" in any letter case: "TRUE" gives
            // SSE-KMS with no key id, while "my-key" gives SSE-KMS with key id "my-key".
            if (!Boolean.parseBoolean(sseKmsId)) {
                createMultipartUploadRequestBuilder.ssekmsKeyId(sseKmsId);
            }
        }
        return createMultipartUploadRequestBuilder.build();
    }

    /**
     * Mirrors the v2 branch for the v1 request, where the no-argument `SSEAwsKeyManagementParams`
     * means the default KMS key.
     */
    private void setKeyManagementParams(InitiateMultipartUploadRequest initiateMultipartUploadRequest) {
        SSEAwsKeyManagementParams keyManagementParams = null;
        if (!StringUtils.isBlank(sseKmsId)) {
            if (Boolean.parseBoolean(sseKmsId)) {
                keyManagementParams = new SSEAwsKeyManagementParams();
            } else {
                keyManagementParams = new SSEAwsKeyManagementParams(sseKmsId);
            }
        }
        // A blank `sseKmsId` leaves `keyManagementParams` null, so the request keeps its own
        // default and gets no SSE-KMS parameters.
        if (keyManagementParams != null) {
            initiateMultipartUploadRequest.setSSEAwsKeyManagementParams(keyManagementParams);
        }
    }

}
