package org.jalrenor.storage.binstore.ifc;

/**
 * A node of the host's cluster.
 */
public interface ClusterNode {

    String getNodeId();

    String getUrl();

    String getVersion();

    String getRevision();
}
