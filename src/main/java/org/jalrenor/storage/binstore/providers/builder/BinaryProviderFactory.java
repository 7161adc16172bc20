/*
 * Turns a tree of provider configs into wired, initialized provider objects by recursion, with the
 * deepest providers built first. A static table maps each type's native name to its class.
 * buildProvider resolves the class, builds the next provider (or an added empty one), then the sub
 * providers, and only then creates, wires and initializes the provider itself. Each built provider
 * is reported to the host services, so the leaves are reported before the providers that hold
 * them.
 */
package org.jalrenor.storage.binstore.providers.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.client.RemoteBinaryProvider;
import org.jalrenor.storage.binstore.config.StorageTenantProperties;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistryFactory;
import org.jalrenor.storage.binstore.providers.EmptyBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderServices;
import org.jalrenor.storage.binstore.providers.eventual.EventuallyPersistedBinaryProvider;
import org.jalrenor.storage.binstore.providers.eventual.cluster.EventualClusterBinaryProvider;
import org.jalrenor.storage.binstore.providers.federated.v1.FederatedBinaryProvider;
import org.jalrenor.storage.binstore.providers.federated.v1.FederatedRemoteBinaryProvider;
import org.jalrenor.storage.binstore.providers.federated.v2.FederatedBinaryProviderV2;
import org.jalrenor.storage.binstore.providers.federated.v2.FederatedRemoteBinaryProviderV2;
import org.jalrenor.storage.binstore.providers.internal.S3AwsReadyOnlyTestingBinaryProvider;
import org.jalrenor.storage.binstore.providers.internal.TestingRemoteBinaryProvider;
import org.jalrenor.storage.binstore.providers.sharding.ShardingBinaryProviderImpl;
import org.jalrenor.storage.binstore.providers.sharding.cluster.ClusterShardingBinaryProvider;
import org.jalrenor.storage.binstore.providers.stateaware.StateAwareFileBinaryProviderImpl;
import org.jalrenor.storage.binstore.providers.stateaware.StateAwareS3BinaryProvider;
import org.jalrenor.type.azureblobstorage.v1.AzureBlobStorageBinaryProvider;
import org.jalrenor.type.azureblobstorage.v2.AzureArchiveBlobStorageV2BinaryProvider;
import org.jalrenor.type.azureblobstorage.v2.AzureBlobStorageV2BinaryProvider;
import org.jalrenor.type.googlecloud.GoogleCloudArchiveBinaryProvider;
import org.jalrenor.type.googlecloud.GoogleCloudBinaryProvider;
import org.jalrenor.type.s3.S3AwsArchiveBinaryProvider;
import org.jalrenor.type.s3.S3AwsBinaryProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a provider and the tree below it from its config: the class is found by the type's
 * {@link BinaryProviderClassInfo#nativeName()}, the next provider and the sub providers are built and initialized
 * first, and a provider with no next gets the {@code empty} one.
 */
public class BinaryProviderFactory {
    private static final Logger log = LoggerFactory.getLogger(BinaryProviderFactory.class);
    private static final String EMPTY = "empty";
    /**
     * The only classes buildProvider can make; each must carry BinaryProviderClassInfo, whose
     * nativeName becomes its key in PROVIDERS_BY_TYPE.
     */
    private static final List<Class<? extends BinaryProviderBase>> PROVIDER_CLASSES = List.of(
            EmptyBinaryProvider.class,
            StateAwareFileBinaryProviderImpl.class,
            StateAwareS3BinaryProvider.class,
            EventuallyPersistedBinaryProvider.class,
            EventualClusterBinaryProvider.class,
            ShardingBinaryProviderImpl.class,
            ClusterShardingBinaryProvider.class,
            FederatedBinaryProvider.class,
            FederatedRemoteBinaryProvider.class,
            FederatedBinaryProviderV2.class,
            FederatedRemoteBinaryProviderV2.class,
            S3AwsReadyOnlyTestingBinaryProvider.class,
            TestingRemoteBinaryProvider.class,
            RemoteBinaryProvider.class,
            S3AwsBinaryProvider.class,
            S3AwsArchiveBinaryProvider.class,
            GoogleCloudBinaryProvider.class,
            GoogleCloudArchiveBinaryProvider.class,
            AzureBlobStorageBinaryProvider.class,
            AzureBlobStorageV2BinaryProvider.class,
            AzureArchiveBlobStorageV2BinaryProvider.class);
    /**
     * Declared after PROVIDER_CLASSES on purpose: static fields initialize in textual order, so
     * loadProviders would otherwise read a null list.
     */
    private static final Map<String, Class<? extends BinaryProviderBase>> PROVIDERS_BY_TYPE = loadProviders();

    private BinaryProviderFactory() {
    }

    public static BinaryProviderBase buildProvider(ProviderMetaData metaData, BinaryProviderServices callbackService,
            StorageMetricRegistryFactory storageMetricRegistryFactory,
            StorageTenantProperties storageTenantProperties) {
        Class<? extends BinaryProviderBase> providerClass = PROVIDERS_BY_TYPE.get(metaData.getType());
        // An unknown or null type has no class in the map, so the build stops here before anything
        // of this subtree is created.
        if (providerClass == null) {
            throw new IllegalArgumentException("No binary provider of type '" + metaData.getType() +
                    "' (provider '" + metaData.getId() + "')");
        }
        BinaryProviderBase next = null;
        // For a chain such as file → (nothing), this branch is skipped and the next branch adds an
        // empty provider as next. That empty provider, whose id and type are both "empty", reaches
        // neither branch, which ends the recursion.
        if (metaData.getProviderMetaData() != null) {
            next = buildProvider(metaData.getProviderMetaData(), callbackService, storageMetricRegistryFactory,
                    storageTenantProperties);
        } else if (!EMPTY.equals(metaData.getType())) {
            next = buildProvider(new ProviderMetaData(EMPTY, EMPTY), callbackService, storageMetricRegistryFactory,
                    storageTenantProperties);
        }
        List<BinaryProviderBase> subs = new ArrayList<>();
        // Sub providers keep their config order; the loop requires a non-null sub provider list,
        // empty when there are none.
        for (ProviderMetaData sub : metaData.getSubProviderMetaData()) {
            subs.add(buildProvider(sub, callbackService, storageMetricRegistryFactory, storageTenantProperties));
        }
        BinaryProviderBase provider;
        try {
            // Each registered class needs a no-argument constructor that reflection can call; any
            // reflection failure is wrapped in IllegalStateException.
            provider = providerClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create binary provider " + providerClass.getName(), e);
        }
        // Wiring before initialize lets initialize use the config, services, next provider and
        // subs, all of which are already initialized.
        provider.wire(metaData, callbackService, storageMetricRegistryFactory, storageTenantProperties, next, subs);
        provider.initialize();
        // Called once per built provider, including every added empty one, right after it is
        // initialized.
        callbackService.providerBuilt(provider);
        log.debug("Binary provider '{}' of type '{}' initialized", metaData.getId(), metaData.getType());
        return provider;
    }

    private static Map<String, Class<? extends BinaryProviderBase>> loadProviders() {
        // When two classes share a nativeName, the later one in PROVIDER_CLASSES replaces the
        // earlier.
        Map<String, Class<? extends BinaryProviderBase>> providers = new HashMap<>();
        PROVIDER_CLASSES.forEach(providerClass -> providers.put(
                providerClass.getAnnotation(BinaryProviderClassInfo.class).nativeName(), providerClass));
        return providers;
    }
}
