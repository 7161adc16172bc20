package com.jfrog.sysconf;

import java.util.Properties;

/**
 * Stand-in for the platform's system configuration library (com.jfrog.sysconf), which no registry serves: the
 * settings are plain properties, and {@code artifactory.url} is the URL of the node's router.
 */
public class SysConfig {
    private final Properties settings;

    public SysConfig(Properties settings) {
        this.settings = settings;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = settings.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public Helper helper() {
        return new Helper();
    }

    public class Helper {

        public String getArtifactoryUrl() {
            return settings.getProperty("artifactory.url");
        }
    }
}
