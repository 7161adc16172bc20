/*
 * Keeps the host's listeners in copy-on-write lists, so the host can fire events while providers
 * register from other threads; each fire method calls every listener in the order they registered,
 * on the caller's thread. A context-created flag lets a listener that registers late still get
 * that event. The factory reports each provider it built through providerBuilt, which keeps the
 * cloud ones; errors and requests to optimize are forwarded to the host context. The other methods
 * give providers the current trace id and build binary elements and binary streams.
 */
package org.jalrenor.storage.binstore.providers.base;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import lombok.Getter;
import org.jalrenor.storage.binstore.common.BinaryElementImpl;
import org.jalrenor.storage.binstore.common.PostProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.config.BinaryProviderConfig;
import org.jalrenor.storage.binstore.ifc.BinaryStoreContext;
import org.jalrenor.storage.binstore.ifc.BinaryStoreFederatedMember;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.ClusterChangesListener;
import org.jalrenor.storage.binstore.ifc.ClusterNode;
import org.jalrenor.storage.binstore.ifc.ContextListener;
import org.jalrenor.storage.binstore.ifc.MirrorChangeListener;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The services the binary store gives its providers: the host's context, the loaded storage config, the cloud
 * providers built, and the listeners of the host's events. The host fires the events through it.
 */
public class BinaryProviderServices {
    private static final Logger log = LoggerFactory.getLogger(BinaryProviderServices.class);
    /**
     * The key in the logging context that getTraceIdSupplier reads.
     */
    public static final String TRACE_ID = "traceId";

    @Getter
    private final BinaryStoreContext binaryStoreContext;
    @Getter
    private final BinaryProviderConfig binaryProviderConfig;
    /**
     * Iteration runs over a snapshot, so a listener added while an event is being fired does not
     * get that event and no ConcurrentModificationException is thrown.
     */
    private final List<ContextListener> contextListeners = new CopyOnWriteArrayList<>();
    private final List<ClusterChangesListener> clusterChangesListeners = new CopyOnWriteArrayList<>();
    private final List<MirrorChangeListener> mirrorChangeListeners = new CopyOnWriteArrayList<>();
    @Getter
    private final List<CloudBinaryProvider> cloudProviders = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so a registration on another thread sees the latest value.
     */
    private volatile boolean contextCreated;

    public BinaryProviderServices(BinaryStoreContext binaryStoreContext, BinaryProviderConfig binaryProviderConfig) {
        this.binaryStoreContext = binaryStoreContext;
        this.binaryProviderConfig = binaryProviderConfig;
    }

    /**
     * A listener registered after the context was created is told so at once.
     */
    public void registerContextListener(ContextListener listener) {
        // Added before the flag is read, so a contextCreated fired from another thread at the same
        // time reaches the listener either through the list or through the check below.
        contextListeners.add(listener);
        if (contextCreated) {
            listener.contextCreated();
        }
    }

    public void contextCreated() {
        // Set before the listeners are called, so a listener that registers while they are being
        // called is told at once.
        contextCreated = true;
        contextListeners.forEach(ContextListener::contextCreated);
    }

    public void contextDestroyed() {
        // Cleared, so a listener that registers after destruction is not told that the context
        // exists.
        contextCreated = false;
        contextListeners.forEach(ContextListener::contextDestroyed);
    }

    public void registerClusterChangedListener(ClusterChangesListener listener) {
        clusterChangesListeners.add(listener);
    }

    public void clusterChanged(List<ClusterNode> activeNodes) {
        // Every listener gets the same list of active nodes.
        clusterChangesListeners.forEach(listener -> listener.clusterChanged(activeNodes));
    }

    public void registerMirrorChangedListener(MirrorChangeListener listener) {
        mirrorChangeListeners.add(listener);
    }

    public void mirrorsChanged(Collection<BinaryStoreFederatedMember> membersToAdd,
            Collection<BinaryStoreFederatedMember> membersToDelete) {
        mirrorChangeListeners.forEach(listener -> listener.mirrorsChanged(membersToAdd, membersToDelete));
    }

    /**
     * Called by the factory for each provider it built.
     */
    public void providerBuilt(BinaryProviderBase provider) {
        // Only cloud providers are kept; other providers are ignored.
        if (provider instanceof CloudBinaryProvider cloudProvider) {
            cloudProviders.add(cloudProvider);
        }
    }

    public void notifyError(String providerId, String providerType, Exception e) {
        // Only the message is logged; the whole exception goes to the host context.
        log.warn("Binary provider '{}' of type '{}' reported an error: {}", providerId, providerType, e.getMessage());
        binaryStoreContext.notifyError(providerId, providerType, e);
    }

    public void needOptimization() {
        binaryStoreContext.needOptimization();
    }

    /**
     * @return the trace id of the current request, which the host keeps in the logging context
     */
    public Supplier<String> getTraceIdSupplier() {
        // Returns a new supplier on each call; each get reads the logging context of the calling
        // thread and gives null when no trace id is set.
        return () -> MDC.get(TRACE_ID);
    }

    public BinaryElement createBinaryElement(String sha1, String sha2, String md5, long length,
            Map<String, String> headers) {
        return new BinaryElementImpl(sha1, sha2, md5, length, headers);
    }

    public BinaryStream createBinaryStream(InputStream in) {
        return new PostProcessChecksumBinaryStream(in);
    }
}
