/*
 * Each call to exists or recordBinary rereads the whole binaries table from disk under this
 * object's lock, and recordBinary rewrites the file only when the sha1 was actually added or
 * removed, so repeated reports leave it untouched. The two federation executors are built lazily
 * on first request and then reused, and the optimizer does nothing until a host sets one.
 */
package org.jalrenor.stubs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.jalrenor.common.concurrency.ConflictsGuard;
import org.jalrenor.common.concurrency.LockingMapFactoryProvider;
import org.jalrenor.storage.authentication.AuthenticationTokenProvider;
import org.jalrenor.storage.binstore.ifc.BinaryStoreContext;
import org.jalrenor.storage.binstore.providers.base.PersistedRemoteTask;
import org.jalrenor.storage.binstore.providers.base.PersistedTaskManager;
import org.jalrenor.storage.concurrent.BinaryStoreExecutor;
import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;
import org.jalrenor.storage.concurrent.BinaryStoreThreadPoolConfig;
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the hosting server's context. Its binaries table is a file in the host's data folder that lists the
 * sha1 of each binary the host added and did not delete. Its token issuer is a {@link StandInTokenIssuer} with the
 * join key of the host settings ({@code host.joinKey}). Its cluster locks (the guard and the cluster-singleton guard)
 * are {@link InMemoryConflictsGuard}s. Its table of federation import tasks is a {@link StandInTaskTable} in the data
 * folder; the federation tasks run in a pool of 4 threads that refuses tasks when 100 wait.
 */
public class StandInBinaryStoreContext implements BinaryStoreContext {
    private static final Logger log = LoggerFactory.getLogger(StandInBinaryStoreContext.class);
    private final BinaryStoreConfigService configService;
    private final File binariesTable;
    private final StandInTokenIssuer tokenIssuer;
    private volatile Runnable optimizer = () -> { };
    private final ConflictsGuard<String> conflictsGuard = new InMemoryConflictsGuard<>();
    private final ConflictsGuard<String> clusterSingletonGuard = new InMemoryConflictsGuard<>();
    private final StandInTaskTable taskTable;
    private BinaryStoreExecutor federatedTaskExecutor;
    private BinaryStoreExecutor federatedStatusScheduler;

    public StandInBinaryStoreContext(BinaryStoreConfigService configService) {
        this.configService = configService;
        this.binariesTable = new File(configService.getArtifactoryDataDir(), "binaries.table");
        this.tokenIssuer = new StandInTokenIssuer(configService.getHadNodeProperties()
                .getProperty("joinKey", StandInTokenIssuer.DEFAULT_JOIN_KEY));
        binariesTable.getParentFile().mkdirs();
        this.taskTable = new StandInTaskTable(new File(configService.getArtifactoryDataDir(), "federation-tasks.json"));
    }

    @Override
    public BinaryStoreConfigService getBinaryStoreConfigService() {
        return configService;
    }

    @Override
    public BinaryStoreExecutorFactory getBinaryStoreExecutorFactory() {
        return StandInExecutorFactory.INSTANCE;
    }

    @Override
    public LockingMapFactoryProvider getLockingMapFactoryProvider() {
        return new LockingMapFactoryProvider() {
            @Override
            public ConflictsGuard<String> getConflictsGuard() {
                return conflictsGuard;
            }

            @Override
            public ConflictsGuard<String> getClusterSingletonConflictsGuard() {
                return clusterSingletonGuard;
            }
        };
    }

    @Override
    public PersistedTaskManager<PersistedRemoteTask> getPersistedTasksManager() {
        return taskTable;
    }

    @Override
    public Supplier<AuthenticationTokenProvider> getTokenProvider() {
        return () -> tokenIssuer;
    }

    public StandInTokenIssuer getTokenIssuer() {
        return tokenIssuer;
    }

    @Override
    public synchronized BinaryStoreExecutor getFederatedTaskExecutorService() {
        if (federatedTaskExecutor == null) {
            federatedTaskExecutor = StandInExecutorFactory.INSTANCE.newClassicThreadPool(BinaryStoreThreadPoolConfig
                    .builder().corePoolSize(4).maxThreads(4).keepAliveTimeout(1L).keepAliveTimeoutTimeUnit(
                            TimeUnit.MINUTES).daemon(true).queue(new ArrayBlockingQueue<>(100))
                    .threadNameFormat("federated-task-%s").build(), true, false);
        }
        return federatedTaskExecutor;
    }

    @Override
    public synchronized BinaryStoreExecutor getUpdateFederatedStatusSchedulerService() {
        if (federatedStatusScheduler == null) {
            federatedStatusScheduler = StandInExecutorFactory.INSTANCE.newFixedThreadPool(1,
                    "federated-task-status-%s", true);
        }
        return federatedStatusScheduler;
    }

    @Override
    public synchronized boolean exists(String sha1) {
        return readTable().contains(sha1);
    }

    public synchronized void recordBinary(String sha1, boolean present) {
        Set<String> table = readTable();
        if (present ? table.add(sha1) : table.remove(sha1)) {
            try {
                Files.write(binariesTable.toPath(), table);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private Set<String> readTable() {
        try {
            return binariesTable.exists() ? new LinkedHashSet<>(Files.readAllLines(binariesTable.toPath())) :
                    new LinkedHashSet<>();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void notifyError(String providerId, String providerType, Exception e) {
        log.error("Host: binary provider '{}' ({}) went inactive: {}", providerId, providerType, e.getMessage());
    }

    /**
     * The host's optimization, run when the binary store asks for it: the example host optimizes the
     * {@code BinaryProviderOptimizationSupport} providers of its chain.
     */
    public void setOptimizer(Runnable optimizer) {
        this.optimizer = optimizer;
    }

    @Override
    public void needOptimization() {
        log.info("Host: the binary store asks for optimization");
        optimizer.run();
    }
}
