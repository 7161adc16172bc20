/*
 * Stores binaries through the next provider in the chain, but treats artificial streams as
 * placeholders and imports their content later from remote members. Adding an artificial stream
 * persists a remote task and signals a producer. The producer feeds a bounded queue that consumer
 * workers drain. A read of a binary with a pending task fetches it from a matching remote and tees
 * it into a lazy temp directory, and the resulting local tasks are handed to local importer
 * workers. initialize must run before contextCreated starts the workers, and contextDestroyed
 * stops them. mirrorsChanged rebuilds the remote sub-providers under a lock and keeps a
 * reference-counted map from remote URL hash to URL.
 */
package org.jalrenor.storage.binstore.providers.federated.v1;

import com.google.api.client.util.Lists;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.client.RemoteBinaryProvider;
import org.jalrenor.storage.binstore.common.BinaryElementImpl;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.config.BinaryProviderMetaDataFiller;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.Property;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryRejectedException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.ArtificialInputStream;
import org.jalrenor.storage.binstore.ifc.BinaryStoreContext;
import org.jalrenor.storage.binstore.ifc.BinaryStoreFederatedMember;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.ContextListener;
import org.jalrenor.storage.binstore.ifc.MirrorChangeListener;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.PersistedRemoteTask;
import org.jalrenor.storage.binstore.providers.base.PersistedTaskManager;
import org.jalrenor.storage.binstore.providers.builder.BinaryProviderFactory;
import org.jalrenor.storage.binstore.providers.federated.FederatedBinaryProviderBase;
import org.jalrenor.storage.binstore.providers.federated.v1.threads.LazyTempCleanupJob;
import org.jalrenor.storage.binstore.providers.federated.v1.threads.LocalBinaryImporter;
import org.jalrenor.storage.binstore.providers.federated.v1.threads.PersistedTaskConsumer;
import org.jalrenor.storage.binstore.providers.federated.v1.threads.PersistedTaskProducer;
import org.jalrenor.storage.binstore.providers.federated.v1.threads.RemoteTasksConverter;
import org.jalrenor.storage.concurrent.BinaryStoreExecutor;
import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;
import org.jalrenor.storage.concurrent.BinaryStoreTaskConfig;
import org.jalrenor.storage.concurrent.BinaryStoreThreadPoolConfig;
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.jalrenor.storage.config.BinaryStoreConstValues;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Federated Binary Provider.
 */
