package org.jalrenor.stubs;

import java.io.File;
import java.util.Properties;

import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.jalrenor.storage.config.BinaryStoreConstValues;

/**
 * Stand-in for the hosting server's config service. Its settings are the {@code host.<name>} entries of the storage
 * config file, with the defaults that {@link BinaryStoreConstValues} states. It has no licence: no licence installed,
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
    public File getArtifactoryDataDir() {
        return dataDir;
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
