/*
 * Wraps one page of a part listing from SDK v1 or v2. Each part is converted to
 * `S3PartSummaryRecord`, and the truncation flag and next marker are kept for fetching the
 * following page.
 */
package org.jalrenor.type.s3.record;

import com.amazonaws.services.s3.model.PartListing;

import java.util.List;

import software.amazon.awssdk.services.s3.model.ListPartsResponse;

/**
 * A record to hold the parameters for AWS's PartListing
 */
public record S3PartListingRecord(List<S3PartSummaryRecord> parts, boolean truncated, Integer nextPartNumberMarker) {

    public static S3PartListingRecord valueOf(PartListing partListing) {
        // `Stream.toList()` returns an unmodifiable list, so the record's `parts` cannot be
        // changed by callers.
        var parts = partListing.getParts().stream().map(S3PartSummaryRecord::valueOf).toList();
        return new S3PartListingRecord(parts, partListing.isTruncated(), partListing.getNextPartNumberMarker());
    }

    public static S3PartListingRecord valueOf(ListPartsResponse response) {
        var parts = response.parts().stream().map(S3PartSummaryRecord::valueOf).toList();
        // `nextPartNumberMarker` stays an `Integer` and may be null.
        return new S3PartListingRecord(parts, response.isTruncated(), response.nextPartNumberMarker());
    }
}
