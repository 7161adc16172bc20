package org.jalrenor.type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.function.TriFunction;
import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.storage.binstore.common.NullListenerOutputStream;
import org.jalrenor.storage.binstore.common.OutputStreamListener;
import org.jalrenor.storage.binstore.common.Sha1Sha2Md5ChecksumInputStream;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.jalrenor.storage.mpu.MultipartUploadInitiateResponse;
import org.jalrenor.storage.mpu.MultipartUploadInternal;
import org.jalrenor.storage.mpu.MultipartUploadParameters;
import org.jalrenor.storage.mpu.entity.MultipartUploadData;
import org.jalrenor.storage.mpu.exceptions.MultipartUploadException;
import org.jalrenor.type.s3.S3StorageService;
import org.jalrenor.type.s3.exception.S3SdkException;
import org.jalrenor.type.s3.exception.S3ServiceException;
import org.jalrenor.type.s3.record.S3AbortMultipartUploadRequestRecord;
import org.jalrenor.type.s3.record.S3CompleteMultipartUploadRequestRecord;
import org.jalrenor.type.s3.record.S3CopyObjectRequestRecord;
import org.jalrenor.type.s3.record.S3CopyPartRequestRecord;
import org.jalrenor.type.s3.record.S3CopyPartResultRecord;
import org.jalrenor.type.s3.record.S3InitiateMultipartUploadRequestRecord;
import org.jalrenor.type.s3.record.S3InitiateMultipartUploadResultRecord;
import org.jalrenor.type.s3.record.S3ListPartsRequestRecord;
import org.jalrenor.type.s3.record.S3ObjectMetadata;
import org.jalrenor.type.s3.record.S3PartETagRecord;
import org.jalrenor.type.s3.record.S3PartListingRecord;
import org.jalrenor.type.s3.record.S3PartSummaryRecord;
import org.jalrenor.type.s3.service.resolver.BucketResolver;
import org.jalrenor.type.s3.service.resolver.BucketResolverFactory;

/**
 * S3 Compatible provider {@link MultipartUploadInternal} implementation
 */
@SuppressWarnings("UnstableApiUsage")
@Slf4j
public class S3CompatibleMultipartUploadService implements MultipartUploadInternal {
    private final S3StorageService s3StorageService;
    private final String prefixPath;
    private final Supplier<String> traceIdSource;
    private final String sseKmsId;
    private final String clientKmsId;
    private final long internalCopyPartSize;
    private final long multipartCopyThreshold;
    private final UnaryOperator<String> calculateRelativePath;
    private final TriFunction<String, String, MultipartUploadParameters, String> generateUploadUrlFunction;
    private final BucketResolver bucketResolver;
    /**
     * All in-progress uploads live under this folder beneath prefixPath.
     */
    public static final String TEMP_PREFIX = "_uploads";
    /**
     * The bounds follow the S3 part size limits, 5 MB to 5 GB.
     */
    private static final int MINIMUM_PART_SIZE_MB = 5;
    /**
     * 5 * 1024 MB is 5 GB.
     */
    private static final int MAXIMUM_PART_SIZE_MB = 5 * 1024;

    /**
     * Constructor for {@link S3CompatibleMultipartUploadService}
     *
     * @param s3StorageService   the current instance of the s3StorageService
     * @param bucketName         bucket name
     * @param prefixPath         root path
     * @param sseKmsId           SSE KMS ID
     * @param multipartCopyThreshold the size of the smallest file that multipart copy should be used for.
     *                               if the check fot the configured user's permissions for multipart service returned false,
     *                               this parameter is irrelevant.
     * @param traceIdSource      the source we get our trace id
     * @param calculateRelativePath  the function used to return the path of the entity
     * @param generateUploadUrlFunction    the function used to generate the upload url
     */