@BinaryProviderClassInfo(nativeName = "federated-repo")
public class FederatedBinaryProvider extends FederatedBinaryProviderBase implements ContextListener,
        MirrorChangeListener {

    private static final Logger log = LoggerFactory.getLogger(FederatedBinaryProvider.class);

    /**
     * Name of the subdirectory under the working directory that receives teed remote content; the
     * cleanup job scheduled by scheduleCleanupJob also works on it.
     */
    public static final String LAZY_TEMP_DIR_NAME = "lazy_temp";

    /**
     * These worker lists are filled in contextCreated and walked in contextDestroyed so that every
     * started worker can be interrupted.
     */
    private final List<PersistedTaskConsumer> remoteBinaryConsumers = new CopyOnWriteArrayList<>();
    private final List<RemoteTasksConverter> remoteTasksConverters = new CopyOnWriteArrayList<>();
    private final List<LocalBinaryImporter> localBinaryImporters = new CopyOnWriteArrayList<>();
    /**
     * Serializes mirrorsChanged so two concurrent membership updates cannot interleave their copy,
     * modify and publish steps.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Sub-providers of type "remote" or "federated-remote". populateRemotes rebuilds this list
     * after initialize and after each effective mirror change, and getRemotes filters it per
     * request.
     */
    private List<BinaryProviderBase> remotes;
    /**
     * Keyed by String.hashCode of a remote URL; each value holds the URL and how many current
     * members use it.
     */
    private ConcurrentMap<Integer, FederatedRemote> mappedHashToRemoteUrl;
    private PersistedTaskProducer persistedTaskProducer;
    /**
     * executor runs local importers; producerExec runs the single producer; consumersExec runs the
     * remote consumers; converterExec runs up to two task converters.
     */
    private BinaryStoreExecutor executor, producerExec, consumersExec, converterExec;
    private ThreadPoolTaskScheduler jobCleanupScheduler;
    private File workingDir;
    private int numberOfRemoteWorkers;
    private Duration firstRetryDelay;
    private int retryBackoffBase;
    private long maximumExecTimeMs;
    private long maximumIdleTimeMs;
    private int maxRetry;
    /**
     * On-disk queue under the _local directory, written by the read wrappers and read by the local
     * importer workers.
     */
    private PersistedTaskQueue<LocalTaskData> localTasks;
    private int numberOfLocalWorkers;
    private File lazyTempDir;
    private PersistedTaskManager<PersistedRemoteTask> persistedTaskManager;
    /**
     * Created in contextCreated with capacity equal to numberOfRemoteWorkers; it stays null until
     * then.
     */
    private BlockingQueue<PersistedRemoteTask> queue;
    private BinaryStoreExecutorFactory binaryStoreExecutorFactory;

    /**
     * initialize the provider.
     */
    @Override
    public void initialize() {
        super.initialize();
        // Worker counts and retry settings come from provider params. For example,
        // firstRetryDelayMs 500 becomes a 500 ms Duration that is passed to the producer.
        this.numberOfRemoteWorkers = getIntParam("numberOfRemoteImporters");
        this.numberOfLocalWorkers = getIntParam("numberOfLocalImporters");
        this.firstRetryDelay = Duration.ofMillis(getLongParam("firstRetryDelayMs"));
        this.retryBackoffBase = getIntParam("retryBackoffBase");
        this.maximumExecTimeMs = getLongParam("maximumExecTimeMs");
        this.maximumIdleTimeMs = getLongParam("maximumIdleTimeMs");
        this.maxRetry = getIntParam("maxRetry");
        File dataDir = new File(getParam("baseDataDir"));
        // Layout is baseDataDir/federated-queues with lazy_temp and _local created here; _tasks
        // and _error are only checked for existence in contextCreated.
        this.workingDir = new File(dataDir, "federated-queues");
        this.lazyTempDir = ensureTempDirExists(new File(workingDir, LAZY_TEMP_DIR_NAME));

        File localTasksDir = ensureTempDirExists(new File(workingDir, "_local"));
        mappedHashToRemoteUrl = new ConcurrentHashMap<>();
        this.persistedTaskManager = getCallbackService().getBinaryStoreContext().getPersistedTasksManager();
        this.binaryStoreExecutorFactory = getCallbackService().getBinaryStoreContext().getBinaryStoreExecutorFactory();

        // Pool sizes match the long-running workers contextCreated submits: one producer,
        // numberOfRemoteWorkers consumers, and at most two converters.
        this.producerExec = buildSimpleThreadPoolConfig(1, "federated-binary-producer");
        this.consumersExec = buildSimpleThreadPoolConfig(numberOfRemoteWorkers, "federated-binary-consumer");
        this.converterExec = buildSimpleThreadPoolConfig(2, "federated-binary-converter");
        this.localTasks = new PersistedTaskQueue<>(localTasksDir, new LocalDataTaskSerializer());
        // Local importer pool with core size 3 and a maximum of at least 4. For example, 2 local
        // workers gives max 4, and 10 gives max 10.
        this.executor = binaryStoreExecutorFactory.newClassicThreadPool(
                BinaryStoreThreadPoolConfig.builder().corePoolSize(3).maxThreads(Math.max(4, numberOfLocalWorkers))
                        .keepAliveTimeout(5L).keepAliveTimeoutTimeUnit(TimeUnit.MINUTES).daemon(true)
                        .queue(new SynchronousQueue<>()).threadNameFormat("federated-binary-importer").build(),
                true, false);
        populateRemotes();
        // Registration means later mirror membership changes arrive through mirrorsChanged.
        getCallbackService().registerMirrorChangedListener(this);
        // Built last because it needs lazyTempDir and localTasks from the steps above; the window
        // param controls its parallel download behaviour.
        this.inputStreamHandler = new FederatedReadInputStreamHandler(
                getLongParam("parallelDownloadWindowInMillis"),  this::getContextTracingId,
                lazyTempDir, localTasks, this, storageMetricRegistry);
    }

    /**
     * Builds a fixed-size daemon pool: core and max are both coreSize, idle threads time out after
     * 5 minutes, and a SynchronousQueue hands each task straight to a thread.
     */
    private BinaryStoreExecutor buildSimpleThreadPoolConfig(int coreSize, @NonNull String poolName) {
        return binaryStoreExecutorFactory.newClassicThreadPool(
                BinaryStoreThreadPoolConfig.builder().corePoolSize(coreSize).maxThreads(coreSize).keepAliveTimeout(5L)
                        .keepAliveTimeoutTimeUnit(TimeUnit.MINUTES).daemon(true)
                        .queue(new SynchronousQueue<>()).threadNameFormat(poolName).build(), true, false);
    }

    /**
     * Get a standard InputStream, and augment it with a wrapper that will cache the content into local storage.
     *  @param stream  - the stream to wrap
     * @param request - the binary request
     */
    @Override
    protected InputStream getReaderInputStreamWrapper(InputStream stream, BinaryElementRequest request) {
        // The origin passed to the wrapper is the request's REPOSITORY_KEY header, so the teed
        // copy is tied to the repository the read came through.
        return new FederatedSaveToFileOnReadInputStream(stream, lazyTempDir, localTasks, request.getSha1(), getContextTracingId(), request.getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName()));
    }

    /**
     * Used in case when an artificial binary was detected, meaning that there is a scheduling task for a remote retrieval.
     *
     * @param request                   binary request
     * @param originalHeaders           original headers
     * @param isConcurrentDownloadsFlow flag to decide whether we are in regular flow or concurrent downloads flow
     * @return binary element stream.
     */
    @Nullable
    @Override
    protected InputStream getStreamFromOriginMirror(BinaryElementRequest request, Map<String, String> originalHeaders,
                                                    boolean isConcurrentDownloadsFlow) {
        try {
            // Pending tasks are fetched before the local check so the origin repository key is
            // available if the binary is still missing locally.
            List<PersistedRemoteTask> tasks = persistedTaskManager.getTasks(request.getSha1());
            if (next().exists(request).exists()) {
                // The binary may already be available locally (added locally
                // or fetched by another consumer), so use it.
                return modifyRequestAndGetStream(request, originalHeaders);
            }
            if (!tasks.isEmpty()) {
                // When several tasks exist for the same sha1, only the first one's repository key
                // is used as the origin.
                String origin = tasks.iterator().next().getRepoKey();
                // Set the repo key so the matching remote providers can be
                // selected for the request.
                request.getHeaders().put(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName(), origin);
                // The concurrent-downloads flow returns the cached stream as is, while the regular
                // flow below fetches from the remotes and wraps the result so the content is also
                // written locally.
                if (isConcurrentDownloadsFlow) {
                    InputStream originStream = getStreamFromCache(request);
                    if (originStream != null) {
                        return originStream;
                    }
                } else {
                    InputStream originStream = runTaskOnRemotes(request, this::getStreamFromRemote, ON_DEMAND);
                    if (originStream != null) {
                        // Create a wrapper stream which tees the input to a local file
                        // and will schedule a local task to push into the local
                        // underlying data-store.
                        String traceID = getContextTracingId();
                        return new FederatedSaveToFileOnReadInputStream(originStream, lazyTempDir,
                                localTasks, request.getSha1(), traceID, origin);
                    }
                }
                log.trace("unable to find stream on origin repository {}", origin);
            } else {
                log.trace("unable to find tasks for sha1 {}", request.getSha1());
            }
        } catch (Exception e) {
            log.error("artificial binary retrieval failure {}", e.getMessage());
            log.debug("", e);
            throw new BinaryNotFoundException(String.format("Couldn't find " +
                    "associated binary task with sha1 %s ", request.getSha1()), e);
        }
        return null;
    }

    @Override
    public BinaryElement addStream(BinaryStream stream) throws IOException, BinaryStorageException,
            BinaryRejectedException {
        // An artificial stream stands for a binary with no content here, so a remote import task
        // is recorded instead of data being stored.
        if (stream instanceof ArtificialInputStream) {
            try {
                if (next().exists(new BinaryElementRequestImpl(stream.getSha1(), stream.getHeaders())).exists()) {
                    log.debug("Found the binary locally, skipping add stream process");
                } else {
                    Map<String, String> headers = stream.getHeaders();
                    // Missing mandatory headers throw here, and the catch below logs the failure
                    // instead of propagating it.
                    validateMandatoryHeaders(headers);
                    String repoKey = headers.get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName());
                    String remoteUrl = headers.get(BinaryElementHeaders.EVENT_SOURCE.getHeaderName());
                    // The task carries the sha1, the repository key and the event-source URL. The
                    // signal wakes the producer so the new task can be queued for a consumer.
                    persistedTaskManager.put(new PersistedRemoteTask(stream.getSha1(), repoKey, remoteUrl));
                    persistedTaskProducer.signal();
                }
            } catch (Exception e) {
                // The add still succeeds; the binary stays importable on demand through
                // getStreamFromOriginMirror.
                String msg = "Failed to push binary import task into the task queue, binary will be imported by request. " + stream;
                ExceptionLogUtils.debugOrWarn(log, msg, e);
            }
            // The element is built from the stream's own checksums and length, whether or not a
            // task was recorded.
            return new BinaryElementImpl(stream.getSha1(), stream.getSha2(), stream.getMd5(), stream.getLength());
        }
        // Real content streams go directly to the next provider.
        return next().addStream(stream);
    }

    @Override
    public List<BinaryProviderBase> getRemotes(BinaryElementRequest request) {
        log.debug("Getting remotes for request: {}", request.getSha1());
        String repoKey = request.getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName());
        return remotes.stream()
                .filter((provider) -> {
                    // Remotes created in generateRemoteBinaryProviderMetaData carry localRepoKey
                    // set to the member's local key, so a request only reaches members of its own
                    // repository.
                    return provider.getParam("localRepoKey").equals(repoKey);
                }).toList();
    }

    public void addStreamLocally(BinaryStream stream) throws IOException {
        // Unlike addStream, this skips the artificial-stream check and always stores through the
        // next provider.
        next().addStream(stream);
    }

    @Override
    public void contextCreated() {
        // Order of startup: converters for any leftover task directories, then the producer and
        // consumers, then local importers, then the periodic temp cleanup.
        scheduleConverterIfNeeded();
        startPersistedConsumersAndProducer();
        for (int i = 0; i < numberOfLocalWorkers; i++) {
            LocalBinaryImporter importer = new LocalBinaryImporter(localTasks, this, lazyTempDir);
            localBinaryImporters.add(importer);
            executor.submit(importer);
        }
        scheduleCleanupJob();
    }

    private void startPersistedConsumersAndProducer() {
        // A fair queue sized to the consumer count limits how many tasks the producer hands out
        // ahead of the consumers. A worker count of 0 makes ArrayBlockingQueue throw
        // IllegalArgumentException.
        this.queue = new ArrayBlockingQueue<>(numberOfRemoteWorkers, true);
        // Retry limits and backoff settings go to the producer, which decides when each persisted
        // task is offered again.
        this.persistedTaskProducer = new PersistedTaskProducer(queue,
                persistedTaskManager, maxRetry, firstRetryDelay, retryBackoffBase, maximumExecTimeMs, maximumIdleTimeMs);

        producerExec.submit(persistedTaskProducer);

        for (int i = 0; i < numberOfRemoteWorkers; i++) {
            PersistedTaskConsumer persistedTaskConsumer = new PersistedTaskConsumer(this.queue,
                    this.persistedTaskManager, this);
            remoteBinaryConsumers.add(persistedTaskConsumer);
            consumersExec.submit(persistedTaskConsumer);
        }
    }

    private void scheduleConverterIfNeeded() {
        File remoteTasksDir = new File(workingDir, "_tasks");
        File errorTaskDir = new File(workingDir, "_error");

        // Both directories are always checked, so a converter can start for each of them.
        boolean hasRemoteWorkTodo = initTaskConverterIfNeeded(remoteTasksDir);
        boolean errorWorkTodo = initTaskConverterIfNeeded(errorTaskDir);

        if (!hasRemoteWorkTodo && !errorWorkTodo) {
            // When neither directory exists, no converter is submitted and the converter pool is
            // shut down at once.
            converterExec.shutdown();
        }
    }

    void scheduleCleanupJob() {
        BinaryStoreContext binaryStoreContext = getCallbackService().getBinaryStoreContext();
        BinaryStoreConfigService configService = binaryStoreContext.getBinaryStoreConfigService();
        // Interval and initial delay come from the same setting, so the first run waits one full
        // interval. For example, 3600 means a first run after an hour and then hourly.
        BinaryStoreTaskConfig config = BinaryStoreTaskConfig.builder()
                .taskName(LazyTempCleanupJob.NAME)
                .timeUnit(TimeUnit.SECONDS)
                .interval(configService.getLongValue(BinaryStoreConstValues.federatedRepoCleanupLazyTempDirDeletedIntervalSecs))
                .initialDelay(configService.getLongValue(BinaryStoreConstValues.federatedRepoCleanupLazyTempDirDeletedIntervalSecs))
                .build();
        // The orphan-artifacts interval is passed to the job, which uses it for its handling of
        // leftovers in lazyTempDir.
        long orphanArtifactsInterval = configService.getLongValue(BinaryStoreConstValues.federatedRepoCleanupLazyTempDirOrphanArtifactsInterval);
        LazyTempCleanupJob job = new LazyTempCleanupJob(lazyTempDir, orphanArtifactsInterval);
        jobCleanupScheduler = binaryStoreExecutorFactory.newScheduledTask(config, job);
    }

    private boolean initTaskConverterIfNeeded(File tasksDir) {
        // Returns true only when a converter was created and submitted for an existing directory.
        if (tasksDir.exists()) {
            RemoteTasksConverter remoteTasksConverter = new RemoteTasksConverter(
                    new PersistedTaskList<>(tasksDir,
                            new RemoteDataTaskSerializer()),
                    persistedTaskManager);
            converterExec.submit(remoteTasksConverter);
            remoteTasksConverters.add(remoteTasksConverter);
            return true;
        }
        return false;
    }

    private void populateRemotes() {
        // Plain remotes from the static configuration and federated remotes added by mirror
        // changes are both kept.
        remotes = this.getSubBinaryProviders().stream().filter((provider) -> "remote".equals(provider.getType())
                || "federated-remote".equals(provider.getType())).toList();
    }

    @Override
    public void contextDestroyed() {
        log.debug("Stopping federated import workers");
        // Requires contextCreated to have run, because stopPersistedConsumersAndProducer uses the
        // producer and queue created there. Workers are interrupted first, then all four pools are
        // shut down with shutdownNow.
        stopPersistedConsumersAndProducer();
        for (LocalBinaryImporter importer : localBinaryImporters) {
            importer.interrupt();
        }
        for (RemoteTasksConverter remoteTasksConverter : remoteTasksConverters) {
            remoteTasksConverter.interrupt();
        }
        List.of(executor, producerExec, consumersExec, converterExec).forEach(BinaryStoreExecutor::shutdownNow);
    }

    private void stopPersistedConsumersAndProducer() {
        persistedTaskProducer.interrupt();
        // Emptying the queue first leaves room for the poison tasks below, since capacity equals
        // the consumer count.
        queue.removeIf(x -> true);
        for (PersistedTaskConsumer consumer : remoteBinaryConsumers) {
            consumer.interrupt();
        }
        // One POISON task is queued per consumer, so each consumer has a marker task to receive.
        for (int i = 0; i < remoteBinaryConsumers.size(); i++) {
            try {
                queue.put(new PersistedRemoteTask("POISON", "POISON"));
            } catch (InterruptedException e) {
                log.error("Failed to poison the persisted task queue on context destroy");
            }
        }
        // The scheduler is null if scheduleCleanupJob never ran.
        if (jobCleanupScheduler != null) {
            jobCleanupScheduler.shutdown();
        }
    }


    @Override
    public void mirrorsChanged(@NonNull Collection<BinaryStoreFederatedMember> membersToAdd,
                               @NonNull Collection<BinaryStoreFederatedMember> membersToDelete) {
        // Serialize concurrent mirror changes.
        lock.lock();
        try {
            // The method works on copies of the sub-provider and metadata lists and publishes them
            // only if something changed.
            ProviderMetaData federatedMetadata = getProviderMetaData();

            List<BinaryProviderBase> subBinaryProviders = Lists.newArrayList(getSubBinaryProviders());

            List<ProviderMetaData> subProviderMetaData = Lists.newArrayList(federatedMetadata.getSubProviderMetaData());
            // Collectors.toMap throws IllegalStateException if two sub-providers share an id.
            Map<String, ProviderMetaData> subProvidersMap = subProviderMetaData.stream()
                    .collect(Collectors.toMap(ProviderMetaData::getId, provider -> provider));

            // Removal runs before addition. A member in both collections is removed and also
            // dropped from subProvidersMap, so it is then added back as a fresh provider.
            List<ProviderMetaData> subProvidersToRemove = getSubProvidersToRemove(membersToDelete, subProviderMetaData,
                    subProvidersMap);
            List<String> idsToRemove = getIdsToRemove(subProvidersToRemove);
            boolean isChangedByRemove = subProviderMetaData.removeAll(subProvidersToRemove);
            if (isChangedByRemove) {
                log.debug("Removing {} providers.", subProvidersToRemove.size());
                // Destroys and removes the matching providers; the metadata entries were already
                // removed by removeAll just above.
                removeSubProviders(subBinaryProviders, subProviderMetaData, idsToRemove);
                subProvidersToRemove.forEach(subProvider -> subProvidersMap.remove(subProvider.getId()));
                // Decrements the per-URL reference counts for every deleted member.
                removeRemotesUrlHash(membersToDelete);
            }

            // Members whose provider id is already present are skipped, so existing providers are
            // not rebuilt.
            List<ProviderMetaData> subProvidersToAdd = getSubProvidersToAdd(membersToAdd, subProvidersMap);
            boolean isChangedByAdd = subProviderMetaData.addAll(subProvidersToAdd);
            if (isChangedByAdd) {
                log.debug("Adding {} providers.", subProvidersToAdd.size());
                addSubProviders(subBinaryProviders, subProvidersToAdd);
                addRemotesUrlHash(membersToAdd);
            }

            if (isChangedByAdd || isChangedByRemove) {
                log.info("Changing binary providers due to: isChangedByAdd={}, isChangedByRemove={}",
                        isChangedByAdd, isChangedByRemove);
                // The copies are published to the metadata and the mutable provider, and then
                // remotes is rebuilt from the new sub-provider list.
                federatedMetadata.setSubProviderMetaData(subProviderMetaData);
                getMutableBinaryProvider().setSubBinaryProviders(subBinaryProviders);
                populateRemotes();
            }
        } finally {
            lock.unlock();
        }
    }

    void addSubProviders(List<BinaryProviderBase> subBinaryProviders,
                         List<ProviderMetaData> subProvidersToAdd) {
        subProvidersToAdd.forEach(providerMetaData -> {
            // Each new provider is built from generated metadata with the shared callback service,
            // metric factory and tenant properties.
            BinaryProviderBase newBinaryProvider = BinaryProviderFactory.buildProvider(
                    providerMetaData, getCallbackService(), storageMetricRegistryFactory, storageTenantProperties);
            log.info("Adding remote binary provider for {}", providerMetaData.getId());
            subBinaryProviders.add(newBinaryProvider);
        });
    }

    void addRemotesUrlHash(Collection<BinaryStoreFederatedMember> membersToAdd) {
        // Reference counting: the first member with a URL creates a count of 1, and each further
        // member with that URL increments it. For example, two members sharing a URL give a count
        // of 2.
        membersToAdd.forEach(federatedMember -> {
            String remoteUrl = federatedMember.getRemoteUrl();
            int remoteUrlHash = federatedMember.getRemoteUrl().hashCode();
            log.debug("federated member {} is before computed absent", federatedMember.getLocalKey());
            mappedHashToRemoteUrl.compute(remoteUrlHash, (key, fdRemote) -> {
                if (fdRemote == null) {
                    fdRemote = new FederatedRemote(remoteUrl, 1);
                } else {
                    fdRemote.setRemoteCounter(fdRemote.getRemoteCounter()+1);
                }
                return fdRemote;
            });
        });
    }

    void removeRemotesUrlHash(Collection<BinaryStoreFederatedMember> membersToRemove) {
        // Decrements the count for each member's URL. A count of 2 drops to 1 and is kept, while a
        // count of 1 drops to 0 and the entry is removed; unknown hashes are ignored.
        membersToRemove.forEach(federatedMember -> {
            String remoteUrl = federatedMember.getRemoteUrl();
            Integer remoteUrlHash = remoteUrl.hashCode();
            mappedHashToRemoteUrl.computeIfPresent(remoteUrlHash, (key, fdRemote) -> {
                int counter = fdRemote.getRemoteCounter()-1;
                if (counter <=0){
                    mappedHashToRemoteUrl.remove(remoteUrlHash);
                } else {
                    fdRemote.setRemoteCounter(counter);
                }
                return fdRemote;
            });
        });
    }

    /**
     * Returns null when no current member's URL has this hash.
     */
    public String getRemoteUrlByHash(int remoteUrlHash){
        FederatedRemote federatedRemote = mappedHashToRemoteUrl.get(remoteUrlHash);
        if (federatedRemote != null){
            return federatedRemote.getRemoteUrl();
        }
        return null;
    }

    @NonNull
    private List<ProviderMetaData> getSubProvidersToAdd(
            @NonNull Collection<BinaryStoreFederatedMember> membersToAdd,
            Map<String, ProviderMetaData> subProvidersMap) {
        return membersToAdd
                .stream()
                .filter(member -> !subProvidersMap.containsKey(providerId(member)))
                .map(this::generateRemoteBinaryProviderMetaData)
                .toList();
    }

    /**
     * Matching providers that are RemoteBinaryProvider instances are destroyed before they are
     * removed through the iterator, and metadata with the same ids is trimmed as well.
     */
    void removeSubProviders(List<BinaryProviderBase> subBinaryProviders,
                            List<ProviderMetaData> subProviderMetaData,
                            List<String> idsToRemove) {
        Iterator<BinaryProviderBase> subProviders = subBinaryProviders.iterator();
        while (subProviders.hasNext()) {
            BinaryProviderBase subProvider = subProviders.next();
            if (idsToRemove.contains(subProvider.getId())) {
                log.info("Removing remote binary provider for: {}", subProvider.getId());
                if (subProvider instanceof RemoteBinaryProvider remoteBinaryProvider) {
                    remoteBinaryProvider.destroy();
                }
                subProviders.remove();
            }
        }
        subProviderMetaData.removeIf(subProviderMetadata -> idsToRemove.contains(subProviderMetadata.getId()));
    }

    @NonNull
    private List<String> getIdsToRemove(List<ProviderMetaData> subProvidersToRemove) {
        List<String> idsToRemove = Lists.newArrayList();
        subProvidersToRemove.forEach(providerMetaData -> idsToRemove.add(providerMetaData.getId()));
        return idsToRemove;
    }

    @NonNull
    private List<ProviderMetaData> getSubProvidersToRemove(@NonNull Collection<BinaryStoreFederatedMember> membersToDelete,
                                                           List<ProviderMetaData> subProviderMetaData,
                                                           Map<String, ProviderMetaData> subProvidersMap) {
        // Each deleted member is mapped to its provider id, and only ids currently present are
        // kept and resolved to their metadata entries.
        return membersToDelete.stream()
                .map(this::providerId)
                .filter(subProvidersMap::containsKey)
                .map(id -> subProviderMetaData.stream()
                        .filter(provider -> provider.getId().equals(id))
                        .findFirst()
                        .orElseGet(null))
                .toList();
    }

    /**
     * Id combines local key and remote URL with repo key. For example, local key "libs" and value
     * "R" give "libs-federated-repo-R", which is how members are matched to existing providers.
     */
    String providerId(BinaryStoreFederatedMember member) {
        return member.getLocalKey() + "-federated-repo-" + member.getRemoteUrlWithRepoKey();
    }

    ProviderMetaData generateRemoteBinaryProviderMetaData(BinaryStoreFederatedMember member) {
        String id = providerId(member);
        // Type "federated-remote" makes populateRemotes include the new provider in remotes.
        ProviderMetaData providerMetaData = new ProviderMetaData(id, "federated-remote");
        providerMetaData.addParam(new Param("remoteUrl", member.getRemoteUrl()));
        providerMetaData.addParam(new Param("localRepoKey", member.getLocalKey()));
        providerMetaData.addParam(new Param("remoteRepoKey", member.getRemoteKey()));
        // Token lifetime is fixed at 300 seconds, and the audience comes from the member.
        providerMetaData.addParam(new Param("tokenTTLSecs", "300"));
        providerMetaData.addParam(new Param("tokenAudience", member.getTokenAudience()));
        providerMetaData.addProperty(new Property("remoteMemberRedirect", String.valueOf(remoteMemberRedirect)));
        addSharedRemoteParams(providerMetaData);
        // The proxy config is added as a JSON string only when the member has one.
        if (member.getProxyConfig() != null) {
            providerMetaData.addParam(new Param("proxyConfig",
                    JsonUtils.getInstance().valueToString(member.getProxyConfig())));
        }
        // Defaults from the callback service's provider config are filled into the metadata after
        // the member-specific params are set.
        BinaryProviderMetaDataFiller.fillMetaData(providerMetaData, getCallbackService().getBinaryProviderConfig());
        return providerMetaData;
    }
}
