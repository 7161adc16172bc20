/*
 * Describes completing a multipart upload: the bucket, key, upload id and the ETag of each
 * uploaded part. It can be converted into an SDK v1 or an SDK v2 request.
 */
package org.jalrenor.type.s3.record;

import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.PartETag;

import java.util.List;

import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;

public record S3CompleteMultipartUploadRequestRecord(
        String bucketName,
        String key,
        String uploadId,
        List<S3PartETagRecord> partETags
) {

    /**
     * Parts are mapped in list order. partETags must be non-null, or the stream call fails before
     * any request is built.
     */
    public CompleteMultipartUploadRequest toCompleteMultipartUploadRequest() {
        List<PartETag> partETagsV1 = partETags.stream()
                .map(S3PartETagRecord::toPartETag)
                .toList();
        return new CompleteMultipartUploadRequest(bucketName, key, uploadId, partETagsV1);
    }

    public software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest toCompleteMultipartUploadRequestV2() {
        // In SDK v2 the part list is nested inside a CompletedMultipartUpload instead of being
        // passed to the request directly.
        CompletedMultipartUpload completedMultipartUpload = CompletedMultipartUpload.builder()
                .parts(partETags.stream().map(S3PartETagRecord::toCompletedPart).toList())
                .build();
        return software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest.builder()
                .bucket(bucketName)
                .key(key)
                .uploadId(uploadId)
                .multipartUpload(completedMultipartUpload)
                .build();
    }
}