    @SuppressWarnings("checkstyle:parametername")
    public S3CompatibleMultipartUploadService(S3StorageService s3StorageService,
                                              String bucketName,
                                              boolean useChecksumBucketRouting,
                                              int folderPrefixLength,
                                              String prefixPath,
                                              Supplier<String> traceIdSource,
                                              String sseKmsId,
                                              String clientKmsId,
                                              long multipartCopyThreshold,
                                              UnaryOperator<String> calculateRelativePath,
                                              TriFunction<String, String,
                                                      MultipartUploadParameters,
                                                      String> generateUploadUrlFunction) {
        this.s3StorageService = s3StorageService;
        this.prefixPath = prefixPath;
        this.traceIdSource = traceIdSource;
        this.sseKmsId = sseKmsId;
        this.clientKmsId = clientKmsId;
        // The copy part size is the same value as the multipart copy threshold. An object exactly
        // at the threshold therefore copies as a single part, and larger objects are split into
        // parts of that size. The value must be positive, or the copy loop never advances.
        this.internalCopyPartSize = multipartCopyThreshold;
        this.multipartCopyThreshold = multipartCopyThreshold;
        this.calculateRelativePath = calculateRelativePath;
        this.generateUploadUrlFunction = generateUploadUrlFunction;
        this.bucketResolver = BucketResolverFactory.createBucketResolver(bucketName, useChecksumBucketRouting, folderPrefixLength);
    }

    /**
     * Constructor for {@link S3CompatibleMultipartUploadService}
     *
     * @param s3StorageService         the current instance of the s3StorageService
     * @param bucketName         bucket name
     * @param prefixPath         root path
     * @param multipartCopyThreshold the size of the smallest file that multipart copy should be used for.
     *                               if the check fot the configured user's permissions for multipart service returned false,
     *                               this parameter is irrelevant.
     * @param traceIdSource      the source we get our trace id
     * @param calculateRelativePath  the function used to return the path of the entity
     * @param generateUploadUrlFunction    the function used to generate the upload url
     */
    public S3CompatibleMultipartUploadService(S3StorageService s3StorageService,
                                              String bucketName,
                                              String prefixPath,
                                              Supplier<String> traceIdSource,
                                              long multipartCopyThreshold,
                                              UnaryOperator<String> calculateRelativePath,
                                              TriFunction<String, String, MultipartUploadParameters, String> generateUploadUrlFunction) {
        // This constructor disables checksum bucket routing and passes blank KMS ids. Instances
        // built this way therefore report multipart upload as supported.
        this(s3StorageService, bucketName, false, -1, prefixPath, traceIdSource, "", "",
                multipartCopyThreshold, calculateRelativePath, generateUploadUrlFunction);
    }

    @Override
    public boolean isMultipartUploadSupported() {
        // Multipart upload is offered only when no client KMS id is configured, meaning null,
        // empty or whitespace.
        return StringUtils.isBlank(clientKmsId);
    }

    /**
     * Initiates a new multipart upload request
     *
     * @param repoKey   The Repo Key
     * @param partSizeMB The part size in Mega Bytes
     * @return the upload id and the temp path created for the multipart upload request
     */
    @Override
    public MultipartUploadInitiateResponse initiateMultipartUpload(String repoKey, int partSizeMB) {
        // Both bounds are inclusive, in MB: 5 to 5120.
        if (partSizeMB < MINIMUM_PART_SIZE_MB || partSizeMB > MAXIMUM_PART_SIZE_MB) {
            log.warn("Part size: {} is invalid for multipart upload", partSizeMB);
            throw new MultipartUploadException("Part size is out of boundaries. Part size must be between 5MB and 5GB");
        }
        // A random UUID gives every upload its own temp path. The caller must pass this path back
        // to every later call for the upload.
        String path = createTempPath(UUID.randomUUID().toString(), repoKey);

        S3InitiateMultipartUploadRequestRecord multipartUploadRequestRecord =
                new S3InitiateMultipartUploadRequestRecord(bucketResolver.resolve(path), path, sseKmsId);
        try {
            log.debug("Calling initiate multipart upload for path: {}", path);
            S3InitiateMultipartUploadResultRecord initResponse =
                    s3StorageService.initiateMultipartUpload(multipartUploadRequestRecord);
            log.info("Initiating multipart upload request for upload Id: {} to temp path {}", initResponse.uploadId(), path);
            return new MultipartUploadInitiateResponse(initResponse.uploadId(), path);
        } catch (S3ServiceException exception) {
            ExceptionLogUtils.debugOrError(log, "Failed to initiate a multipart upload request", exception);
            throw new MultipartUploadException(exception.getMessage(), exception.getStatusCode());
        }
    }

