package org.jalrenor.storage.binstore.providers.federated;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.BooleanUtils;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.binstore.client.RemoteBinaryProvider;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.exceptions.federation.FederationClientException;
import org.jalrenor.storage.binstore.ifc.ContextListener;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.multi.InputStreamHandler;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.jalrenor.storage.events.FederatedRemoteRepoEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supports on-demand federation by cascading the read/exists calls to all the remote federated members
 */
@SuppressWarnings("unused")
public abstract class FederatedBinaryProviderBase extends BinaryProviderBase implements ContextListener {
    private static final Logger log = LoggerFactory.getLogger(FederatedBinaryProviderBase.class);

    public static final String ON_DEMAND = "on_demand";
    public static final String TASK = "task";

    /**
     * A label name describing if a binary has been queried (exists) or actually downloaded/added
     */
    private static final String STATUS = "status";

    private static final String MIRROR = "mirror";

    private static final String TYPE = "type";
    /**
     * The exists label always carries type=task. Labels built in runTaskOnRemotes take their type
     * from the caller instead.
     */
    private static final Map<String, Object> METRIC_LABEL_EXISTS = Map.of(STATUS, "exists", TYPE, TASK);

    private static final Map<String, Object> METRIC_LABEL_SUCCEEDED = Map.of(STATUS, "succeeded");

    private static final Map<String, Object> METRIC_LABEL_FAILED = Map.of(STATUS, "failed");


    protected boolean multiReadEnabled;
    protected boolean remoteMemberRedirect;

    protected InputStreamHandler inputStreamHandler;

    private LoadingCache<String, String> urlHostCache;

