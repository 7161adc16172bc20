/*
 * Fronts a downstream provider with a local directory. Writes land in EventualStorage unless
 * passThrough is set. exists and getStream first consult the pending actions for a checksum, and
 * fall through to next() when there are none. initialize builds the config and storage and
 * registers for context events. contextCreated then starts a one-thread executor running
 * EventualDispatcher, which pushes pending actions downstream, and contextDestroyed stops both.
 * The active flag is refreshed from the storage state at most once per check period and gates
 * isAccessible, isReadActive and isWriteActive.
 */
package org.jalrenor.storage.binstore.providers.eventual.cluster;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.jalrenor.common.concurrency.ConflictsGuard;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.common.StorageInfoImpl;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.ContextListener;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;
import org.jalrenor.storage.concurrent.BinaryStoreThreadPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This provider will always first write to a local directory, and, asynchronously, send the files to a downstream binary
 * provider. The advantage is quicker user experience (files being stored to disk as fast as possible), and disk space
 * consumed temporarily. The downside being that the remote storage is 'eventually consistent'
 *
 */
@BinaryProviderClassInfo(nativeName = "eventual-cluster")
public class EventualClusterBinaryProvider
        extends BinaryProviderBase
        implements ContextListener, StateAwareBinaryProvider {

    private static final Logger log = LoggerFactory.getLogger(EventualClusterBinaryProvider.class);
    /**
     * Millis of the last state verification. It starts at 0, so the first activity check always
     * verifies.
     */
    private final AtomicLong lastCheck = new AtomicLong(0);
    /**
     * Starts true, so the provider reports active before any verification has run.
     */
    private boolean active = true;

    private EventualDispatcher eventualDispatcher;
    private ExecutorService dispatcherExecutor;
    private EventualStorage eventualStorage;
    private EventualConfig config;
    private boolean passThrough;

    @Override
    public void initialize() {
        super.initialize();
        try {
            // The config must exist before initializeStorage, which reads the data directory from
            // it.
            config = new EventualConfig(getMutableBinaryProvider().getProviderMetaData().getParams());
            initializeStorage();
            getCallbackService().registerContextListener(this);
            log.debug("Eventual binary provider {} initialized: bin dir: {}", getId(),
                    eventualStorage.getEventualDir().getAbsolutePath());
            // The storage directory is set up before this flag is read, so it exists even in
            // pass-through mode.
            passThrough = config.isPassThrough();
        } catch (IOException e) {
            // Fail fast
            throw new BinaryStorageException(e.getMessage(), e);
        }
    }

    @Override
    public void contextCreated() {
        // The dispatcher and its executor are created here rather than in initialize, so
        // background work starts only once the context exists.
        dispatcherExecutor = getDispatcherExecutor(getId());
        eventualDispatcher = new EventualDispatcher(this);
        dispatcherExecutor.execute(eventualDispatcher);
    }

    private ExecutorService getDispatcherExecutor(String id) {
        BinaryStoreExecutorFactory binaryStoreExecutorFactory =
                getCallbackService().getBinaryStoreContext().getBinaryStoreExecutorFactory();

        // One core and one max thread with a queue of capacity 1: a single thread hosts the
        // dispatcher's long-running loop.
        return binaryStoreExecutorFactory.newClassicThreadPool(BinaryStoreThreadPoolConfig.builder()
                        .corePoolSize(1)
                        .maxThreads(1)
                        .keepAliveTimeout(5)
                        .keepAliveTimeoutTimeUnit(TimeUnit.MINUTES)
                        .daemon(true)
                        .queue(new LinkedBlockingDeque<>(1))
                        .threadNameFormat(id + "-dispatcher")
                        .build(),
                false,
                false);
    }

    @Override
    public void contextDestroyed() {
        // shutdown sets the loop's stop flag. shutdownNow interrupts the sleeping thread, so the
        // loop ends without waiting out a full interval.
        eventualDispatcher.shutdown();
        dispatcherExecutor.shutdownNow();
    }

    private void initializeStorage() throws IOException {
        String dataDir = config.getDataDir();
        File eventualDir = new File(dataDir, "eventual");
        eventualStorage = new EventualStorage(eventualDir);
    }

    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) {
        // Relies on getActions returning an empty, non-null set for checksums this provider does
        // not track.
        ChecksumActions actions = eventualStorage.getActions(request.getSha1());
        // Not managed by eventual, delegate to next
        if (actions.hasNoActions()) {
            return next().exists(request);
        }
        // This is the newest action by timestamp; at equal timestamps an add wins over a delete.
        EventualAction latestAction = actions.lastAction();
        log.trace("{}: Found pending actions for {} during exists() call: {}", getId(), request.getSha1(), actions);
        // A pending delete is reported as DELETING even while the next provider may still hold the
        // binary.
        if (latestAction.isDelete()) {
            log.debug("{} found latest pending action for {} during exists() call: {}. Responding with DELETING status.", getId(), request.getSha1(), latestAction);
            return addResponse(BinaryElementState.DELETING, request);
        } else {
            log.debug("{} found latest pending action for {} during exists() call: {}. Responding with PRESENT status.", getId(), request.getSha1(), latestAction);
            return addResponse(BinaryElementState.PRESENT, request);
        }
    }

    @Override
    @Nonnull
    public InputStream getStream(BinaryElementRequest request) {
        // Same lookup as exists: only checksums with pending actions are served locally.
        ChecksumActions actions = eventualStorage.getActions(request.getSha1());
        // Not managed by eventual provider, delegate to next
        if (actions.hasNoActions()) {
            return next().getStream(request);
        }

        EventualAction latestAction = actions.lastAction();
        log.debug("{}: Found pending actions for {}: {}", getId(), request.getSha1(), actions);
        // A pending delete hides the binary here, even though the local or downstream copy may
        // still exist.
        if (latestAction.isDelete()) {
            throw new BinaryNotFoundException("Binary is scheduled for deletion: " + request.getSha1());
        }

        try {
            log.debug("Returning file '{}' from local eventual storage: {} ", request.getSha1(), latestAction);
            // If the local file is already gone, the FileNotFoundException below sends the read to
            // the next provider instead.
            File actionFile = eventualStorage.getFile(latestAction);
            return new FileInputStream(actionFile);
        } catch (FileNotFoundException e) {
            log.debug("File {} not found in the local storage. Trying to get the file from the next binary provider", latestAction);
            return next().getStream(request);
        }
    }

    @Override
    public BinaryElement addStream(BinaryStream in) throws IOException {
        // In pass-through mode nothing is recorded locally, so the dispatcher never sees these
        // writes.
        if (passThrough) {
            return next().addStream(in);
        }

        return eventualStorage.addStream(in, getContextTracingId());
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        // A request carrying the LOCAL_ONLY header reports success without touching local storage
        // or the next provider.
        if (request.getHeaders().containsKey(BinaryElementHeaders.LOCAL_ONLY.getHeaderName())) {
            log.debug("Ignoring delete request, please check you configuration,"
                    + " {} might be configured on you binarystore.xml as true", "autoBalancingSupportResolution");
            return true;
        }
        if (passThrough) {
            return next().delete(request);
        }
        // Deletion is only recorded as a pending action; a worker applies it downstream later.
        return eventualStorage.markForDeletion(request.getSha1());
    }

    @Override
    @Nonnull
    public StorageInfo getStorageInfo() {
        return StorageInfoImpl.createFrom(getStorage().getEventualDir());
    }

    @Override
    public boolean isAccessible(Map<String, String> headers) {
        // Accessible only when this provider is active and the next provider is also accessible.
        if (!tryToActivate()) {
            log.error("BinaryProvider '{}' is not accessible ", getId());
            return false;
        }
        return next().isAccessible(headers);
    }

    public EventualStorage getStorage() {
        return eventualStorage;
    }

    ConflictsGuard<String> getLockingMap() {
        return getCallbackService().getBinaryStoreContext().getLockingMapFactoryProvider().getConflictsGuard();
    }

    EventualConfig getConfig() {
        return config;
    }

    boolean existsInBinaryStore(String sha1) {
        return getCallbackService().getBinaryStoreContext().exists(sha1);
    }

    @Override
    public boolean tryToActivate() {
        long lastCheckTime = lastCheck.longValue();
        // Example with the default 15000 period: lastCheck 0 and now 20000 gives 20000 > 15000, so
        // it verifies; a call at 25000 then gives 5000 and skips.
        if ((System.currentTimeMillis() - lastCheckTime) > config.getActiveCheckPeriod()) {
            // compareAndSet lets only one of several concurrent callers run verifyState; the
            // others return the current flag.
            if (lastCheck.compareAndSet(lastCheckTime, System.currentTimeMillis())) {
                verifyState();
            }
        }
        return active;
    }

    @Override
    public boolean isWriteActive() {
        // Writes are judged by the same activity state as reads.
        return isReadActive();
    }

    @Override
    public boolean isReadActive() {
        tryToActivate();
        return active;
    }

    @Override
    public void destroy() {
        // Stops the dispatcher and its executor first, then marks the provider inactive.
        contextDestroyed();
        active = false;
    }

    private void verifyState() {
        try {
            getStorage().verifyState();
            // A successful check reactivates a provider that an earlier failure had deactivated.
            active = true;
        } catch (BinaryStorageException bse) {
            log.debug(bse.getMessage(), bse);
            deactivate(bse);
        }
    }

    private void deactivate(Exception e) {
        // The error callback fires only on the active-to-inactive transition, so repeated failed
        // checks do not notify again.
        boolean before = active;
        active = false;
        if (before) {
            ProviderMetaData metadata = getProviderMetaData();
            getCallbackService().notifyError(metadata.getId(), metadata.getType(), e);
        }
    }
}