    /**
     * Generates a url for a single part of a multipart upload request
     *
     * @param path   the path of the entity
     * @param parameters   request parameters
     * @return              the generated url for the specified part
     */
    @Override
    public String generateUploadUrl(String path, MultipartUploadParameters parameters) {
        // The bucket is resolved from the path, so every call for one upload must use the same
        // path to reach the same bucket.
        return generateUploadUrlFunction.apply(bucketResolver.resolve(path), path, parameters);
    }

    @Override
    public Map<Integer, String> generateUploadUrls(int fromPartNumber, int toPartNumber, String path, MultipartUploadParameters uploadParameters) {
        Map<Integer, String> partNumberToUrl = new HashMap<>();
        // The range is inclusive of both ends. From 3 to 5 yields parts 3, 4 and 5, and a start
        // above the end yields an empty map.
        for (int i = 0; i <= toPartNumber - fromPartNumber; i++) {
            int currentPartNumber = fromPartNumber + i;
            // Each part gets its own parameters, with only the part number changed.
            MultipartUploadParameters partParameters = uploadParameters.toBuilder().partNumber(currentPartNumber).build() ;
            partNumberToUrl.put(currentPartNumber, generateUploadUrl(path, partParameters));
        }
        return partNumberToUrl;
    }

    /**
     * Completes a multipart upload request
     *
     * @param uploadId the upload id for the current multipart upload request that needs to be completed
     * @param path   the path of the entity
     * @param expectedSha1 the expected sha1
     */
    @Override
    public void completeMultipartUpload(String uploadId, String path, String expectedSha1) {
        // This check lets a repeated complete call return quietly once the object has been
        // assembled. doesObjectExists reports false on an SDK error, so such an error leads to a
        // normal completion attempt.
        if (doesObjectExists(path)) {
            log.debug("Object already exists, skipping complete request");
            return;
        }
        // Part numbers and ETags come from S3's own listing of the upload, not from the client, so
        // only parts S3 actually holds are completed.
        List<S3PartSummaryRecord> partsSummary = listParts(uploadId, path);

        List<S3PartETagRecord> partETags = partsSummary.stream()
                .map(partSummary -> new S3PartETagRecord(partSummary.partNumber(), partSummary.eTag()))
                .toList();

        S3CompleteMultipartUploadRequestRecord completeRequest =
                new S3CompleteMultipartUploadRequestRecord(bucketResolver.resolve(path), path, uploadId, partETags);
        try {
            log.debug("Trying to complete multipart upload request for upload id: {}", uploadId);
            s3StorageService.completeMultipartUpload(completeRequest);
            log.debug("Completed multipart upload request for upload id: {}", uploadId);
        } catch (S3ServiceException e) {
            String message = "Error completing multipart upload for: " + uploadId;
            ExceptionLogUtils.debugOrError(log, message, e);
            throw new MultipartUploadException(message, e.getStatusCode());
        }
    }

    /**
     * Lists all the parts for a specified multipart upload request
     *
     * @param uploadId     the upload id for the current multipart upload request for which all parts are needed
     * @param tempPath the path used for the current multipart upload request that is in progress
     * @return the summaries of all the uploaded parts
     */
    private List<S3PartSummaryRecord> listParts(String uploadId, String tempPath) {
        S3ListPartsRequestRecord listPartsRequest = new S3ListPartsRequestRecord(bucketResolver.resolve(tempPath), tempPath, uploadId);
        try {
            log.debug("Listing parts for the following multipart upload request: {}", uploadId);
            S3PartListingRecord partListing = s3StorageService.listParts(listPartsRequest);
            List<S3PartSummaryRecord> partsSummary = new ArrayList<>(partListing.parts());

            // Fetch all the parts from all the next listings
            while (partListing.truncated()) {
                listPartsRequest.setPartNumberMarker(partListing.nextPartNumberMarker());
                partListing = s3StorageService.listParts(listPartsRequest);
                partsSummary.addAll(partListing.parts());
            }

            log.debug("Listing parts for multipart upload request: {} has finished successfully", uploadId);
            return partsSummary;
        } catch (S3ServiceException e) {
            ExceptionLogUtils.debugOrError(log, "Failed to list all parts for multipart upload request: " + uploadId, e);
            throw new MultipartUploadException(e.getMessage(), e.getStatusCode());
        }
    }

