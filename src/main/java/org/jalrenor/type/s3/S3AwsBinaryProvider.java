package org.jalrenor.type.s3;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Generated;
import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpStatus;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.StorageException;
import org.jalrenor.storage.binstore.BinaryServiceUtils;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.MeasuredInputStream;
import org.jalrenor.storage.binstore.common.OutputStreamListener;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.ContextListener;
import org.jalrenor.storage.binstore.ifc.RedirectType;
import org.jalrenor.storage.binstore.ifc.SignedUrl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderFileCollectionSupport;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderProtector;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;
import org.jalrenor.storage.binstore.quota.BinaryStoreTempFolderType;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.jalrenor.storage.binstore.validators.EnterpriseBinaryProviderProtector;
import org.jalrenor.storage.config.BinaryStoreConstValues;
import org.jalrenor.storage.mpu.MultipartUploadInitiateResponse;
import org.jalrenor.storage.mpu.MultipartUploadInternal;
import org.jalrenor.storage.mpu.MultipartUploadParameters;
import org.jalrenor.storage.mpu.entity.MultipartUploadData;
import org.jalrenor.storage.mpu.entity.MultipartUploadTask;
import org.jalrenor.storage.mpu.exceptions.MultipartUploadException;
import org.jalrenor.type.CommonCloudProviderMethods;
import org.jalrenor.type.S3CompatibleMultipartUploadService;
import org.jalrenor.type.exception.CloudProviderConnectivityException;
import org.jalrenor.type.s3.exception.S3ServiceException;
import org.jalrenor.type.s3.metric.StorageMetricPublisher;
import org.jalrenor.type.s3.record.S3ObjectRecord;
import org.jalrenor.type.s3.service.S3GeneratePresignedUrlSupplier;
import org.jalrenor.type.s3.service.S3ProviderConfigUtils;
import org.jalrenor.type.s3.service.S3SignedUrlParametersUtils;
import org.jalrenor.type.s3.service.S3SignedUrlRedirectService;
import org.jalrenor.type.s3.service.S3StorageServiceFactory;
import org.jalrenor.type.s3.service.SignedUrlParameters;

