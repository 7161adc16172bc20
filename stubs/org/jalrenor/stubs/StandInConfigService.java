package org.jalrenor.stubs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.jfrog.sysconf.SysConfig;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.jalrenor.client.http.CloseableHttpClientDecorator;
import org.jalrenor.client.http.model.ProxyConfig;
import org.jalrenor.rtfs.ArtifactoryFederationClient;
import org.jalrenor.storage.binstore.ifc.BinaryStoreFederatedMember;
import org.jalrenor.storage.binstore.ifc.ClusterNode;
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.jalrenor.storage.events.FederatedRemoteRepoEvent;
import org.jalrenor.storage.config.BinaryStoreConstValues;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the hosting server's config service. Its settings are the {@code host.<name>} entries of the storage
 * config file, with the defaults that {@link BinaryStoreConstValues} states; they are also its system config
 * ({@code host.router.enabled}, {@code host.artifactory.url}) and its node's properties ({@code host.node.id}).
 * The nodes of its cluster are {@code host.cluster.nodes}, the members of its federated repositories
 * {@code host.federation.members}, with a {@link StandInFederationClient} as its federation service. It has no
 * licence: no licence installed, no trial, not AOL, not JCR, entitlement enforced.
 */
public class StandInConfigService implements BinaryStoreConfigService {
    private static final Logger log = LoggerFactory.getLogger(StandInConfigService.class);
    private final Properties settings;
    private final File dataDir;
    private final StandInFederationClient federationService;

    public StandInConfigService(Properties settings, File dataDir) {
        this.settings = settings;
        this.dataDir = dataDir;
        this.federationService = new StandInFederationClient(this::getFederatedMembers,
                new StandInTokenIssuer(getValue("joinKey", StandInTokenIssuer.DEFAULT_JOIN_KEY)));
    }

    private String getValue(String name, String defaultValue) {
        return settings.getProperty("host." + name, defaultValue).trim();
    }

    @Override
    public long getLongValue(BinaryStoreConstValues key) {
        return Long.parseLong(getValue(key.name(), key.getDefaultValue()));
    }

    @Override
    public boolean getBoolValue(BinaryStoreConstValues key) {
        return Boolean.parseBoolean(getValue(key.name(), key.getDefaultValue()));
    }

    @Override
    public boolean isHaConfigured() {
        return Boolean.parseBoolean(getValue("haConfigured", "false"));
    }

    @Override
    public Properties getHadNodeProperties() {
        return hostSettings();
    }

    @Override
    public int getNumOfActiveServersInCluster() {
        return Math.max(getClusterNodes().size(), 1);
    }

    /**
     * @return the nodes of the host's cluster, from {@code host.cluster.nodes=<id>=<url>[@<version>[@<revision>]],...}
     * (version and revision default to 1); none for a host of one node
     */
    public List<ClusterNode> getClusterNodes() {
        return Arrays.stream(getValue("cluster.nodes", "").split(",")).map(String::trim).filter(StringUtils::isNotEmpty)
                .map(entry -> {
                    String[] idAndRest = entry.split("=", 2);
                    String[] urlVersionRevision = (idAndRest.length > 1 ? idAndRest[1] : "").split("@");
                    return (ClusterNode) new StandInClusterNode(idAndRest[0].trim(), urlVersionRevision[0].trim(),
                            urlVersionRevision.length > 1 ? urlVersionRevision[1].trim() : "1",
                            urlVersionRevision.length > 2 ? urlVersionRevision[2].trim() : "1");
                }).toList();
    }

    /**
     * @return the nodes of the cluster other than this one ({@code host.node.id})
     */
    public List<ClusterNode> getOtherClusterNodes() {
        String nodeId = getValue("node.id", "");
        return getClusterNodes().stream().filter(node -> !node.getNodeId().equals(nodeId)).toList();
    }

    /**
     * Changes the nodes of the cluster, in the format of {@code host.cluster.nodes}.
     */
    public void setClusterNodes(String nodes) {
        settings.setProperty("host.cluster.nodes", nodes);
    }

    @Override
    public SysConfig getSysConfig() {
        return new SysConfig(hostSettings());
    }

    private Properties hostSettings() {
        Properties hostSettings = new Properties();
        settings.stringPropertyNames().stream().filter(name -> name.startsWith("host."))
                .forEach(name -> hostSettings.setProperty(name.substring(5), settings.getProperty(name).trim()));
        return hostSettings;
    }

