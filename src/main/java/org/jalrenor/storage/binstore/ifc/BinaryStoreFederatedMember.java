package org.jalrenor.storage.binstore.ifc;

import org.jalrenor.client.http.model.ProxyConfig;

/**
 * A member of a federated repository: the same repository on another node.
 */
public interface BinaryStoreFederatedMember {

    String getRemoteUrl();

    String getLocalKey();

    String getRemoteKey();

    String getRemoteUrlWithRepoKey();

    String getTokenAudience();

    ProxyConfig getProxyConfig();
}
