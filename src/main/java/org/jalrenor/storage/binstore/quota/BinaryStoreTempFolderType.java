package org.jalrenor.storage.binstore.quota;

/**
 * The temp folders in which providers hold binaries on their way in or out, each with its own quota.
 */
public enum BinaryStoreTempFolderType {
    FEDERATION_V1,
    FEDERATION_V2,
    S3,
    GCP,
    AZURE_V2
}
