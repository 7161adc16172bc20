/*
 * Callback that receives the list of active cluster nodes after a change.
 */
package org.jalrenor.storage.binstore.ifc;

import java.util.List;

public interface ClusterChangesListener {

    void clusterChanged(List<ClusterNode> activeNodes);
}