    /**
     * After the completion of a multipart upload,
     * download the object from the temp path, to calculate
     * its Sha1, Sha2 and Md5
     *
     * @param tempPath   the temp path that the object was initially written to.
     * @param listener   the OutputStream listener for the NullListenerOutputStream
     * @return the checksums and size of the downloaded object
     */
    @Override
    public MultipartUploadData downloadBinaryAfterMultipartUpload(String uploadId, String tempPath, OutputStreamListener listener) {
        try {
            log.debug("Downloading file after completion of multipart upload request: {}", uploadId);
            // The metadata size only feeds the listener's progress. The size that is returned is
            // the count of bytes actually read.
            S3ObjectMetadata metadata = s3StorageService.getObjectMetadata(tempPath);
            long size = metadata.contentLength();
            Sha1Sha2Md5ChecksumInputStream calcStream = new Sha1Sha2Md5ChecksumInputStream(s3StorageService.getStream(tempPath));

            // The stream is closed here, and its digests are read after the block, once every byte
            // has passed through.
            try (Sha1Sha2Md5ChecksumInputStream stream = calcStream) {
                // The whole stream must be drained before the digests and byte count are complete.
                // The output side discards the data and only reports progress.
                IOUtils.copy(calcStream, new NullListenerOutputStream(listener, size));
            }

            log.debug("Downloaded file after completion of multipart upload request: {}", uploadId);

            return MultipartUploadData.builder()
                    .sha1(calcStream.getSha1())
                    .sha2(calcStream.getSha2())
                    .md5(calcStream.getMd5())
                    .size(calcStream.getTotalBytesRead())
                    .build();
        } catch (IOException | S3ServiceException e) {
            ExceptionLogUtils.debugOrError(log,
                    "Failed to download binary after completion of multipart upload: " + uploadId, e);
            throw new MultipartUploadException(e.getMessage());
        }
    }

    /**
     * After the completion of a multipart upload,
     * moves the object from its temporary location to its final location
     * by copying it and deleting it.
     *
     * @param path   the temp path that the object was initially written to.
     * @param sha1             The sha1 of the uploaded binary.
     * @param originalUploadId The original upload id
     * @param listener         The progress listener
     */
    @Override
    public void moveObject(String path, String sha1, String originalUploadId, OutputStreamListener listener) {
        try {
            // The final path is derived from the sha1, so identical content always maps to the
            // same path. An existing object there means the copy can be skipped.
            String finalPath = calculateRelativePath.apply(sha1);

            if (s3StorageService.exists(finalPath)) {
                // The listener receives percentages, so 100 marks the move as done.
                listener.onBytesRead(100);
                log.debug("Object already exists in final path, skipping move operation after complete request");
            } else {
                S3ObjectMetadata metadataResult = s3StorageService.getObjectMetadata(path);
                long objectSize = metadataResult.contentLength();
                // Multipart copy is used only when both conditions hold. Smaller objects, or
                // backends without multipart copy, fall back to a single copyObject call.
                if (objectSize >= multipartCopyThreshold && s3StorageService.isMultipartCopySupported()) {
                    log.debug("Starting multipart copy for upload id: {}", originalUploadId);
                    handleMultipartCopyObject(path, finalPath, objectSize, originalUploadId, listener);
                } else {
                    log.debug("Copying object after multipart upload: {}, to its final location: {}", originalUploadId, finalPath);
                    s3StorageService.copyObject(new S3CopyObjectRequestRecord(bucketResolver.resolve(path), path, bucketResolver.resolve(finalPath), finalPath));
                    listener.onBytesRead(100);
                }
            }
        } catch (S3ServiceException e) {
            String message = "Error copying object after completion of multipart upload id: " + originalUploadId;
            ExceptionLogUtils.debugOrError(log, message, e);
            throw new MultipartUploadException(message, e.getStatusCode());
        }
        // The temp object is deleted only after the copy succeeded, because a copy failure throws
        // above. A failed delete is logged and does not fail the move.
        try {
            s3StorageService.delete(path);
        } catch (S3ServiceException e) {
            ExceptionLogUtils.debugOrWarn(log, "Failed to delete object for multipart upload request: " + path, e);
        }
        log.info("Multipart upload request for upload Id: {} has finished successfully", originalUploadId);
    }

