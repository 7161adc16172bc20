/*
 * Stores and serves content-addressed binaries as block blobs in one Azure Blob Storage container,
 * each named by its sha1 under a configured path, as one link in a chain of binary providers.
 * initialize must run first: it reads the configuration, builds the service and container clients,
 * creates the container when allowed, and sets the size limits that every later upload and copy
 * decision reads. A read or existence check that misses here is handed to the next provider.
 * Uploads take one of three routes, chosen by stream type and length: straight to the final blob,
 * through a uniquely named temporary blob followed by a server-side copy, or through a local
 * temporary file followed by a single or block-by-block upload. A sha1 existence cache, shared by
 * existence checks and signed URL generation, saves repeated lookups. Archive-tier requests,
 * signed URLs and listing blobs for file collection build on the same container client.
 */
package org.jalrenor.type.azureblobstorage.v2;

import com.amazonaws.util.StringUtils;
import com.azure.core.http.HttpHeader;
import com.azure.core.http.HttpHeaderName;
import com.azure.core.http.rest.Response;
import com.azure.core.util.polling.LongRunningOperationStatus;
import com.azure.core.util.polling.PollResponse;
import com.azure.core.util.polling.SyncPoller;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.AccessTier;
import com.azure.storage.blob.models.ArchiveStatus;
import com.azure.storage.blob.models.BlobCopyInfo;
import com.azure.storage.blob.models.BlobErrorCode;
import com.azure.storage.blob.models.BlobProperties;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.models.BlockBlobItem;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.azure.storage.blob.models.ParallelTransferOptions;
import com.azure.storage.blob.options.BlobParallelUploadOptions;
import com.azure.storage.blob.specialized.BlobClientBase;
import com.azure.storage.blob.specialized.BlockBlobClient;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.binstore.BinaryServiceUtils;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.MeasuredInputStream;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.ContextListener;
import org.jalrenor.storage.binstore.ifc.SignedUrl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderFileCollectionSupport;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderProtector;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;
import org.jalrenor.storage.binstore.quota.BinaryStoreTempFolderType;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.jalrenor.storage.binstore.validators.EnterpriseBinaryProviderProtector;
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.jalrenor.storage.config.BinaryStoreConstValues;
import org.jalrenor.type.CommonCloudProviderMethods;
import org.jalrenor.type.azureblobstorage.AzureBlobStorageBinaryProviderUtils;

import static com.azure.core.http.HttpHeaderName.CONTENT_MD5;
import static org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders.LOCAL_ONLY;
import static org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders.REPOSITORY_KEY;
import static org.jalrenor.storage.binstore.metrics.BinaryStoreMetric.downloadBinarySpeed;
import static org.jalrenor.storage.binstore.metrics.BinaryStoreMetric.downloadedBinaries;
import static org.jalrenor.storage.binstore.metrics.BinaryStoreMetric.downloadedBytes;
import static org.jalrenor.storage.binstore.metrics.BinaryStoreMetric.internalAsyncCopyDuration;
import static org.jalrenor.storage.binstore.metrics.BinaryStoreMetric.internalCopyDuration;
import static org.jalrenor.storage.binstore.metrics.BinaryStoreMetric.internalSaveTempSpeed;
import static org.jalrenor.storage.binstore.metrics.BinaryStoreMetric.internalSmallUploadSpeed;
import static org.jalrenor.storage.binstore.metrics.BinaryStoreMetric.internalUploadSpeed;
import static org.jalrenor.storage.binstore.metrics.BinaryStoreMetric.signedUrlRedirect;
import static org.jalrenor.storage.binstore.metrics.BinaryStoreMetric.signedUrlRedirectBytes;
import static org.jalrenor.storage.binstore.metrics.BinaryStoreMetric.uploadBinary;
import static org.jalrenor.storage.binstore.metrics.BinaryStoreMetric.uploadBinarySpeed;
import static org.jalrenor.storage.binstore.metrics.BinaryStoreMetric.uploadedBytes;
import static org.jalrenor.storage.common.StorageUnit.GB;

/**
 * next(), addResponse, getParam, allowRedirects and storageMetricRegistry are inherited rather
 * than declared here. Being a ContextListener lets the callback service flip contextReady, which
 * decides whether permittedByLicense enforces anything.
 */
