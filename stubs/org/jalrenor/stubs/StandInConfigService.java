package org.jalrenor.stubs;

import java.io.File;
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
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.jalrenor.storage.events.FederatedRemoteRepoEvent;
import org.jalrenor.storage.config.BinaryStoreConstValues;

/**
 * Stand-in for the hosting server's config service. Its settings are the {@code host.<name>} entries of the storage
 * config file, with the defaults that {@link BinaryStoreConstValues} states; they are also its system config
 * ({@code host.router.enabled}, {@code host.artifactory.url}) and its node's properties ({@code host.node.id}). It has no licence: no licence installed,
 * no trial, not AOL, not JCR, entitlement enforced.
 */
public class StandInConfigService implements BinaryStoreConfigService {
    private final Properties settings;
    private final File dataDir;

    public StandInConfigService(Properties settings, File dataDir) {
        this.settings = settings;
        this.dataDir = dataDir;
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
        return 1;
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
        return new File(dataDir, "etc/gcp.credentials.json");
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

    @Override
    public ArtifactoryFederationClient getFederationClient() {
        return null;
    }

    @Override
    public void publishStorageEvent(FederatedRemoteRepoEvent event) {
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