    /**
     * In case the object uploaded to the temp path is larger than the multipart copy threshold, and multipart copy permission exists,
     * copy the object using multipart copy operation.
     *
     * @param sourcePath         The temp path that the object was initially written to.
     * @param destinationPath         the final destination path of the upload
     * @param objectSize       The size of the object residing in the temp path
     * @param originalUploadId The original upload id
     */
    private void handleMultipartCopyObject(String sourcePath, String destinationPath, long objectSize, String originalUploadId,
            OutputStreamListener listener) {
        // Declared outside the try so the catch block can abort the copy upload once it has been
        // started.
        String copyUploadId = "";
        try {
            S3InitiateMultipartUploadRequestRecord multipartUploadRequestRecord =
                    new S3InitiateMultipartUploadRequestRecord(bucketResolver.resolve(destinationPath), destinationPath, null);
            S3InitiateMultipartUploadResultRecord initResult =
                    s3StorageService.initiateMultipartUpload(multipartUploadRequestRecord);
            copyUploadId = initResult.uploadId();
            log.debug("Initiated multipart copy request with new upload id: {}", copyUploadId);
            long bytePosition = 0;
            int partNumber = 1;
            List<S3CopyPartResultRecord> copyResponses = new ArrayList<>();
            while (bytePosition < objectSize) {
                // The end byte is inclusive and clamped to the last byte of the object. For
                // example, with a size of 250 and a part size of 100 the ranges are 0-99, 100-199
                // and 200-249, giving three parts.
                long lastByte = Math.min(bytePosition + internalCopyPartSize - 1, objectSize - 1);
                log.debug("Starting copy for part number {} for upload id: {}", partNumber, copyUploadId);
                S3CopyPartRequestRecord copyRequest = new S3CopyPartRequestRecord(bucketResolver.resolve(sourcePath), sourcePath, bucketResolver.resolve(destinationPath),
                        destinationPath, copyUploadId, bytePosition, lastByte, partNumber++);
                copyResponses.add(s3StorageService.copyPart(copyRequest));
                bytePosition += internalCopyPartSize;
                // Progress is a percentage of bytes copied so far. In the 250-byte example it
                // reports 40, then 80, then 100.
                listener.onBytesRead(((double) (lastByte + 1) / objectSize) * 100);
                log.debug("Finished copy for part number {} for upload id: {}", partNumber - 1, copyUploadId);
            }

            log.debug("Starting complete operation for the copy request with upload id: {}", copyUploadId);
            S3CompleteMultipartUploadRequestRecord completeRequest = new S3CompleteMultipartUploadRequestRecord(bucketResolver.resolve(destinationPath),
                    destinationPath,
                    copyUploadId,
                    getCopyETags(copyResponses));
            s3StorageService.completeMultipartUpload(completeRequest);

            log.debug("Multipart copy request has finished successfully for upload id: {}", copyUploadId);
        } catch (S3ServiceException e) {
            String message = "Error performing multipart copy to object after completion of multipart upload id: " + originalUploadId;
            ExceptionLogUtils.debugOrError(log, message, e);
            try {
                // A failed copy aborts the destination upload so that already copied parts do not
                // linger. If the abort itself fails, that is only logged, and the original copy
                // error is still thrown.
                s3StorageService.abortMultipartUpload(new S3AbortMultipartUploadRequestRecord(bucketResolver.resolve(destinationPath), destinationPath, copyUploadId));
            } catch (S3ServiceException exception) {
                ExceptionLogUtils.debugOrWarn(log, "Failed to abort multipart copy after an error in multipart copy request", exception);
            }
            throw new MultipartUploadException(message, e.getStatusCode());
        }
    }

