/*
 * Spreads binaries over several child storage providers and keeps a configurable number of copies
 * of each one. initialize() reads the parameters and builds a pool manager that holds the
 * redundancy; reload() then turns the read, write and delete behaviors into strategy objects.
 * Reads ask the read strategy for an ordered provider list and return the first hit. Writes fan
 * one input stream out to several providers in parallel and succeed when enough copies land. After
 * a failure, tryToReactivateAndReload() tries to reactivate the children and rebuilds the
 * strategies, and parallel accessibility checks leave per-provider results behind that
 * collectMetrics() reports.
 */
package org.jalrenor.storage.binstore.providers.sharding;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.SignedUrl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.ifc.provider.BinaryProvider;
import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderOptimizationSupport;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderProtector;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.ShardingStorageInfoImpl;
import org.jalrenor.storage.binstore.providers.base.SignedUrlSupplier;
import org.jalrenor.storage.binstore.providers.collector.DirectoryPrefixLengthValidator;
import org.jalrenor.storage.binstore.providers.sharding.concurrent.blocking.ConcurrentBufferInputBinaryProviderStream;
import org.jalrenor.storage.binstore.providers.sharding.concurrent.blocking.ConcurrentBufferInputBinaryStreamLeg;
import org.jalrenor.storage.binstore.providers.sharding.strategy.delete.DeleteAllStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.delete.DeleteStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.ifc.ReadStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.ifc.WriteStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.read.CrossNetworkReadStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.read.RoundRobinReadStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.read.ZoneReadStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.write.CrossNetworkWriteStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.write.FreeSpacePercentageWriteStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.write.FreeSpaceWriteStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.write.RoundRobinWriteStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.write.ZoneFreeSpacePercentageWriteStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.write.ZoneFreeSpaceWriteStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.write.ZoneWriteStrategy;
import org.jalrenor.storage.binstore.validators.EnterpriseBinaryProviderProtector;
import org.jalrenor.storage.concurrent.BinaryStoreExecutor;
import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;
import org.jalrenor.storage.config.BinaryStoreConstValues;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sharding binary provider to support multiple volumes to be mounted in the system
 * according to the policy set under readBehavior and writeBehavior it distributed the checksum within the volumes
 * redundancy can be set to have multiple checksums for the same file
 * at read time it will be read from the most appropriate volume
 *
 */
