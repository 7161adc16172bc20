/*
 * Reduces an object listing entry from either SDK v1 or v2 to its key, size and last-modified
 * time. Both forms are carried as a `java.util.Date`.
 */
package org.jalrenor.type.s3.record;

import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.util.Date;

import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * A record to hold the parameters for AWS's S3Object
 */
public record S3ObjectRecord(String key, long size, Date lastModified) {

    public static S3ObjectRecord valueOf(S3ObjectSummary awsS3ObjectSummary) {
        return new S3ObjectRecord(awsS3ObjectSummary.getKey(), awsS3ObjectSummary.getSize(), awsS3ObjectSummary.getLastModified());
    }

    public static S3ObjectRecord valueOf(S3Object s3Object) {
        // SDK v2 reports `lastModified` as an `Instant`, so it is turned into a `Date` to match
        // the v1 form.
        return new S3ObjectRecord(s3Object.key(), s3Object.size(), Date.from(s3Object.lastModified()));
    }
}
