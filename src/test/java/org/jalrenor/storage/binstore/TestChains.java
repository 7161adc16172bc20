/*
 * Builds a provider chain for tests from "key=value" lines: config makes the Properties, services
 * wraps them with a data folder, and build hands the services' provider metadata to
 * BinaryProviderFactory. waitFor polls a condition with a deadline, and stream wraps bytes as a
 * BinaryStream.
 */
package org.jalrenor.storage.binstore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.jalrenor.storage.binstore.common.PostProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.config.BinaryProviderConfig;
import org.jalrenor.storage.binstore.config.StorageTenantProperties;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderServices;
import org.jalrenor.storage.binstore.providers.builder.BinaryProviderFactory;
import org.jalrenor.stubs.StandInBinaryStoreContext;
import org.jalrenor.stubs.StandInConfigService;

/**
 * Builds a chain from storage config lines as the example host does.
 */
public final class TestChains {

    private TestChains() {
    }

    public static Properties config(String... lines) {
        Properties config = new Properties();
        for (String line : lines) {
            // The limit of 2 keeps any later '=' in the value, so "a=b=c" gives key "a" and value
            // "b=c". A line with no '=' yields one element, and entry[1] then throws.
            String[] entry = line.split("=", 2);
            config.setProperty(entry[0], entry[1]);
        }
        return config;
    }

    public static BinaryProviderServices services(Properties config, File dataDir) {
        // The same Properties and data folder feed both the config service and the provider
        // config.
        return new BinaryProviderServices(new StandInBinaryStoreContext(new StandInConfigService(config, dataDir)),
                new BinaryProviderConfig(config, dataDir));
    }

    public static BinaryProviderBase build(BinaryProviderServices services) {
        BinaryProviderBase chain = BinaryProviderFactory.buildProvider(
                services.getBinaryProviderConfig().getProviderMetaData(), services, StorageMetricRegistry::new,
                new StorageTenantProperties(null));
        // build returns the chain only after contextCreated has been called on the services, and
        // only once the factory has built the chain.
        services.contextCreated();
        return chain;
    }

    public static BinaryProviderBase build(File dataDir, String... lines) {
        return build(services(config(lines), dataDir));
    }

    /**
     * Waits up to 10 s for the condition, failing the test when it does not hold by then.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 000 ms from the first check. A condition that already holds returns
        // before any sleep.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // Fails the test with "timed out" on the first false check after the deadline.
            // Otherwise it polls every 20 ms.
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(20);
        }
    }

    public static BinaryStream stream(byte[] data) {
        // The map passed is empty.
        return new PostProcessChecksumBinaryStream(new ByteArrayInputStream(data), Map.of());
    }
}
