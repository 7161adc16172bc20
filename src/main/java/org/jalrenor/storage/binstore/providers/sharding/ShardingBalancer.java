/*
 * Rebalances binaries across the sub-providers of a sharded MutableBinaryProvider. balanceInternal
 * walks the SHA-1 prefix directories, and for each one getContainingProvidersMap gathers every
 * read-strategy provider's file list into a map from checksum to the providers holding it. For
 * each checksum, the write strategy's balance splits providers into those that should receive a
 * copy and those that should drop theirs. Copies are streamed from a current holder, and deletes
 * run afterwards. A run is abandoned if any sub-provider is not read-active, and it stops early
 * once maxBalancingRunTime milliseconds have passed, unless that value is 0.
 */
package org.jalrenor.storage.binstore.providers.sharding;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.security.util.Pair;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.MutableBinaryProvider;
import org.jalrenor.storage.binstore.providers.collector.BinaryProviderFileListCollector;
import org.jalrenor.storage.binstore.providers.collector.DirectoryPrefixLengthValidator;
import org.jalrenor.storage.binstore.providers.sharding.strategy.ifc.ReadStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.ifc.WriteStrategy;
import org.jalrenor.storage.binstore.providers.utils.FileUtils;
import org.jalrenor.storage.concurrent.BinaryStoreExecutor;
import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShardingBalancer {

    private static final Logger log = LoggerFactory.getLogger(ShardingBalancer.class);
    private final MutableBinaryProvider mutableBinaryProvider;
    private final DirectoryPrefixLengthValidator directoryPrefixLengthValidator;
    /**
     * In milliseconds. A value of 0 (IGNORE_BALANCING_TIMEOUT_VALUE) turns the limit off.
     */
    private final long maxBalancingRunTime;
    /**
     * get() is called once per checksum for the write strategy and once per directory for the read
     * strategy.
     */
    private final Supplier<WriteStrategy> writeStrategySupplier;
    private final Supplier<ReadStrategy> readStrategySupplier;
    private final BinaryStoreExecutor balancerExecutor;
    private static final long IGNORE_BALANCING_TIMEOUT_VALUE = 0;

    public ShardingBalancer(
            MutableBinaryProvider mutableBinaryProvider,
            DirectoryPrefixLengthValidator directoryPrefixLengthValidator,
            Supplier<ReadStrategy> readStrategySupplier,
            Supplier<WriteStrategy> writeStrategySupplier,
            BinaryStoreExecutorFactory balancerExecutor) {
        this.mutableBinaryProvider = mutableBinaryProvider;
        this.directoryPrefixLengthValidator = directoryPrefixLengthValidator;
        this.maxBalancingRunTime = mutableBinaryProvider.getLongParam("maxBalancingRunTime");
        this.readStrategySupplier = readStrategySupplier;
        this.writeStrategySupplier = writeStrategySupplier;
        int balancerThreads = this.mutableBinaryProvider.getIntParam("balancerThreads");
        // The pool size comes from balancerThreads. The pool is handed to the file-list collector
        // in getContainingProvidersMap.
        this.balancerExecutor =
                balancerExecutor.newFixedThreadPool(
                        balancerThreads, "binary-store-sharding-balancer-%s", true);
    }

    public void balanceInternal() {
        log.info("Synchronizing Binary Stores");
        long startTime = System.currentTimeMillis();
        // This cast requires every sub-provider to be a StateAwareBinaryProvider.
        List<BinaryProviderBase> activeProviders =
                mutableBinaryProvider.getSubBinaryProviders().stream()
                        .filter(provider -> ((StateAwareBinaryProvider) provider).isReadActive())
                        .toList();
        // A single sub-provider that is not read-active aborts the whole run before any directory
        // is touched.
        if (activeProviders.size() != mutableBinaryProvider.getSubBinaryProviders().size()) {
            log.error("Can't sync file stores since not all providers are active");
            return;
        }

        // Validation problems are reported through log.error, and nothing is balanced in that
        // case.
        if (directoryPrefixLengthValidator.validate(log::error)) {
            int rootFoldersNameLength = directoryPrefixLengthValidator.getDirsPrefixLength();
            // The directory callback returns true to go on and false once the time limit is hit.
            // The false result is reported below as a forced stop.
            boolean hasCompleted =
                    FileUtils.executeForSha1NameBasedDirs(
                            rootFoldersNameLength,
                            fileStoreSubDir -> {
                                log.debug(
                                        "Starting Folder balance for directory: '{}'",
                                        fileStoreSubDir);
                                Map<String, Set<BinaryProviderBase>> fileProviders =
                                        getContainingProvidersMap(fileStoreSubDir);

                                // Run balance for every file
                                for (Map.Entry<String, Set<BinaryProviderBase>> fileProvider :
                                        fileProviders.entrySet()) {
                                    String sha1 = fileProvider.getKey();
                                    log.debug("Starting binary balancing for checksum: {}", sha1);
                                    handleAddAndDeleteForBalancing(fileProvider, sha1);
                                    log.debug("Finished binary balance with checksum: {}", sha1);
                                    // Checked after each checksum, so one slow copy can overrun
                                    // the limit. For example, with a limit of 60000 and 61000 ms
                                    // elapsed after a checksum, the callback returns false and the
                                    // remaining checksums are not processed.
                                    if ((maxBalancingRunTime != IGNORE_BALANCING_TIMEOUT_VALUE)
                                            && (System.currentTimeMillis() - startTime
                                                    > maxBalancingRunTime)) {
                                        log.info(
                                                "Stopping due to runtime limit of : {}ms (last balanced checksum: {})",
                                                maxBalancingRunTime,
                                                sha1);
                                        return false;
                                    }
                                }

                                log.debug(
                                        "Finished balance for directory:{}",
                                        fileStoreSubDir);
                                return true;
                            });

            if (hasCompleted) {
                log.info("Successfully Finished Binary Stores Optimization");
            } else {
                log.info("Balancing operation was forced to stop due to timeout");
            }
        }
    }

    // Let the write strategy decide which providers should get a copy of the binary and which
    // should drop theirs
    private void handleAddAndDeleteForBalancing(
            Map.Entry<String, Set<BinaryProviderBase>> fileProvider, String sha1) {

        // Every read and delete for this checksum carries the SKIP_CACHE header set to "true".
        Map<String, String> headers =
                Map.of(BinaryElementHeaders.SKIP_CACHE.getHeaderName(), "true");
        BinaryElementRequest request = new BinaryElementRequestImpl(sha1, headers);

        Set<BinaryProviderBase> available = fileProvider.getValue();
        // The pair holds the providers to add to (first) and the providers to delete from
        // (second).
        Pair<List<BinaryProviderBase>, List<BinaryProviderBase>> balance =
                this.writeStrategySupplier.get().balance(available);

        // Add all
        for (BinaryProviderBase toAdd : balance.getFirst()) {
            try {
                log.debug("Adding {} to {}", sha1, toAdd);
                // The source is whichever provider the set's iterator yields first, since a
                // HashSet has no order, and a new stream is opened for each target. A failed copy
                // is only logged, and the deletes below still run.
                toAdd.addStream(
                        mutableBinaryProvider
                                .getBinaryProviderCallback()
                                .createBinaryStream(available.iterator().next().getStream(request)));
            } catch (Exception e) {
                log.error("Failed to add stream during balance for sha1: {}", sha1, e);
            }
        }

        // Delete all
        for (BinaryProviderBase toDelete : balance.getSecond()) {
            log.debug("Deleting {} from {}", sha1, toDelete);
            // The boolean result is ignored, and an exception here is not caught in this method.
            toDelete.delete(request);
        }
    }

    @VisibleForTesting
    Map<String, Set<BinaryProviderBase>> getContainingProvidersMap(String filestoreSubDir) {
        Map<String, Set<BinaryProviderBase>> fileProviders = Maps.newHashMap();
        List<BinaryProviderBase> providers;
        try {
            // Called with null instead of a specific request. A BinaryStorageException is logged
            // and rethrown, which ends this directory's collection.
            providers = this.readStrategySupplier.get().getProviders(null);
        } catch (BinaryStorageException bse) {
            String msg =
                    mutableBinaryProvider.getProviderMetaData().getId()
                            + " failed to acquire provider list to read from";
            ExceptionLogUtils.debugOrWarn(log, msg, bse);
            throw bse;
        }
        Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put(BinaryElementHeaders.SKIP_CACHE.getHeaderName(), "true");
        for (BinaryProviderBase provider : providers) {
            // The collector gets both pipe ends and the balancer executor, while this thread reads
            // the deserialized BinaryElement objects. Try-with-resources closes all three streams,
            // even when listing fails.
            try (PipedInputStream in = new PipedInputStream();
                    PipedOutputStream out = new PipedOutputStream(in);
                    ObjectInputStream fileList =
                            BinaryProviderFileListCollector.getFileListStream(
                                    provider,
                                    filestoreSubDir,
                                    requestHeaders,
                                    in,
                                    out,
                                    () -> balancerExecutor)) {

                BinaryElement binaryInfo;
                while ((binaryInfo = readNextElementFromStream(fileList)) != null) {
                    String checksum = binaryInfo.getSha1();
                    // A checksum reported by several providers collects all of them in one set.
                    if (fileProviders.containsKey(checksum)) {
                        fileProviders.get(checksum).add(provider);
                    } else {
                        fileProviders.put(checksum, Sets.newHashSet(provider));
                    }
                }
            } catch (Exception e) {
                log.error("Failed to get file list from provider {} : {}", provider.getId(), e.getMessage());
                log.debug("", e);
            }
        }

        return fileProviders;
    }

    /**
     * Returns null at end of stream, which ends the reading loop in getContainingProvidersMap.
     * Other IO or deserialization errors propagate to that loop's catch.
     */
    private BinaryElement readNextElementFromStream(ObjectInputStream fileList)
            throws IOException, ClassNotFoundException {
        BinaryElement binaryInfo = null;
        try {
            // blocks until data is read from stream
            binaryInfo = (BinaryElement) fileList.readObject();
        } catch (EOFException eof) {
            // no exceptional condition - we are done
            log.debug("EOF received on incoming file list stream: ", eof);
        }
        return binaryInfo;
    }
}
