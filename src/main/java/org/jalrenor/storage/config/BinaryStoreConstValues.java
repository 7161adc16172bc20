package org.jalrenor.storage.config;

import lombok.Getter;

/**
 * The host settings the binary store reads, with the value that holds when the host sets none.
 */
@Getter
public enum BinaryStoreConstValues {
    binaryProviderArtifactsExistenceCacheSize("10000"),
    binaryProviderArtifactsExistenceCacheExpirySeconds("60"),
    s3existsCheckAfterAddingStream("false"),
    skipAutoBucketCreation("false"),
    mpuEnabled("false"),
    fileSystemMaxUploadSizeBytes("0"),
    eventuallyPersistedTaskManagerJobSecs("60"),
    federatedRepoCleanupLazyTempDirDeletedIntervalSecs("3600"),
    federatedRepoCleanupLazyTempDirOrphanArtifactsInterval("86400");

    private final String defaultValue;

    BinaryStoreConstValues(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
