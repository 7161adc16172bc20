package org.jalrenor.storage.mpu;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

import org.jalrenor.storage.binstore.ifc.GeneratePresignedUrlParameters;

/**
 * Parameters of the pre-signed URL with which a client uploads one part of a multipart upload.
 */
@Getter
@SuperBuilder(toBuilder = true)
public class MultipartUploadParameters extends GeneratePresignedUrlParameters {
    private final String uploadId;
    private final int partNumber;
}
