package org.jalrenor.stubs;

import org.jalrenor.client.http.model.ProxyConfig;
import org.jalrenor.storage.binstore.ifc.BinaryStoreFederatedMember;

/**
 * Stand-in for a member of a federated repository as the hosting server's settings list it: the repository on this
 * node ({@code localKey}), the node that holds the member ({@code remoteUrl}, its base URL) and the member's key
 * there. Its token audience is the member node's URL; it is reached without a proxy.
 */
public record StandInFederatedMember(String localKey, String remoteUrl, String remoteKey)
        implements BinaryStoreFederatedMember {

    @Override
    public String getRemoteUrl() {
        return remoteUrl;
    }

    @Override
    public String getLocalKey() {
        return localKey;
    }

    @Override
    public String getRemoteKey() {
        return remoteKey;
    }

    @Override
    public String getRemoteUrlWithRepoKey() {
        return remoteUrl + "/" + remoteKey;
    }

    @Override
    public String getTokenAudience() {
        return remoteUrl;
    }

    @Override
    public ProxyConfig getProxyConfig() {
        return null;
    }
}