    @Override
    public File getArtifactoryDataDir() {
        return dataDir;
    }

    @Override
    public File getBinaryStoreGcpCredentialsFile() {
        File credentials = new File(dataDir, "etc/gcp.credentials.json");
        if (!credentials.exists()) {
            // the host's Google service account: made for the Google Cloud Storage stand-in
            try {
                GcsStandIn.writeCredentials(credentials);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return credentials;
    }

    @Override
    public CloseableHttpClient createClosableHttpClient(Map<String, String> configParams, ProxyConfig proxyConfig,
            boolean followRedirects) {
        return createClosableHttpClient(NumberUtils.toInt(configParams.get("maxConnectionsPerRoute"), 50),
                NumberUtils.toInt(configParams.get("maxConnectionsTotal"), 50), configParams, proxyConfig,
                followRedirects);
    }

    @Override
    public CloseableHttpClient createClosableHttpClient(int maxConnectionsPerRoute, int maxConnectionsTotal,
            Map<String, String> configParams, ProxyConfig proxyConfig, boolean followRedirects) {
        Map<String, String> params = configParams == null ? Map.of() : configParams;
        PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager();
        pool.setDefaultMaxPerRoute(Math.max(maxConnectionsPerRoute, 1));
        pool.setMaxTotal(Math.max(maxConnectionsTotal, 1));
        RequestConfig.Builder requestConfig = RequestConfig.custom()
                .setConnectTimeout(NumberUtils.toInt(params.get("connectionTimeout"), -1))
                .setSocketTimeout(NumberUtils.toInt(params.get("socketTimeout"), -1))
                .setRedirectsEnabled(followRedirects);
        String proxyHost = proxyConfig == null ? null :
                StringUtils.firstNonBlank(proxyConfig.getHost(), proxyConfig.getDomain());
        if (proxyHost != null) {
            requestConfig.setProxy(new HttpHost(proxyHost, proxyConfig.getPort()));
        }
        CloseableHttpClient client = HttpClients.custom().setConnectionManager(pool)
                .setDefaultRequestConfig(requestConfig.build()).build();
        return new CloseableHttpClientDecorator(client, pool);
    }

    /**
     * @return the federation service stand-in when the host is a federation member (its settings list members,
     * even none: {@code host.federation.members}), else null: the host is not connected to a federation service
     */
    @Override
    public ArtifactoryFederationClient getFederationClient() {
        return settings.containsKey("host.federation.members") ? federationService : null;
    }

    /**
     * @return the members of the federated repositories, from
     * {@code host.federation.members=<local repository key>=<member node URL>[@<member repository key>],...} (the
     * member's key defaults to the local one)
     */
    public List<BinaryStoreFederatedMember> getFederatedMembers() {
        return Arrays.stream(getValue("federation.members", "").split(",")).map(String::trim)
                .filter(StringUtils::isNotEmpty).map(entry -> {
                    String[] keyAndRest = entry.split("=", 2);
                    String[] urlAndKey = (keyAndRest.length > 1 ? keyAndRest[1] : "").split("@");
                    String localKey = keyAndRest[0].trim();
                    return (BinaryStoreFederatedMember) new StandInFederatedMember(localKey,
                            StringUtils.stripEnd(urlAndKey[0].trim(), "/"),
                            urlAndKey.length > 1 ? urlAndKey[1].trim() : localKey);
                }).toList();
    }

    /**
     * Changes the members of the federated repositories, in the format of {@code host.federation.members}.
     */
    public void setFederatedMembers(String members) {
        settings.setProperty("host.federation.members", members);
    }

    @Override
    public void publishStorageEvent(FederatedRemoteRepoEvent event) {
        log.info("Host: federated repository '{}' fetches a binary from its members", event.getRepoKey());
    }

    @Override
    public boolean isEntitlementEnforced() {
        return true;
    }

    @Override
    public boolean isTrialLicense() {
        return false;
    }

    @Override
    public boolean isLicenseInstalled() {
        return false;
    }

    @Override
    public boolean isEntitledForRshProvider() {
        return false;
    }

    @Override
    public boolean isEntitledForCustomEndpoint() {
        return false;
    }

    @Override
    public boolean isAol() {
        return false;
    }

    @Override
    public boolean isJCR() {
        return false;
    }

    @Override
    public String getArtifactoryRunningModeName() {
        return "OSS";
    }
}
