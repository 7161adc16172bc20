package org.jalrenor.storage.binstore.ifc;

/**
 * Where a signed URL sends the client.
 */
public enum RedirectType {
    S3, CLOUD_FRONT, DIRECT, GCS, ABS
}
