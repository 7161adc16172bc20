package org.jalrenor.storage.mpu;

/**
 * Answer to the start of a multipart upload: the upload id the storage gave and the temp path the parts go to.
 */
public record MultipartUploadInitiateResponse(String uploadId, String path) {
}
