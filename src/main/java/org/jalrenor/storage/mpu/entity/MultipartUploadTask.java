package org.jalrenor.storage.mpu.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The host's record of one multipart upload: where its parts go, what it is for and how far it got.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MultipartUploadTask {
    private String uploadId;
    private String path;
    private String repoKey;
    private String sha1;
    private String status;
    private long created;
    private long modified;
}
