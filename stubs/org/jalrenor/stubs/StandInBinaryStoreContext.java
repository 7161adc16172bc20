package org.jalrenor.stubs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import org.jalrenor.common.concurrency.LockingMapFactoryProvider;
import org.jalrenor.storage.authentication.AuthenticationTokenProvider;
import org.jalrenor.storage.binstore.ifc.BinaryStoreContext;
import org.jalrenor.storage.binstore.providers.base.PersistedRemoteTask;
import org.jalrenor.storage.binstore.providers.base.PersistedTaskManager;
import org.jalrenor.storage.concurrent.BinaryStoreExecutor;
import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the hosting server's context. Its binaries table is a file in the host's data folder that lists the
 * sha1 of each binary the host added and did not delete.
 */
public class StandInBinaryStoreContext implements BinaryStoreContext {
    private static final Logger log = LoggerFactory.getLogger(StandInBinaryStoreContext.class);
    private final BinaryStoreConfigService configService;
    private final File binariesTable;

    public StandInBinaryStoreContext(BinaryStoreConfigService configService) {
        this.configService = configService;
        this.binariesTable = new File(configService.getArtifactoryDataDir(), "binaries.table");
        binariesTable.getParentFile().mkdirs();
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
        throw new UnsupportedOperationException("The example host has no cluster locks yet");
    }

    @Override
    public PersistedTaskManager<PersistedRemoteTask> getPersistedTasksManager() {
        throw new UnsupportedOperationException("The example host has no task table yet");
    }

    @Override
    public Supplier<AuthenticationTokenProvider> getTokenProvider() {
        throw new UnsupportedOperationException("The example host has no token issuer yet");
    }

    @Override
    public BinaryStoreExecutor getFederatedTaskExecutorService() {
        throw new UnsupportedOperationException("The example host has no federation yet");
    }

    @Override
    public BinaryStoreExecutor getUpdateFederatedStatusSchedulerService() {
        throw new UnsupportedOperationException("The example host has no federation yet");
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

    @Override
    public void needOptimization() {
        log.info("Host: the binary store asks for optimization");
    }
}
