/*
 * Serves binaries for a federated repository by keeping them in the next, local provider and
 * fetching missing ones from remote members whose URLs and tokens come from the federation client.
 * populateRemotes turns each url/token pair it receives into a remote provider through the
 * factory. getRemotes caches those lists per repository key and puts the member matching the
 * origin URL first. Federation tasks arrive through handleTask and run on a shared executor while
 * a scheduler periodically reports IN_PROGRESS. Each task ends by storing the fetched stream
 * locally and reporting a final status. Reads that miss locally go through
 * getStreamFromOriginMirror, and each successful remote fetch records a new task for that sha1 and
 * repository key with the federation client.
 */
package org.jalrenor.storage.binstore.providers.federated.v2;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.annotations.VisibleForTesting;

import io.grpc.StatusRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.rtfs.ArtifactoryFederationClient;
import org.jalrenor.rtfs.module.binariesTasks.RemotesInfo;
import org.jalrenor.rtfs.module.binariesTasks.STATUS;
import org.jalrenor.rtfs.module.binariesTasks.Task;
import org.jalrenor.rtfs.module.binariesTasks.Tasks;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.common.BinaryElementImpl;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PostProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.config.BinaryProviderMetaDataFiller;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.Property;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryRejectedException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.exceptions.federation.FederationClientException;
import org.jalrenor.storage.binstore.exceptions.federation.FederationClientInternalException;
import org.jalrenor.storage.binstore.ifc.ArtificialInputStream;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.FederatedTaskHandler;
import org.jalrenor.storage.binstore.providers.builder.BinaryProviderFactory;
import org.jalrenor.storage.binstore.providers.federated.FederatedBinaryProviderBase;
import org.jalrenor.storage.common.FederationTaskModel;
import org.jalrenor.storage.concurrent.BinaryStoreExecutor;
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.springframework.http.HttpStatus;

/**
 * Main class for federated v2.
 * This class is responsible the main  federated logic inside the binary-store.
 * This implementation support the Federated V2 approach which involves running operational tasks on a remote member and streaming the file to the local member while simultaneously caching it on the local filesystem.
 *
 */

@Slf4j
@BinaryProviderClassInfo(nativeName = "federated-repo-v2")
public class FederatedBinaryProviderV2 extends FederatedBinaryProviderBase implements FederatedTaskHandler {

    /**
     * Subdirectory of baseDataDir that holds the temp files of concurrent downloads; in
     * multi-tenant mode the tenant id adds one more level below it.
     */
    public static final String TEMP_DIR_NAME = "federated_cache";
    /**
     * Keyed by repository key. Values are built by populateRemotes from a task that carries only
     * that key, and they expire after tokenExpirationSeconds, so providers holding member tokens
     * are rebuilt with fresh ones.
     */
    private LoadingCache<String, List<BinaryProviderBase>> remotesPerRepoKey;

    private BinaryStoreExecutor taskExecutorService;
    private BinaryStoreExecutor updateStatusSchedulerService;
    /**
     * Used both as the initial delay and as the period of the IN_PROGRESS report, so a task
     * finishing within one period never sends it.
     */
    private int updateStatusPeriodMinutes;


    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize() {
        super.initialize();
        updateStatusPeriodMinutes = getIntParam("updateStatusPeriodMinutes");
        long parallelDownloadWindowInMillis = getLongParam("parallelDownloadWindowInMillis");
        int tokenExpirationSeconds = getIntParam("tokenExpirationSeconds");
        File tempDir;
        // Single-tenant stores share one temp folder, while multi-tenant stores separate temp
        // files by tenant id so tenants never share a folder.
        if (isSingleTenant()) {
            tempDir = ensureTempDirExists(Paths.get(getParam("baseDataDir"), TEMP_DIR_NAME).toFile());
        } else {
            tempDir = ensureTempDirExists(Paths.get(getParam("baseDataDir"), TEMP_DIR_NAME, storageTenantProperties.tenantId()).toFile());
        }
        // Both executors come from the shared binary store context rather than being created here,
        // yet contextDestroyed shuts them down.
        taskExecutorService = getCallbackService().getBinaryStoreContext().getFederatedTaskExecutorService();
        updateStatusSchedulerService = getCallbackService().getBinaryStoreContext().getUpdateFederatedStatusSchedulerService();

        // The handler places download temp files in tempDir and lets reads of the same key within
        // parallelDownloadWindowInMillis share one remote download.
        inputStreamHandler = new FederatedReadInputStreamHandlerV2(parallelDownloadWindowInMillis, this::getContextTracingId, tempDir, this, storageMetricRegistry);
        // The loader passes a task with only the repo key set, so the federation client is asked
        // for that repository's members rather than for a specific sha1.
        remotesPerRepoKey = Caffeine.newBuilder()
                .expireAfterWrite(tokenExpirationSeconds, TimeUnit.SECONDS)
                .build(repoKey -> populateRemotes(Task.newBuilder().setRepoKey(repoKey).build()));
    }

