package org.jalrenor.storage.binstore.providers.sharding.cluster;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.jfrog.sysconf.SysConfig;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.Setter;

import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.client.RemoteBinaryProvider;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.ifc.ClusterChangesListener;
import org.jalrenor.storage.binstore.ifc.ClusterNode;
import org.jalrenor.storage.binstore.ifc.SignedUrl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider;
import org.jalrenor.storage.binstore.providers.builder.BinaryProviderFactory;
import org.jalrenor.storage.binstore.providers.sharding.ShardingBinaryProviderImpl;
import org.jalrenor.storage.binstore.providers.stateaware.StateAwareFileBinaryProviderImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A sharding binary provider that manages a cluster of remote binary providers.
 * Can be configured by a dynamic remote provider, instead of configuring sub-providers manually
 */
@BinaryProviderClassInfo(nativeName = "sharding-cluster")
public class ClusterShardingBinaryProvider extends ShardingBinaryProviderImpl implements ClusterChangesListener {
    private static final Logger log = LoggerFactory.getLogger(ClusterShardingBinaryProvider.class);
    public static final String AUTO_BALANCING_SUPPORT_RESOLUTION = "autoBalancingSupportResolution";

    @Setter
    private boolean autoBalancingSupportResolution;

    public ClusterShardingBinaryProvider() {
    }

    @Override
    public void initialize() {
        // The flag is loaded before super.initialize() so it is already set while the base
        // provider initializes. The listener is registered last, so clusterChanged cannot run
        // before that initialization has finished.
        autoBalancingSupportResolution = getBooleanParam(AUTO_BALANCING_SUPPORT_RESOLUTION);
        super.initialize();
        getCallbackService().registerClusterChangedListener(this);
    }

    /**
     * If cluster state is not steady, return true, otherwise, fallback to usual sharding validation.
     */
    @Override
    public boolean isAccessible(Map<String, String> headers) {
        int numberOfActiveServers = getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService().getNumOfActiveServersInCluster();
        log.debug("Number of active servers: {}, number of added sub providers: {} ", numberOfActiveServers, getSubBinaryProviders().size());
        // When fewer servers are active than the redundancy needs, the provider reports itself
        // accessible without pinging. For example, redundancy 2 with one active server returns
        // true.
        if (numberOfActiveServers < getRedundancy()) {
            log.warn("Number of active servers in cluster ({}) is lower than the redundancy value " +
                    "defined in binarystore.xml. Skipping ping for '{}'", numberOfActiveServers, getId());
            return true;
        }

        // The sub provider list can lag behind the active servers until clusterChanged rebuilds
        // it. A short list is therefore also treated as accessible.
        if (getSubBinaryProviders().size() < getRedundancy()) {
            log.warn("Number of sub providers in cluster ({}) is lower than the redundancy value " +
                    "defined in binarystore.xml. Skipping ping for '{}'", getSubBinaryProviders().size(), getId());
            return true;
        }

        return super.isAccessible(headers);
    }


    /**
     * Receives an updated list of active nodes.
     * Builds the sub binary providers list and alerts a reload
     *
     * @param activeNodes Currently active nodes in cluster
     */
    public void clusterChanged(List<ClusterNode> activeNodes) {

        // Without dynamic provider metadata the sub providers are configured by hand, and cluster
        // changes are ignored entirely.
        if (getProviderMetaData().getDynamicProviderMetaData() != null) {

            addOrRemove(activeNodes);

            // With fullRedundancy, redundancy follows the rebuilt list. For example, three sub
            // providers give redundancy 3.
            if (getBooleanParam("fullRedundancy")) {
                setRedundancy(getSubBinaryProviders().size());
            }

            // Reload runs only after the provider list and the redundancy have both been updated.
            reload();
        }
    }

    /**
     * Adds or removes providers from metadata and provider list according to diff in active nodes
     *
     * @param activeNodes Currently active nodes in cluster to be added
     */
    private void addOrRemove(List<ClusterNode> activeNodes) {
        ProviderMetaData providerMetaData = getProviderMetaData();
        // Copies to avoid concurrent modification
        List<BinaryProviderBase> subBinaryProviders = Lists.newArrayList(getSubBinaryProviders());
        List<ProviderMetaData> subProviderMetadata = Lists.newArrayList(providerMetaData.getSubProviderMetaData());
        List<String> idsToRemove = Lists.newArrayList();
        List<String> idsToAdd = Lists.newArrayList();

        populateAddRemoveLists(subBinaryProviders, activeNodes, idsToAdd, idsToRemove);
        // Removal must run before addition. A node whose version or node id changed is in both
        // lists, so its old provider is dropped first and okToAdd then no longer finds its id.
        if (!idsToRemove.isEmpty()) {
            removeProvidersFor(idsToRemove, subBinaryProviders, subProviderMetadata);
        }
        if (!idsToAdd.isEmpty()) {
            List<ClusterNode> nodesToAdd = activeNodes.stream()
                    .filter(node -> idsToAdd.contains(subProviderId(node)))
                    .toList();
            addProviders(nodesToAdd, subBinaryProviders, subProviderMetadata);
        }
        // The metadata and the provider list are replaced together, so they stay aligned. Nothing
        // is replaced when there was no change.
        if (!idsToRemove.isEmpty() || !idsToAdd.isEmpty()) {
            providerMetaData.setSubProviderMetaData(subProviderMetadata);
            getMutableBinaryProvider().setSubBinaryProviders(subBinaryProviders);
        }
    }

