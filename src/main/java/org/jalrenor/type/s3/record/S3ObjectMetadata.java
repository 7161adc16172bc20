package org.jalrenor.type.s3.record;

import jakarta.annotation.Nullable;

/**
 * A record to hold the metadata of an S3 object.
 * It contains the storage class, ongoing restore status, and content length.
 *
 * @param storageClass The storage class of the S3 object.
 * @param ongoingRestore Indicates if a restore is ongoing for the S3 object.
 * @param contentLength The length of the object in bytes.
 */
public record S3ObjectMetadata(@Nullable String storageClass,
                               Boolean ongoingRestore,
                               long contentLength) {
}
