/*
 * Builds a tree of provider metadata from storage properties. Reading starts at the id named by
 * chain, takes each provider's type, follows its next, dynamic and sub-providers recursively, and
 * sorts its other keys into properties and params. The defaults for each type come from a
 * classpath resource loaded in the constructor; after reading, the filler adds them and the base
 * data dir to every node.
 */
package org.jalrenor.storage.binstore.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Properties;

import lombok.Getter;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.Property;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;

/**
 * The storage config: a properties file that names the top provider ({@code chain=<id>}) and, for each provider,
 * {@code <id>.type}, {@code <id>.provider} (the next one), {@code <id>.sub-providers}, {@code <id>.dynamic-provider},
 * {@code <id>.property.<name>} and any other {@code <id>.<name>} as a param; with the defaults of each provider type
 * read from {@value #DEFAULTS_RESOURCE}.
 */
public class BinaryProviderConfig {
    public static final String DEFAULTS_RESOURCE = "/binarystore-defaults.properties";
    private static final String PROPERTY_PREFIX = "property.";

    private final Properties storageConfig;
    private final Properties defaults = new Properties();
    @Getter
    private final File baseDataDir;

    public BinaryProviderConfig(Properties storageConfig, File baseDataDir) {
        this.storageConfig = storageConfig;
        this.baseDataDir = baseDataDir;
        // The defaults load once per config object, and a failed read aborts construction with
        // UncheckedIOException.
        try (InputStream in = BinaryProviderConfig.class.getResourceAsStream(DEFAULTS_RESOURCE)) {
            defaults.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read the binary providers defaults " + DEFAULTS_RESOURCE, e);
        }
    }

    public Properties getDefaults() {
        return defaults;
    }

    /**
     * @return the top provider of the chain, with its whole tree, its params filled with the defaults
     */
    public ProviderMetaData getProviderMetaData() {
        String chain = storageConfig.getProperty("chain");
        if (StringUtils.isBlank(chain)) {
            throw new IllegalArgumentException("The storage config names no chain (chain=<id of the top provider>)");
        }
        // Ids and types are trimmed, so spaces around values in the file don't change lookups.
        ProviderMetaData top = read(chain.trim());
        BinaryProviderMetaDataFiller.fillMetaData(top, this);
        return top;
    }

    private ProviderMetaData read(String id) {
        String type = storageConfig.getProperty(id + ".type");
        if (StringUtils.isBlank(type)) {
            throw new IllegalArgumentException("Provider '" + id + "' has no type (" + id + ".type)");
        }
        ProviderMetaData metaData = new ProviderMetaData(id, type.trim());
        String prefix = id + ".";
        // stringPropertyNames has no fixed order, so params and properties aren't added in file
        // order; sub-providers keep the order of their comma list.
        for (String key : storageConfig.stringPropertyNames()) {
            if (!key.startsWith(prefix)) {
                continue;
            }
            String name = key.substring(prefix.length());
            String value = storageConfig.getProperty(key).trim();
            switch (name) {
                // type was already read above and is skipped here so it isn't stored again as a
                // param.
                case "type" -> {
                }
                // Linked providers are read recursively by id, so a chain a to b to c becomes
                // nested metadata; a linked id with no type fails the same way as the top one.
                case "provider" -> metaData.setProviderMetaData(read(value));
                case "dynamic-provider" -> metaData.setDynamicProviderMetaData(read(value));
                // Example: 'x, y,' yields sub-providers x and y; the empty entry from the trailing
                // comma is dropped.
                case "sub-providers" -> Arrays.stream(value.split(",")).map(String::trim)
                        .filter(StringUtils::isNotEmpty).forEach(sub -> metaData.getSubProviderMetaData().add(read(sub)));
                default -> {
                    // Example: a.property.size=5 becomes property 'size' with value 5, while
                    // a.maxSize=5 becomes param 'maxSize'.
                    if (name.startsWith(PROPERTY_PREFIX)) {
                        metaData.addProperty(new Property(name.substring(PROPERTY_PREFIX.length()), value));
                    } else {
                        metaData.addParam(new Param(name, value));
                    }
                }
            }
        }
        return metaData;
    }
}