@BinaryProviderClassInfo(nativeName = "sharding")
public class ShardingBinaryProviderImpl extends BinaryProviderBase
        implements StateAwareBinaryProvider, BinaryProviderOptimizationSupport, SignedUrlSupplier {

    private static final Logger log = LoggerFactory.getLogger(ShardingBinaryProviderImpl.class);

    /**
     * Built in initialize() and used only by permittedByLicense(), which runs at the start of
     * every addStream call.
     */
    private BinaryProviderProtector binaryProviderProtector;

    /**
     * Read from parameters once in initialize(); reload() rebuilds the matching strategy objects
     * from these values each time it runs.
     */
    private ShardingReadWriteBehavior readBehavior;
    private ShardingReadWriteBehavior writeBehavior;
    /**
     * Replaced by every reload() and read through suppliers by the balancer, so every caller sees
     * the current instance.
     */
    private WriteStrategy writeStrategy;
    private ReadStrategy readStrategy;
    private DeleteStrategy deleteStrategy;

    /**
     * Holds the current redundancy and hands out upload executors. setRedundancy() replaces the
     * whole object, so methods copy it to a local once to work with a single consistent value.
     */
    private ThreadPoolManager uploadExecutorManager;

    private long concurrentStreamWaitTimeout;
    /**
     * Size in bytes: initialize() multiplies the configured kilobyte value by 1024.
     */
    private int concurrentStreamBufferSize;

    private long freeSpaceSampleInterval;
    private int minSpareUploaderExecutor;
    private long uploaderCleanupIdleTime;
    /**
     * Minimal number of successful copies or accessible children; a value below 1 means the
     * redundancy is used instead.
     */
    private int lenientLimit;
    private boolean disableBalanceOnAddStream;
    private long accessibleCheckTimeoutMillis;
    private BinaryStoreExecutor accessibleExecutor;
    /**
     * Latest accessibility result per child id, merged after every parallel check and turned into
     * metrics. A value of 0 or more is a latency for an accessible child, a negative value means
     * the child was not accessible, and Long.MIN_VALUE means it gave no answer before the timeout.
     */
    private Map<String, Long> accessibilityResultsSnapshot;

    @VisibleForTesting
    @Getter
    private ShardingBalancer shardingBalancer;

    @Override
    public void initialize() {
        super.initialize();
        // Must exist before any addStream call, because permittedByLicense() uses it without a
        // null check.
        binaryProviderProtector = new EnterpriseBinaryProviderProtector(this.getClass(),
                getParam("endpoint"), getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService());
        // A single child is rejected unless dynamic provider metadata is present, since then the
        // child list can change later.
        if (getSubBinaryProviders().size() == 1 && getProviderMetaData().getDynamicProviderMetaData() == null) {
            throw new IllegalStateException("Redundant Sharding binary provider with one child is not supported, " +
                    "you can use the default binary provider");
        }
        accessibilityResultsSnapshot = new ConcurrentHashMap<>();
        readBehavior = ShardingReadWriteBehavior.valueOf(getParam("readBehavior"));
        writeBehavior = ShardingReadWriteBehavior.valueOf(getParam("writeBehavior"));
        int redundancy = getIntParam("redundancy");
        concurrentStreamWaitTimeout = getLongParam("concurrentStreamWaitTimeout");
        // For example, a configured value of 64 gives a buffer of 65536 bytes for each concurrent
        // upload.
        concurrentStreamBufferSize = getIntParam("concurrentStreamBufferKb") * 1024;

        freeSpaceSampleInterval = getLongParam("freeSpaceSampleInterval");
        minSpareUploaderExecutor = getIntParam("minSpareUploaderExecutor");
        uploaderCleanupIdleTime = getLongParam("uploaderCleanupIdleTime");
        lenientLimit = getIntParam("lenientLimit");
        int accessibleCheckThreads = getIntParam("accessibleCheckThreads");
        accessibleCheckTimeoutMillis = getLongParam("accessibleCheckTimeoutMillis");
        // Validation runs before the pool manager is built, so a bad redundancy stops
        // initialization before any executor exists.
        validateRedundancy(redundancy);

        uploadExecutorManager = new ThreadPoolManager(redundancy, minSpareUploaderExecutor, uploaderCleanupIdleTime,
                getCallbackService().getBinaryStoreContext());
        BinaryStoreExecutorFactory binaryStoreExecutorFactory = getCallbackService().getBinaryStoreContext().getBinaryStoreExecutorFactory();
        accessibleExecutor = binaryStoreExecutorFactory.newFixedThreadPool(accessibleCheckThreads, "binary-store-sharding-accessible-%s", true);
        boolean isBalancingSupported = isBalancingSupported();
        // Must run after uploadExecutorManager is assigned, because all three strategy factories
        // read the redundancy from it.
        reload(); //Recalculate
        // When balancing is unsupported, the post-upload check is turned off whatever the
        // disableBalanceOnAddStream parameter says.
        disableBalanceOnAddStream = !isBalancingSupported || getBooleanParam("disableBalanceOnAddStream");
        if (isBalancingSupported) {
            DirectoryPrefixLengthValidator directoryPrefixLengthValidator = new DirectoryPrefixLengthValidator(this);
            // The strategies are passed as suppliers rather than values, so the balancer keeps
            // using whatever reload() last installed.
            shardingBalancer = new ShardingBalancer(getMutableBinaryProvider(), directoryPrefixLengthValidator, () -> readStrategy, () -> writeStrategy, binaryStoreExecutorFactory);
        }

        log.info("Initialized Sharding Provider parameters: readBehavior = {}, writeBehavior = {}, redundancy = {}, " +
                        "concurrentStreamWaitTimeout = {}, freeSpaceSampleInterval = {} uploaderCleanupIdleTime = {}, lenientLimit={}, " +
                        "disableBalanceOnAddStream={} accessibleCheckTimeoutMillis={}, isBalancingSupported={}",
                readBehavior, writeBehavior, redundancy, concurrentStreamWaitTimeout, freeSpaceSampleInterval,
                uploaderCleanupIdleTime, lenientLimit, disableBalanceOnAddStream, accessibleCheckTimeoutMillis, isBalancingSupported);
    }

    @Override
    public boolean isAccessible(Map<String, String> headers) {
        boolean isAccessible;
        try {
            // The parallel check runs first; only when enough children answer positively is the
            // chained provider returned by next() consulted.
            isAccessible = executeIsAccessibleInParallel(headers);
        } catch (RejectedExecutionException | InterruptedException e) {
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that InterruptedException cleared, so callers higher
                // up can still see the interruption.
                Thread.currentThread().interrupt();
            }
            log.error("Failed to execute ping in parallel");
            log.debug("Failed to execute ping in parallel", e);
            return false;
        }

        if (!isAccessible) {
            log.error("BinaryProvider '{}' is not accessible ", getId());
            return false;
        }
        return next().isAccessible(headers);
    }

    /**
     * With 3 writable children and no dynamic metadata, a redundancy of 4 throws here. With
     * dynamic metadata, only values of 0 or less are rejected, because the child list may change
     * later.
     */
    private void validateRedundancy(int redundancy) {

        // in case of dynamic change we will validate it against the changed list and not against initial list
        if (redundancy <= 0 ||
                (redundancy > getWriteableSubBinaryProviders().size()
                        && getProviderMetaData().getDynamicProviderMetaData() == null)) {
            throw new IllegalArgumentException("The redundancy field should be greater than 0 and less or equal than the number of active write providers: " + getWriteableSubBinaryProviders().size());
        }
    }

    /**
     * Get signed URL for a given checksum from the first provider, in read strategy order, that supplies one.
     * Failures to acquire the provider list are logged and null is returned.
     *
     * @param request - binary request to get signed URL.
     * @return SignedUrl
     * @see SignedUrlSupplier#getSignedUrl(BinaryElement)
     */
    @Override
    public SignedUrl getSignedUrl(BinaryElement request) {
        try {
            // Children are tried in read-strategy order; those that do not implement
            // SignedUrlSupplier are skipped, and a null URL moves on to the next child through
            // Stream.ofNullable.
            List<BinaryProviderBase> sortedProviders = readStrategy.getProviders(request);
            return sortedProviders.stream()
                    .filter(SignedUrlSupplier.class::isInstance)
                    .map(SignedUrlSupplier.class::cast)
                    .flatMap(sup -> Stream.ofNullable(sup.getSignedUrl(request)))
                    .findFirst()
                    .orElse(null);
        } catch (BinaryStorageException bse) {
            // signed URL support is optional capability - exception should be logged and swallowed
            ExceptionLogUtils.debugOrWarn(log,
                    "Provider %s cannot acquire provider list".formatted(getId()), bse);
            return null;
        }
    }

    @Override
    public boolean allowedRedirection() {
        // The decision is based on the cloud providers known to the callback service, not on this
        // provider's own children.
        return isSignedURLConfigured(SignedUrlSupplier::allowedRedirection);
    }

    public boolean isRemoteMemberRedirectAllowed() {
        return isSignedURLConfigured(CloudBinaryProvider::isRemoteMemberRedirectAllowed);
    }

    /**
     * True as soon as any registered cloud provider passes the given test, and false when there
     * are none.
     */
    private boolean isSignedURLConfigured(Predicate<CloudBinaryProvider> filter) {
        return getCallbackService().getCloudProviders().stream().anyMatch(filter);
    }

    /**
     * make sure the file is available according to its readBehavior
     *
     * @param binaryElement
     * @return the response of the first provider holding the file, or the request's empty response
     */
    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest binaryElement) {
        boolean hadErrors = false;
        List<BinaryProviderBase> sortedProviders = Collections.emptyList();
        try {
            // If the list cannot be obtained, sortedProviders stays empty, so the loop is skipped,
            // hadErrors stays false and the request's own response is returned.
            sortedProviders = readStrategy.getProviders(binaryElement);
        } catch (BinaryStorageException bse) {
            log.warn("{} cannot acquire provider list to read from : {}", getId(), bse.getMessage());
            log.debug("", bse);
        }
        for (BinaryProviderBase provider : sortedProviders) {
            try {
                BinaryProvidersResponseMap existsResponse = provider.exists(binaryElement);
                if (!existsResponse.exists()) {
                    continue;
                }
                return existsResponse;
            } catch (Exception ignored) {
                // An error on one child does not stop the search; the remaining children are still
                // asked, and reactivation runs only if none of them has the file.
                hadErrors = true;
            }
        }
        if (hadErrors) {
            tryToReactivateAndReload();
        }
        return binaryElement.response();
    }

    /**
     * Tries to activate children that are not read-active, then rebuilds all three strategies so
     * they use the latest child states and the current redundancy.
     */
    protected void reload() {
        // The casts assume that every child implements StateAwareBinaryProvider; a child that does
        // not would fail here with ClassCastException.
        getSubBinaryProviders().stream()
                .filter(binaryProviderBase -> !((StateAwareBinaryProvider) binaryProviderBase).isReadActive())
                .forEach(binaryProviderBase -> ((StateAwareBinaryProvider) binaryProviderBase).tryToActivate());
        readStrategy = resolveReadStrategy();
        writeStrategy = resolveWriteStrategy();
        deleteStrategy = resolveDeleteStrategy();
    }

    /**
     * To read the file from providers according to their readBehavior and input stream is being returned in case of success
     * "fail slow" algorithm used, i.e. an exception is thrown to the caller only if there's no provider to return without an exception
     *
     * @param request - checksum to get input stream for
     * @return input stream to provided checksum or exception
     */
    @Override
    @NonNull
    public InputStream getStream(BinaryElementRequest request) {

        List<BinaryProviderBase> sortedProviders;
        // first to get list of providers to read from - sort according to the readBehavior
        try {
            sortedProviders = readStrategy.getProviders(request);
            log.debug("The selected providers by {} behavior for download are: {}", readBehavior, sortedProviders.stream().map(BinaryProviderBase::getId).collect(Collectors.joining(",")));
        } catch (BinaryStorageException bse) {
            String msg = getId() + " cannot acquire provider list to read from";
            ExceptionLogUtils.debugOrWarn(log, msg, bse);
            // A failure to build the read list reaches the caller unchanged, after it is logged.
            throw bse;
        }

        String lastErr = "";
        // walk over the providers in a sorted order and return first successful result
        // or the last error if no appropriate provider found
        for (BinaryProviderBase provider : sortedProviders) {
            try {
                // return first successfully opened input stream
                log.debug("Downloading checksum: {} from provider {}", request.getSha1(), provider.getId());
                // Stops at the first child that opens a stream; later children are never
                // contacted.
                return provider.getStream(request);
            } catch (BinaryNotFoundException bfe) {
                // A plain not-found leaves lastErr unchanged, so a miss on every child throws
                // without triggering reactivation.
                log.trace("", bfe);
            } catch (BinaryStorageException bse) {
                log.debug("Binary {} not found in {} : {}", request.getSha1(), provider.getId(), bse.getMessage());
                log.trace("", bse);
                // Only the message of the last storage error is kept and appended to the final
                // exception text.
                lastErr = " : " + bse.getMessage();
            }

        }

        // Reactivation runs only when at least one child failed with a storage error rather than a
        // simple miss.
        if (StringUtils.isNotBlank(lastErr)) {
            tryToReactivateAndReload();
        }
        throw new BinaryNotFoundException(getId() + " can't locate " + request.getSha1() + " in any of it's sub providers " + lastErr);
    }

    /**
     * Delete a checksum in accordance to the storage behavior
     * @param request - checksum string
     * @return true if every provider reported a successful delete and all sub providers were covered
     * Any exception is rethrown to the caller after trying to reactivate the providers
     */
    @Override
    public boolean delete(BinaryElementRequest request) {
        try {
            boolean result = true;
            List<BinaryProviderBase> providers = deleteStrategy.getProviders();

            for (BinaryProviderBase provider : providers) {
                log.debug("Deleting checksum {} from provider {}", request.getSha1(), provider.getId());
                // The non-short-circuit &= makes sure every child gets a delete call even after
                // one has returned false.
                result &= provider.delete(request);
            }
            // Returns false when the strategy covered fewer than all children, even if every
            // delete it made succeeded.
            return result && providers.size() == getSubBinaryProviders().size();
        } catch (Exception e) {
            tryToReactivateAndReload();
            // The original exception is rethrown unchanged, after the children have been given a
            // chance to reactivate.
            throw e;
        }
    }

    /**
     * upload a file according to the sharding policy
     * @param in - BinaryStream object which wraps the inputStream to be uploaded and its headers
     * @return Binary element.
     * An exception is thrown to the caller if fewer providers than the minimal redundancy stored the file
     */
    @Override
    @NonNull
    public BinaryElement addStream(BinaryStream in) {
        permittedByLicense();
        List<BinaryProviderBase> selectedWriteProviders;
        try {
            // Strategy failures are caught here, outside the wrapping try below, so they reach the
            // caller as the original BinaryStorageException.
            selectedWriteProviders = writeStrategy.getProviders(in.getBinaryElement());
            log.debug("The selected sub providers by {} behavior for upload are: {}", writeBehavior, selectedWriteProviders.stream().map(BinaryProviderBase::getId).collect(Collectors.joining(",")));
        } catch (BinaryStorageException bse) {
            String msg = getId() + " cannot acquire provider list to write to";
            ExceptionLogUtils.debugOrWarn(log, msg, bse);
            throw bse;
        }
        try {
            BinaryElement binary;
            // With a redundancy of 1 the stream goes straight to the first selected child, and no
            // executor or buffer is used.
            if (uploadExecutorManager.getRedundancy() > 1) {
                binary = writeToSubProviders(in, selectedWriteProviders);
            } else { // no concurrency in case of single provider active
                binary = selectedWriteProviders.getFirst().addStream(in);
            }
            // Runs after a successful write as well, so children that went down during the upload
            // are retried at once.
            tryToReactivateAndReload();
            if (!disableBalanceOnAddStream) {
                cleanAndVerify(new BinaryElementRequestImpl(binary.getSha1(), in.getHeaders()), selectedWriteProviders);
            }
            return binary;
        } catch (Exception e) {
            tryToReactivateAndReload();
            log.debug("", e);
            // Every failure after selection, including a missing-redundancy RuntimeException from
            // waitForAllProviders, is wrapped in a BinaryStorageException.
            throw new BinaryStorageException(e.getMessage(), e);
        }
    }

    @VisibleForTesting
    BinaryElement writeToSubProviders(BinaryStream in, List<BinaryProviderBase> selectedWriteProviders)
            throws InterruptedException, IOException {
        ThreadPoolManager threadExecutorManager = uploadExecutorManager; // up-to-date redundancy
        // For example, with 4 selected children and a redundancy of 3, three copies are written;
        // with 2 selected children and a redundancy of 3, only two are written.
        int amountToWrite = Math.min(selectedWriteProviders.size(), threadExecutorManager.getRedundancy());
        ExecutorService executorService = threadExecutorManager.acquireExecutor(true);
        BinaryElement binary;
        try (ConcurrentBufferInputBinaryProviderStream mainStream = new ConcurrentBufferInputBinaryProviderStream(
                in, concurrentStreamBufferSize, concurrentStreamWaitTimeout, amountToWrite, executorService)) {
            ConcurrentBufferInputBinaryStreamLeg[] streamLegs = mainStream.getLegs();
            // Leg i is paired with provider i, so the provider list must have at least as many
            // entries as the stream has legs.
            List<Future<BinaryElement>> futures = addStreamsInParallel(selectedWriteProviders, streamLegs, mainStream.getExecutor());
            binary = waitForAllProviders(futures);
        } finally {
            // The executor goes back to the same manager it came from, even if setRedundancy
            // replaced the field during the upload.
            threadExecutorManager.releaseExecutor(executorService);
        }
        return binary;
    }

    private void tryToReactivateAndReload() {
        // try to reactivate all providers and then reload if necessary
        boolean foundInactiveProvider = false;
        for (BinaryProviderBase provider : getSubBinaryProviders()) {
            StateAwareBinaryProvider stateAware = (StateAwareBinaryProvider) provider;
            // Only read activity decides whether a reload is needed, but tryToActivate is still
            // called on every child, active or not.
            if (!stateAware.isReadActive()) {
                foundInactiveProvider = true;
            }
            stateAware.tryToActivate();
        }
        if (foundInactiveProvider) {
            reload();
        }
    }

    /**
     * Checks whether the binary is stored on more providers than the redundancy requires
     * and, if so, flags that an optimization is needed.
     *
     * @param request - checksum to upload accompanied with provider to write it to
     * @param selectedWriteProviders
     */
    @VisibleForTesting
    void cleanAndVerify(BinaryElementRequest request, List<BinaryProviderBase> selectedWriteProviders) {
        // Children that were just written to are left out, because they are counted as holders
        // below without being queried.
        List<BinaryProviderBase> activeProviders = getSubBinaryProviders().stream()
                .filter(provider -> !selectedWriteProviders.contains(provider))
                .filter(provider -> ((StateAwareBinaryProvider)provider).isReadActive())
                .toList();
        int numberOfProvidersWithFile = findNumberOfProvidersWithFile(request, activeProviders) +
                selectedWriteProviders.size();
        // For example, with a redundancy of 2, two write targets and one other child holding the
        // file, the count is 3, so 1 surplus copy raises the optimization flag. Nothing is deleted
        // here.
        int numberOfFilesToDelete = Math.max(0, numberOfProvidersWithFile - uploadExecutorManager.getRedundancy());
        if (numberOfFilesToDelete > 0) {
            storageMetricRegistry.inc(BinaryStoreMetric.shardingOptimizationRequired);
            getCallbackService().needOptimization();
        }
    }

    /**
     * count number of the given providers that hold the binary
     *
     * @param request
     * @param activeProviders - list of sharded binary providers
     */
    @VisibleForTesting
    int findNumberOfProvidersWithFile(BinaryElementRequest request, List<BinaryProviderBase> activeProviders) {
        List<BinaryProvider> result = Lists.newArrayList();
        for (BinaryProviderBase provider : activeProviders) {
            boolean exists = false;
            try {
                // A failed existence check counts as absent, so an unreachable child never adds to
                // the surplus count.
                exists = provider.exists(request).exists();
            } catch (Exception e) {
                log.trace("Failed existences check", e);
            }
            if (exists) {
                result.add(provider);
            }
        }
        return result.size();
    }

    @Override
    @NonNull
    public StorageInfo getStorageInfo() {
        ThreadPoolManager threadExecutorManager = uploadExecutorManager;
        List<BinaryProviderBase> subBinaryProviders = getSubBinaryProviders();
        long fileSystemMaxUploadSizeBytes = getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService().getLongValue(BinaryStoreConstValues.fileSystemMaxUploadSizeBytes);
        // Two separate calculators are fed with the same redundancy and upload size limit, one for
        // free space and one for total space.
        ShardingDiskSpaceCalculator freeSpace = new ShardingDiskSpaceCalculator(threadExecutorManager.getRedundancy(), fileSystemMaxUploadSizeBytes);
        ShardingDiskSpaceCalculator total = new ShardingDiskSpaceCalculator(threadExecutorManager.getRedundancy(), fileSystemMaxUploadSizeBytes);

        for (BinaryProviderBase subBinaryProvider : subBinaryProviders) {
            StorageInfo storageInfo = subBinaryProvider.getStorageInfo();
            freeSpace.push(storageInfo.getFreeSpace());
            total.push(storageInfo.getTotalSpace());
        }
        long freSpaceValue = freeSpace.calculate();
        long totalValue = total.calculate();
        long usageValue = totalValue - freSpaceValue;
        // Percentages are truncated toward zero: 255 used out of 1000 gives 25, not 26.
        long usageSpaceInPercent = (long) (((double) usageValue / totalValue) * 100);
        long freeSpaceInPercent = (long) (((double) freSpaceValue / totalValue) * 100);

        return
                new ShardingStorageInfoImpl(totalValue, usageValue, freSpaceValue, usageSpaceInPercent, freeSpaceInPercent, freeSpace.getNthFreeShard());
    }

    /**
     * Execute isAccessible in parallel for all sub-providers, bounded by the accessibility check timeout.
     * In order to satisfy accessibility requirements, the number of sub-providers that responded positively
     * to {@link BinaryProviderBase#isAccessible(Map)} must be at least the lenient limit, or the redundancy
     * when no lenient limit is set.
     *
     * @param headers for setting headers with added tag headers.
     * @return false if the condition above was not satisfied. true otherwise.
     * @throws InterruptedException if interrupted while waiting for the checks
     */
    private boolean executeIsAccessibleInParallel(Map<String, String> headers) throws InterruptedException {
        AtomicInteger accessibleProvidersCounter = new AtomicInteger();
        // Every child starts at Long.MIN_VALUE; a child whose task does not finish before the
        // timeout keeps that value and is reported as timed out.
        Map<String, Long> accessibility = new ConcurrentHashMap<>(getSubBinaryProviders().size());
        // Check all sub providers so that per-provider results are available for warnings and metrics
        int minimalRedundancy = lenientLimit < 1 ? getRedundancy() : lenientLimit;

        List<Callable<String>> callables = new ArrayList<>(getSubBinaryProviders().size());
        for (BinaryProviderBase subProvider : getSubBinaryProviders()) {
            accessibility.put(subProvider.getId(), Long.MIN_VALUE);
            callables.add(() -> {
                long start = System.currentTimeMillis();
                boolean isAccessible = subProvider.isAccessible(headers);
                long end = System.currentTimeMillis();
                long delta;
                if (isAccessible) {
                    accessibleProvidersCounter.incrementAndGet();
                    delta = end - start;
                } else {
                    // start - end is never positive, so a failed check that took 7 ms is stored as
                    // -7. A failure within the same millisecond gives 0, which min turns into -1
                    // so it can never look like a success.
                    delta = Math.min(start - end, -1); // negative also when it answered within the millisecond
                }
                accessibility.put(subProvider.getId(), delta);
                return subProvider.getId();
            });
        }
        // invokeAll waits until every task has finished or the timeout has passed, and cancels the
        // tasks still running at that point.
        accessibleExecutor.invokeAll(callables, accessibleCheckTimeoutMillis, TimeUnit.MILLISECONDS);
        logIsAccessibleResults(accessibility, accessibleProvidersCounter, minimalRedundancy);
        // Results are merged into the snapshot, so an id from an earlier check stays there until a
        // new value replaces it.
        accessibilityResultsSnapshot.putAll(accessibility);

        return accessibleProvidersCounter.get() >= minimalRedundancy;
    }

    private void logIsAccessibleResults(Map<String, Long> accessibility, AtomicInteger accessibleProvidersCounter,
                                        int minimalRedundancy) {
        // Timed-out children are those still holding the Long.MIN_VALUE sentinel; they are listed
        // by id in sorted order.
        String timedOutNames = accessibility.entrySet().stream()
                .filter(entry -> entry.getValue().equals(Long.MIN_VALUE))
                .map(Map.Entry::getKey)
                .sorted()
                .collect(Collectors.joining(", "));
        if (!timedOutNames.isEmpty()) {
            log.warn("Providers that timed out while checking accessibility: {}", timedOutNames);
        }
        if (log.isDebugEnabled()) {
            String enoughForRedundancy = accessibleProvidersCounter.get() >= minimalRedundancy ? "Enough for minimal redundancy" : "Not enough for minimal redundancy";
            log.debug("Number of accessible providers: {} out of {}. {} ({}).", accessibleProvidersCounter.get(), getSubBinaryProviders().size(), enoughForRedundancy, minimalRedundancy);
            // The latency list leaves out timed-out children but keeps the negative values of
            // children that answered negatively.
            log.debug("Latency of accessibility check per provider (in milliseconds): {}",
                    accessibility.entrySet().stream()
                            .filter(entry -> !entry.getValue().equals(Long.MIN_VALUE))
                            .sorted(Map.Entry.comparingByKey())
                            .toList());
        }
    }

    /**
     * wait for all providers to upload their files.
     * in case the number of successful uploads is at least the minimal redundancy (lenient limit, or redundancy
     * when no lenient limit is set), the file should be stored properly.
     * @return binary element containing checksum and length
     */
    BinaryElement waitForAllProviders(List<Future<BinaryElement>> futures) {
        BinaryElement binary = null;
        List<RuntimeException> exceptions = Lists.newArrayList();
        for (Future<BinaryElement> future : futures) {
            try {
                // Each future is awaited in order, so this blocks until every upload has finished;
                // the last non-null result is the one returned.
                BinaryElement temp = future.get(); //Make sure all providers added.
                binary = temp != null ? temp : binary;
            } catch (ExecutionException e) {
                String message = "Failed to stream binary to sub provider";
                ExceptionLogUtils.debugOrError(log, message, e);
                // The wrapper keeps the cause of the ExecutionException, which is the exception
                // the child actually threw, not the wrapper.
                exceptions.add(new RuntimeException(message, e.getCause()));
            } catch (Exception e) {
                String message = "Failed to stream binary to sub provider";
                ExceptionLogUtils.debugOrError(log, message, e);
                exceptions.add(new RuntimeException(message, e));
            }
        }

        int minimalRedundancy = lenientLimit < 1 ? getRedundancy() : lenientLimit;
        int successfulWrites = futures.size() - exceptions.size();
        log.debug("successfulWrites {} = futures {} - exceptions {}. Redundancy {}, lenientLimit {}, minimalRedundancy {}", successfulWrites,  futures.size(), exceptions.size(), getRedundancy(), lenientLimit, minimalRedundancy);

        // For example, with a redundancy of 3, no lenient limit and one of three uploads failing,
        // 2 < 3 throws the first recorded exception. With lenientLimit 2 the same case succeeds.
        if (successfulWrites < minimalRedundancy) {
            if (exceptions.isEmpty()) {
                throw new RuntimeException("Expected to write to at least " + minimalRedundancy + ", however, successfully wrote to " + successfulWrites + " providers. Check the logs for more details");
            }
            throw exceptions.getFirst();
        }
        if (binary == null) {
            throw new RuntimeException("Failed to add stream to all sub providers");
        }
        return binary;
    }

    /**
     * Add binaries to all writable providers according to the redundancy number
     * @return Future list to check the result of each provider.
     */
    private List<Future<BinaryElement>> addStreamsInParallel(List<BinaryProviderBase> selectedWriteProviders,
                                                             ConcurrentBufferInputBinaryStreamLeg[] inputStreamLegs,
                                                             ExecutorService executor) {
        List<Future<BinaryElement>> futures = Lists.newArrayList();
        for (int i = 0; i < inputStreamLegs.length; i++) {
            final BinaryProviderBase provider = selectedWriteProviders.get(i);
            final ConcurrentBufferInputBinaryStreamLeg leg = inputStreamLegs[i];
            Future<BinaryElement> future = executor.submit(() -> {
                try {
                    return provider.addStream(leg);
                } catch (Exception e) {
                    // The leg is removed before the exception is rethrown; waitForAllProviders
                    // then receives that exception as the cause of an ExecutionException.
                    leg.remove();
                    throw e;
                }
            });
            futures.add(future);
        }
        return futures;
    }

    private ReadStrategy resolveReadStrategy() {
        ThreadPoolManager threadExecutorManager = uploadExecutorManager; // up-to-date redundancy
        ReadStrategy strategy;
        // Only three behaviors are handled for reading; a free-space behavior configured for
        // reading makes initialize() fail here through reload().
        switch (readBehavior) {
            case roundRobin:
                strategy = new RoundRobinReadStrategy(this, threadExecutorManager.getRedundancy());
                break;
            case zone:
                strategy = new ZoneReadStrategy(this, threadExecutorManager.getRedundancy());
                break;
            case crossNetworkStrategy:
                strategy = new CrossNetworkReadStrategy(this, threadExecutorManager.getRedundancy());
                break;
            default:
                throw new IllegalArgumentException("Read behavior " + readBehavior + " not supported!");
        }
        return strategy;
    }

    private WriteStrategy resolveWriteStrategy() {
        int redundancy = uploadExecutorManager.getRedundancy();

        // The switch expression has no default branch, so every ShardingReadWriteBehavior constant
        // needs a case here.
        return switch (writeBehavior) {
            case roundRobin -> new RoundRobinWriteStrategy(this, redundancy);
            case zone -> new ZoneWriteStrategy(this, redundancy);
            case crossNetworkStrategy -> new CrossNetworkWriteStrategy(this, redundancy);
            case freeSpace -> new FreeSpaceWriteStrategy(this, redundancy, freeSpaceSampleInterval);
            case percentageFreeSpace ->
                    new FreeSpacePercentageWriteStrategy(this, redundancy, freeSpaceSampleInterval);
            case zoneFreeSpace -> new ZoneFreeSpaceWriteStrategy(this, redundancy, freeSpaceSampleInterval);
            case zonePercentageFreeSpace ->
                    new ZoneFreeSpacePercentageWriteStrategy(this, redundancy, freeSpaceSampleInterval);
        };
    }

    private DeleteStrategy resolveDeleteStrategy() {
        // The same strategy is used whatever behaviors are configured; delete() compares its list
        // size with the child count.
        return new DeleteAllStrategy(this);
    }

    public void optimize() {
        // The parameter is read again on each call, not taken from the value seen at
        // initialization.
        if (isBalancingSupported()) {
            try {
                long start = System.currentTimeMillis();
                log.info("Balance mechanism activated for sharding provider {}", getId());
                shardingBalancer.balanceInternal();
                log.info("Checksum synchronization took {} ms", System.currentTimeMillis() - start);
            } catch (Exception e) {
                // Balancing failures are logged and not passed on, so a failed run leaves the
                // caller unaware except through the log.
                log.error("Failed to balance sub providers under sharding provider {}: ", getId(), e);
            }
        } else {
            log.info("Balancing mechanism is disabled");
        }
    }

    @Override
    public boolean tryToActivate() {
        boolean success = true;
        for (BinaryProviderBase providerBase : getSubBinaryProviders()) {
            // The call comes before && so that every child is tried even after an earlier one has
            // failed.
            success = ((StateAwareBinaryProvider) providerBase).tryToActivate() && success;
        }
        return success;
    }

    @Override
    public boolean isReadActive() {
        // With a single copy per file, every child must be read-active, because each file lives on
        // only one of them. With more copies, any one read-active child is enough.
        if (uploadExecutorManager.getRedundancy() == 1) {
            boolean active = true;
            for (BinaryProviderBase providerBase : getSubBinaryProviders()) {
                active = active && ((StateAwareBinaryProvider) providerBase).isReadActive();
            }
            return active;
        } else {
            boolean active = false;
            for (BinaryProviderBase providerBase : getSubBinaryProviders()) {
                active = active || ((StateAwareBinaryProvider) providerBase).isReadActive();
            }
            return active;
        }
    }

    @Override
    public boolean isWriteActive() {
        int redundancy = uploadExecutorManager.getRedundancy(); // up to date redundancy
        if (redundancy == 1) {
            // need at least one write to be successful
            for (BinaryProviderBase providerBase : getWriteableSubBinaryProviders()) {
                if (((StateAwareBinaryProvider) providerBase).isWriteActive()) {
                    return true;
                }
            }
        } else {
            // need at least {redundancy} to be activable
            int totalActive = 0;
            for (BinaryProviderBase providerBase : getWriteableSubBinaryProviders()) {
                if (((StateAwareBinaryProvider) providerBase).isWriteActive()) {
                    // Counting stops as soon as the redundancy is reached; for example, with a
                    // redundancy of 2, the first two write-active children are enough.
                    if (++totalActive == redundancy) {
                        break;
                    }
                }
            }
            return totalActive >= redundancy;
        }
        return false;
    }

    public void destroy() {
    }

    public int getRedundancy() {
        return uploadExecutorManager.getRedundancy();
    }

    public void setRedundancy(int redundancy) {
        // Strategies that already exist keep the redundancy they were built with until reload()
        // rebuilds them from this new manager.
        uploadExecutorManager = new ThreadPoolManager(redundancy, minSpareUploaderExecutor, uploaderCleanupIdleTime, getCallbackService().getBinaryStoreContext());
    }

    @VisibleForTesting
    private void permittedByLicense() {
        // Runs first in addStream, before any write provider is selected.
        final String errorMessage = "Redundant Sharding binary provider is supported only with HA license";
        binaryProviderProtector.assertPermitted(errorMessage);
    }

    public boolean isBalancingSupported() {
        return getBooleanParam("enableShardingBalancer");
    }

    public List<Metric> collectMetrics() {
        // Adds one accessibility gauge per child id from the latest snapshot to the
        // optimization-required counter.
        var metrics = storageMetricRegistry.collectAndMap(List.of(BinaryStoreMetric.shardingOptimizationRequired));
        metrics.addAll(getAccessibilityResultsSnapshot());
        return metrics;
    }

    private List<Metric> getAccessibilityResultsSnapshot() {
        return accessibilityResultsSnapshot.entrySet().stream()
                .map(entry -> BinaryStoreMetric.shardAccessibilityStatus.toJfrogMetric()
                        .labels(Map.of("id", entry.getKey()))
                        .value(toShardingAccessibilityStatusValue(entry.getValue()))
                        .build())
                .toList();
    }

    /**
     * 12 gives 1, meaning accessible; -7 gives 0, meaning not accessible; Long.MIN_VALUE gives -1,
     * meaning no answer before the timeout. Guards are checked top-down, so 0 counts as
     * accessible.
     */
    private byte toShardingAccessibilityStatusValue(Long value) {
        return switch (value) {
            case Long l when l >= 0 -> 1;
            case Long l when l > Long.MIN_VALUE -> 0;
            default -> -1;
        };
    }

}
