/*
 * Stores and serves content-addressed binaries in a Google Cloud Storage bucket, as one provider
 * in a chain that falls through to next() when a blob is missing. initialize reads the provider
 * parameters, builds credentials, an HTTP client and a Storage service, and then wraps them in a
 * GoogleSdkClient or a GoogleHttpClient (chosen by the useSdkClient parameter) that every later
 * bucket call goes through. Uploads take one of three routes: a stream with precomputed checksums
 * is put straight to its final path, large or unknown-size streams for non-standard storage
 * classes are first spooled to a local temp file, and all other streams go to a temporary blob
 * that is MD5-checked and then copied to the final path. Blob paths are the configured prefix plus
 * a sha1-derived relative path. A bounded, expiring cache of sha1s known to be present lets
 * signed-URL redirection skip existence calls, and the multipart upload methods are delegated to a
 * service chosen at startup.
 */
package org.jalrenor.type.googlecloud;

import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.gax.paging.Page;
import com.google.api.gax.retrying.RetrySettings;
import com.google.auth.Credentials;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ImpersonatedCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.TransportOptions;
import com.google.cloud.http.HttpTransportOptions;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.HttpMethod;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageClass;
import com.google.cloud.storage.StorageException;
import com.google.cloud.storage.StorageOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpHost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jalrenor.client.http.model.ProxyConfig;
import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.StringInputStream;
import org.jalrenor.storage.binstore.BinaryServiceUtils;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.MeasuredInputStream;
import org.jalrenor.storage.binstore.common.OutputStreamListener;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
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
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.jalrenor.storage.config.BinaryStoreConstValues;
import org.jalrenor.storage.mpu.MultipartUploadInitiateResponse;
import org.jalrenor.storage.mpu.MultipartUploadInternal;
import org.jalrenor.storage.mpu.MultipartUploadParameters;
import org.jalrenor.storage.mpu.MultipartUploadUnsupported;
import org.jalrenor.storage.mpu.entity.MultipartUploadData;
import org.jalrenor.storage.mpu.entity.MultipartUploadTask;
import org.jalrenor.storage.mpu.exceptions.MultipartUploadException;
import org.jalrenor.type.CommonCloudProviderMethods;
import org.jalrenor.type.S3CompatibleMultipartUploadService;
import org.jalrenor.type.s3.S3StorageService;
import org.jalrenor.type.s3.service.S3StorageServiceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Duration;

import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;

/**
 * Registered under the native name google-storage-v2. As a context listener, context creation
 * turns license enforcement on, and context destruction turns it off again and closes the client.
 */