    /**
     * Helper method to extract the ETags from the responses of each copy part request
     *
     * @param responses list of the responses for all the copy requests for each part number
     * @return returns list of the ETag tuples
     */
    private List<S3PartETagRecord> getCopyETags(List<S3CopyPartResultRecord> responses) {
        List<S3PartETagRecord> eTags = new ArrayList<>();
        for (S3CopyPartResultRecord response : responses) {
            // The ETags keep the order of the copy responses, which is ascending part number.
            eTags.add(new S3PartETagRecord(response.partNumber(), response.eTag()));
        }
        return eTags;
    }

    /**
     * Abort the current multipart upload request
     *
     * @param uploadId     the upload id of the current multipart upload request that needs to be aborted
     * @param path   the path of the entity used for this multipart upload request
     */
    @Override
    public void abortMultipartUpload(String uploadId, String path) {
        try {
            log.debug("Aborting multipart upload request: {} for path: {}", uploadId, path);
            s3StorageService.abortMultipartUpload(new S3AbortMultipartUploadRequestRecord(
                    bucketResolver.resolve(path), path, uploadId));
        } catch (S3ServiceException exception) {
            ExceptionLogUtils.debugOrWarn(log, "Failed to abort multipart upload", exception);
            // Unlike the cleanup methods, a failed abort here is reported to the caller.
            throw new MultipartUploadException("Error while aborting multipart upload for " + uploadId,
                    exception.getStatusCode());
        }
    }

    /**
     * Clean up the object using its current temp path
     *
     * @param tempPath the temp path of the object
     */
    @Override
    public void cleanupTempPath(String tempPath) {
        try {
            log.debug("Cleaning up entity from: {}", tempPath);
            // Cleanup failures are logged only and never thrown.
            s3StorageService.delete(tempPath);
        } catch (S3ServiceException e) {
            ExceptionLogUtils.debugOrWarn(log, "Failed to delete object for multipart upload request: " + tempPath, e);
        }
    }

    /**
     * Clean up the object using its sha1 value
     *
     * @param sha1 the entry sha1
     */
    @Override
    public void cleanupFinalPath(String sha1) {
        try {
            log.debug("Cleaning up entity with sha1: {} from its final path", sha1);
            // The final path is derived from the sha1 exactly as in moveObject, so this deletes
            // the object that the move wrote.
            s3StorageService.delete(this.calculateRelativePath.apply(sha1));
        } catch (S3ServiceException e) {
            ExceptionLogUtils.debugOrWarn(log, "Failed to delete object for multipart upload request: " + sha1, e);
        }
    }

    /**
     * Constructs the temp path to be used as the initial upload path for the multipart upload
     *
     * @param uuid       Physical ID
     * @param repoName   Repo Name
     * @return the created temp path
     */
    private String createTempPath(String uuid, String repoName) {
        // The layout is prefix (trailing slash removed), then TEMP_PREFIX, then the UUID with its
        // first hyphen turned into a slash, plus a suffix. For example, the prefix "root/" and the
        // UUID "aaaa-bbbb-cccc" give "root/_uploads/aaaa/bbbb-cccc" followed by the suffix. Only
        // the UUID-and-suffix part is length-limited.
        return String.join("/",
                StringUtils.removeEnd(prefixPath, "/"), TEMP_PREFIX,
                TmpFileHelper.limitFileNameFullLength(uuid.replaceFirst("-", "/") +
                        TmpFileHelper.buildSuffix(traceIdSource.get(), repoName)));
    }

    /**
     * Only S3SdkException is swallowed, and it is reported as "does not exist". Any other
     * exception propagates.
     */
    private boolean doesObjectExists(String tempPath) {
        try {
            return s3StorageService.exists(tempPath);
        } catch (S3SdkException e) {
            ExceptionLogUtils.debugOrWarn(log, "Error while checking the existence of object in the following path: " + tempPath, e);
            return false;
        }
    }
}
