package org.jalrenor.storage.mpu.entity;

import lombok.Builder;
import lombok.Value;

/**
 * Checksums and size of a binary assembled by a completed multipart upload.
 */
@Value
@Builder
public class MultipartUploadData {
    String sha1;
    String sha2;
    String md5;
    long size;
}
