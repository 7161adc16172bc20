package org.jalrenor.stubs;

import org.jalrenor.storage.binstore.ifc.ClusterNode;

/**
 * Stand-in for a node of the hosting server's cluster, as its settings list it.
 */
public record StandInClusterNode(String nodeId, String url, String version, String revision) implements ClusterNode {

    @Override
    public String getNodeId() {
        return nodeId;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getRevision() {
        return revision;
    }
}