    /**
     * {@inheritDoc}
     *
     * @param binaryStream the binary stream to add; artificial streams are not stored
     */
    @Override
    public BinaryElement addStream(BinaryStream binaryStream) throws IOException, BinaryStorageException, BinaryRejectedException {
        // Artificial streams produce an element built from the stream's own checksums and length,
        // and nothing is written to the next provider.
        if (binaryStream instanceof ArtificialInputStream) {
            return new BinaryElementImpl(binaryStream.getSha1(), binaryStream.getSha2(), binaryStream.getMd5(), binaryStream.getLength());
        }
        return next().addStream(binaryStream);
    }

    /**
     * Returns as soon as the task is queued, and all status reports come from the executor thread.
     * An executor that rejects the submission is turned into a 429 response for the caller.
     */
    @Override
    public void handleTask(FederationTaskModel task) {
        try {
            taskExecutorService.submit(() -> {
                // Scheduled per task; for example, with a period of 5 the first IN_PROGRESS report
                // goes out at 5 minutes and then every 5 minutes until the task ends.
                ScheduledFuture<?> scheduledFuture = updateStatusSchedulerService.scheduleAtFixedRate(() -> updateStatus(task, STATUS.IN_PROGRESS),
                        updateStatusPeriodMinutes, updateStatusPeriodMinutes, TimeUnit.MINUTES);
                try {
                    handleTaskInternal(task);
                } finally {
                    // Cancelling in finally stops the periodic report whether handleTaskInternal
                    // returns or throws, and true interrupts a report that is in flight.
                    scheduledFuture.cancel(true);
                }
            });
        } catch (RejectedExecutionException e) {
            log.debug("Too many requests, Slow down. sha1: {}", task.sha1());
            throw new FederationClientException("Too many requests, Slow down", HttpStatus.TOO_MANY_REQUESTS);
        }
    }

    /**
     * Reports a final status for the task. A binary already present locally gives SUCCESS without
     * any download. Otherwise a null stream, a storage failure or an IO failure gives FAILED, a
     * binary not found on the remotes gives NOT_FOUND, and a FederationClientInternalException
     * gives the status it carries. A stored download gives SUCCESS.
     */
    @VisibleForTesting
    void handleTaskInternal(FederationTaskModel task) {
        log.debug("Starting to work on federated task with sha1: {}", task.sha1());
        BinaryElementRequestImpl binaryElement = prepareBinaryElementRequest(task);
        // Checking the local provider first avoids a remote download when an earlier task or read
        // already stored the binary.
        BinaryElement existsInLocalResult = existsLocally(binaryElement);
        // If the binary file exists locally, there is no need to perform a task. therefore, we'll update the status and exit the task.
        if (existsInLocalResult.exists()) {
            log.debug("Binary with sha1: {} already exists in the local binary provider", task.sha1());
            updateStatus(task, STATUS.SUCCESS);
        } else {
            // The lambda calls super.getStreamFromRemote, bypassing this class's override, so
            // downloads made for a task do not insert another federation task. Try-with-resources
            // closes the remote stream after it has been saved.
            try (InputStream in = runTaskOnRemotes(binaryElement,
                    (binaryProvider, request) -> super.getStreamFromRemote(binaryProvider, request), true, TASK)) {
                if (in == null) {
                    updateStatus(task, STATUS.FAILED);
                } else {
                    saveBinaryStreamLocally(task, in);
                    updateStatus(task, STATUS.SUCCESS);
                }
            } catch (BinaryStorageException | IOException e) {
                updateStatus(task, STATUS.FAILED);
            } catch (BinaryNotFoundException e) {
                ExceptionLogUtils.debugOrWarn(log, "Binary not found in remotes, updating federation status", e);
                updateStatus(task, STATUS.NOT_FOUND);
            } catch (FederationClientInternalException e) {
                // Carries the status chosen in populateRemotes, for example NOT_RELEVANT when the
                // federation client returned no members for the repository.
                updateStatus(task, e.getStatusCode());
            }
        }
        log.debug("Finished to work on federated task with sha1: {}", task.sha1());
    }