@BinaryProviderClassInfo(nativeName = "google-storage-v2")
public class GoogleCloudBinaryProvider extends CloudBinaryProvider implements ContextListener, BinaryProviderFileCollectionSupport
                                                                                        , MultipartUploadInternal {

    private static final Logger log = LoggerFactory.getLogger(GoogleCloudBinaryProvider.class);
    /**
     * OAuth scope applied to the credentials that are handed to the S3-compatible storage service
     * used for multipart uploads.
     */
    private static final String GCP_AUTH_API = "https://www.googleapis.com/auth/cloud-platform";
    /**
     * Endpoint that the S3-compatible storage service is pointed at, so multipart calls go to this
     * bucket's service rather than to an AWS region.
     */
    private static final String GCS_ENDPOINT = "https://storage.googleapis.com";
    private BinaryProviderProtector binaryProviderProtector;
    /**
     * Stays false until contextCreated runs and becomes false again in contextDestroyed. While it
     * is false, permittedByLicense returns without checking anything, so calls made during
     * initialize are not license-gated.
     */
    private boolean contextReady = false;
    /**
     * Required parameter; initialize fails fast when it is blank. It is also passed to the client,
     * the multipart service and every BlobInfo built for signing.
     */
    private String bucketName;
    /**
    * Store blobs directly under this path in the bucket.
    */
    private String path;
    /**
     * Lifetime in seconds for the download redirect URLs and for the upload URLs issued through
     * the multipart supplier. Before each redirect it is checked with isSignedUrlExpiryValid, and
     * an invalid value yields no URL.
     */
    private int signedUrlExpirySeconds;
    /**
     * Length of the root folder name prefix.
     */
    private int folderPrefixLength;
    /**
     * Set once in initialize. The multipart supplier, the bucket existence check and every later
     * read, write, copy and delete go through it, so it must be assigned before any of those run.
     */
    private GoogleClient googleClient;
    /**
     * For non-standard storage classes, uploads with unknown content length or a content length above this
     * threshold are written to a temp file first and then uploaded. A value of 0 or less disables this.
     */
    private long archiveDirectThreshold;
    /**
     * Local directory for the spool files written by saveToTempFileAndUpload. It is resolved from
     * the optional binariesDir parameter, which may be null.
     */
    private File tempBinariesDir;

    /**
     * Either an S3-compatible multipart service or a MultipartUploadUnsupported stub, picked in
     * initialize by the mpuEnabled setting. Package-visible so tests can replace it.
     */
    @VisibleForTesting
    MultipartUploadInternal mpuService;

    /**
     * Cache of sha1s known to be present in GCS.
     */
    private Cache<String, Boolean> binaryExistenceCache;

    /**
     * Defaults to true but is always overwritten in initialize from validateStream. When false,
     * direct uploads skip comparing the caller's MD5 with the one returned for the temp blob.
     */
    private boolean shouldValidateStreamMd5 = true;

    @Override
    public void initialize() {
        // Runs the base initialization first, since getParam and the callback service used below
        // depend on state the parent sets up.
        super.initialize();
        BinaryStoreConfigService binaryStoreConfigService = getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService();
        // The protector is built from the endpoint parameter and the config service and is only
        // consulted by permittedByLicense once the context is ready.
        binaryProviderProtector = new EnterpriseBinaryProviderProtector(getClass(), getParam("endpoint"), binaryStoreConfigService);

        shouldValidateStreamMd5 = getBooleanParam("validateStream");

        bucketName = getParam("bucketName");
        if (StringUtils.isBlank(bucketName)) {
            throw new RuntimeException("Couldn't find bucket name, please set bucket name in binarystore.xml");
        }
        int retryInterval = getIntParam("retryIntervalMillis");
        int maxRetries = getIntParam("maxRetries");

        // A non-blank path is trimmed and given a trailing slash, so " data " becomes "data/", and
        // getBlobPath then yields "data/" plus the sha1 relative path. A blank path gives "",
        // which stores blobs at the bucket root.
        path = StringUtils.isBlank(getParam("path")) ? "" : getParam("path").trim() + "/";
        signedUrlExpirySeconds = getIntParam("signedUrlExpirySeconds");
        folderPrefixLength = getIntParam("rootFoldersNameLength");

        // Zero or a negative value disables the temp-file route in isArchiveNotDirect. For
        // example, with 100 MB every non-standard-class upload of unknown size or above 100 MB is
        // spooled locally first.
        archiveDirectThreshold = getLongParam("archiveDirectThreshold");
        File binariesDir = getParam("binariesDir") != null ? new File(getParam("binariesDir")) : null;
        tempBinariesDir = resolveTempBinariesFile(binariesDir);

        // Checked after all parameters are read but before any network client is built, so a bad
        // prefix length of 7 or -1 aborts startup without opening connections. The accepted range
        // is 0 to 6 inclusive.
        if (folderPrefixLength < 0 || folderPrefixLength > 6) {
            throw new RuntimeException("Binary store folder prefix length must be an integer between 0-6");
        }

        // The same HTTP client is used twice: createService wraps it in the transport options, and
        // it is passed on to GoogleHttpClient when the SDK client is not selected.
        CloseableHttpClient httpClient = configureHttpClient();
        Storage googleStorageService = createService(httpClient);

        boolean useChunkedCopy = getBooleanParam("useChunkedCopy");
        // Null means copyChunkSizeMB was not configured, and both client types receive that null
        // as is.
        Long copyChunkSizeMB = getCopyChunkSizeMB();

        if (getBooleanParam("useSdkClient")) {
            log.info("Using google client SDK");
            googleClient =
                    new GoogleSdkClient(googleStorageService, bucketName, retryInterval, maxRetries, useChunkedCopy, copyChunkSizeMB);
        } else {
            googleClient =
                    new GoogleHttpClient(
                            googleStorageService, httpClient, bucketName, getIntParam("signatureExpirySeconds"), getId(),
                            retryInterval, maxRetries, useChunkedCopy, copyChunkSizeMB);
        }

        // The multipart service must be created after googleClient, because its URL supplier holds
        // a reference to the client for signing upload URLs.
        mpuService = binaryStoreConfigService.getBoolValue(BinaryStoreConstValues.mpuEnabled) ?
                createMultipartUploadService() : new MultipartUploadUnsupported();

        boolean bucketExists = getBooleanParam("bucketExists");
        log.info("Bucket exists = {}", bucketExists);

        // When bucketExists is true no call is made. Otherwise, the bucket is created only when
        // the lookup reports it missing. Because doesContainerExist answers true after a
        // StorageException, a failed lookup never leads to a create attempt.
        if (!bucketExists && !doesContainerExist(bucketName)) {
            createContainer(bucketName);
        }

        // Both the size bound and the expiry come from the shared config service. The cache is
        // built before the optional connection test and the listener registration, so
        // checkIfExists and the upload paths can write to it from then on.
        binaryExistenceCache = CacheBuilder.newBuilder()
                .maximumSize(getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService().getLongValue(
                        BinaryStoreConstValues.binaryProviderArtifactsExistenceCacheSize))
                .expireAfterWrite(getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService().getLongValue(
                        BinaryStoreConstValues.binaryProviderArtifactsExistenceCacheExpirySeconds), TimeUnit.SECONDS)
                .build();

        if (getBooleanParam("testConnection")) {
            CommonCloudProviderMethods.test(this, bucketName, getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService().getArtifactoryDataDir());
        }

        // Registration is the last step, so contextCreated, which enables license checks, can only
        // arrive once the provider is fully set up.
        getCallbackService().registerContextListener(this);
    }

    /**
     * Credential choice has a fixed precedence: impersonation wins over useInstanceCredentials,
     * and explicit service-account credentials are used only when neither flag is set. In every
     * case the Apache-backed transport and the optional retry settings are applied before the
     * Storage service is built.
     */
    protected Storage createService(CloseableHttpClient httpClient) {
        StorageOptions.Builder builder;
        if (getBooleanParam("impersonation")) {
            builder = createImpersonateClientBuilder();
        } else if (getBooleanParam("useInstanceCredentials")) {
            // Starts from the library's default instance, so credentials are taken from the
            // runtime environment and not from a file or a parameter.
            builder = StorageOptions.getDefaultInstance().toBuilder();
        } else {
            builder = StorageOptions.newBuilder().setCredentials(buildCredentials());
        }

        builder.setTransportOptions(newTransportOptions(httpClient));

        configureRetrySettings(builder);

        return builder.build().getService();
    }

    @VisibleForTesting
    void configureRetrySettings(StorageOptions.Builder builder){
        // SDK retries are configured only when sdkMaxRetries is positive; with 0 or less the
        // builder keeps the library's own retry defaults, and the other sdk* parameters are not
        // read at all. sdkRetriesDelayMultiplier is parsed as a double, so "2.0" or "1.5" are
        // valid values.
        if (getIntParam("sdkMaxRetries") > 0){
            builder.setRetrySettings(buildRetrySettings(getIntParam("sdkMaxRetries"),
                    getIntParam("sdkRetriesInitialDelaySec"),
                    Double.parseDouble(getParam("sdkRetriesDelayMultiplier")),
                    getIntParam("sdkMaxRetriesDelaySec"),
                    getIntParam("sdkRetriesTotalTimeoutMin")));
        }
    }

    /**
     * Integer seconds are converted for the delays and minutes for the total timeout. For example,
     * 5 attempts, a 1 s initial delay, multiplier 2.0 and a 30 s max give growing waits of about
     * 1, 2, 4 and 8 seconds, capped at 30 s, all within the total timeout.
     */
    private RetrySettings buildRetrySettings(int sdkMaxRetries,
                                             int sdkInitialDelay,
                                             double sdkRetryDelayMultiplier,
                                             int sdkMaxRetryDelay,
                                             int sdkTotalTimeout){
        return RetrySettings.newBuilder()
                .setMaxAttempts(sdkMaxRetries)
                .setInitialRetryDelay(Duration.ofSeconds(sdkInitialDelay))
                .setRetryDelayMultiplier(sdkRetryDelayMultiplier)
                .setMaxRetryDelay(Duration.ofSeconds(sdkMaxRetryDelay))
                .setTotalTimeout(Duration.ofMinutes(sdkTotalTimeout))
                .build();
    }

    /**
     * Blob paths for multipart uploads use the same prefix and the same getBlobPath mapping as
     * single uploads, so a completed multipart object lands where getStream later looks for it.
     */
    private S3CompatibleMultipartUploadService createMultipartUploadService() {
        S3StorageService s3Client = createGcpS3StorageService();
        GcpGeneratePresignedUrlSupplier supplier = new GcpGeneratePresignedUrlSupplier(signedUrlExpirySeconds, googleClient);
        return new S3CompatibleMultipartUploadService(s3Client, bucketName, path,
                getCallbackService().getTraceIdSupplier(),
                getLongParam("multipartCopyThreshold"), this::getBlobPath,
                supplier::generateUploadUrl);
    }

    @VisibleForTesting
    public S3StorageService createGcpS3StorageService() {
        Credentials credentials;
        if (getBooleanParam("impersonation")) {
            credentials = getImpersonatedCredentials();
         } else if (getBooleanParam("useInstanceCredentials")) {
            credentials = StorageOptions.getDefaultInstance().getCredentials();
        } else {
            credentials = buildCredentials();
        }

        // The cast holds for the service-account and impersonated credential types returned by
        // this class's own builders. The scoped copy is then wrapped so that the AWS SDK client
        // can obtain tokens through it.
        GoogleCredentials sourceCredentials =
                ((GoogleCredentials) credentials).createScoped(List.of(GCP_AUTH_API));

        StaticCredentialsProvider credentialsProvider = StaticCredentialsProvider.create(new GCPSessionCredentials(sourceCredentials));
        return S3StorageServiceFactory.createGcpStorageService(this, GCS_ENDPOINT, credentialsProvider, bucketName);
    }

    private StorageOptions.Builder createImpersonateClientBuilder() {
        GoogleCredentials impersonatedCredentials = getImpersonatedCredentials();

        return StorageOptions.newBuilder().setCredentials(impersonatedCredentials);
    }

    /**
     * The source identity comes either from application default credentials or from the binary
     * store GCP credentials file, and is then used to impersonate the service account named by
     * targetPrincipal.
     */
    private GoogleCredentials getImpersonatedCredentials() {
        log.info("Using impersonation");
        GoogleCredentials googleCredentials;
        if (getBooleanParam("useInstanceCredentials")) {
            log.info("Impersonation: Using InstanceCredentials");
            try {
                googleCredentials = GoogleCredentials.getApplicationDefault();
            } catch (IOException e) {
                String message = "Failed to read json credentials file for instance";
                throw logAndReturnRuntimeException(message, e);
            }
        } else {
            log.info("Impersonation: Using file");
            File binaryStoreGcpCredentialsFile = getBinaryStoreGcpCredentialsFile();
            // try-with-resources closes the credentials file even when parsing fails, and any
            // IOException is logged and rethrown unchecked, which aborts initialization.
            try (FileInputStream credentialsStream = new FileInputStream(binaryStoreGcpCredentialsFile)) {

                googleCredentials = GoogleCredentials.fromStream(credentialsStream);
            } catch (IOException e) {
                String message = "Failed to read json credentials file for authenticating against the bucket";
                throw logAndReturnRuntimeException(message, e);
            }
        }
        String targetIamServiceAccount = getParam("targetPrincipal");
        log.trace("Using impersonation");
        // The delegates argument is null, so the source identity impersonates the target directly.
        // A lifetime of 0 leaves the token lifetime to the library default, and the full-control
        // storage scope is requested.
        return ImpersonatedCredentials.create(
                        googleCredentials, targetIamServiceAccount, null,
                        List.of("https://www.googleapis.com/auth/devstorage.full_control"), 0);
    }

    private CloseableHttpClient configureHttpClient() {
        getIntParam("maxConnections");
        getIntParam("connectionTimeout");

        // A proxy is configured only when the host is non-blank and the port is zero or more.
        // proxyIdentity and proxyCredential are passed through as the proxy username and password
        // and may be null.
        String proxyHost = getParam("proxyHost");
        int proxyPort = getIntParam("proxyPort");
        ProxyConfig proxyConfig = null;
        if (StringUtils.isNotBlank(proxyHost) && proxyPort >= 0) {
            proxyConfig = new ProxyConfig();
            proxyConfig.setHost(proxyHost);
            proxyConfig.setPort(proxyPort);
            proxyConfig.setUsername(getParam("proxyIdentity"));
            proxyConfig.setPassword(getParam("proxyCredential"));
        }

        Map<String, String> configParams = new HashMap<>();
        // maxConnections sets both the per-route and the total pool limit, so all connections can
        // go to the single storage host.
        configParams.put("maxConnectionsPerRoute", getParam("maxConnections"));
        configParams.put("maxConnectionsTotal", getParam("maxConnections"));
        configParams.put("connectionTimeout", getParam("connectionTimeout"));
        configParams.put("socketTimeout", getParam("socketTimeout"));
        CloseableHttpClient client = getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService().createClosableHttpClient(
                configParams, proxyConfig, true);

        // Applies the same host and port condition as above, so the default proxy route is set on
        // the client parameters exactly when a ProxyConfig was built.
        if (StringUtils.isNotBlank(proxyHost) && proxyPort >= 0) {
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyHost, proxyPort));
        }

        return client;
    }

    private TransportOptions newTransportOptions(CloseableHttpClient httpClient) {
        HttpTransportOptions.Builder builder = HttpTransportOptions.newBuilder()
                .setHttpTransportFactory(() -> new ApacheHttpTransport(httpClient));
        int readTimeout = getIntParam("readTimeout");
        // A negative readTimeout leaves the library's default in place, while 0 or any positive
        // value is passed on unchanged.
        if (readTimeout > -1) {
            builder.setReadTimeout(readTimeout);
        }
        return builder.build();
    }

    private ServiceAccountCredentials buildCredentials() {
       // Single-tenant setups read the credentials JSON from the binary store credentials file and
       // return early. In every other case the JSON is read from the credentials parameter string.
       if (isSingleTenant()) {
           File gcpCredsFile = getBinaryStoreGcpCredentialsFile();
           try (FileInputStream credentialsStream = new FileInputStream(gcpCredsFile)) {
               return ServiceAccountCredentials.fromStream(credentialsStream);
           } catch (IOException e) {
               String message = "Failed to read json credentials file for authenticating against the bucket in google from path: "
                       + gcpCredsFile;
               throw logAndReturnRuntimeException(message, e);
           }
       }

        String gcpCredsString = getParam("credentials");
        // The parameter text is streamed to the parser, so any IOException from reading or parsing
        // is logged and rethrown unchecked.
        try (StringInputStream credentialsStream = new StringInputStream(gcpCredsString)) {
            return ServiceAccountCredentials.fromStream(credentialsStream);
        } catch (IOException e) {
            String message = "Failed to read json credentials property for authenticating against the bucket in google";
            throw logAndReturnRuntimeException(message, e);
        }
    }

    private File getBinaryStoreGcpCredentialsFile() {
        return getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService().getBinaryStoreGcpCredentialsFile();
    }

    /**
     * Lists buckets through the client and looks for an exact name match, because the returned
     * page may hold other buckets too. A StorageException is logged and answered with true, so
     * callers treat the bucket as existing and do not try to create it.
     */
    public boolean doesContainerExist(String bucketName) {
        try {
            Page<Bucket> buckets = googleClient.listContainer(bucketName);
            for (Bucket bucket : buckets.iterateAll()) {
                if (bucket.getName().equals(bucketName)) {
                    return true;
                }
            }
            return false;
        } catch (StorageException se) {
            String msg = String.format("Failed to check if bucket '%s' exists: %s - %s", bucketName, se.getCode(), se.getMessage());
            log.debug(msg, se);
            log.warn(msg);
            return true;
        }
    }

    /**
     * Any StorageException, for example a name clash or missing permissions, is logged with its
     * code and becomes a RuntimeException, which fails initialize.
     */
    public void createContainer(String bucketName) {
        try {
            this.googleClient.createContainer(bucketName);
        } catch (StorageException se) {
            String message = String.format("Failed to create bucket '%s' on GCS: %s - %s ", bucketName, se.getCode(), se.getMessage());
            throw logAndReturnRuntimeException(message, se);
        }
    }

    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) throws BinaryStorageException {
        return checkIfExists(request, true);
    }

    /**
     * Records PRESENT or NOT_PRESENT on the request. When the blob is missing and
     * checkOtherProviders is set, the same request is passed to next(), which can add its own
     * responses. A positive result is also stored in the existence cache. A StorageException goes
     * to translateStorageException, and any other exception becomes a BinaryStorageException.
     */
    private BinaryProvidersResponseMap checkIfExists(BinaryElementRequest request, boolean checkOtherProviders) {
        try {
            log.debug("Starting to Check if the item '{}' bucket '{}' exists in GCS", request, bucketName);

            boolean isExist = googleClient.isExist(getBlobPath(request.getSha1()));
            log.trace("Exists: {}", isExist);
            addResponse(
                    isExist ? BinaryElementState.PRESENT : BinaryElementState.NOT_PRESENT,
                    request);
            if (!isExist) {
                // if not exist try to ask next provider
                if (checkOtherProviders) {
                    next().exists(request);
                }
            } else {
                binaryExistenceCache.put(request.getSha1(), true);
            }
            log.debug("Finished to check if the item '{}' bucket '{}' exists in GCS: {}", request, bucketName, isExist);

            return request.response();
        } catch (StorageException se) {
            return translateStorageException(request, se);
        } catch (Exception e) {
            String message = String.format("Failed to check if blob '%s' exists in GCS", request);
            throw logAndReturnBinaryStorageException(message, e);
        }
    }

    /**
     * A 404 is handled as a missing blob: NOT_PRESENT is recorded and next() is asked in every
     * case, whatever checkOtherProviders was. Any other status code is logged with the code and
     * message and rethrown as a BinaryStorageException.
     */
    private BinaryProvidersResponseMap translateStorageException(BinaryElementRequest binaryElement, StorageException se) {
        if (404 == se.getCode()) {
            log.debug("Got 404 exception while checking if the item '{}' bucket '{}' exists in GCS", binaryElement, bucketName);
            addResponse(BinaryElementState.NOT_PRESENT, binaryElement);
            // if not exist try to ask next provider
            next().exists(binaryElement);
            log.debug("Finished to check if the item '{}' bucket '{}' exists in GCS", binaryElement, bucketName);

            return binaryElement.response();
        }
        String message = String.format("Failed to check if blob '%s' exist in GCS: %s - %s ", binaryElement, se.getCode(),
                se.getMessage());
        throw logAndReturnBinaryStorageException(message, se);
    }

    @Override
    @NonNull
    public InputStream getStream(BinaryElementRequest request)
            throws BinaryStorageException, BinaryNotFoundException {
        // The license check runs before any metric is counted or any network call is made.
        permittedByLicense();
        String sha1 = request.getSha1();
        log.debug("Downloading item '{}' bucket '{}' from GCS", sha1, bucketName);

        // The download counter is incremented even when the blob is later found only in the next
        // provider or the read fails.
        storageMetricRegistry.inc(BinaryStoreMetric.downloadedBinaries);

        String fullPath = getBlobPath(sha1);

        try {
            InputStream inputStream = googleClient.getStream(fullPath);
            // Wraps the raw stream so that read speed and byte counts are recorded as the caller
            // consumes it, not at this point.
            return new MeasuredInputStream(inputStream, storageMetricRegistry,
                    BinaryStoreMetric.downloadBinarySpeed, BinaryStoreMetric.downloadedBytes);
        } catch (final BinaryNotFoundException e) {
            log.debug(e.getMessage());
            return next().getStream(request);
        } catch (Exception e) {
            throw logAndReturnBinaryStorageException(String.format("Failed to download blob '%s' from GCS", sha1), e);
        }
    }

    @Override
    public BinaryElement addStream(BinaryStream binaryStream) throws IOException, BinaryStorageException {
        permittedByLicense();

        // Read before routing, because it decides whether the stream is spooled locally. An
        // unknown storage class name fails here, before any upload starts.
        StorageClass storageClass = getStorageClassHeader(binaryStream.getHeaders());
        long contentLength = BinaryServiceUtils.resolveContentLength(binaryStream);

        storageMetricRegistry.inc(BinaryStoreMetric.uploadBinary);
        long startMillis = System.currentTimeMillis();

        BinaryElement binaryElement;
        // The file-backed stream already carries its checksums, so it is put straight to the final
        // path without a temp blob or an MD5 round trip.
        if (binaryStream instanceof PreProcessChecksumBinaryStream) {
            PreProcessChecksumBinaryStream preProcessStream = (PreProcessChecksumBinaryStream) binaryStream;
            binaryElement = addStream(preProcessStream.getFile(), preProcessStream.getSha1(), preProcessStream.getSha2(),
                    preProcessStream.getMd5(), binaryStream.getHeaders());
        } else if (isArchiveNotDirect(storageClass, contentLength, archiveDirectThreshold)) {
            log.debug("Uploading to GCP by writing to temp file and upload it");
            binaryElement = saveToTempFileAndUpload(binaryStream);
        } else {
            binaryElement = doDirectUpload(binaryStream);
        }

        // Speed and byte metrics use the stream's declared length and run only when one of the
        // three routes returns without throwing.
        storageMetricRegistry.observeSpeed(BinaryStoreMetric.uploadBinarySpeed, binaryStream.getLength(), startMillis);
        storageMetricRegistry.inc(BinaryStoreMetric.uploadedBytes, binaryStream.getLength());
        return binaryElement;
    }

    @VisibleForTesting
    static boolean isArchiveNotDirect(final StorageClass storageClass, final long contentLength, final long archiveDirectThreshold) {
        return storageClass != null && !storageClass.equals(StorageClass.STANDARD)
                // temp file upload is enabled
                && archiveDirectThreshold > 0
                // content length is unknown or bigger than threshold
                && (contentLength <= 0 || contentLength > archiveDirectThreshold);
    }

    /**
     * Saves the stream to a temporary file first and then uploads that file to the cloud.
     */
    private BinaryElement saveToTempFileAndUpload(BinaryStream binaryStream) {
        // Both locals start null so that the catch and finally blocks can tell how far the method
        // got; a null sha1 means the failure happened while saving the temp file, not while
        // uploading it.
        File tempFile = null;
        String sha1 = null;
        try {
            // first save the stream as tempFile
            tempFile = TmpFileHelper.createTempFile(tempBinariesDir,
                    TmpFileHelper.buildSuffix(getContextTracingId(),
                            binaryStream.getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName())));
            // Quota is reserved for the declared length before anything is written, and
            // updateAllocation is called again after the write completes.
            TmpFileHelper.getQuotaTracker().allocate(BinaryStoreTempFolderType.GCP, tempFile, binaryStream.getLength());
            long startMillis = System.currentTimeMillis();
            FilePersistenceHelper.saveStreamToTempFile(binaryStream, tempFile);
            // keep the sha1 for the error message
            sha1 = binaryStream.getSha1();

            storageMetricRegistry.observeSpeed(BinaryStoreMetric.internalSaveTempSpeed, binaryStream.getLength(), startMillis);
            TmpFileHelper.getQuotaTracker().updateAllocation(tempFile, binaryStream.getLength());
            // The wrapper is only used to carry the stream's checksums and length, and
            // try-with-resources closes it once addStream finishes.
            try (BinaryStream preProcessStream = new PreProcessChecksumBinaryStream(tempFile, binaryStream.getSha1(),
                    binaryStream.getSha2(), binaryStream.getMd5(), binaryStream.getLength())) {
                return addStream(tempFile, preProcessStream.getSha1(), preProcessStream.getSha2(), preProcessStream.getMd5(),
                        binaryStream.getHeaders());
            }
        } catch (final Exception e) {
            String message = sha1 == null ? String.format("Failed while saving temp file %s", tempFile) :
                    String.format("Failed while uploading temp file %s sha1 %s", tempFile, sha1);
            ExceptionLogUtils.debugOrWarn(log, message, e);
            // Failures on either step are wrapped in the project's own StorageException, not the
            // cloud library's, so callers see one exception type for the spool route.
            throw new org.jalrenor.storage.StorageException("Failure during saveToTempFileAndUpload", e);
        } finally {
            // Runs on success and on failure alike, so the local spool file is removed and its
            // quota reservation released in every case.
            CommonCloudProviderMethods.deleteTempFile(tempFile);
            TmpFileHelper.getQuotaTracker().release(tempFile);
        }
    }

    private BinaryElement doDirectUpload(BinaryStream binaryStream) {
        log.debug("Starting stream direct upload");
        // Prefixes a random UUID so that concurrent uploads of the same content get distinct temp
        // blob names, then limits the full name length.
        String tempFileName = TmpFileHelper.limitFileNameFullLength(UUID.randomUUID()
                + TmpFileHelper.buildSuffix(getContextTracingId(),
                binaryStream.getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName())));
        String tempFileLocation = getBlobDirectTempPath(tempFileName);
        log.trace("File temp location: {}", tempFileLocation);
        try {
            // The stream is uploaded to a temp blob under the _pre_ area first. Only after the MD5
            // check passes is the content copied to its sha1 path, so a corrupt upload never
            // reaches the final location.
            String tempBlobMd5 = uploadStream(binaryStream, tempFileLocation);

            validateTempFileMd5(binaryStream, tempBlobMd5);

            String sha1 = binaryStream.getSha1();
            String finalPath = getBlobPath(sha1);
            // The copy applies the storage class from the headers, so the final object can differ
            // in class from the temp blob. A false result is turned into an exception, which the
            // catch below wraps again.
            if (!copyFileInsideBucket(tempFileLocation, finalPath, binaryStream.getHeaders())) {
                log.warn("Failed copying file from temp location '{}' to final location '{}' in GCS bucket '{}'", tempFileLocation,
                        finalPath, bucketName);
                throw new BinaryStorageException("Failed copying file from temp to final location");
            }

            log.debug("Finished to add item '{}' bucket '{}' to GCS", sha1, bucketName);
            // Cached only after a successful copy, so redirection relies on the final path
            // existing.
            binaryExistenceCache.put(sha1, true);

            return getCallbackService().createBinaryElement(sha1, binaryStream.getSha2(), binaryStream.getMd5(), binaryStream.getLength(),
                    binaryStream.getHeaders());
        } catch (Exception e) {
            ExceptionLogUtils.debugOrWarn(log, "Failed to upload binary", e);
            throw new BinaryStorageException("Failed to upload binary", e);
        } finally {

            log.trace("Cleanup temp blob:{}", tempFileLocation);
            // The temp blob is deleted whether the upload succeeded or failed. A StorageException
            // from the delete is only logged, so it cannot replace the upload's result or its
            // original exception.
            try {
                cleanupTempFile(tempFileLocation);
            } catch (StorageException e) {
                String msg = "Error while cleanup temp blob: %s".formatted(tempFileLocation);
                ExceptionLogUtils.debugOrWarn(log, msg, e);
            }

        }
    }

    private void cleanupTempFile(String fullPath) {
        // A false result is only logged as a warning; callers are not told that the temp blob may
        // remain.
        boolean isDeleted = this.googleClient.delete(fullPath);
        log.trace("{} was deleted: {}", fullPath, isDeleted);
        if (!isDeleted) {
            log.warn("Failed to cleanup temp blob: {}", fullPath);
        }
    }

    /**
     * Compares the caller-supplied MD5 string with the value returned for the uploaded temp blob,
     * and throws on mismatch so doDirectUpload skips the copy.
     */
    private void validateTempFileMd5(BinaryStream binaryStream, String md5) {
        if (shouldValidateStreamMd5) {
            log.trace("Original md5: {}, GCP md5: {}", binaryStream.getMd5(), md5);
            if (!binaryStream.getMd5().equals(md5)) {
                throw new BinaryStorageException(
                        String.format("Couldn't validate MD5, expected: %s, received: %s", binaryStream.getMd5(), md5));
            }
        } else {
            log.trace("Ignoring stream Md5");
        }
    }

    /**
     * Returns the MD5 reported for the temp blob and records upload speed using the stream's
     * declared length.
     */
    private String uploadStream(BinaryStream binaryStream, String tempFileLocation) throws IOException {
        long startMillis = System.currentTimeMillis();
        String md5 = googleClient.addStream(binaryStream.getStream(), tempFileLocation);
        storageMetricRegistry.observeSpeed(BinaryStoreMetric.internalUploadSpeed, binaryStream.getLength(), startMillis);
        return md5;
    }

    private boolean copyFileInsideBucket(String srcPath, String finalPath, Map<String, String> headers) {
        StorageClass storageClass = getStorageClassHeader(headers);
        // A one-element array lets the timed lambda report the copy result, since a local boolean
        // could not be assigned from inside the lambda.
        boolean[] copied = {false};
        storageMetricRegistry.time(BinaryStoreMetric.internalCopyDuration,
                () -> copied[0] = this.googleClient.copy(srcPath, finalPath, storageClass));
        return copied[0];
    }

    private BinaryElement addStream(File file, String sha1, String sha2, String md5, Map<String, String> headers)
            throws IOException {
        log.debug("Starting to add item '{}' bucket '{}' to GCS", sha1, bucketName);

        // Checked up front so a missing file gives a clear FileNotFoundException before any upload
        // is attempted. The length is read here and later reported in the created element.
        if (!file.exists()) {
            throw new FileNotFoundException("Cannot read from file: " + file.getAbsolutePath());
        }
        long length = file.length();

        try {
            // Puts the file directly at its sha1 path, passing the known MD5 and the storage class
            // from the headers. Any failure is logged and rethrown as an IOException carrying the
            // sha1.
            this.googleClient.addFile(file, getBlobPath(sha1), md5, getStorageClassHeader(headers));
            log.debug("Finished to add item '{}' bucket '{}' to GCS", sha1, bucketName);
            binaryExistenceCache.put(sha1, true);
            return getCallbackService().createBinaryElement(sha1, sha2, md5, length, headers);
        } catch (Exception e) {
            String message = String.format("Failed to put blob '%s' to GCS: %s", sha1, e.getMessage());
            log.error(message, e);
            throw new IOException(message, e);
        }
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        String sha1 = request.getSha1();
        try {
            String fullPath = getBlobPath(sha1);
            log.trace("Deleting: {}", fullPath);
            this.googleClient.delete(fullPath);
            binaryExistenceCache.invalidate(sha1);
            return true;
        } catch (StorageException se) {
            if (404 == se.getCode()) {
                log.debug("Got 404 trying to delete blob '{}' from bucket '{}'", sha1, bucketName);
                return true;
            }
            String message = String.format("Failed to delete blob '%s' from GCS: %s - %s ", sha1, se.getCode(), se.getMessage());
            throw logAndReturnBinaryStorageException(message, se);
        } catch (Exception e) {
            throw logAndReturnBinaryStorageException(String.format("Failed to delete blob '%s' from GCS", sha1), e);
        }
    }

    public boolean allowedRedirection() {
        return allowRedirects;
    }

    /**
     * Returns false when redirection is blocked. Otherwise a cached true avoids any bucket call.
     * On a cache miss it checks only this bucket (checkOtherProviders false) and caches a positive
     * result.
     */
    protected boolean canGenerateRedirection(BinaryElementRequest request) {
        boolean isInternalSignedUrlRequest = CommonCloudProviderMethods.isInternalSignedUrlRequest(request);

        if (shouldBlockRedirection(isInternalSignedUrlRequest, log)) {
            return false;
        }

        String sha1 = request.getSha1();
        if (Boolean.TRUE.equals(binaryExistenceCache.getIfPresent(sha1))) {
            log.debug("Artifact with sha1:'{}' present in GCS sha1 cache", sha1);
            return true;
        }
        if (checkIfExists(request, false).exists()) {
            log.debug("Artifact with sha1:'{}' present in GCS. Adding it to sha1 cache.", sha1);
            binaryExistenceCache.put(sha1, true);
            return true;
        }
        log.debug("Artifact with sha1:'{}' is not present in GCS", sha1);
        return false;
    }

    public boolean supportsRedirection() {
        return true;
    }

    @Override
    public SignedUrl getSignedUrl(BinaryElement binaryElement) {
        if (!canGenerateRedirection(new BinaryElementRequestImpl(binaryElement))) {
            return null; // not exists or redirection blocked
        }

        if (!CommonCloudProviderMethods.isSignedUrlExpiryValid(signedUrlExpirySeconds, getId())) {
            return null;
        }

        String sha1 = binaryElement.getSha1();
        Map<String, String> binaryElementHeaders = binaryElement.getHeaders();

        Map<String, String> parameters = new HashMap<>();
        boolean internalSignedUrlRequest = CommonCloudProviderMethods.isInternalSignedUrlRequest(binaryElement);
        // Internal requests forward only their internal signed-URL headers. They skip the license
        // check and, further down, the redirect metrics, which count only external downloads.
        if (internalSignedUrlRequest) {
            CommonCloudProviderMethods.getInternalSignedUrlHeadersStream(binaryElementHeaders)
                    .forEach(entry -> parameters.put(entry.getKey(), entry.getValue()));
        } else {
            permittedByLicense();

            String artifactName = binaryElementHeaders.get(BinaryElementHeaders.ARTIFACT_NAME.getHeaderName());
            String contentType = binaryElementHeaders.get(BinaryElementHeaders.CONTENT_TYPE.getHeaderName());
            String subject = binaryElementHeaders.get(BinaryElementHeaders.SUBJECT.getHeaderName());
            String repoKey = binaryElementHeaders.get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName());
            String projectKey = binaryElementHeaders.get(BinaryElementHeaders.PROJECT_KEY.getHeaderName());
            String artifactPath = binaryElementHeaders.get(BinaryElementHeaders.ARTIFACT_PATH.getHeaderName());
            String username = binaryElementHeaders.get(BinaryElementHeaders.USERNAME.getHeaderName());
            String repoType = binaryElementHeaders.get(BinaryElementHeaders.REPO_TYPE.getHeaderName());
            String packageType = binaryElementHeaders.get(BinaryElementHeaders.PACKAGE_TYPE.getHeaderName());
            String originRepoKey = binaryElementHeaders.get(BinaryElementHeaders.ORIGIN_REPOSITORY_KEY.getHeaderName());
            String originProjectKey = binaryElementHeaders.get(BinaryElementHeaders.ORIGIN_PROJECT_KEY.getHeaderName());
            String originRepoType = binaryElementHeaders.get(BinaryElementHeaders.ORIGIN_REPO_TYPE.getHeaderName());
            String originPackageType = binaryElementHeaders.get(BinaryElementHeaders.ORIGIN_PACKAGE_TYPE.getHeaderName());

            log.debug("Getting Signed url for item '{}' sha1 '{}' bucket '{}' from GCS", artifactName, sha1, bucketName);

            // The content disposition is always set from the artifact name, while content type and
            // subject are added only when non-blank. The remaining headers are copied as query
            // parameters even when they are null.
            parameters.put("response-content-disposition", CommonCloudProviderMethods.getContentDisposition(artifactName));
            if (StringUtils.isNotBlank(contentType)) {
                parameters.put("response-content-type", contentType);
            }
            if (StringUtils.isNotBlank(subject)) {
                parameters.put(BinaryElementHeaders.SUBJECT.getHeaderName(), subject);
            }
            parameters.put(BinaryElementHeaders.TRACE_ID.getHeaderName(), getContextTracingId());
            parameters.put(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName(), repoKey);
            parameters.put(BinaryElementHeaders.PROJECT_KEY.getHeaderName(), projectKey);
            parameters.put(BinaryElementHeaders.ARTIFACT_PATH.getHeaderName(), artifactPath);
            parameters.put(BinaryElementHeaders.USERNAME.getHeaderName(), username);
            parameters.put(BinaryElementHeaders.REPO_TYPE.getHeaderName(), repoType);
            parameters.put(BinaryElementHeaders.PACKAGE_TYPE.getHeaderName(), packageType);
            parameters.put(BinaryElementHeaders.ORIGIN_REPOSITORY_KEY.getHeaderName(), originRepoKey);
            parameters.put(BinaryElementHeaders.ORIGIN_PROJECT_KEY.getHeaderName(), originProjectKey);
            parameters.put(BinaryElementHeaders.ORIGIN_REPO_TYPE.getHeaderName(), originRepoType);
            parameters.put(BinaryElementHeaders.ORIGIN_PACKAGE_TYPE.getHeaderName(), originPackageType);
        }
        List<Storage.SignUrlOption> options = new ArrayList<>();
        options.add(Storage.SignUrlOption.withQueryParams(parameters));
        options.add(Storage.SignUrlOption.httpMethod(HttpMethod.GET));

        // V4 signing is the default. Setting useSignUrlV2 leaves the option out, so the library's
        // older signing scheme is used.
        if (!getBooleanParam("useSignUrlV2")) {
            options.add(Storage.SignUrlOption.withV4Signature());
        }

        try {
            BlobInfo blobInfo = BlobInfo.newBuilder(bucketName, getBlobPath(sha1)).build();
            URL url = googleClient.generateSignedUrl(blobInfo, signedUrlExpirySeconds, options.toArray(new Storage.SignUrlOption[0]));
            // The URL is passed through URIBuilder and back to a string before it is returned.
            URIBuilder builder = new URIBuilder(url.toURI());
            if (!internalSignedUrlRequest) {
                handleSignedUrlMetrics(binaryElement.getLength());
            }

            return new SignedUrl(builder.toString(), RedirectType.GCS);
        } catch (Exception e) {
            log.error("Failed to generate signed url", e);
            return null;
        }
    }

    @Override
    @NonNull
    public StorageInfo getStorageInfo() {
        log.debug("Storage info is not supported in Google Storage binary provider, returning infinite storage info");
        // The bucket has no capacity limit to report, so the shared infinite-storage value is
        // returned.
        return INFINITE_STORAGE_INFO;
    }

    public List<Metric> collectMetrics() {
        // Collects the provider-level counters and speeds and then appends whatever metrics the
        // client keeps for its own calls.
        List<Metric> metrics = storageMetricRegistry.collectAndMap(
                List.of(BinaryStoreMetric.downloadedBinaries,
                        BinaryStoreMetric.uploadBinary,
                        BinaryStoreMetric.signedUrlRedirect,
                        BinaryStoreMetric.signedUrlRedirectBytes,
                        BinaryStoreMetric.internalUploadSpeed,
                        BinaryStoreMetric.internalCopyDuration,
                        BinaryStoreMetric.downloadBinarySpeed,
                        BinaryStoreMetric.downloadedBytes,
                        BinaryStoreMetric.uploadBinarySpeed,
                        BinaryStoreMetric.uploadedBytes));
        metrics.addAll(this.googleClient.getMetrics());

        return metrics;
    }

    @Override
    public boolean isAccessible(Map<String, String> headers) {
        return true;
    }

    public void contextCreated() {
        contextReady = true;
    }

    public void contextDestroyed() {
        log.debug("Destroying google cloud binary provider");
        // Clearing the flag first means that any call made during or after shutdown skips the
        // license check, as it did before the context was ready.
        contextReady = false;
        if (googleClient != null) {
            googleClient.close();
        }
    }

    /**
     * License enforcement is active only between contextCreated and contextDestroyed; at all other
     * times the method returns at once.
     */
    private void permittedByLicense() {
        // ensures the feature is available on the artifactory license
        if (!contextReady) {
            return;
        }
        String errorMessage = "GCS binary provider is supported only with Enterprise license";
        binaryProviderProtector.assertPermitted(errorMessage);
    }

    private String getBlobPath(String sha1) {
        // The relative path depends on folderPrefixLength, so changing rootFoldersNameLength after
        // data is stored changes where existing sha1s are looked up.
        return path + FilePersistenceHelper.getRelativePath(sha1, folderPrefixLength);
    }

    private String getBlobDirectTempPath(String tempFileName) {
        // Temp blobs live under a _pre_ folder below the same prefix, for example "data/_pre_/"
        // followed by the relative path of the temp name, which keeps them apart from final sha1
        // paths.
        return path + String.join("/", "_pre_", FilePersistenceHelper.getRelativePath(tempFileName, folderPrefixLength));
    }

    /**
     * Both helpers log at error level and return, rather than throw, the exception, so callers can
     * write "throw" and the compiler sees the path end.
     */
    private RuntimeException logAndReturnBinaryStorageException(String message, Exception e) {
        log.error(message, e);
        return new BinaryStorageException(message, e);
    }

    private RuntimeException logAndReturnRuntimeException(String message, Exception e) {
        log.error(message, e);
        return new RuntimeException(message, e);
    }

    private Long getCopyChunkSizeMB() {
        // null when the setting is not configured
        if (getParam("copyChunkSizeMB") != null) {
            return Long.parseLong(getParam("copyChunkSizeMB"));
        } else {
            return null;
        }
    }

    /**
     * A LOCAL_ONLY header stops the collection at once. Otherwise, blobs under the prefix are
     * streamed to out until the writer returns false.
     */
    public void collectFiles(@Nullable String subDir, @Nullable Map<String, String> requestHeaders, ObjectOutputStream out) {
        if (requestHeaders != null && requestHeaders.containsKey(BinaryElementHeaders.LOCAL_ONLY.getHeaderName())) {
            log.debug("Received file path collection request with {} header, aborting.", BinaryElementHeaders.LOCAL_ONLY.getHeaderName());
            return;
        }

        int skipBlobs = getSkipBlobsCount(requestHeaders);
        int binaryOlderThanDaysConf = getSkipBlobsNewerThan(requestHeaders);
        // A positive setting gives a cutoff of now minus that many days. With 7, only blobs
        // created more than 7 days ago are collected. Zero or less disables age filtering.
        OffsetDateTime binaryOlderThanDays = binaryOlderThanDaysConf > 0 ? OffsetDateTime.now().minusDays(binaryOlderThanDaysConf)
                : null;

        long count = 0;
        // An empty subDir lists the whole prefix without its trailing slash ("data/" becomes
        // "data"), while a non-empty subDir is appended to the prefix as given.
        Page<Blob> page = googleClient.listBlobs(StringUtils.isEmpty(subDir) ? StringUtils.removeEnd(path, "/") : path + subDir);
        for (Blob blob : page.iterateAll()) {
            // Blobs created at or after the cutoff are skipped before counting, so skipBlobs
            // applies only to blobs that pass the age filter.
            if (binaryOlderThanDays != null && !blob.getCreateTimeOffsetDateTime().isBefore(binaryOlderThanDays)) {
                log.trace("Blob {} was skipped due to its last modification day {}", blob.getName(),
                        blob.getCreateTimeOffsetDateTime());
                continue;
            }
            count++;
            // The first skipBlobs matching blobs are passed over. With skipBlobs 2, the third
            // matching blob is the first one streamed.
            if (count <= skipBlobs) {
                log.trace("Blob {} was skipped as skipBlobs was set to {}", blob.getName(), skipBlobs);
                continue;
            }
            // Stops the whole listing as soon as the writer reports it cannot take more entries.
            if (!streamCloudObjectDataToBinaryElement(blob.getName(), blob.getSize(), out, log)) {
                break;
            }
        }
    }

    public Optional<Integer> getFolderValidationPrefixLength() {
        return Optional.of(folderPrefixLength);
    }

    @Nullable
    StorageClass getStorageClassHeader(Map<String, String> headers) {
        if (headers == null) {
            return null;
        }
        String storageClass = headers.get(BinaryElementHeaders.STORAGE_TYPE.getHeaderName());
        if (!StringUtils.isEmpty(storageClass) && !"cold".equals(storageClass)) {
            return StorageClass.valueOfStrict(storageClass);
        }
        return null;
    }

    @VisibleForTesting
    public String getBucketName() {
        return bucketName;
    }

    @VisibleForTesting
    public String getPath() {
        return path;
    }

    /**
     * Every multipart method below goes through this getter, so whether each call works or reports
     * unsupported depends on the choice made in initialize.
     */
    public MultipartUploadInternal getMpuService() {
        return mpuService;
    }

    @Override
    public MultipartUploadData downloadBinaryAfterMultipartUpload(final String uploadId, final String tempPath,
            final OutputStreamListener listener) throws MultipartUploadException {
        // Pure delegation; the multipart service owns the upload ids, temp paths and any failures.
        return getMpuService().downloadBinaryAfterMultipartUpload(uploadId, tempPath, listener);
    }

    @Override
    public void moveObject(final String path, final String sha1, final String originalUploadId,
            final OutputStreamListener listener) throws MultipartUploadException {
        getMpuService().moveObject(path, sha1, originalUploadId, listener);
    }

    @Override
    public void cleanupTempPath(final String tempPath) {
        getMpuService().cleanupTempPath(tempPath);
    }

    @Override
    public void cleanupFinalPath(final String sha1) {
        getMpuService().cleanupFinalPath(sha1);
    }

    @Override
    public boolean isMultipartUploadSupported() {
        // Reports the capability of the service chosen at startup, so it is false whenever
        // mpuEnabled was off during initialize.
        return getMpuService().isMultipartUploadSupported();
    }

    @Override
    public MultipartUploadInitiateResponse initiateMultipartUpload(final String repoKey, final int partSizeMB)
            throws MultipartUploadException {
        return getMpuService().initiateMultipartUpload(repoKey, partSizeMB);
    }

    @Override
    public String generateUploadUrl(final String path, final MultipartUploadParameters parameters)
            throws MultipartUploadException {
        return getMpuService().generateUploadUrl(path, parameters);
    }

    @Override
    public Map<Integer, String> generateUploadUrls(final int fromPartNumber, final int toPartNumber, final String path,
            final MultipartUploadParameters uploadParameters) throws MultipartUploadException {
        return getMpuService().generateUploadUrls(fromPartNumber, toPartNumber, path, uploadParameters);
    }

    @Override
    public void completeMultipartUpload(final String uploadId, final String path, final String sha1)
            throws MultipartUploadException {
        getMpuService().completeMultipartUpload(uploadId, path, sha1);
    }

    @Override
    public void abortMultipartUpload(final String uploadId, final String path) throws MultipartUploadException {
        getMpuService().abortMultipartUpload(uploadId, path);
    }

    @Override
    public Pair<MultipartUploadTask, String> getMultipartUploadStatus(final String uploadId)
            throws MultipartUploadException {
        return getMpuService().getMultipartUploadStatus(uploadId);
    }

    @Override
    public void cleanupMultipartUploads() throws MultipartUploadException {
        getMpuService().cleanupMultipartUploads();
    }

    @Override
    public void onContextDestroyed() {
        // Forwards only to the multipart service, separate from contextDestroyed, which closes the
        // Google client.
        getMpuService().onContextDestroyed();
    }
}