    @Override
    public void initialize() {
        super.initialize();
        // These parameters are read once at initialization, so later changes take effect only
        // after initialize runs again.
        multiReadEnabled = getBooleanParam("multiReadEnabled");
        remoteMemberRedirect = getBooleanParam("remoteMemberRedirect");
        getCallbackService().registerContextListener(this);
        // The cache has to exist before createLabels is first called from runTaskOnRemotes.
        urlHostCache = buildUrlHostCache();
    }

    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) throws BinaryStorageException {
        // Get headers
        Map<String, String> headers = request.getHeaders();
        // Requests from a member node (LOCAL_ONLY) or a federated mirror (SKIP_FEDERATED) never
        // fan out to remotes again. This keeps a lookup from cascading back through the other
        // members.
        boolean requestFromAnotherRemoteNode = isRequestFromAnotherRemoteNode(headers);
        boolean requestFromFederatedMirror = isRequestFromFederatedMirror(headers);
        // Modify the request: drop the skip-federated header
        BinaryElementRequestImpl binaryRequest = new BinaryElementRequestImpl(
                request.getSha1(),
                request.getSha2(),
                request.getMd5(),
                request.getLength(),
                getRelevantHeaders(headers));
        // Try to find the file locally
        BinaryProvidersResponseMap localResponse = next().exists(binaryRequest);
        // A local hit returns before the repoKey check, so a request without that header can still
        // be served from local storage. The check below only guards the federation path.
        if (localResponse.exists()) {
            // Found locally
            return localResponse;
        }
        // Sanity check - the repoKey is mandatory
        validateMandatoryHeaders(headers);
        // The repo is federated and the request is not coming from another member node or federated mirror
        if (isFederatedRepo(headers) && !requestFromAnotherRemoteNode && !requestFromFederatedMirror) {
            // The event is published before any remote is asked, whether or not a remote turns out
            // to have the binary.
            String repoKey = headers.get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName());
            BinaryStoreConfigService configService = getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService();
            configService.publishStorageEvent(new FederatedRemoteRepoEvent(this, repoKey));
            try {
                // The original request is passed, not binaryRequest. Each remote call goes through
                // toFederatedBinaryRequest, which adds SKIP_FEDERATED so the remote side answers
                // locally.
                BinaryProvidersResponseMap result = runTaskOnRemotes(request, this::existsInRemote, ON_DEMAND);
                if (result != null) {
                    // Return the exist response from the remote.
                    return result;
                }
            } catch (FederationClientException e) {
                throw new BinaryStorageException("Failed to get remotes for repo: " + repoKey, e);
            }
        }
        // Reached when the repo is marked non-federated, the caller is a member or mirror, or no
        // remote reported the binary.
        return addResponse(BinaryElementState.NOT_PRESENT, request);
    }

    public BinaryProvidersResponseMap existsLocally(BinaryElementRequestImpl request) {
        BinaryProvidersResponseMap res = next().exists(request);
        // The metric is counted only on a local hit; a miss records nothing.
        if(res.exists()) {
          storageMetricRegistry.inc(BinaryStoreMetric.federationRequests, METRIC_LABEL_EXISTS);
        }
        return res;
    }

    /**
     * 1. Try to get the stream locally.
     * 2. If the repoKey header is missing, throw BinaryNotFoundException.
     * 3. If the request is from another federated mirror or another member node, rethrow the BinaryNotFoundException.
     * 4. If multiReadEnabled is false, try to get the stream from the member remotes in order, then from the origin mirror.
     * 5. If multiReadEnabled is true, try to get the stream through the input stream handler, then from the origin mirror.
     * 6. If nothing was found, rethrow the BinaryNotFoundException.
     */
    @Override
    @NonNull
    public InputStream getStream(BinaryElementRequest request) throws BinaryStorageException, BinaryNotFoundException {
        // Get headers
        Map<String, String> headers = request.getHeaders();
        try {
            return modifyRequestAndGetStream(request, headers);
        } catch (BinaryNotFoundException binaryNotFoundException) {
            // A missing repoKey is reported as not-found here, whereas exists() reports it as
            // BinaryStorageException.
            if (headers == null || !headers.containsKey(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName())) {
                throw new BinaryNotFoundException("Couldn't find mandatory header: repoKey, failing request");
            }
            boolean requestFromAnotherRemoteNode = isRequestFromAnotherRemoteNode(headers);
            boolean requestFromFederatedMirror = isRequestFromFederatedMirror(headers);
            // The request is coming from another federated mirror or member node, throw BinaryNotFoundException
            if (requestFromFederatedMirror || requestFromAnotherRemoteNode) {
                // The local miss is rethrown unchanged, so members and mirrors see only this
                // node's local result.
                throw binaryNotFoundException;
            }
            // The request is not coming from another federated mirror or member node
            String repoKey = headers.get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName());
            // Go through all available remotes
            BinaryStoreConfigService configService = getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService();
            configService.publishStorageEvent(new FederatedRemoteRepoEvent(this, repoKey));
            // Sequential mode asks remotes in order, then the origin mirror with silent=false.
            // Multi-read mode delegates to inputStreamHandler and asks the origin with
            // silent=true.
            if (!multiReadEnabled) {
                try {
                    InputStream in = runTaskOnRemotes(request, this::getStreamFromRemote, ON_DEMAND);
                    if (in != null) {
                        // Only streams obtained from members are wrapped. A stream from the origin
                        // mirror is returned as is.
                        return getReaderInputStreamWrapper(in, request);
                    }
                    InputStream streamFromOrigin = getStreamFromOriginMirror(request, headers, false);
                    if (streamFromOrigin != null) {
                        return streamFromOrigin;
                    }
                } catch (FederationClientException e) {
                    throw new BinaryStorageException("Failed to get remotes for repo: " + repoKey, e);
                }
            } else {
                InputStream stream = getStreamFromCache(request);
                if (stream != null) {
                    return stream;
                }
                InputStream streamFromOrigin = getStreamFromOriginMirror(request, headers, true);
                if (streamFromOrigin != null) {
                    return streamFromOrigin;
                }
            }
            // Every source came up empty, so the caller gets the original local miss.
            throw binaryNotFoundException;
        }
    }

    /**
     * All failures become null so the origin-mirror fallback still runs. A not-found is an
     * expected miss and is logged at trace; anything else is logged at error.
     */
    protected InputStream getStreamFromCache(BinaryElementRequest request) {
        try {
            return inputStreamHandler.getStream(request);
        } catch (BinaryNotFoundException e) {
            log.trace("Exception while retrieving binary {} from remotes", request.getSha1(), e);
            return null;
        } catch (Exception e) {
            log.error("Exception while retrieving binary {} from remotes", request.getSha1(), e);
            return null;
        }
    }

    /**
     * SKIP_FEDERATED is stripped, case-insensitively, before the local read. Null headers pass
     * through as null.
     */
    protected InputStream modifyRequestAndGetStream(BinaryElementRequest request, Map<String, String> headers) {
        // Modify the request: drop the skip-federated header
        BinaryElementRequestImpl binaryRequest = new BinaryElementRequestImpl(
                request.getSha1(),
                request.getSha2(),
                request.getMd5(),
                request.getLength(),
                getRelevantHeaders(headers));
        // Try to find the file locally
        return next().getStream(binaryRequest);
    }

    protected abstract InputStream getReaderInputStreamWrapper(InputStream inputStream, BinaryElementRequest request);

    protected abstract InputStream getStreamFromOriginMirror(BinaryElementRequest request, Map<String, String> headers, boolean silent);

    @Override
    public boolean delete(BinaryElementRequest request) {
        return next().delete(request);
    }

    /**
     * Turns the null "nothing found" result into a BinaryNotFoundException for callers that expect
     * the exception.
     */
    public InputStream runTaskOnRemotesWithException(BinaryElementRequest request) {
        InputStream stream = runTaskOnRemotes(request, this::getStreamFromRemote, ON_DEMAND);
        if (stream == null) {
            throw new BinaryNotFoundException("runTaskOnRemotes returned null");
        }
        return stream;
    }

    public <T> T runTaskOnRemotes(BinaryElementRequest request, Operator<T> func, String type) {
        return runTaskOnRemotes(request, func, false, type);
    }

    /**
     * Helper method to implement the common logic for trying to obtain information (e.g. stream or exists output) from
     * a federation member remote binary providers.
     *
     * @param request the initial binary request
     * @param operator the task implementation
     * @param reThrowBinaryNotFound swallow or re-throw BinaryNotFound from the federation members
     * @param taskType the task type (for metrics purpose)
     * @param <T> the type of result object the action produces
     * @return the object produced by the operator, or {@code null} if no information could be obtained from any remote
     *   (and if {@code reThrowBinaryNotFound} is false)
     */
    public <T> T runTaskOnRemotes(BinaryElementRequest request, Operator<T> operator, boolean reThrowBinaryNotFound, String taskType) {
        // Sanity check - the repoKey is mandatory
        validateMandatoryHeaders(request.getHeaders());
        // Remotes are tried in list order and the first non-null result wins; later remotes are
        // not contacted. An empty list returns null even when reThrowBinaryNotFound is true.
        List<BinaryProviderBase> unmodifiedRemotes = getRemotes(request);
        BinaryNotFoundException exceptionFromLastRemote = null;
        for (BinaryProviderBase remote : unmodifiedRemotes) {
            Map<String, Object> labels = createLabels(remote, taskType);
            try {
                T result = tryOperate(request, operator, remote);
                // A null result is recorded as neither succeeded nor failed in the metrics.
                if (result == null) {
                    continue;
                }
                // The constant label maps are immutable, so they are merged into the fresh
                // per-remote map from createLabels.
                labels.putAll(METRIC_LABEL_SUCCEEDED);
                incrementFederationRequests(labels);
                return result;
            } catch (BinaryNotFoundException e) {
                // Only the last not-found is kept. Any other exception type leaves the loop at
                // once, with no metric recorded.
                exceptionFromLastRemote = e;
                labels.putAll(METRIC_LABEL_FAILED);
                incrementFederationRequests(labels);
            }
        }
        if (reThrowBinaryNotFound && exceptionFromLastRemote != null) {
            throw exceptionFromLastRemote;
        }
        return null;
    }

    private static <T> T tryOperate(BinaryElementRequest request, Operator<T> operator, BinaryProviderBase remote) {
        // Every provider returned by getRemotes must implement StateAwareBinaryProvider. Any other
        // type fails here with a ClassCastException.
        StateAwareBinaryProvider remoteProvider = (StateAwareBinaryProvider) remote;
        // The remote is read-active, run the operation directly
        if (remoteProvider.isReadActive()) {
            return operator.operate(remote, request);
        }
        log.debug("Read on Remote {} is disabled. Trying to activate.", remote.getId());
        // Read on the remote is disabled, try to activate it
        if (remoteProvider.tryToActivate()) {
            log.info("Activation of {} succeeded. Trying again pulling the file.", remote.getId());
            return operator.operate(remote, request);
        }
        log.warn("Failed to active read on remote {}", remote.getId());
        return null;
    }

    @Nullable
    protected BinaryProvidersResponseMap existsInRemote(BinaryProviderBase binaryProvider, BinaryElementRequest request) {
        Map<String, String> headers = request.getHeaders();
        String repoKey = headers.get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName());
        // Only members whose localRepoKey equals the requested repoKey are asked. A mismatch or a
        // miss returns null so the next remote is tried.
        if (binaryProvider.getParam("localRepoKey").equals(repoKey)) {
            BinaryProvidersResponseMap result = binaryProvider.exists(toFederatedBinaryRequest(request));
            if (result.exists()) {
                return result;
            }
        }
        return null;
    }

    private Map<String, Object> createLabels(BinaryProviderBase remoteBinaryProvider, String type) {
        Map<String, Object> labels = new HashMap<>();
        String host;
        if (remoteBinaryProvider instanceof RemoteBinaryProvider) {
            RemoteBinaryProvider remote = (RemoteBinaryProvider) remoteBinaryProvider;
            // Hosts are cached per URL and expire one hour after last access. Providers that are
            // not RemoteBinaryProvider are labelled "UNKNOWN".
            host = urlHostCache.getUnchecked(remote.getRemoteUrl());
        } else {
            host = "UNKNOWN";
        }
        labels.put(MIRROR, host);
        labels.put(TYPE, type);
        return labels;
    }

    public abstract List<BinaryProviderBase> getRemotes(BinaryElementRequest request);

    @Nullable
    public InputStream getStreamFromRemote(BinaryProviderBase binaryProvider, BinaryElementRequest request) {
        BinaryElementRequestImpl federatedBinaryRequest = toFederatedBinaryRequest(request);
        return binaryProvider.getStream(federatedBinaryRequest);
    }

    /**
     * Marks a BinaryElementRequest as "federated", setting the {@link BinaryElementHeaders#SKIP_FEDERATED} header so as to avoid triggering
     * federation on the remote side as well.
     * @param request the original request
     * @return a new {@code BinaryElementRequest} identical to {@code request} besides the mark
     */
    @NonNull
    private BinaryElementRequestImpl toFederatedBinaryRequest(BinaryElementRequest request) {
        // The headers are copied, so the caller's request map is left unchanged.
        Map<String, String> headers = new HashMap<>(request.getHeaders());
        headers.put(BinaryElementHeaders.SKIP_FEDERATED.getHeaderName(), "true");
        if (remoteMemberRedirect) {
            headers.put(BinaryElementHeaders.ACCEPT_INTERNAL_REDIRECT.getHeaderName(), "true");
        }
        return new BinaryElementRequestImpl(
                request.getSha1(),
                request.getSha2(),
                request.getMd5(),
                request.getLength(),
                headers);
    }

    public List<Metric> collectMetrics() {
        return storageMetricRegistry.collectAndMap(List.of(BinaryStoreMetric.federationRequests));
    }

    @Override
    @NonNull
    public StorageInfo getStorageInfo() {
        return next().getStorageInfo();
    }

    @Override
    public boolean isAccessible(Map<String, String> headers) {
        return next().isAccessible(headers);
    }

    /**
     * Only the presence of the header counts. A value of "false" still marks the request as coming
     * from a mirror.
     */
    private boolean isRequestFromFederatedMirror(Map<String, String> headers) {
        return headers != null && headers.containsKey(BinaryElementHeaders.SKIP_FEDERATED.getHeaderName());
    }

    private boolean isRequestFromAnotherRemoteNode(Map<String, String> headers) {
        return headers != null && headers.containsKey(BinaryElementHeaders.LOCAL_ONLY.getHeaderName());
    }

    @Nullable
    private Map<String, String> getRelevantHeaders(Map<String, String> headers) {
        if (headers == null) {
            return null;
        }
        return headers.entrySet().stream()
                .filter(e -> !BinaryElementHeaders.SKIP_FEDERATED.getHeaderName().equalsIgnoreCase(e.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private static LoadingCache<String, String> buildUrlHostCache() {
        return CacheBuilder.newBuilder()
                // Let's keep the cache small enough based on TTL, which is set to one hour.
                .expireAfterAccess(1, TimeUnit.HOURS)
                .build(new CacheLoader<>() {
                    private String extractHostFromUrl(String fullUrl) {
                        try {
                            URI uri = new URI(fullUrl);
                            return uri.getHost() != null ? uri.getHost() : "";
                        } catch (URISyntaxException e) {
                            log.warn("Federation member url {} is not a valid URI, returning empty host", fullUrl);
                            return "UNKNOWN";
                        }
                    }

                    @Override
                    public String load(@NonNull String url) {
                        return extractHostFromUrl(url);
                    }
                });
    }

    /**
     * createDirectories does not fail when the directory already exists. The same File is returned
     * for chaining.
     */
    protected File ensureTempDirExists(File dir) {
        try {
            Files.createDirectories(dir.toPath());
        } catch (IOException e) {
            throw new BinaryStorageException("Failed to create directory: " + dir, e);
        }
        return dir;
    }

    private boolean isFederatedRepo(Map<String, String> headers) {
        // An absent header means federated. A present value counts as true only for BooleanUtils
        // values such as "true", "yes" or "on"; anything else, including empty, disables
        // federation.
        if (!headers.containsKey(BinaryElementHeaders.FEDERATED_REPO.getHeaderName())) {
            // Default is federated
            return true;
        }
        return BooleanUtils.toBoolean(headers.get(BinaryElementHeaders.FEDERATED_REPO.getHeaderName()));
    }

    private void incrementFederationRequests(Map<String, Object> labels) {
        storageMetricRegistry.inc(BinaryStoreMetric.federationRequests, labels);
    }

    protected void validateMandatoryHeaders(Map<String, String> headers) {
        if (headers == null
                || !headers.containsKey(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName())) {
            throw new BinaryStorageException("Couldn't find mandatory header: repoKey, failing request");
        }
    }

    /**
     * Adds the shared remote connection parameters, obtaining their values from this provider's remote* params
     */
    protected void addSharedRemoteParams(ProviderMetaData providerMetaData) {
        // Each remote* parameter of this provider is exposed to members under its plain name; for
        // example, remoteSocketTimeout becomes socketTimeout.
        providerMetaData.addParam(new Param("connectionRetry", getParam("remoteConnectionRetry")));
        providerMetaData.addParam(new Param("checkPeriod", getParam("remoteCheckPeriod")));
        providerMetaData.addParam(new Param("connectionTimeout", getParam("remoteConnectionTimeout")));
        providerMetaData.addParam(new Param("socketTimeout", getParam("remoteSocketTimeout")));
        providerMetaData.addParam(new Param("maxConnections", getParam("remoteMaxConnections")));
        providerMetaData.addParam(new Param("connectionPoolTimeToLive", getParam("remoteConnectionPoolTimeToLive")));
    }

    public interface Operator<T> {
        T operate(BinaryProviderBase binaryProvider, BinaryElementRequest request);
    }
}
