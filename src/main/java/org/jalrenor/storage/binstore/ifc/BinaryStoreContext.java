package org.jalrenor.storage.binstore.ifc;

import java.util.function.Supplier;

import org.jalrenor.common.concurrency.LockingMapFactoryProvider;
import org.jalrenor.storage.authentication.AuthenticationTokenProvider;
import org.jalrenor.storage.binstore.providers.base.PersistedRemoteTask;
import org.jalrenor.storage.binstore.providers.base.PersistedTaskManager;
import org.jalrenor.storage.concurrent.BinaryStoreExecutor;
import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;
import org.jalrenor.storage.config.BinaryStoreConfigService;

/**
 * What the hosting server hands to the binary store.
 */
public interface BinaryStoreContext {

    BinaryStoreConfigService getBinaryStoreConfigService();

    BinaryStoreExecutorFactory getBinaryStoreExecutorFactory();

    LockingMapFactoryProvider getLockingMapFactoryProvider();

    PersistedTaskManager<PersistedRemoteTask> getPersistedTasksManager();

    Supplier<AuthenticationTokenProvider> getTokenProvider();

    /**
     * @return the pool that runs the federation tasks; it refuses tasks when it is full
     */
    BinaryStoreExecutor getFederatedTaskExecutorService();

    BinaryStoreExecutor getUpdateFederatedStatusSchedulerService();

    /**
     * @return whether the host's binaries table still refers to this checksum
     */
    boolean exists(String sha1);

    /**
     * A provider failed and went inactive.
     */
    void notifyError(String providerId, String providerType, Exception e);

    /**
     * A provider asks to be optimized (e.g. sharding found more copies than its redundancy).
     */
    void needOptimization();
}