@Slf4j
@BinaryProviderClassInfo(nativeName = "s3-storage-v3")
public class S3AwsBinaryProvider extends CloudBinaryProvider implements ContextListener, MultipartUploadInternal,
        BinaryProviderFileCollectionSupport {

    public static final String SSE_KMS_FLAG = "server-side-encryption-aws-kms";

    private BinaryProviderProtector binaryProviderProtector;

    private String bucketName;

    private String s3Path;
    private boolean contextReady = false;

    private int folderPrefixLength;
    private S3StorageService s3Service;
    private S3SignedUrlRedirectService signedUrlRedirectService;

    private boolean allowBucketTmpPrefix;

    @Getter
    private StorageMetricPublisher metricPublisher;

    /**
     * Using for unit testing
     */
    @Getter
    @VisibleForTesting
    MultipartUploadInternal multipartUploadService;
    private Cache<String, Boolean> binaryExistenceCache;
    private File tempBinariesDir;
    private long multiPartLimit;

    private boolean localIntegrityCheckEnabled;

    private boolean useChecksumBucketRouting;

    private static final Map<String, Object> METRIC_LABEL_S3 = Map.of("source", "S3");
    private static final Map<String, Object> METRIC_LABEL_CDN = Map.of("source", "CloudFront");

    @Override
    public void initialize() {
        super.initialize();
        createBinaryProviderProtector();
        binaryExistenceCache = CacheBuilder.newBuilder().maximumSize(getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService().getLongValue(BinaryStoreConstValues.binaryProviderArtifactsExistenceCacheSize))
                .expireAfterWrite(getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService().getLongValue(BinaryStoreConstValues.binaryProviderArtifactsExistenceCacheExpirySeconds), TimeUnit.SECONDS)
                .build();

        bucketName = getParam("bucketName");
        if (bucketName == null) {
            throw new RuntimeException("Couldn't find bucket name, Please set bucket name in binarystore.xml");
        }
        useChecksumBucketRouting = getBooleanParam("useChecksumBucketRouting");
        s3Path = PathUtils.trimTrailingSlashes(getParam("path"));
        folderPrefixLength = getIntParam("rootFoldersNameLength");
        if (folderPrefixLength < 0 || folderPrefixLength > 5) {
            throw new RuntimeException("S3 Binary store folder prefix length must be an integer between 0-5.");
        }
        multiPartLimit = getLongParam("multiPartLimit");
        metricPublisher = new StorageMetricPublisher();
        localIntegrityCheckEnabled = getBooleanParam("localIntegrityCheckEnabled");
        s3Service = S3StorageServiceFactory.createS3StorageService(this);

        if (shouldCreateBucket()) {
            createContainer(bucketName);
        }

        S3GeneratePresignedUrlSupplier supplier = new S3GeneratePresignedUrlSupplier(
                getIntParam("multipartUploadUrlExpirySeconds"),
                s3Service
        );
        multipartUploadService = new S3CompatibleMultipartUploadService(
                s3Service,
                bucketName,
                useChecksumBucketRouting,
                folderPrefixLength,
                s3Path,
                this::getContextTracingId,
                getParam(SSE_KMS_FLAG),
                S3ProviderConfigUtils.getClientSideKmsEncryptionId(this),
                getLongParam("multipartCopyThreshold"),
                this::getRelativePath,
                supplier::generateUploadUrl);

        if (allowRedirects || remoteMemberRedirectAllowed) {
            signedUrlRedirectService = new S3SignedUrlRedirectService(s3Service,
                    getId(),
                    getParam("bucketName"),
                    useChecksumBucketRouting,
                    folderPrefixLength,
                    getParam("cloudFrontDomainName"),
                    getParam("cloudFrontKeyPairId"),
                    getParam("cloudFrontPrivateKey"),
                    getBooleanParam("httpsOnly"),
                    getIntParam("signedUrlExpirySeconds"),
                    getStorageUnitParam("cloudFrontFileSizeLimit"),
                    () -> getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService().isAol());
        }
        if (getBooleanParam("testConnection")) {
            log.debug("Testing S3 connection");
            if (useChecksumBucketRouting && !doesContainerExist(bucketName)) {
                throw new CloudProviderConnectivityException("Failed to test S3 connection. One or more buckets don't exist.");
            }
            CommonCloudProviderMethods.test(this, bucketName, getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService().getArtifactoryDataDir());
        }
        allowBucketTmpPrefix = !getBooleanParam("disableBucketTempPrefix");
        File binariesDir = getParam("binariesDir") != null ? new File(getParam("binariesDir")) : null;
        tempBinariesDir = resolveTempBinariesFile(binariesDir);

        getCallbackService().registerContextListener(this);

        storageMetricRegistry.registerLabelsToMetric(BinaryStoreMetric.signedUrlRedirect, METRIC_LABEL_S3);
        storageMetricRegistry.registerLabelsToMetric(BinaryStoreMetric.signedUrlRedirect, METRIC_LABEL_CDN);
        storageMetricRegistry.registerLabelsToMetric(BinaryStoreMetric.signedUrlRedirectBytes, METRIC_LABEL_S3);
        storageMetricRegistry.registerLabelsToMetric(BinaryStoreMetric.signedUrlRedirectBytes, METRIC_LABEL_CDN);
    }

    void createBinaryProviderProtector() {
        binaryProviderProtector = new EnterpriseBinaryProviderProtector(
                getClass(),
                getParam("endpoint"),
                getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService()
        );
    }

    public boolean doesContainerExist(String bucketName) {
        return useChecksumBucketRouting ? doBucketsExist() : s3Service.doesBucketExist(bucketName);
    }

    public void createContainer(String bucketName) {
        log.debug("Creating S3 bucket {}", bucketName);
        s3Service.createBucket(bucketName);
    }

    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) {
        return this.exists(request, true);
    }

    @Override
    @NonNull
    public InputStream getStream(BinaryElementRequest request) {
        permittedByLicense();
        log.debug("Downloading item '{}' bucket '{}' from s3", request.getSha1(), bucketName);
        storageMetricRegistry.inc(BinaryStoreMetric.downloadedBinaries);
        try {
            long startMillis = System.currentTimeMillis();
            InputStream inputStream = s3Service.getStream(getRelativePath(request.getSha1()));
            return new MeasuredInputStream(inputStream, startMillis, storageMetricRegistry, BinaryStoreMetric.downloadBinarySpeed, BinaryStoreMetric.downloadedBytes);
        } catch (S3ServiceException se) {
            if (se.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                return next().getStream(request);
            }
            log.error("Failed to download blob  '{}'  from s3", request.getSha1(), se);
            throw new RuntimeException("Failed to get Stream from s3", se);
        }
    }

    @Override
    public BinaryElement addStream(BinaryStream binaryStream) {
        permittedByLicense();
        long contentLength = BinaryServiceUtils.resolveContentLength(binaryStream);
        storageMetricRegistry.inc(BinaryStoreMetric.uploadBinary);
        log.trace("allowBucketTmpPrefix: {},contentLength: {}, multiPartLimit: {}",
                allowBucketTmpPrefix,
                contentLength,
                multiPartLimit);
        long startMillis = System.currentTimeMillis();
        String sha1;
        if (binaryStream instanceof PreProcessChecksumBinaryStream) {
            sha1 = uploadPreProcessChecksumBinary(binaryStream);
        } else if (allowBucketTmpPrefix && (contentLength > 0 && contentLength < multiPartLimit)) {
            log.debug("Uploading to S3 using a stream");
            s3Service.addStream(binaryStream, contentLength);
            sha1 = binaryStream.getSha1();
        } else {
            log.debug("Uploading to S3 by writing to temp file and upload it");
            sha1 = saveToTempFileAndUpload(binaryStream);
        }

        log.debug("Finished to add item '{}' bucket '{}' to s3", sha1, bucketName);
        BinaryElement binaryElement = getCallbackService().createBinaryElement(sha1, binaryStream.getSha2(), binaryStream.getMd5(), binaryStream.getLength(), binaryStream.getHeaders());

        if (getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService()
                .getBoolValue(BinaryStoreConstValues.s3existsCheckAfterAddingStream)) {
            BinaryElementRequest request = new BinaryElementRequestImpl(binaryElement);
            if (!exists(request).exists()) {
                throw new RuntimeException(
                        "An error occurred while uploading stream to bucket. Write operation completed, but couldn't verify binary exist.");
            }
        }
        binaryExistenceCache.put(sha1, true);
        storageMetricRegistry.observeSpeed(BinaryStoreMetric.uploadBinarySpeed, binaryStream.getLength(), startMillis);
        storageMetricRegistry.inc(BinaryStoreMetric.uploadedBytes, binaryElement.getLength());
        return binaryElement;
    }

    private String saveToTempFileAndUpload(BinaryStream binaryStream) {
        File tempFile = null;
        String relativePath = null;
        try {
            tempFile = TmpFileHelper.createTempFile(tempBinariesDir, TmpFileHelper.buildSuffix(getContextTracingId(), binaryStream.getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName())));
            TmpFileHelper.getQuotaTracker().allocate(BinaryStoreTempFolderType.S3, tempFile, binaryStream.getLength());
            long startMillis = System.currentTimeMillis();
            FilePersistenceHelper.saveStreamToTempFile(binaryStream, tempFile, localIntegrityCheckEnabled);
            TmpFileHelper.getQuotaTracker().updateAllocation(tempFile, binaryStream.getLength());
            storageMetricRegistry.observeSpeed(BinaryStoreMetric.internalSaveTempSpeed, binaryStream.getLength(), startMillis);

            try (BinaryStream preProcessStream = new PreProcessChecksumBinaryStream(
                    tempFile,
                    binaryStream.getSha1(),
                    binaryStream.getSha2(),
                    binaryStream.getMd5(),
                    binaryStream.getLength()
            )) {
                preProcessStream.getHeaders().putAll(binaryStream.getHeaders());
                String sha1 = preProcessStream.getSha1();
                relativePath = getRelativePath(sha1);
                s3Service.addFile(preProcessStream, relativePath);
                return sha1;
            }
        } catch (Exception e) {
            String message = relativePath == null
                    ? String.format("Failed while saving temp file %s", tempFile)
                    : String.format("Failed while uploading temp file %s to correct location %s", tempFile, relativePath);
            ExceptionLogUtils.debugOrWarn(log, message, e);
            throw new StorageException("Failure during saveToTempFileAndUpload", e);
        } finally {
            CommonCloudProviderMethods.deleteTempFile(tempFile);
            TmpFileHelper.getQuotaTracker().release(tempFile);
        }
    }

    private String uploadPreProcessChecksumBinary(BinaryStream binaryStream) {
        log.debug("Uploading to S3 using a file");
        String sha1 = binaryStream.getSha1();
        try {
            s3Service.addFile(binaryStream, getRelativePath(sha1));
            return sha1;
        } catch (S3ServiceException e) {
            String message = String.format("Unable to upload binary to %s", getRelativePath(sha1));
            ExceptionLogUtils.debugOrWarn(log, message, e);
            throw new BinaryStorageException(message, e);
        } catch (RuntimeException e) {
            String message = String.format("Unable to upload binary to %s", getRelativePath(sha1));
            ExceptionLogUtils.debugOrWarn(log, message, e);
            throw e;
        }
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        log.debug("Deleting item '{}' bucket '{}' from s3", request.getSha1(), bucketName);
        try {
            boolean deleted = s3Service.delete(getRelativePath(request.getSha1()));
            if (deleted) {
                binaryExistenceCache.invalidate(request.getSha1());
            }
            return deleted;
        } catch (S3ServiceException | BinaryStorageException e) {
            String msg = "Unable to delete " + request.getSha1();
            ExceptionLogUtils.debugOrError(log, msg, e);
            throw new BinaryStorageException("Failed to delete " + request.getSha1(), e);
        }
    }

    @Override
    @NonNull
    public StorageInfo getStorageInfo() {
        log.debug("Storage info is not supported in S3 binary provider, returning infinite storage info");
        return INFINITE_STORAGE_INFO;
    }

    @Override
    public boolean isAccessible(Map<String, String> headers) {
        return true;
    }

    public void contextCreated() {
        contextReady = true;
    }

    public void contextDestroyed() {
        contextReady = false;
        s3Service.shutDown();
    }

    public boolean allowedRedirection() {
        return allowRedirects;
    }

    protected boolean canGenerateRedirection(BinaryElementRequest binaryElement) {
        boolean isInternalSignedUrlRequest = CommonCloudProviderMethods.isInternalSignedUrlRequest(binaryElement);
        if (shouldBlockRedirection(isInternalSignedUrlRequest, log)) {
            return false;
        }

        String sha1 = binaryElement.getSha1();
        if (binaryExistenceCache.getIfPresent(sha1) != null) {
            log.debug("Artifact with sha1:'{}' present in S3, exists in sha1 cache", sha1);
            return true;
        }
        BinaryProvidersResponseMap responseMap = exists(binaryElement, false);
        if (responseMap.exists()) {
            log.debug("Artifact with sha1:'{}' present in S3, doesn't exist in cache. Adding it to sha1 cache.", sha1);
            binaryExistenceCache.put(sha1, true);
            return true;
        }
        log.debug("Artifact with sha1:'{}' is not present in S3", sha1);
        return false;
    }

    public boolean supportsRedirection() {
        return true;
    }

    @Override
    @Nullable
    public SignedUrl getSignedUrl(@NonNull BinaryElement request) {
        if (!canGenerateRedirection(new BinaryElementRequestImpl(request))) {
            return null;
        }
        try {
            SignedUrl signedUrl;
            if (CommonCloudProviderMethods.isInternalSignedUrlRequest(request)) {
                Map<String, String> internalSignedUrlHeaders = CommonCloudProviderMethods.getInternalSignedUrlHeadersStream(request.getHeaders())
                        .collect(Collectors.toMap(Map.Entry::getKey,
                                Map.Entry::getValue));
                signedUrl = signedUrlRedirectService.getInternalSignedUrl(getRelativePath(request.getSha1()), internalSignedUrlHeaders);
            } else {
                SignedUrlParameters parameters = S3SignedUrlParametersUtils.generateSignedUrlParameters(request, getRelativePath(request.getSha1()), getContextTracingId());
                signedUrl = signedUrlRedirectService.getSignedUrl(parameters);
                if (signedUrl != null) {
                    updateRedirectCountMetric(signedUrl.redirectType(), request.getLength());
                }
            }
            return signedUrl;
        } catch (Exception e) {
            ExceptionLogUtils.debugOrWarn(log, "Failed to generate signed url", e);
            return null;
        }
    }

    private void updateRedirectCountMetric(RedirectType redirectType, long length) {
        switch (redirectType) {
            case S3: {
                handleSignedUrlMetrics(METRIC_LABEL_S3, length);
                break;
            }
            case CLOUD_FRONT:
                handleSignedUrlMetrics(METRIC_LABEL_CDN, length);
                break;
            default:
                throw new IllegalArgumentException("Unexpected redirect type " + redirectType.name());
        }
    }

    private BinaryProvidersResponseMap exists(BinaryElementRequest request, boolean checkNextProviders) {
        log.debug("Starting to Check if the item '{}' bucket '{}' exists in s3", request.getSha1(), bucketName);
        boolean exist = s3Service.exists(getRelativePath(request.getSha1()));
        addResponse(exist ? BinaryElementState.PRESENT : BinaryElementState.NOT_PRESENT, request);
        if (!exist) {
            if (checkNextProviders) {
                next().exists(request);
            }
        } else {
            binaryExistenceCache.put(request.getSha1(), true);
        }
        log.debug("Finished to check if the item '{}' bucket '{}' exists in s3", request.getSha1(), bucketName);
        return request.response();
    }

    private void permittedByLicense() {
        if (!contextReady) {
            return;
        }

        String errorMessage = "S3 binary provider is supported only with HA license";
        binaryProviderProtector.assertPermitted(errorMessage);
    }

    private boolean shouldCreateBucket() {
        if (getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService().getBoolValue(BinaryStoreConstValues.skipAutoBucketCreation)
                || getBooleanParam("skipBucketCreation")) {
            return false;
        }

        return !doesContainerExist(bucketName);
    }

    public String getRelativePath(String sha1) {
        if (folderPrefixLength == 0) {
            return String.join("/", s3Path, sha1);
        }
        return String.join("/", s3Path, sha1.substring(0, folderPrefixLength), sha1);
    }

    protected String getBucketName() {
        return bucketName;
    }

    protected S3StorageService getS3Service() {
        return s3Service;
    }

    /**
     * @param requestHeaders If requestHeaders contains BinaryElementHeaders.LOCAL_ONLY header this collection request should be ignored
     */
    public void collectFiles(@Nullable String subDir, @Nullable Map<String, String> requestHeaders, ObjectOutputStream out) {
        if (requestHeaders != null && requestHeaders.containsKey(BinaryElementHeaders.LOCAL_ONLY.getHeaderName())) {
            // Local-only requests skip the S3 walk
            log.debug("Received file path collection request with {} header, aborting.", BinaryElementHeaders.LOCAL_ONLY.getHeaderName());
            return;
        }
        int skipBlobs = getSkipBlobsCount(requestHeaders);
        int binaryOlderThanDaysConf = getSkipBlobsNewerThan(requestHeaders);

        Predicate<S3ObjectRecord> filterFunction = buildFilterFunction(binaryOlderThanDaysConf);
        s3Service.listObjects(
                getDirectoryRelativePath(subDir), skipBlobs, filterFunction, buildS3ObjectRecordConsumer(out)
        );
    }

    public Optional<Integer> getFolderValidationPrefixLength() {
        return Optional.of(folderPrefixLength);
    }

    private String getDirectoryRelativePath(@Nullable String subDir) {
        return subDir == null ? s3Path : String.join("/", s3Path, subDir);
    }

    public List<Metric> collectMetrics() {
        List<Metric> metrics = storageMetricRegistry.collectAndMap(
                List.of(BinaryStoreMetric.downloadedBinaries, BinaryStoreMetric.uploadBinary,
                        BinaryStoreMetric.signedUrlRedirect, BinaryStoreMetric.signedUrlRedirectBytes,
                        BinaryStoreMetric.internalCopyDuration, BinaryStoreMetric.internalSmallUploadSpeed,
                        BinaryStoreMetric.internalUploadSpeed, BinaryStoreMetric.internalSaveTempSpeed,
                        BinaryStoreMetric.downloadBinarySpeed, BinaryStoreMetric.downloadedBytes,
                        BinaryStoreMetric.uploadBinarySpeed, BinaryStoreMetric.uploadedBytes
                )
        );
        metrics.addAll(metricPublisher.getMetrics(getId()));
        return metrics;
    }

    private boolean doBucketsExist() {
        List<String> bucketNames = S3ProviderConfigUtils.getBucketNames(bucketName, folderPrefixLength);
        return bucketNames.parallelStream().allMatch(bucket -> {
            boolean exists = s3Service.doesBucketExist(bucket);
            if (exists) {
                log.debug("Bucket '{}' exists.", bucket);
            } else {
                log.error("Bucket '{}' does not exist.", bucket);
            }
            return exists;
        });
    }

    private static Consumer<S3ObjectRecord> buildS3ObjectRecordConsumer(ObjectOutputStream out) {
        return objectRecord -> {
            boolean streamed = streamCloudObjectDataToBinaryElement(objectRecord.key(), objectRecord.size(), out, log);
            if (!streamed) {
                throw new RuntimeException("Error while streaming to ObjectOutputStream");
            }
        };
    }

    @NonNull
    @VisibleForTesting
    static Predicate<S3ObjectRecord> buildFilterFunction(int binaryOlderThanDaysConf) {
        Date cutoffDate;
        if (binaryOlderThanDaysConf > 0) {
            LocalDateTime cutoffDateTime = LocalDateTime.now().minusDays(binaryOlderThanDaysConf);
            cutoffDate = Date.from(cutoffDateTime.atZone(ZoneId.systemDefault()).toInstant());
        } else {
            cutoffDate = null;
        }

        return objectRecord -> {
            if (objectRecord.size() == 0) {
                // Skip folders
                return false;
            }
            if (cutoffDate != null && objectRecord.lastModified().after(cutoffDate)) {
                // Skip objects newer than the cutoff
                return false;
            }
            return true;
        };
    }

    //////// Delegates to the multipart upload service - Start
    @Override
    @Generated
    public MultipartUploadData downloadBinaryAfterMultipartUpload(
            final String uploadId, final String tempPath, final OutputStreamListener listener) throws MultipartUploadException {
        return getMultipartUploadService().downloadBinaryAfterMultipartUpload(uploadId, tempPath, listener);
    }

    @Override
    @Generated
    public void moveObject(
            final String path, final String sha1, final String originalUploadId, final OutputStreamListener listener)
            throws MultipartUploadException {
        getMultipartUploadService().moveObject(path, sha1, originalUploadId, listener);
    }

    @Override
    @Generated
    public void cleanupTempPath(final String tempPath) {
        getMultipartUploadService().cleanupTempPath(tempPath);
    }

    @Override
    @Generated
    public void cleanupFinalPath(final String sha1) {
        getMultipartUploadService().cleanupFinalPath(sha1);
    }

    @Override
    @Generated
    public boolean isMultipartUploadSupported() {
        return getMultipartUploadService().isMultipartUploadSupported();
    }

    @Override
    @Generated
    public MultipartUploadInitiateResponse initiateMultipartUpload(
            final String repoKey, final int partSizeMB) throws MultipartUploadException {
        return getMultipartUploadService().initiateMultipartUpload(repoKey, partSizeMB);
    }

    @Override
    @Generated
    public String generateUploadUrl(final String path, final MultipartUploadParameters parameters) throws MultipartUploadException {
        return getMultipartUploadService().generateUploadUrl(path, parameters);
    }

    @Override
    @Generated
    public Map<Integer, String> generateUploadUrls(final int fromPartNumber, final int toPartNumber, final String path, final MultipartUploadParameters uploadParameters)
            throws MultipartUploadException {
        return getMultipartUploadService().generateUploadUrls(fromPartNumber, toPartNumber, path, uploadParameters);
    }

    @Override
    @Generated
    public void completeMultipartUpload(final String uploadId, final String path, final String sha1) throws MultipartUploadException {
        getMultipartUploadService().completeMultipartUpload(uploadId, path, sha1);
    }

    @Override
    @Generated
    public void abortMultipartUpload(final String uploadId, final String path) throws MultipartUploadException {
        getMultipartUploadService().abortMultipartUpload(uploadId, path);
    }

    @Override
    @Generated
    public Pair<MultipartUploadTask, String> getMultipartUploadStatus(final String uploadId) throws MultipartUploadException {
        return getMultipartUploadService().getMultipartUploadStatus(uploadId);
    }

    @Generated
    @Override
    public void cleanupMultipartUploads() throws MultipartUploadException {
        getMultipartUploadService().cleanupMultipartUploads();
    }

    @Generated
    @Override
    public void onContextDestroyed() {
        getMultipartUploadService().onContextDestroyed();
    }
    //////// Delegates to the multipart upload service - End
}
