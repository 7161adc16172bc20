package org.jalrenor.type.googlecloud;

import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.HttpMethod;
import com.google.cloud.storage.Storage;

import java.net.URL;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.storage.mpu.MultipartUploadParameters;
import org.jalrenor.storage.mpu.exceptions.MultipartUploadException;
import org.jalrenor.type.s3.exception.S3ServiceException;
import org.jalrenor.type.s3.record.S3GeneratePresignedUrlRequestRecord;
import org.springframework.http.HttpStatus;

@Slf4j
@RequiredArgsConstructor
public class GcpGeneratePresignedUrlSupplier {

    private final int signedUrlExpirySeconds;
    private final GoogleClient googleClient;

    /**
     * Generates a signed upload URL for the specified bucket and artifact stored in GCS.
     *
     * @param bucket            the name of the bucket
     * @param path              the path of the artifact
     * @param uploadParts       the parameters for the multipart upload
     * @return the signed url for upload
     * @throws MultipartUploadException if there is an error generating the signed url
     */
    public String generateUploadUrl(String bucket, String path, MultipartUploadParameters uploadParts) throws MultipartUploadException {
        // Zero and negative expiries are rejected before any URL is built, and are reported with
        // status 500.
        if (signedUrlExpirySeconds < 1) {
            throw new MultipartUploadException("Signed url expiry seconds must be a positive integer, skipping signed url generation.", HttpStatus.INTERNAL_SERVER_ERROR.value());
        }

        // Carries the upload parameters. The record's query parameters are added to the signed PUT
        // URL.
        S3GeneratePresignedUrlRequestRecord generatePresignedUrlRequest = new S3GeneratePresignedUrlRequestRecord(
                bucket, path, signedUrlExpirySeconds, uploadParts);

        URL url;
        try {
            String uploadId = uploadParts.getUploadId();
            int partNumber = uploadParts.getPartNumber();
            log.debug("Generating url for part number {}, for upload id request: {}", partNumber, uploadId);
            BlobInfo blobInfo = BlobInfo.newBuilder(bucket, path).build();
            // Signs a PUT with a V4 signature, valid for signedUrlExpirySeconds.
            url = googleClient.generateSignedUrl(blobInfo,
                    signedUrlExpirySeconds, Storage.SignUrlOption.httpMethod(HttpMethod.PUT),
                    Storage.SignUrlOption.withQueryParams(generatePresignedUrlRequest.getQueryParams()),
                    Storage.SignUrlOption.withV4Signature());
            log.debug("Generated url for part number {}, for upload id request: {}", partNumber, uploadId);
            return url.toString();
        } catch (S3ServiceException ex) {
            ExceptionLogUtils.debugOrError(log, "Failed to generate URL for multipart upload request", ex);
            throw new MultipartUploadException(ex.getMessage(), ex.getStatusCode());
        }
    }
}
