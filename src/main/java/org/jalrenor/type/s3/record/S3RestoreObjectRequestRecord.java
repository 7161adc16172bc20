/*
 * Describes a request to restore an archived object for a set number of days at a given retrieval
 * tier. It builds that request for SDK v1 or v2. Both forms nest the tier inside Glacier job
 * parameters, and the day count sets how long the restored copy stays available.
 */
package org.jalrenor.type.s3.record;

import com.amazonaws.services.s3.model.GlacierJobParameters;
import com.amazonaws.services.s3.model.RestoreObjectRequest;

import software.amazon.awssdk.services.s3.model.RestoreRequest;

/**
 * A record to hold the parameters for AWS's RestoreObjectRequest
 */
public record S3RestoreObjectRequestRecord(String bucketName,
                                           String key,
                                           int expirationInDays,
                                           String glacierRetrievalTier) {

    public RestoreObjectRequest toRestoreObjectRequest() {
        // The v1 constructor takes the day count directly.
        RestoreObjectRequest restoreObjectRequest = new RestoreObjectRequest(bucketName, key, expirationInDays);
        GlacierJobParameters glacierJobParameters = new GlacierJobParameters();
        // The tier string is passed through unchanged. Its accepted values are whatever the
        // storage service recognizes.
        glacierJobParameters.setTier(glacierRetrievalTier);
        restoreObjectRequest.setGlacierJobParameters(glacierJobParameters);
        return restoreObjectRequest;
    }

    /**
     * SDK v2 has no constructor shortcut, so the days and tier are nested in a `RestoreRequest`
     * built inside the outer request builder.
     */
    public software.amazon.awssdk.services.s3.model.RestoreObjectRequest toRestoreObjectRequestV2() {
        return software.amazon.awssdk.services.s3.model.RestoreObjectRequest.builder()
                .bucket(bucketName)
                .key(key)
                .restoreRequest(
                        RestoreRequest.builder()
                                .days(expirationInDays)
                                .glacierJobParameters(
                                        software.amazon.awssdk.services.s3.model.GlacierJobParameters.builder()
                                                .tier(glacierRetrievalTier)
                                                .build()
                                ).build()
                ).build();
    }
}