    /**
     * Populates the add remove lists according to active nodes
     *
     * @param subBinaryProviders Sub binary provider list
     * @param activeNodes        Active nodes
     * @param idsToAdd           Ids of nodes that are active and are not in provider list. should be added
     * @param idsToRemove        ids of removed nodes
     */
    private void populateAddRemoveLists(List<BinaryProviderBase> subBinaryProviders, List<ClusterNode> activeNodes, List<String> idsToAdd,
                                        List<String> idsToRemove) {
        String dynamicProviderId = getProviderMetaData().getDynamicProviderMetaData().getId();
        // Only providers whose id contains the dynamic provider id take part, so hand-configured
        // sub providers are never removed here. Collectors.toMap throws IllegalStateException on
        // duplicate ids, for example two active nodes reporting the same node id.
        Map<String, BinaryProviderBase> currentProvidersById = subBinaryProviders.stream()
                .filter(provider -> provider.getId().contains(dynamicProviderId))
                .collect(Collectors.toMap(BinaryProviderBase::getId, Function.identity()));
        Map<String, ClusterNode> activeNodesById = activeNodes.stream().collect(Collectors.toMap(this::subProviderId, Function.identity()));

        // An id is removed when its node is gone or reports a different version or node id. The
        // last two conditions also put it into idsToAdd, so the provider is rebuilt with fresh
        // params.
        idsToRemove.addAll(currentProvidersById.keySet().stream()
                .filter(currentId -> !activeNodesById.containsKey(currentId)
                        || differentVersion(currentProvidersById.get(currentId), activeNodesById.get(currentId))
                        || differentNode(currentProvidersById.get(currentId), activeNodesById.get(currentId)))
                .toList());
        idsToAdd.addAll(activeNodesById.keySet().stream()
                .filter(activeId -> !currentProvidersById.containsKey(activeId)
                        || differentVersion(currentProvidersById.get(activeId), activeNodesById.get(activeId))
                        || differentNode(currentProvidersById.get(activeId), activeNodesById.get(activeId)))
                .toList());
    }

    /**
     * Returns true if remote version in cluster node object is different the recorded remote version in binary provider
     */
    private boolean differentVersion(BinaryProviderBase binaryProvider, ClusterNode clusterNode) {
        // Objects.equals tolerates nulls. A missing remoteVersion param matches a node with a null
        // version.
        return !Objects.equals(binaryProvider.getParam("remoteVersion"), clusterNode.getVersion());
    }

    /**
     * Returns true if remote node is different the recorded remote node in binary provider
     */
    private boolean differentNode(BinaryProviderBase binaryProvider, ClusterNode clusterNode) {
        return !Objects.equals(binaryProvider.getParam("remoteNodeId"), clusterNode.getNodeId());
    }

    /**
     * Removes binary providers from the sub providers list according to nodes that should be removed
     *
     * @param idsToRemove                 Ids of sub providers that should be removed
     * @param subBinaryProvidersList      Sub providers list
     * @param subProvidersMetadataList    Sub providers metadata list
     */
    private void removeProvidersFor(List<String> idsToRemove, List<BinaryProviderBase> subBinaryProvidersList,
                                    List<ProviderMetaData> subProvidersMetadataList) {
        if (idsToRemove == null || idsToRemove.isEmpty()) {
            return;
        }
        for (Iterator<BinaryProviderBase> subProviders = subBinaryProvidersList.iterator(); subProviders.hasNext();) {
            BinaryProviderBase subProvider = subProviders.next();
            if (idsToRemove.contains(subProvider.getId())) {
                // Only state-aware file providers are destroyed. Other providers are just dropped
                // from the list.
                if (subProvider instanceof StateAwareFileBinaryProviderImpl) {
                    subProvider.destroy();
                }
                subProviders.remove();
            }
        }
        subProvidersMetadataList.removeIf(subProviderMetadata -> idsToRemove.contains(subProviderMetadata.getId()));
    }

