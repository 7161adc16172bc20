/*
 * Carries a part number and ETag. It can become either a v1 `PartETag` or a v2 `CompletedPart`,
 * the form each SDK needs to complete a multipart upload.
 */
package org.jalrenor.type.s3.record;

import com.amazonaws.services.s3.model.PartETag;

import software.amazon.awssdk.services.s3.model.CompletedPart;

/**
 * A record to hold the parameters for AWS's S3PartETag
 */
public record S3PartETagRecord(int partNumber, String eTag) {

    public PartETag toPartETag() {
        return new PartETag(partNumber(), eTag());
    }

    public CompletedPart toCompletedPart() {
        return CompletedPart.builder()
                .partNumber(partNumber)
                .eTag(eTag)
                .build();
    }
}
