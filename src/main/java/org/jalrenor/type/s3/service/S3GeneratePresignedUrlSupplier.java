package org.jalrenor.type.s3.service;

import com.google.common.annotations.VisibleForTesting;

import java.net.URL;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.storage.mpu.MultipartUploadParameters;
import org.jalrenor.storage.mpu.exceptions.MultipartUploadException;
import org.jalrenor.type.s3.S3StorageService;
import org.jalrenor.type.s3.exception.S3ServiceException;
import org.jalrenor.type.s3.record.S3GeneratePresignedUrlRequestRecord;
import org.springframework.http.HttpStatus;

/**
 * Class to generate presigned URLs for multipart upload to S3 bucket.
 */
@Slf4j
@AllArgsConstructor
public class S3GeneratePresignedUrlSupplier {

    /**
     * Expiry in seconds. It must be at least 1. This is checked on each call, not at construction.
     */
    private final int signedUrlExpirySeconds;
    private final S3StorageService service;

    /**
     * Generate presigned URL for multipart upload to S3 bucket.
     *
     * @param bucketName     The name of the S3 bucket where the object resides.
     * @param path           The path (object key) of the binary.
     * @param upToken        The multipart upload parameters (upload id and part number).
     * @return String - pre-signed URL
     * @throws MultipartUploadException if the expiry seconds are not positive, or wrapping
     *                                  the S3ServiceException thrown while generating the presigned URL.
     */
    public String generateUploadUrl(String bucketName, String path, MultipartUploadParameters upToken) {
        // The record is built before the expiry check, so an invalid expiry still fails before any
        // call reaches S3.
        S3GeneratePresignedUrlRequestRecord generatePresignedUrlRequest = generatePresignedUrlRequest(bucketName, path, upToken);
        // This is reported as 500 whatever the request was, because the value comes from this
        // instance and not from the caller.
        if (signedUrlExpirySeconds < 1) {
            throw new MultipartUploadException(
                    "Signed url expiry seconds must be a positive integer, skipping signed url generation.",
                    HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
        try {
            String uploadId = upToken.getUploadId();
            int partNumber = upToken.getPartNumber();
            log.debug("Generating url for part number {}, for upload id request: {}", partNumber, uploadId);
            URL presignedUrl = service.generatePresignedUrl(generatePresignedUrlRequest);
            log.debug("Generated url for part number {}, for upload id request: {}", partNumber, uploadId);
            return presignedUrl.toString();
        } catch (S3ServiceException exception) {
            ExceptionLogUtils.debugOrError(log, "Failed to generate URL for multipart upload request", exception);
            throw new MultipartUploadException(exception.getMessage(), exception.getStatusCode());
        }
    }

    /**
     * Create S3GeneratePresignedUrlRequestRecord from the initial generate signed url request.
     *
     * @param bucketName The name of the S3 bucket where the object resides.
     * @param path Contains path to be translated.
     * @param upToken Contains tokens for generating URLs for multipart uploads.
     * @return S3GeneratePresignedUrlRequestRecord with the required fields set.
     */
    @VisibleForTesting
    S3GeneratePresignedUrlRequestRecord generatePresignedUrlRequest(String bucketName, String path, MultipartUploadParameters upToken) {
        // Every request record carries this instance's expiry. Callers cannot set it per request.
        return new S3GeneratePresignedUrlRequestRecord(bucketName, path, signedUrlExpirySeconds, upToken);
    }
}