    /**
     * Adds new binary providers to the sub providers list according to new nodes that should be added
     *
     * @param nodesToAdd               Nodes to add to sub providers list
     * @param subBinaryProvidersList   Sub providers list
     * @param subProvidersMetadataList Sub providers metadata list
     */
    private void addProviders(List<ClusterNode> nodesToAdd, List<BinaryProviderBase> subBinaryProvidersList,
                              List<ProviderMetaData> subProvidersMetadataList) {
        if (nodesToAdd == null || nodesToAdd.isEmpty()) {
            return;
        }
        ProviderMetaData providerMetaData = getProviderMetaData();
        ProviderMetaData dynamicProviderMetaData = providerMetaData.getDynamicProviderMetaData();
        // A node is skipped if a RemoteBinaryProvider with the same id is already present.
        nodesToAdd.stream().filter(newNode -> this.okToAdd(subProviderId(newNode), subBinaryProvidersList)).forEach(clusterNode -> {
            ProviderMetaData current = new ProviderMetaData(dynamicProviderMetaData);
            current.setId(subProviderId(clusterNode));

            SysConfig sysConfig = getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService().getSysConfig();
            // When router.enabled is unset it defaults to true.
            boolean routerEnabled = sysConfig.getBoolean("router.enabled", true);
            if (routerEnabled) {
                // If router is enabled we use the Artifactory URL
                current.getParams().add(new Param("remoteUrl", sysConfig.helper().getArtifactoryUrl()));
            } else {
                // If router is disabled we should use the remote instance address
                log.trace("Router disabled, using direct remote instance URL");
                current.getParams().add(new Param("remoteUrl", clusterNode.getUrl()));
            }
            // differentNode and differentVersion read these param names back on the next cluster
            // change. Renaming them would make every provider look changed.
            current.getParams().add(new Param("remoteNodeId", clusterNode.getNodeId()));
            current.getParams().add(new Param("remoteVersion", clusterNode.getVersion()));
            current.getParams().add(new Param("remoteRevision", String.valueOf(clusterNode.getRevision())));

            subProvidersMetadataList.add(current);

            BinaryProviderBase newBinaryProvider = BinaryProviderFactory.buildProvider(current, getCallbackService(), storageMetricRegistryFactory, storageTenantProperties);
            log.trace("Adding remote binary provider for {}", clusterNode.getNodeId());
            subBinaryProvidersList.add(newBinaryProvider);
            log.trace("Added remote provider {} to sub provider list", newBinaryProvider.getId());
        });
    }

    private boolean okToAdd(String newProviderId, List<BinaryProviderBase> currentProviders) {
        return currentProviders.stream().filter(RemoteBinaryProvider.class::isInstance).map(BinaryProviderBase::getId).noneMatch(newProviderId::equals);
    }

    private String subProviderId(ClusterNode clusterNode) {
        // For example, provider id "shard", dynamic id "remote" and node "n1" give
        // "shard.remote.n1". Because the result contains the dynamic id, populateAddRemoveLists
        // can find it again.
        return getId() + '.' + getProviderMetaData().getDynamicProviderMetaData().getId() + '.' + clusterNode.getNodeId();
    }

    /**
     * Balancing is not supported when auto balancing support resolution is on and an eventual-cluster sub provider exists
     *
     * @return True if balancing is enabled.
     */
    @Override
    @VisibleForTesting
    public boolean isBalancingSupported() {
        // Balancing is reported as unsupported only when the resolution flag is on and some sub
        // provider has type eventual-cluster.
        return super.isBalancingSupported() &&
                // If auto balancing support resolution is enabled, we will try to find a subprovider with type eventual-cluster
                (!autoBalancingSupportResolution || getSubBinaryProviders().stream().noneMatch(p -> p.getType().equals("eventual-cluster")));
    }

    /**
     * Try to get a pre-signed url from the configured cloud providers (if exist) for direct upload/download of the blob.
     * If no cloud provider returns one - return null.
     */
    @Override
    public SignedUrl getSignedUrl(@NonNull BinaryElement binaryElement) {
        // The repo path id is used only for logging.
        String repoPathId = binaryElement.getHeaders().get(BinaryElementHeaders.REPO_PATH_ID.getHeaderName());

        List<CloudBinaryProvider> cloudProviders = getCallbackService().getCloudProviders();
        if (cloudProviders.isEmpty()) {
            log.trace("No cloud providers configured for {}", repoPathId);
            return null;
        }
        // Providers are tried in list order, and the first non-null signed URL wins.
        for (CloudBinaryProvider provider : cloudProviders) {
            SignedUrl signedUrl = provider.getSignedUrl(binaryElement);
            if (signedUrl != null) {
                return signedUrl;
            }
        }
        return null;
    }

    @Override
    public void destroy() {
        // Nothing to destroy
    }


}