    @Override
    protected InputStream getReaderInputStreamWrapper(final InputStream stream, BinaryElementRequest request) {
        //We skip the wrapping for this provider and return the stream as is.
        log.debug("Skipping wrapping reader stream for request: {}", request.getSha1());
        // The remote stream reaches the caller unchanged.
        return stream;
    }

    @Override
    public InputStream getStreamFromRemote(BinaryProviderBase binaryProvider, BinaryElementRequest request) {
        // This override is the reader used for on-demand reads, since getStreamFromOriginMirror
        // passes this::getStreamFromRemote.
        InputStream stream = super.getStreamFromRemote(binaryProvider, request);
        // Best-effort operation: inserts a task for the fetched binary into the Federation Service.
        // Note: This service does not impact the main request if it fails.
        if (stream != null) {
            String repoKey = request.getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName());
            try {
                ArtifactoryFederationClient client = getFederationClient();
                client.insertTasks(Tasks.newBuilder().addAllTasks(List.of(Task.newBuilder().setSha1(request.getSha1()).setRepoKey(repoKey).build())).build());
            } catch (Exception e) {
                ExceptionLogUtils.debugOrError(log, "Failed to insert task to federation client", e);
            }
        }
        return stream;
    }

    /**
     * The first step in processing the request is to fetch the remotes for the requested sha1
     * from the Federation Service. The next step checks whether the binary
     * already exists locally. If it does, the local binary is returned.
     * If not, upstream attempts are made to retrieve the binary from the origin repository.
     *
     * @param request binary request parameters from user
     * @return an InputStream of the requested binary file, or null if it could not be retrieved from the origin repository.
     */
    @Override
    protected InputStream getStreamFromOriginMirror(BinaryElementRequest request, Map<String, String> headers, boolean isConcurrentDownload) {
        // populateRemotes runs before the local check, so its exceptions decide the outcome even
        // for a binary already stored locally. IllegalStateException and FederationClientException
        // become 503. Any other exception, including FederationClientInternalException when no
        // members are found, becomes BinaryNotFoundException.
        try {
            List<BinaryProviderBase> remotes = populateRemotes(Task.newBuilder().setSha1(request.getSha1()).build());
            if (next().exists(request).exists()) {
                return modifyRequestAndGetStream(request, headers);
            }
            if (!remotes.isEmpty()) {
                // All remotes built from one RemotesInfo share its repoKey as localRepoKey, so the
                // first entry is enough to learn the origin repository.
                String origin = remotes.get(0).getParam("localRepoKey");
                // Setting the repository header to the origin key makes getRemotes and the
                // download handler resolve members for the origin repository rather than for the
                // requested one.
                request.getHeaders().put(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName(), origin);
                InputStream originStream;
                // Concurrent downloads go through the handler's cache so parallel readers share
                // one download and temp file; otherwise the remotes are tried directly.
                if (isConcurrentDownload) {
                    originStream = getStreamFromCache(request);
                } else {
                    originStream = runTaskOnRemotes(request, this::getStreamFromRemote, ON_DEMAND);
                }
                if (originStream != null) {
                    return originStream;
                }
                log.trace("unable to find stream on origin repository {}", origin);
            } else {
                log.trace("unable to find tasks for sha1 {}", request.getSha1());
            }
            // Reached when the federation client returned no remotes or when none of them produced
            // a stream.
            return null;
        } catch (FederationClientException | IllegalStateException e) {
            ExceptionLogUtils.debugOrWarn(log, "Federation client is not connected yet", e);
            throw new FederationClientException("Federation client is not connected yet", HttpStatus.SERVICE_UNAVAILABLE);
        } catch (Exception e) {
            ExceptionLogUtils.debugOrError(log, "artificial binary retrieval failure", e);
            throw new BinaryNotFoundException(String.format("Couldn't find associated binary task with sha1 %s ", request.getSha1()), e);
        }
    }

    @Override
    public List<BinaryProviderBase> getRemotes(BinaryElementRequest request) {
        log.debug("Getting remotes for request: {}", request.getSha1());
        // Lists are built once per repository key until they expire, so repeated reads reuse the
        // same provider objects and tokens.
        List<BinaryProviderBase> remotes = remotesPerRepoKey.get(request.getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName()));
        String originUrl = request.getHeaders().get(BinaryElementHeaders.INTERNAL_ORIGIN_URL.getHeaderName());
        if (originUrl != null) {
            // The cached list is shared by all callers, so it is copied before sorting to keep the
            // cached order intact.
            remotes = new ArrayList<>(remotes);
            // Sorts the remotes list to make the remote with the matching original URL appear first
            remotes.sort((o1, o2) -> {
                if (o1.getParam("remoteUrl").equals(originUrl)) {
                    return -1;
                }
                if (o2.getParam("remoteUrl").equals(originUrl)) {
                    return 1;
                }
                return 0;
            });
        }
        return remotes;
    }

    /**
     * Returns a list of BinaryProviderBase objects initialized with metadata supplied by the Federation Service
     * such as url/token/repo-key
     *
     * @param task the task with the repo  details
     * @return a list of BinaryProviderBase objects initialized with the metadata supplied by the Federation Service
     * @throws FederationClientInternalException if there is an error retrieving members from the Federation Service or no members were found
     * @throws FederationClientException if the federation client is not connected
     */
    @VisibleForTesting
    List<BinaryProviderBase> populateRemotes(Task task) {
        // Builds one remote provider per url/token entry, in the map's iteration order, and
        // returns only a non-empty list. Otherwise it throws FederationClientInternalException
        // with FAILED for a null response or a gRPC error, or NOT_RELEVANT for an empty member
        // map. A client that is not connected yet gives FederationClientException with 503.
        STATUS statusCode;
        try {
            RemotesInfo remotes = getFederationClient().getRemotes(task);
            if (remotes == null) {
                log.warn("Got null from get remotes operation");
                statusCode = STATUS.FAILED;
            } else {
                String repoKey = remotes.getRepoKey();
                Map<String, String> urlsToTokensMap = remotes.getUrlsToTokensMap();
                log.debug("Got {} remotes from federation client for repo {}", urlsToTokensMap.size(), repoKey);
                if (!urlsToTokensMap.isEmpty()) {
                    List<BinaryProviderBase> providerBaseList = new ArrayList<>();
                    for (Map.Entry<String, String> member : urlsToTokensMap.entrySet()) {
                        ProviderMetaData metadata = generateRemoteBinaryProviderMetaData(member.getKey(), repoKey, member.getValue());
                        providerBaseList.add(BinaryProviderFactory.buildProvider(metadata, getCallbackService(), storageMetricRegistryFactory, storageTenantProperties));
                    }
                    return providerBaseList;
                } else {
                    log.debug("No remotes found in federation client response for repo {}", repoKey);
                    statusCode = STATUS.NOT_RELEVANT;
                }
            }
        } catch (StatusRuntimeException e) {
            ExceptionLogUtils.debugOrWarn(log, "Error while getting remotes from client", e);
            statusCode = STATUS.FAILED;
        } catch (IllegalStateException e) {
            ExceptionLogUtils.debugOrWarn(log, "Federation client is not connected yet", e);
            throw new FederationClientException("Federation client is not connected yet", HttpStatus.SERVICE_UNAVAILABLE);
        }
        // Reached only from the null-response, empty-map and gRPC-error branches, each of which
        // has set statusCode.
        throw new FederationClientInternalException("Error while getting remotes from client", statusCode );
    }

    /**
     * Uses the member URL as the provider id and the type name that
     * FederatedRemoteBinaryProviderV2 declares as its nativeName. Its token param is read by that
     * class's auth interceptor. The TTL comes from remoteProviderTokenTTLSecs, and
     * remoteMemberRedirect is passed as a string property.
     */
    ProviderMetaData generateRemoteBinaryProviderMetaData(String memberUrl, String repoKey, String token) {
        ProviderMetaData providerMetaData = new ProviderMetaData(memberUrl, "federated-remote-v2");
        providerMetaData.addParam(new Param("remoteUrl", memberUrl));
        providerMetaData.addParam(new Param("localRepoKey", repoKey));
        providerMetaData.addParam(new Param("token", token));
        providerMetaData.addParam(new Param("tokenTTLSecs", String.valueOf(getIntParam("remoteProviderTokenTTLSecs"))));
        providerMetaData.addProperty(new Property("remoteMemberRedirect", String.valueOf(remoteMemberRedirect)));
        addSharedRemoteParams(providerMetaData);
        BinaryProviderMetaDataFiller.fillMetaData(providerMetaData, getCallbackService().getBinaryProviderConfig());
        return providerMetaData;
    }

    /**
     * Sends only the task id and the new status. It throws IllegalStateException when no
     * federation client is available; callers in this class do not catch that.
     */
    private void updateStatus(FederationTaskModel task, STATUS status) throws IllegalStateException {
        log.debug("updating status {} for task id: {}, sha1: {}", status, task.taskId(), task.sha1());
        getFederationClient().updateTask(Task.newBuilder().setTaskId(task.taskId()).setStatus(status).build());
        log.debug("finished updating status {} for task id: {}, sha1: {}", status, task.taskId(), task.sha1());
    }

    @VisibleForTesting
    ArtifactoryFederationClient getFederationClient() {
        // Looked up on every call rather than stored, so a client that connects after
        // initialization is picked up. A null client becomes IllegalStateException, which callers
        // translate to 503.
        BinaryStoreConfigService configService = getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService();
        ArtifactoryFederationClient client = configService.getFederationClient();
        if (client == null) {
            throw new IllegalStateException("Federation client is not connected yet");
        }
        return client;
    }

    private void saveBinaryStreamLocally(FederationTaskModel task, InputStream in) throws IOException {
        HashMap<String, String> headers = new HashMap<>();
        headers.put(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName(), task.repoKey());
        // Only the repository key is passed as a header. The stream then goes through this class's
        // addStream like any other write.
        BinaryStream binaryStream = new PostProcessChecksumBinaryStream(in, headers);
        addStream(binaryStream);
        log.debug("Binary with sha1: {} was successfully imported to the local binary provider", task.sha1());
    }

    private BinaryElementRequestImpl prepareBinaryElementRequest(FederationTaskModel task) {
        BinaryElementRequestImpl binaryElement = new BinaryElementRequestImpl(task.sha1());
        binaryElement.addHeader(BinaryElementHeaders.REPOSITORY_KEY, task.repoKey());
        // The origin URL header is added only when the task has one; getRemotes uses it to try the
        // matching member first.
        if (task.originUrl() != null) {
            binaryElement.addHeader(BinaryElementHeaders.INTERNAL_ORIGIN_URL, task.originUrl());
        }
        return binaryElement;
    }

    @Override
    public void contextCreated() {
        // Not Needed for this class
    }

    @Override
    public void contextDestroyed() {
        log.debug("Shutting down federated v2 executor services");
        // shutdownNow interrupts running tasks and stops every pending IN_PROGRESS report,
        // including those of tasks still queued.
        List.of(taskExecutorService, updateStatusSchedulerService).forEach(BinaryStoreExecutor::shutdownNow);
    }
}
