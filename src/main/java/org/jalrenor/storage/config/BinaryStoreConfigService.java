package org.jalrenor.storage.config;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import com.jfrog.sysconf.SysConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jalrenor.client.http.model.ProxyConfig;
import org.jalrenor.rtfs.ArtifactoryFederationClient;
import org.jalrenor.storage.events.FederatedRemoteRepoEvent;

/**
 * The host's settings, services and licence, as the binary store asks for them.
 */
public interface BinaryStoreConfigService {

    long getLongValue(BinaryStoreConstValues key);

    boolean getBoolValue(BinaryStoreConstValues key);

    boolean isHaConfigured();

    /**
     * @return the properties of this node in the cluster ({@code node.id} ...), or null
     */
    Properties getHadNodeProperties();

    int getNumOfActiveServersInCluster();

    SysConfig getSysConfig();

    File getArtifactoryDataDir();

    File getBinaryStoreGcpCredentialsFile();

    /**
     * @param configParams maxConnectionsPerRoute, maxConnectionsTotal, connectionTimeout, socketTimeout
     */
    CloseableHttpClient createClosableHttpClient(Map<String, String> configParams, ProxyConfig proxyConfig,
            boolean followRedirects);

    CloseableHttpClient createClosableHttpClient(int maxConnectionsPerRoute, int maxConnectionsTotal,
            Map<String, String> configParams, ProxyConfig proxyConfig, boolean followRedirects);

    /**
     * @return the client of the federation service, or null when the host has none
     */
    ArtifactoryFederationClient getFederationClient();

    void publishStorageEvent(FederatedRemoteRepoEvent event);

    boolean isEntitlementEnforced();

    boolean isTrialLicense();

    boolean isLicenseInstalled();

    boolean isEntitledForRshProvider();

    boolean isEntitledForCustomEndpoint();

    boolean isAol();

    boolean isJCR();

    String getArtifactoryRunningModeName();
}
