/*
 * Walks a provider tree depth-first. For each node it copies every default keyed '<type>.<name>'
 * as param <name> unless the node already has a non-blank value, and then adds baseDataDir the
 * same way.
 */
package org.jalrenor.storage.binstore.config;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;

/**
 * Gives every provider of a tree the defaults of its type for each param it does not set, and the base data dir.
 */
public class BinaryProviderMetaDataFiller {
    private static final String BASE_DATA_DIR = "baseDataDir";

    private BinaryProviderMetaDataFiller() {
    }

    public static void fillMetaData(ProviderMetaData metaData, BinaryProviderConfig config) {
        String typePrefix = metaData.getType() + ".";
        for (String key : config.getDefaults().stringPropertyNames()) {
            // Example: for type 'cache', the default 'cache.dir=x' fills param dir with the value
            // x.
            if (key.startsWith(typePrefix)) {
                fillParam(metaData, key.substring(typePrefix.length()), config.getDefaults().getProperty(key));
            }
        }
        if (config.getBaseDataDir() != null) {
            fillParam(metaData, BASE_DATA_DIR, config.getBaseDataDir().getAbsolutePath());
        }
        // Children are filled after their parent, sub-providers first and then the next and
        // dynamic providers, each with the defaults of its own type.
        for (ProviderMetaData child : children(metaData)) {
            fillMetaData(child, config);
        }
    }

    private static void fillParam(ProviderMetaData metaData, String name, String value) {
        // A blank value counts as unset, so the default is added even when the config sets the
        // param to spaces.
        if (StringUtils.isBlank(metaData.getParamValue(name))) {
            metaData.addParam(new Param(name, value));
        }
    }

    private static List<ProviderMetaData> children(ProviderMetaData metaData) {
        List<ProviderMetaData> children = new ArrayList<>(metaData.getSubProviderMetaData());
        if (metaData.getProviderMetaData() != null) {
            children.add(metaData.getProviderMetaData());
        }
        if (metaData.getDynamicProviderMetaData() != null) {
            children.add(metaData.getDynamicProviderMetaData());
        }
        return children;
    }
}
