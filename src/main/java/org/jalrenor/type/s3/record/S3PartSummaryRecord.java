/*
 * Keeps just the part number and ETag of a listed part, taken from either a v1 `PartSummary` or a
 * v2 `Part`.
 */
package org.jalrenor.type.s3.record;

import com.amazonaws.services.s3.model.PartSummary;

import software.amazon.awssdk.services.s3.model.Part;

public record S3PartSummaryRecord(int partNumber, String eTag) {
    public static S3PartSummaryRecord valueOf(PartSummary partSummary) {
        return new S3PartSummaryRecord(partSummary.getPartNumber(), partSummary.getETag());
    }

    public static S3PartSummaryRecord valueOf(Part partSummary) {
        return new S3PartSummaryRecord(partSummary.partNumber(), partSummary.eTag());
    }
}