@Slf4j
@BinaryProviderClassInfo(nativeName = "azure-blob-storage-v2")
public class AzureBlobStorageV2BinaryProvider extends CloudBinaryProvider implements ContextListener,
        BinaryProviderFileCollectionSupport {

    /**
     * The length of the folder-name prefix used for folder validation.
     */
    private static final int FOLDER_PREFIX_LENGTH = 2;
    /**
     * The single %s is filled with the request's string form whenever the existence probe itself
     * throws.
     */
    private static final String ERR_EXISTS = "Failed to check if blob '%s' exist in azure blob storage";
    /**
     * The cap is 268435456 bytes, which is 256 MiB. copyBlob uses a synchronous copyFromUrl only
     * for content strictly below this size. At or above it, copyBlob falls back to the polled
     * asynchronous copy.
     */
    public static final int MAX_COPY_FROM_URL_BYTES = 268435456;
    /**
     * serviceClient and containerClient are built once in initialize, and every blob operation
     * below goes through containerClient.
     */
    private BlobServiceClient serviceClient;
    private BlobContainerClient containerClient;
    /**
     * container is the configured container name, and path is the prefix that every sha1 blob path
     * and temporary blob path is placed under.
     */
    private String container;
    private String path;

    /**
     * authMethod decides the copy method, whether the container may be checked or created, and
     * whether signed URLs can be issued. The shown code assigns it only through setAuthMethod.
     */
    private AuthMethod authMethod;
    /**
     * multipartElementSize is the size of each staged block, and also the single-request threshold
     * for parallel uploads. initialize clamps it to the SDK's maximum stage-block size.
     */
    private long multipartElementSize;
    /**
     * multiPartLimit separates small from large content. Below it, an upload is a single request.
     * From it upwards, the upload is staged in blocks or handled by the copy path. initialize
     * clamps it to the SDK's maximum single-upload size.
     */
    private long multiPartLimit;
    /**
     * asyncCopyThreshold sets the content length from which copyBlob stops using copyFromUrl and
     * always uses the polled copy.
     */
    private long asyncCopyThreshold;
    private int asyncCopyPollingMillis;

    /**
     * asyncCopyPollingLargeMillis is the poll interval used instead of asyncCopyPollingMillis once
     * the content exceeds 1 GB.
     */
    private int asyncCopyPollingLargeMillis;

    /**
     * contextReady is false until contextCreated is called. While it is false, permittedByLicense
     * returns without checking the license.
     */
    private boolean contextReady = false;
    private BinaryProviderProtector binaryProviderProtector;
    private AzureBlobStorageV2BinaryProviderSignedUrlProvider signedUrlProvider;
    private File tempBinariesDir;
    /**
     * When ignoreUploadLength is true, a stream whose length is unknown or at least multiPartLimit
     * goes through a temporary blob using a parallel upload, instead of through a local temporary
     * file.
     */
    private boolean ignoreUploadLength;
    private int maxConcurrency;
    private boolean validateMd5;

    /**
     * The cache maps a sha1 to true once the blob has been seen present. Entries are bounded in
     * count and expire after a configured number of seconds, so a deleted blob can still be
     * reported present until its entry expires.
     */
    private Cache<String, Boolean> binaryExistenceCache;

    /**
     * The order of steps matters. The container name is validated before the clients are built,
     * and the clients must exist before the container check and the connection test. The SAS check
     * reads authMethod, which must already be set by the time createServiceClient returns.
     */
    @Override
    public void initialize() {
        super.initialize();

        BinaryStoreConfigService binaryStoreConfigService = getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService();
        binaryProviderProtector = new EnterpriseBinaryProviderProtector(getClass(), getParam("endpoint"),
                getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService());
        // Both the maximum entry count and the expiry come from the binary store configuration
        // rather than from provider params.
        binaryExistenceCache = CacheBuilder.newBuilder()
                .maximumSize(binaryStoreConfigService.getLongValue(BinaryStoreConstValues.binaryProviderArtifactsExistenceCacheSize))
                .expireAfterWrite(binaryStoreConfigService.getLongValue(BinaryStoreConstValues.binaryProviderArtifactsExistenceCacheExpirySeconds), TimeUnit.SECONDS).build();

        container = getParam("container");
        validateContainer(this.container);

        // Both limits are clamped to SDK maximums here, so every later size comparison works with
        // values the SDK accepts.
        multiPartLimit = getMultiPartLimit(getLongParam("multiPartLimit"));
        multipartElementSize = getMultipartElementSize(getLongParam("multipartElementSize"));

        asyncCopyThreshold = getLongParam("asyncCopyThreshold");
        asyncCopyPollingMillis = getIntParam("asyncCopyPollingMillis");
        asyncCopyPollingLargeMillis = getIntParam("asyncCopyPollingLargeMillis");

        path = getParam("path");

        serviceClient = createServiceClient();
        containerClient = serviceClient.getBlobContainerClient(container);

        // With a SAS token the container is neither checked nor created, and it is assumed to
        // exist. Any other auth method creates the container when it is missing.
        if (AuthMethod.SAS_TOKEN != authMethod && !containerClient.exists()) {
            containerClient = serviceClient.createBlobContainer(container);
        }

        if (getBooleanParam("testConnection")) {
            testAzureBlobStorageConnection();
        }

        // The signed URL provider is built only when either kind of redirect is allowed.
        // getSignedUrl reaches it only after canGenerateRedirection passes.
        if (allowRedirects || remoteMemberRedirectAllowed) {
            signedUrlProvider = new AzureBlobStorageV2BinaryProviderSignedUrlProvider(this);
        }

        // A missing binariesDir param is passed on as null and left to resolveTempBinariesFile.
        // The result is where saveToTempFileAndUpload writes its local temporary files.
        File binariesDir = getParam("binariesDir") != null ? new File(getParam("binariesDir")) : null;
        tempBinariesDir = resolveTempBinariesFile(binariesDir);
        ignoreUploadLength = getBooleanParam("ignoreUploadLength");
        maxConcurrency = getIntParam("maxConcurrency");
        validateMd5 = getBooleanParam("validateMd5");
        int maxConnections = getIntParam("maxConnections");
        int keepAliveDuration = getIntParam("keepAliveDurationMinutes");
        // maxConnections and keepAliveDuration are only read here for the log line below. The
        // listener registration makes contextCreated and contextDestroyed reach this instance.
        getCallbackService().registerContextListener(this);

        log.info("Initialized Azure upload parameters: ignoreUploadLength = {}, multipartElementSize = {}, " +
                        "multiPartLimit = {}, validateMd5 = {}, maxConcurrency = {} maxConnections = {} keepAliveDurationMinutes={}",
                ignoreUploadLength, multipartElementSize, multiPartLimit, validateMd5, maxConcurrency, maxConnections, keepAliveDuration);
    }

    @VisibleForTesting
    BlobServiceClient createServiceClient() {
        return AzureBlobStorageV2BinaryProviderConfig.initServiceClient(this);
    }

    private void validateContainer(String container) {
        if (StringUtils.isNullOrEmpty(container)) {
            throw new IllegalArgumentException("Blob Container name not specified, must be configured in binarystore.xml");
        }
    }

    /**
     * getMultiPartLimit returns the configured value unless it exceeds
     * BlockBlobClient.MAX_UPLOAD_BLOB_BYTES_LONG, in which case it logs and returns that maximum
     * instead. A value equal to the maximum passes through unchanged.
     */
    private long getMultiPartLimit(long multiPartLimit) {
        if (BlockBlobClient.MAX_UPLOAD_BLOB_BYTES_LONG < multiPartLimit) {
            log.warn("Configured 'multiPartLimit' exceeds the maximum bytes allowed: {}, using default maximum bytes instead", BlockBlobClient.MAX_UPLOAD_BLOB_BYTES_LONG);
            return BlockBlobClient.MAX_UPLOAD_BLOB_BYTES_LONG;
        }
        return multiPartLimit;
    }

    /**
     * getMultipartElementSize applies the same clamp as getMultiPartLimit, but against the SDK's
     * maximum stage-block size, and the result becomes the block size in uploadBlobBlocks and
     * createOptions.
     */
    private long getMultipartElementSize(long multipartElementSize) {
        if (BlockBlobClient.MAX_STAGE_BLOCK_BYTES_LONG < multipartElementSize) {
            log.warn("Configured 'multipartElementSize' exceeds the maximum bytes allowed: {}, using default maximum bytes instead", BlockBlobClient.MAX_STAGE_BLOCK_BYTES_LONG);
            return BlockBlobClient.MAX_STAGE_BLOCK_BYTES_LONG;
        }
        return multipartElementSize;
    }

    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest binaryElement) {
        return checkIfExist(binaryElement, true);
    }

    /**
     * checkIfExist records PRESENT or NOT_PRESENT for this provider on the request and returns the
     * request's accumulated response map. When checkNextProviders is true, a miss also asks the
     * next provider, whose answer lands in the same map.
     */
    private BinaryProvidersResponseMap checkIfExist(BinaryElementRequest binaryElement, boolean checkNextProviders) {
        String fullPath = getPathInContainer(binaryElement);
        log.debug("Verifying existence of binary '{}' in blob container '{}' under path '{}'", binaryElement, container, fullPath);
        boolean isBlobExist;
        try {
            // Any failure of the existence call, including network errors, becomes a
            // BinaryStorageException with status 500 instead of being reported as absent.
            isBlobExist = containerClient.getBlobClient(fullPath).exists();
        } catch (Exception e) {
            String message = String.format(ERR_EXISTS, binaryElement);
            log.error(message);
            throw new BinaryStorageException(message, e, 500);
        }
        addResponse(isBlobExist ? BinaryElementState.PRESENT : BinaryElementState.NOT_PRESENT, binaryElement);
        if (!isBlobExist) {
            if (checkNextProviders) {
                next().exists(binaryElement);
            }
        } else {
            // Only hits are cached. A miss is always checked against storage again on the next
            // call.
            binaryExistenceCache.put(binaryElement.getSha1(), true);
        }
        log.debug("Finished verifying if binary '{}' in blob container '{}' exists under path '{}'", binaryElement, container, fullPath);
        return binaryElement.response();
    }

    /**
     * allowedRedirection differs from supportsRedirection in also requiring redirects to be
     * enabled and an auth method to be set. A null authMethod means anonymous access, which cannot
     * sign URLs.
     */
    public boolean allowedRedirection() {
        return allowRedirects && getAuthMethod() != AuthMethod.SAS_TOKEN && getAuthMethod() != null;
    }

    public Optional<Integer> getFolderValidationPrefixLength() {
        return Optional.of(FOLDER_PREFIX_LENGTH);
    }

    /**
     * The checks run from cheapest to most expensive: auth method first, then the shared
     * redirection policy, then the sha1 cache, and only then a storage call. That storage call
     * uses checkNextProviders false, so it never queries other providers.
     */
    protected boolean canGenerateRedirection(BinaryElementRequest binaryElement) {
        if (getAuthMethod() == AuthMethod.SAS_TOKEN) {
            log.debug("Signed url cannot be used with SAS token authentication");
            return false;
        }
        if (getAuthMethod() == null) {
            log.debug("Can't generate signed urls with provider {} when using anonymous auth", getType());
            return false;
        }

        boolean isInternalSignedUrlRequest = CommonCloudProviderMethods.isInternalSignedUrlRequest(binaryElement);
        if (shouldBlockRedirection(isInternalSignedUrlRequest, log)) {
            return false;
        }

        String sha1 = binaryElement.getSha1();
        // A cached hit skips the storage round trip. This is the common path for repeated
        // downloads of the same sha1 within the cache expiry.
        if (getBinaryExistenceCache().getIfPresent(sha1) != null) {
            log.debug("Artifact with sha1:'{}' present in {}, exists in sha1 cache", sha1, getType());
            return true;
        }

        // A cache miss here only probes this container. checkIfExist itself also caches a hit, so
        // the put below repeats that entry.
        BinaryProvidersResponseMap binaryProvidersResponseMap = checkIfExist(binaryElement, false);
        if (binaryProvidersResponseMap.exists()) {
            log.debug("Artifact with sha1:'{}' present in {}, doesn't exist in cache. Adding it to sha1 cache.", sha1, getType());
            getBinaryExistenceCache().put(sha1, true);
            return true;
        }

        log.debug("Artifact with sha1:'{}' is not present in {}", sha1, getType());
        return false;
    }

    @Override
    public SignedUrl getSignedUrl(BinaryElement binaryElement) {
        // getSignedUrl returns null when redirection is not possible, which lets the caller serve
        // the binary another way.
        if (canGenerateRedirection(new BinaryElementRequestImpl(binaryElement))) {
            SignedUrl signedUrl = signedUrlProvider.getSignedUrl(binaryElement);
            // Internal signed-URL requests are served but are not counted in the redirect metrics.
            if (signedUrl != null && !CommonCloudProviderMethods.isInternalSignedUrlRequest(binaryElement)) {
                handleSignedUrlMetrics(binaryElement.getLength());
            }
            return signedUrl;
        }
        return null;
    }

    @NonNull
    @Override
    public InputStream getStream(BinaryElementRequest request) {
        permittedByLicense();
        String sha1 = request.getSha1();
        String fullPath = getPathInContainer(request);
        log.debug("Downloading blob '{}' from container '{}' under path '{}'", sha1, container, fullPath);
        // The download counter is incremented before the attempt, so downloads that fail or fall
        // through to the next provider are counted too.
        storageMetricRegistry.inc(downloadedBinaries);

        try {
            BlobClient blobClient = this.containerClient.getBlobClient(fullPath);
            InputStream inputStream = blobClient.openInputStream();
            return new MeasuredInputStream(inputStream, storageMetricRegistry,
                    downloadBinarySpeed, downloadedBytes);

        } catch (BlobStorageException bse) {
            // The 409 case is treated as an archived blob only if a second properties call
            // confirms the ARCHIVE tier. That call can itself throw a BinaryStorageException.
            if (bse.getResponse() != null && bse.getResponse().getStatusCode() == 409 && getBlobProperties(request).getAccessTier() == AccessTier.ARCHIVE) {
                throw new BinaryStorageException(MessageFormat.format("Archived blob {0} cannot be streamed. Rehydrate it first", sha1), bse);
            }
            // Any other storage error hands the request to the next provider in the chain, rather
            // than failing.
            return next().getStream(request);
        } catch (Exception e) {
            log.error("Failed to download blob '{}' from container '{}' under path '{}'", sha1, container, fullPath);
            throw new BinaryStorageException("Failed to get stream for blob " + sha1, e);
        }
    }

    @Override
    public BinaryElement addStream(BinaryStream binaryStream) throws IOException {
        permittedByLicense();
        long contentLength = BinaryServiceUtils.resolveContentLength(binaryStream);

        storageMetricRegistry.inc(uploadBinary);
        long startMillis = System.currentTimeMillis();

        String sha1;
        // A PreProcessChecksumBinaryStream already carries its sha1, so the final path is known up
        // front and the content is uploaded there directly.
        if (binaryStream instanceof PreProcessChecksumBinaryStream) {
            sha1 = binaryStream.getSha1();
            String fullPath = AzureBlobStorageBinaryProviderUtils.getPathInContainer(sha1, path);
            uploadStream(binaryStream.getStream(), binaryStream, fullPath);
        } else {
            // addStream chooses the route from the stream's length. For example, with
            // multiPartLimit at 100 MB, a 40 MB stream goes through a temporary blob with a single
            // upload. A stream of length 0 or 150 MB goes through a temporary blob with a parallel
            // upload when ignoreUploadLength is set, and through a local temporary file otherwise.
            if (contentLength > 0 && contentLength < multiPartLimit) {
                log.debug("Uploading blob using a stream");
                sha1 = uploadAsTempFileAndMove(binaryStream, contentLength);
            } else if (ignoreUploadLength) {
                log.debug("Uploading blob using a universal stream request");
                sha1 = uploadAsTempFileAndMoveUniversal(binaryStream);
            } else {
                log.debug("Uploading to Azure by writing to temp file and upload it");
                sha1 = saveToTempFileAndUpload(binaryStream);
            }
        }
        // Speed and byte metrics use binaryStream.getLength() after the upload, not the
        // contentLength resolved before it.
        storageMetricRegistry.observeSpeed(uploadBinarySpeed, binaryStream.getLength(), startMillis);
        storageMetricRegistry.inc(uploadedBytes, binaryStream.getLength());
        return getCallbackService().createBinaryElement(sha1, binaryStream.getSha2(),
                binaryStream.getMd5(), binaryStream.getLength(), binaryStream.getHeaders());
    }

    @NonNull
    private String uploadAsTempFileAndMove(BinaryStream binaryStream, long contentLength) {
        String sha1 = null;
        BlobClient tempBlobClient = getTempBlobClient(binaryStream);
        String blobName = tempBlobClient.getBlobName();
        BlockBlobClient tempBlockBlobClient = tempBlobClient.getBlockBlobClient();
        try {
            BlockBlobItem upload;
            try (InputStream inputStream = binaryStream.getStream()) {
                long startMillis = System.currentTimeMillis();
                // The upload is a single request with the known length. Azure computes Content-MD5
                // for such uploads, which verifyUploadIntegrity then compares.
                upload = tempBlockBlobClient.upload(new BufferedInputStream(inputStream), contentLength);
                storageMetricRegistry.observeSpeed(internalSmallUploadSpeed, contentLength, startMillis);
            }

            sha1 = binaryStream.getSha1();
            verifyUploadIntegrity(sha1, binaryStream.getMd5(), upload, true);

            String fullPath = AzureBlobStorageBinaryProviderUtils.getPathInContainer(sha1, path);
            // The headers passed to copyBlob come from the binary element, and they decide whether
            // the copied blob is moved to the archive tier.
            copyBlob(fullPath, tempBlobClient, binaryStream.getBinaryElement().getHeaders(), contentLength);

            return sha1;
        } catch (Exception e) {
            AzureBlobStorageBinaryProviderUtils.handleExceptionDuringUpload(sha1, blobName, e, log);
            return sha1;
        } finally {
            // The temporary blob is deleted whether the copy succeeded or failed. A failed delete
            // is only logged.
            deleteTempBlob(tempBlockBlobClient);
        }
    }

    @NonNull
    private String uploadAsTempFileAndMoveUniversal(BinaryStream binaryStream) {
        String sha1 = null;
        BlobClient tempBlobClient = getTempBlobClient(binaryStream);
        String blobName = tempBlobClient.getBlobName();

        try {
            // The MD5 returned by a parallel upload may be missing. In that case
            // uploadedContentEquals treats the check as passed.
            BlockBlobItem upload = uploadTempFile(binaryStream, tempBlobClient);

            sha1 = binaryStream.getSha1();
            verifyUploadIntegrity(sha1, binaryStream.getMd5(), upload, true);

            String fullPath = AzureBlobStorageBinaryProviderUtils.getPathInContainer(sha1, path);
            copyBlob(fullPath, tempBlobClient, binaryStream.getBinaryElement().getHeaders(), binaryStream.getLength());

            return sha1;
        } catch (Exception e) {
            AzureBlobStorageBinaryProviderUtils.handleExceptionDuringUpload(sha1, blobName, e, log);
            return sha1;
        } finally {
            deleteTempBlob(tempBlobClient);
        }
    }

    /**
     * deleteTempBlob logs failures, at debug or warn level, instead of throwing them, so a cleanup
     * problem never replaces the result or the exception of the upload.
     */
    private void deleteTempBlob(BlobClientBase blob) {
        log.debug("Deleting temporary blob at {}", blob.getBlobName());
        try {
            blob.delete();
        } catch (Exception e) {
            ExceptionLogUtils.debugOrWarn(log, "Failed to delete temp blob %s".formatted(blob.getBlobName()), e);
        }
    }

    /**
     * A random UUID after the "_pre_" marker keeps concurrent temporary uploads of the same
     * content from colliding. The tracing id and repository key are appended as a suffix, and the
     * whole name is length-limited before being placed under path.
     */
    private BlobClient getTempBlobClient(BinaryStream binaryStream) {
        String tempPath = AzureBlobStorageBinaryProviderUtils.getPathInContainer(
                TmpFileHelper.limitFileNameFullLength(
                        "_pre_" + UUID.randomUUID() + TmpFileHelper.buildSuffix(getContextTracingId(),
                                binaryStream.getHeaders().get(REPOSITORY_KEY.getHeaderName()))),
                path
        );
        log.debug("Temp blob path: {}", tempPath);
        return containerClient.getBlobClient(tempPath);
    }

    /**
     * uploadTempFile closes the source stream when the upload returns or throws. The upload speed
     * is measured with the stream's reported length.
     */
    private BlockBlobItem uploadTempFile(BinaryStream binaryStream, BlobClient tempBlobClient) throws IOException {
        try (InputStream inputStream = binaryStream.getStream()) {
            long startMillis = System.currentTimeMillis();
            BlobParallelUploadOptions bpuOptions = createOptions(inputStream);
            Response<BlockBlobItem> uploadResponse = tempBlobClient.uploadWithResponse(bpuOptions, null, null);
            storageMetricRegistry.observeSpeed(internalUploadSpeed, binaryStream.getLength(), startMillis);
            return uploadResponse.getValue();
        }
    }

    @VisibleForTesting
    void copyBlob(String fullPath, BlobClient tempBlobClient, Map<String, String> headers, long contentLength) {
        log.debug("Start copy to {}", fullPath);
        BlockBlobClient targetBlob = containerClient.getBlobClient(fullPath).getBlockBlobClient();
        if (targetBlob.exists()) {
            log.debug("Blob {} already exists, not copying it from temporary file", fullPath);
        } else {
            try {
                // When using SAS, we must pass its token to the copyFromUrl
                String blobUrl = authMethod == AuthMethod.SAS_TOKEN ? tempBlobClient.getBlobUrl() + "?" + getParam("sasToken") : tempBlobClient.getBlobUrl();
                // Do not use copyFromUrl for large blobs. Use PollableCopy instead.
                long startMillis = System.currentTimeMillis();
                String methodName;
                // copyFromUrl is used only with SAS or instance credentials and for lengths that
                // are positive and below all three limits. For example, with SAS, multiPartLimit
                // 200 MB and asyncCopyThreshold 150 MB, a 100 MB blob uses copyFromUrl. A 160 MB
                // blob, a blob of unknown length (0), or any blob under client-secret auth uses
                // copyPoll.
                if ((authMethod == AuthMethod.SAS_TOKEN || authMethod == AuthMethod.INSTANCE_CREDENTIALS) &&
                        contentLength > 0 && contentLength < multiPartLimit &&
                        contentLength < MAX_COPY_FROM_URL_BYTES && contentLength < asyncCopyThreshold) {
                    methodName = "copyFromUrl";
                    storageMetricRegistry.time(internalCopyDuration, () -> targetBlob.copyFromUrl(blobUrl));
                } else {
                    methodName = "copyPoll";
                    storageMetricRegistry.time(internalAsyncCopyDuration, () -> copyPoll(blobUrl, targetBlob, contentLength));
                }
                if (log.isTraceEnabled()) {
                    long duration = System.currentTimeMillis() - startMillis;
                    log.trace("Copy method '{}' took {} ms for content length {}. " +
                                    "authMethod: {}, multiPartLimit: {}, asyncCopyThreshold: {}, asyncCopyPollingMillis: {}, asyncCopyPollingLargeMillis: {}",
                            methodName, duration, contentLength,
                            authMethod, multiPartLimit, asyncCopyThreshold, asyncCopyPollingMillis, asyncCopyPollingLargeMillis);
                }
                // moveToArchiveTier runs only after the copy has returned, so the tier is applied
                // to the finished target blob.
                moveToArchiveTier(headers, targetBlob);
                log.debug("End copy {}", fullPath);
            } catch (BlobStorageException e) {
                // INVALID_BLOCK_LIST is tolerated when the target blob exists anyway
                if (e.getErrorCode() == BlobErrorCode.INVALID_BLOCK_LIST && Boolean.TRUE.equals(targetBlob.exists())) {
                    log.debug("Error while copy: {}", e.getMessage());
                    log.info("Copy failed, but blob {} already exists", fullPath);
                } else {
                    throw e;
                }
            }
        }
    }

    private void copyPoll(String sourceUrl, BlockBlobClient targetBlob, long contentLength) {
        // Copies larger than 1 GB poll at the slower asyncCopyPollingLargeMillis interval. For
        // example, a 2 GB copy uses the large interval, while a copy of exactly 1 GB uses
        // asyncCopyPollingMillis.
        int pollingInterval = contentLength > GB.toBytes(1) ? asyncCopyPollingLargeMillis : asyncCopyPollingMillis;
        SyncPoller<BlobCopyInfo, Void> copyPoller = targetBlob.beginCopy(sourceUrl, Duration.ofMillis(pollingInterval));
        // waitForCompletion blocks the calling thread until the service reports a terminal state.
        // Any state other than success, such as failed or cancelled, becomes an exception.
        PollResponse<BlobCopyInfo> pollResponse = copyPoller.waitForCompletion();
        if (pollResponse.getStatus() != LongRunningOperationStatus.SUCCESSFULLY_COMPLETED) {
            throw new BinaryStorageException("Temporary file copy finished with status " + pollResponse.getStatus());
        }
    }

    /**
     * createOptions builds the options for the parallel temporary upload. MD5 computation follows
     * the validateMd5 flag, and uploads run with up to maxConcurrency parallel block transfers.
     */
    private BlobParallelUploadOptions createOptions(InputStream inputStream) {
        BlobParallelUploadOptions uploadOptions = new BlobParallelUploadOptions(inputStream);
        uploadOptions.setComputeMd5(validateMd5);
        ParallelTransferOptions transferOptions = new ParallelTransferOptions();
        transferOptions.setMaxConcurrency(this.maxConcurrency);
        // The block size and the single-upload threshold are both set to multipartElementSize. A
        // stream that fits within one element is sent in one request, and anything larger is split
        // into blocks of that size.
        transferOptions.setBlockSizeLong(this.multipartElementSize);
        transferOptions.setMaxSingleUploadSizeLong(this.multipartElementSize);
        uploadOptions.setParallelTransferOptions(transferOptions);
        log.trace(
                "Block size = {}, Multipart limit size = {}, CheckMd5 = {}, Max concurrency = {}",
                transferOptions.getBlockSizeLong(),
                transferOptions.getMaxSingleUploadSizeLong(),
                uploadOptions.isComputeMd5(),
                transferOptions.getMaxConcurrency()
        );
        return uploadOptions;
    }

    private void uploadStream(@NonNull InputStream inputStream, @NonNull BinaryStream binaryStream,
                              @NonNull String fullPath) throws IOException {
        uploadStream(inputStream, binaryStream.getSha1(), binaryStream.getMd5(),
                fullPath, binaryStream.getHeaders(), binaryStream.getLength());
    }

    @VisibleForTesting
    public void uploadStream(InputStream inputStream, String sha1, String md5, String fullPath, Map<String, String> headers, long contentLength)
            throws IOException {
        try {
            BlobClient blobClient = this.containerClient.getBlobClient(fullPath);
            BlockBlobClient blockBlobClient = blobClient.getBlockBlobClient();
            // An existing archived blob cannot simply be overwritten in place, so an archive
            // request for a blob that is already present returns early without touching it.
            if (AzureBlobStorageBinaryProviderUtils.isArchiveRequest(headers) && Boolean.TRUE.equals(blockBlobClient.exists())) {
                log.info("Blob {} already exists in archive, it won't be re-uploaded", fullPath);
                return;
            }

            log.debug("Starting to upload blob '{}' to container '{}' under path '{}'", sha1, container, fullPath);

            if (contentLength < multiPartLimit) {
                addSmallStream(blockBlobClient, new BufferedInputStream(inputStream), contentLength, sha1, md5);
            } else {
                addLargeStream(blockBlobClient, new BufferedInputStream(inputStream), contentLength, sha1);
            }
            moveToArchiveTier(headers, blockBlobClient);
        } catch (Exception e) {
            String message = String.format("Failed to upload blob '%s' to container '%s'", sha1, container);
            log.error(message);
            log.debug("", e);
            throw new IOException(message, e);
        }
    }

    @VisibleForTesting
    public void addSmallStream(BlockBlobClient blob, InputStream in, long fileSize, String sha1, String md5) {
        try {
            log.trace("addSmallStream called for '{}' size '{}'", sha1, fileSize);
            long startMillis = System.currentTimeMillis();
            BlockBlobItem uploadResponse = blob.upload(in, fileSize);
            storageMetricRegistry.observeSpeed(internalSmallUploadSpeed, fileSize, startMillis);
            // Passing false means a mismatch deletes the final blob before throwing, so corrupt
            // content is not left under the sha1 path.
            verifyUploadIntegrity(sha1, md5, uploadResponse, false);
            log.debug("Finished upload of blob '{}' to container '{}'", sha1, container);
        } catch (BlobStorageException bse) {
            // Could be "The blob already exists"
            try {
                if ((bse.getErrorCode() == BlobErrorCode.BLOB_ALREADY_EXISTS || bse.getErrorCode() == BlobErrorCode.BLOB_ARCHIVED)
                        && blobExistsAndCorrect(blob, sha1, md5)) {
                    return;
                }
            } catch (Exception e) {
                log.error("Error while checking if file {} exists in the Azure storage: ", sha1, e);
            }
            // The original storage exception is rethrown even when the follow-up check itself
            // failed. The check's error is only logged.
            throw bse;
        }
    }

    /**
     * blobExistsAndCorrect reads the MD5 from the Content-MD5 header of the exists response, so no
     * separate properties call is needed.
     */
    private boolean blobExistsAndCorrect(BlockBlobClient blob, String sha1, String md5) {
        Response<Boolean> existsResponse = blob.existsWithResponse(null, null);
        if (!Boolean.TRUE.equals(existsResponse.getValue())) {
            log.warn("Upload of {} returned BLOB_ALREADY_EXISTS but blob doesn't actually exist", sha1);
            return false;
        }
        // The header value is Base64 bytes, while the expected md5 is a hex string.
        // uploadedContentEquals converts the hex so that both are compared as raw bytes.
        byte[] actualMd5 = getMd5(existsResponse);
        if (actualMd5 == null) {
            log.warn("Blob {} already exists in container {} but md5 is null", sha1, container);
            return false;
        }
        if (uploadedContentEquals(md5, actualMd5)) {
            log.info("Blob {} already exists in container {}", sha1, container);
            return true;
        } else {
            log.warn("Upload of {} returned BLOB_ALREADY_EXISTS but md5 is different: expected={}, actual={}",
                    sha1, md5, Hex.encodeHex(actualMd5));
            return false;
        }
    }

    @Nullable
    private byte[] getMd5(Response<Boolean> existsResponse) {
        HttpHeader md5Header = existsResponse.getHeaders().get(HttpHeaderName.CONTENT_MD5);
        if (md5Header == null) {
            return null;
        } else {
            return Base64.getDecoder().decode(md5Header.getValue());
        }
    }

    @VisibleForTesting
    public void addLargeStream(BlockBlobClient blob, InputStream in, long fileSize, String sha1) throws IOException {
        try {
            log.trace("addLargeStream called for '{}' size '{}'", sha1, fileSize);
            long startMillis = System.currentTimeMillis();
            List<String> blockList = uploadBlobBlocks(blob, in, fileSize);
            // The committed list must name the blocks in content order. uploadBlobBlocks returns
            // them in the order they were read.
            blob.commitBlockList(blockList);
            storageMetricRegistry.observeSpeed(internalUploadSpeed, fileSize, startMillis);
            log.debug("Finished upload of large blob '{}' to container '{}'", sha1, container);
        } catch (BlobStorageException bse) {
            try {
                // A large upload that reports "already exists" is accepted on existence alone.
                // Unlike the small-upload path, no MD5 is compared here.
                if (bse.getErrorCode() == BlobErrorCode.BLOB_ALREADY_EXISTS) {
                    if (Boolean.TRUE.equals(blob.exists())) {
                        log.info("Large blob {} already exists in container {}", sha1, container);
                        return;
                    }
                    log.warn("Large blob {} upload returned BLOB_ALREADY_EXISTS but blob doesn't actually exist", sha1);
                }
            } catch (Exception e) {
                log.error("Error while checking if file {} exists in the Azure storage: ", sha1, e);
            }
            throw bse;
        }
    }

    /**
     * uploadBlobBlocks reads the stream in chunks of at most multipartElementSize bytes. For
     * example, 25 MB with a 10 MB element gives blocks of 10, 10 and 5 MB, named BlockId0000001 to
     * BlockId0000003. The whole chunk is buffered in memory before it is staged.
     */
    private List<String> uploadBlobBlocks(BlockBlobClient blob, InputStream in, long fileSize) throws IOException {
        List<String> blockList = new ArrayList<>();
        long bytesLeft = fileSize;
        while (bytesLeft > 0) {
            int bytesToRead = getBytesToRead(bytesLeft);
            byte[] buffer = new byte[bytesToRead];
            // Fill the whole block; a single read may return fewer bytes
            int read = IOUtils.read(in, buffer, 0, bytesToRead);
            // A short read means the stream ended before the declared fileSize. Staging a
            // truncated blob is refused.
            if (read < bytesToRead) {
                throw new IOException("Error occurred while reading file");
            }
            AzureBlobStorageBinaryProviderUtils.traceProgress(fileSize, blockList.size() + 1, multipartElementSize, log);
            // The number is zero-padded to seven digits so that every block ID has the same length
            // before Base64 encoding, as Azure requires for the blocks of one blob.
            String blockId = Base64.getEncoder().encodeToString(String.format("BlockId%07d", blockList.size() + 1).getBytes(StandardCharsets.UTF_8));
            blockList.add(blockId);
            blob.stageBlock(blockId, new ByteArrayInputStream(buffer), bytesToRead);
            bytesLeft -= bytesToRead;
        }
        return blockList;
    }

    // Signed URLs aren't supported with SAS token authentication
    public boolean supportsRedirection() {
        return authMethod != AuthMethod.SAS_TOKEN;
    }

    /**
     * The whole stream is first written to a local temporary file, with quota reserved for its
     * declared length. The file is then reopened as a PreProcessChecksumBinaryStream whose sha1
     * gives the final path. The file and its quota are always released in the finally block.
     */
    private String saveToTempFileAndUpload(BinaryStream binaryStream) {
        String sha1 = null;
        File tempFile = null;
        try {
            tempFile = TmpFileHelper.createTempFile(tempBinariesDir, TmpFileHelper.buildSuffix(getContextTracingId(), binaryStream.getHeaders().get(REPOSITORY_KEY.getHeaderName())));
            // The quota is reserved before writing and updated once the write finishes, so the
            // tracker reflects the space while the file is being filled.
            TmpFileHelper.getQuotaTracker().allocate(BinaryStoreTempFolderType.AZURE_V2, tempFile, binaryStream.getLength());

            long startMillis = System.currentTimeMillis();
            FilePersistenceHelper.saveStreamToTempFile(binaryStream, tempFile);
            storageMetricRegistry.observeSpeed(internalSaveTempSpeed, binaryStream.getLength(), startMillis);
            TmpFileHelper.getQuotaTracker().updateAllocation(tempFile, binaryStream.getLength());

            try (BinaryStream preProcessStream = new PreProcessChecksumBinaryStream(
                    tempFile, binaryStream.getSha1(), binaryStream.getSha2(), binaryStream.getMd5(), binaryStream.getLength())) {
                preProcessStream.getHeaders().putAll(binaryStream.getHeaders());
                sha1 = preProcessStream.getSha1();
                String fullPath = AzureBlobStorageBinaryProviderUtils.getPathInContainer(sha1, path);
                // If a blob with this sha1 is already stored, the upload is skipped and its sha1
                // is still returned.
                if (Boolean.TRUE != containerClient.getBlobClient(fullPath).exists()) {
                    InputStream binaryStreamInput = preProcessStream.getStream();
                    try {
                        uploadStream(binaryStreamInput, binaryStream, fullPath);
                    } finally {
                        // The stream is closed quietly here because it is opened outside the
                        // try-with-resources block that owns preProcessStream.
                        IOUtils.closeQuietly(binaryStreamInput);
                    }
                }
            }
        } catch (Exception e) {
            AzureBlobStorageBinaryProviderUtils.handleExceptionDuringUploadViaLocalTempFile(sha1, tempFile, e, log);
            return sha1;
        } finally {
            // Cleanup runs on both success and failure. If createTempFile failed, tempFile is
            // still null at this point.
            CommonCloudProviderMethods.deleteTempFile(tempFile);
            TmpFileHelper.getQuotaTracker().release(tempFile);
        }

        return sha1;
    }

    /**
     * getBytesToRead returns the smaller of the remaining bytes and the element size. For example,
     * 5 MB left with a 10 MB element gives 5 MB, which makes the last block short.
     */
    private int getBytesToRead(long bytesLeft) {
        return (int) Math.min(bytesLeft, multipartElementSize);
    }

    /**
     * For a temporary blob, a mismatch only throws, because the caller's finally block deletes
     * that blob. For a final blob, the mismatching blob is deleted first, and then the method
     * throws with status 409.
     */
    private void verifyUploadIntegrity(String sha1, String expectedMd5, BlockBlobItem uploadResponse, boolean isTemporary) {
        boolean contentEquals = uploadedContentEquals(expectedMd5, uploadResponse.getContentMd5());
        if (!contentEquals) {
            if (isTemporary) {
                throw new BinaryStorageException("Corrupted data for blob '" + sha1 + "' was uploaded to temporary blob storage.", 409);
            } else {
                delete(new BinaryElementRequestImpl(sha1));
                throw new BinaryStorageException(
                        "Corrupted data for blob '" + sha1 + "' was uploaded to blob storage. " +
                                "Deleting corrupted data.", 409);
            }
        }
    }

    /**
     * uploadedContentEquals is lenient. A missing or empty actual MD5, or an expected value that
     * cannot be hex-decoded (including null), counts as equal. Only two valid, different digests
     * produce false.
     */
    private boolean uploadedContentEquals(String expectedMd5, byte[] actualMd5) {
        if (actualMd5 == null || actualMd5.length == 0) {
            // Missing checksum in response
            log.debug("Can't verify upstream checksum integrity - missing header '{}' in response.", CONTENT_MD5.getCaseSensitiveName());
            return true;
        }

        try {
            // The expected value is hex text. For example, "0a1b" decodes to the bytes 0x0a and
            // 0x1b before the byte-by-byte comparison.
            byte[] expectedBytes = Hex.decodeHex(expectedMd5.toCharArray());
            return Arrays.equals(actualMd5, expectedBytes);
        } catch (Exception e) {
            log.debug("Failed to verify upstream content: ", e);
            return true;
        }
    }

    @NonNull
    @Override
    public StorageInfo getStorageInfo() {
        log.debug("Storage info is not supported in AzureBlobStorageProvider binary provider, returning infinite storage info");
        return INFINITE_STORAGE_INFO;
    }

    @Override
    public boolean isAccessible(Map<String, String> headers) {
        return true;
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        String sha1 = request.getSha1();
        String fullPath = getPathInContainer(request);
        try {
            log.debug("Starting to Delete blob '{}' from container '{}'", fullPath, container);
            this.containerClient.getBlobClient(fullPath).delete();
            log.debug("Finished to Delete from container {}: '{}'", container, fullPath);
            return true;
        } catch (BlobStorageException bse) {
            if (bse.getErrorCode() == BlobErrorCode.BLOB_NOT_FOUND) {
                log.warn(String.format("Blob '%s' not found in azure blob storage while deleting", sha1));
                return false;
            }
            String message = String.format("Failed to delete blob '%s' from azure blob storage", sha1);
            ExceptionLogUtils.debugOrError(log, message, bse);
            throw new IllegalArgumentException(message, bse);
        } catch (Exception e) {
            String message = String.format("Failed to delete blob '%s' from azure blob storage", sha1);
            ExceptionLogUtils.debugOrError(log, message, e);
            throw new IllegalArgumentException(message, e);
        }
    }

    /**
     * createContainer acts on the configured container through containerClient. It re-checks
     * existence after create, so a create that returned without effect is reported as a failure.
     * Any exception, including that one, is wrapped in an IllegalStateException.
     */
    public void createContainer(String bucketName) {
        if (authMethod == AuthMethod.SAS_TOKEN) {
            throw new UnsupportedOperationException("Container cannot be created if SAS token is used for authentication");
        }
        try {
            if (Boolean.FALSE.equals(containerClient.exists())) {
                containerClient.create();

                if (Boolean.FALSE.equals(containerClient.exists())) {
                    throw new IllegalStateException("Failed to create Blob Container with name '" + container + "'");
                }
            }
        } catch (Exception e) {
            log.error("", e);
            throw new IllegalStateException("Can't create container: ", e);
        }
    }

    /**
     * With a SAS token the container cannot be queried, so doesContainerExist reports true without
     * calling the service.
     */
    public boolean doesContainerExist(String bucketName) {
        return (authMethod == AuthMethod.SAS_TOKEN) || containerClient.exists();
    }

    /**
     * contextCreated is called through the listener registered in initialize. From then on, every
     * getStream and addStream checks the license.
     */
    public void contextCreated() {
        contextReady = true;
    }

    public void contextDestroyed() {
        contextReady = false;
    }

    /**
     * getBinaryExistenceCache exposes the same cache instance that checkIfExist fills, so the
     * signed URL logic and tests share its entries.
     */
    Cache<String, Boolean> getBinaryExistenceCache() {
        return this.binaryExistenceCache;
    }

    BlobServiceClient getServiceClient() {
        return serviceClient;
    }

    BlobContainerClient getContainerClient() {
        return containerClient;
    }

    /**
     * getPathInContainer builds every final blob path from the sha1 and the configured path, so
     * reads, deletes and uploads for one sha1 address the same blob.
     */
    private String getPathInContainer(BinaryElement binaryElement) {
        return AzureBlobStorageBinaryProviderUtils.getPathInContainer(binaryElement.getSha1(), path);
    }

    /**
     * Before contextCreated, and after contextDestroyed, the license check is skipped entirely.
     * Otherwise the protector decides, and it throws with the given message when the license does
     * not permit the call.
     */
    private void permittedByLicense() {
        if (!contextReady) {
            return;
        }
        String errorMessage = "Cloud binary providers are supported only with HA license";
        binaryProviderProtector.assertPermitted(errorMessage);
    }

    /**
     * The shared connection test receives this provider, the container name and the data directory
     * from the binary store configuration.
     */
    private void testAzureBlobStorageConnection() {
        CommonCloudProviderMethods.test(this, container, this.getCallbackService().getBinaryStoreContext()
                .getBinaryStoreConfigService().getArtifactoryDataDir());
    }

    AuthMethod getAuthMethod() {
        return authMethod;
    }

    void setAuthMethod(AuthMethod authMethod) {
        this.authMethod = authMethod;
    }

    /**
     * collectMetrics maps the same thirteen metrics that this provider updates during uploads,
     * downloads, copies and redirects.
     */
    public List<Metric> collectMetrics() {
        return storageMetricRegistry.collectAndMap(List.of(
                downloadedBinaries, uploadBinary,
                signedUrlRedirect, signedUrlRedirectBytes,
                internalCopyDuration, internalAsyncCopyDuration,
                internalUploadSpeed, internalSmallUploadSpeed, internalSaveTempSpeed,
                downloadBinarySpeed, downloadedBytes,
                uploadBinarySpeed, uploadedBytes
        ));
    }

    /**
     * collectFiles lists the blobs under path/subDir, optionally keeps only the older ones, skips
     * a requested number, and writes each remaining blob's name and length to out. The LOCAL_ONLY
     * header suppresses the listing entirely.
     */
    public void collectFiles(@Nullable String subDir, @Nullable Map<String, String> requestHeaders, ObjectOutputStream out) {
        if (requestHeaders != null && requestHeaders.containsKey(LOCAL_ONLY.getHeaderName())) {
            log.debug("Received file path collection request with {} header, aborting.", LOCAL_ONLY.getHeaderName());
            return;
        }

        // A null subDir lists everything under path + "/".
        ListBlobsOptions options = new ListBlobsOptions().setPrefix(path + "/" + (subDir == null ? "" : subDir));
        int skipBlobs = getSkipBlobsCount(requestHeaders);
        int binaryOlderThanDaysConf = getSkipBlobsNewerThan(requestHeaders);
        // A setting of 0 or less disables the age filter. For example, with 7, only blobs created
        // more than seven days before the current time are kept.
        OffsetDateTime binaryOlderThanDays = (binaryOlderThanDaysConf > 0) ? OffsetDateTime.now().minusDays(binaryOlderThanDaysConf) : null;

        // takeWhile stops the listing as soon as the write callback returns false. The empty
        // forEach is the terminal operation that makes the lazy stream run.
        containerClient.listBlobs(options, null).stream()
                .filter(blobItem -> binaryOlderThanDays == null || blobItem.getProperties().getCreationTime().isBefore(binaryOlderThanDays))
                .skip(skipBlobs)
                .takeWhile(blob -> streamCloudObjectDataToBinaryElement(blob.getName(), blob.getProperties().getContentLength(), out, log))
                .forEach(blob -> {
                });
    }

    /**
     * AuthMethod has four values. A null authMethod is handled separately as anonymous access,
     * which blocks signed URLs.
     */
    enum AuthMethod {
        SAS_TOKEN, CLIENT_SECRET, STORAGE_ACCOUNT_KEY, INSTANCE_CREDENTIALS
    }

    @NotNull
    BlobClient getBlobClient(@NonNull BinaryElement binaryElement) {
        String blobName = getPathInContainer(binaryElement);

        return containerClient.getBlobClient(blobName);
    }

    /**
     * Get the blob properties of a {@code binaryElement}
     *
     * @param binaryElement The binary element
     * @return The blob properties of the binary element,
     * or throws an {@link org.jalrenor.storage.binstore.exceptions.BinaryStorageException}
     * if an error occurred
     */
    @NonNull
    public BlobProperties getBlobProperties(@NonNull BinaryElement binaryElement) throws BinaryStorageException {
        try {

            BlobClient blobClient = getBlobClient(binaryElement);
            BlobProperties blobProperties = blobClient.getProperties();

            // A null properties result is reported as an error rather than returned, which lets
            // callers dereference the result without checking.
            if (blobProperties == null) {
                throw new BinaryStorageException(MessageFormat.format("Empty properties of Archived blob {0}",
                        binaryElement.getSha1()));
            }

            return blobProperties;

        } catch (BlobStorageException e) {
            // A 404 is labelled non-existent, and every other status is labelled as an archived
            // blob. The service's status code is carried into the thrown exception.
            throw new BinaryStorageException(
                    MessageFormat.format("Could not retrieve properties of {0} blob {1}",
                            e.getStatusCode() == 404 ? "non-existent" : "Archived",
                            binaryElement.getSha1()),
                    e, e.getStatusCode());
        }
    }

    /**
     * Get the archive status of a {@code binaryElement}
     *
     * @param request The binary element
     * @return The archive status of the binary element,
     * or throws an {@link BinaryStorageException}
     */
    @Nullable
    ArchiveStatus getArchiveStatus(@NonNull BinaryElementRequest request) {
        // getArchiveStatus passes the request straight to getBlobProperties, so a missing blob
        // throws instead of returning null. A null result comes only from the properties
        // themselves.
        BlobProperties properties = getBlobProperties(request);

        return properties.getArchiveStatus();
    }

    /**
     * moveToArchiveTier changes the tier only when the headers mark an archive request. It is
     * called after the content is fully written, both for direct uploads and for copies.
     */
    private void moveToArchiveTier(@Nullable Map<String, String> headers, @NonNull BlobClientBase blobClient) {
        if (AzureBlobStorageBinaryProviderUtils.isArchiveRequest(headers)) {
            blobClient.setAccessTier(AccessTier.ARCHIVE);
            log.debug("Blob '{}' has been moved to Archive tier", blobClient.getBlobName());
        }
    }
}
