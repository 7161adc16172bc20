/*
 * Decides whether a binary provider may be used under the current license and configuration.
 * Callers invoke assertPermitted, which returns normally or throws IllegalStateException when no
 * license is present, the provider class is restricted, or its endpoint is not accepted. When
 * entitlement is not enforced, the trial-license answer is cached and re-read at most every
 * delayBetweenTrialCheck milliseconds, and a trial license skips the other checks. AOL mode also
 * bypasses them. After one passing call, permitted stays true, so later calls skip the checks
 * unless a trial refresh resets it.
 */
package org.jalrenor.storage.binstore.validators;

import jakarta.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.storage.binstore.client.RemoteBinaryProvider;
import org.jalrenor.storage.binstore.ifc.provider.BinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderProtector;
import org.jalrenor.storage.binstore.providers.sharding.ShardingBinaryProviderImpl;
import org.jalrenor.storage.binstore.providers.sharding.cluster.ClusterShardingBinaryProvider;
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.jalrenor.type.azureblobstorage.v1.AzureBlobStorageBinaryProvider;
import org.jalrenor.type.googlecloud.GoogleCloudBinaryProvider;
import org.jalrenor.type.s3.S3AwsBinaryProvider;

public class EnterpriseBinaryProviderProtector implements BinaryProviderProtector {

    static final String S3_VALID_ENDPOINT_RE = ".*\\.amazonaws\\.com(\\.cn)?";
    static final String GOOGLE_VALID_ENDPOINT = ".googleapis.com";
    static final String AZURE_VALID_ENDPOINT = "blob.core.windows.net";

    // Minimum interval between trial license checks, in milliseconds
    long delayBetweenTrialCheck = 2 * 60 * 1000;


    /**
     * Set by each trial refresh and forced true at the end of any call that does not throw.
     */
    private boolean permitted = false;
    private long lastTrialCheck = -1;
    /**
     * Null until the first refresh, which guarantees that the first call with entitlement not
     * enforced reads the trial status.
     */
    private Boolean isTrialLicense;

    private final Class<? extends BinaryProvider> clazz;
    private final String endpoint;
    private final BinaryStoreConfigService binaryStoreConfigService;

    public EnterpriseBinaryProviderProtector(@Nonnull Class<? extends BinaryProvider> clazz,
                                             String endpoint,
                                             BinaryStoreConfigService binaryStoreConfigService) {
        this.clazz = clazz;
        this.endpoint = endpoint;
        this.binaryStoreConfigService = binaryStoreConfigService;
    }

    @Override
    public void assertPermitted(String errorStrMsg) {
        if (!binaryStoreConfigService.isEntitlementEnforced()) {
            // Trial license is re-evaluated at most once every delayBetweenTrialCheck milliseconds
            if (isTrialLicense == null || System.currentTimeMillis() > lastTrialCheck + delayBetweenTrialCheck) {
                isTrialLicense = binaryStoreConfigService.isTrialLicense();
                lastTrialCheck = System.currentTimeMillis();
                permitted = isTrialLicense;
            }
        }

        if (!(permitted || isAol())) {
            // A JCR setup counts as licensed here even when no license is installed.
            if (binaryStoreConfigService.isLicenseInstalled() || isJCR()) {
                // Runs before the endpoint check, so a restricted provider fails with the edition
                // message whatever its endpoint.
                if (!binaryStoreConfigService.isEntitledForRshProvider() && isRestrictedProvider()) {
                    String providerName = (clazz != null ? clazz.getSimpleName() : "Provider");
                    throw new IllegalStateException(providerName + " is not available in Artifactory " +
                            binaryStoreConfigService.getArtifactoryRunningModeName() + " edition");
                }
                if (!binaryStoreConfigService.isEntitledForCustomEndpoint()) {
                    if (!isLegalEndpoint()) {
                        throw new IllegalStateException("Illegal endpoint: '" + endpoint + "'. This endpoint is not supported");
                    }
                }

            } else { // no license supplied
                throw new IllegalStateException(errorStrMsg);
            }
        }

        // Reached only when nothing above threw, so a single success lets later calls skip the
        // checks.
        permitted = true;
    }

    private boolean isAol() {
        return binaryStoreConfigService.isAol();
    }

    private boolean isAzureBinaryProvider() {
        return clazz == AzureBlobStorageBinaryProvider.class;
    }

    private boolean isAwsBinaryProvider() { return clazz == S3AwsBinaryProvider.class; }

    /**
     * A blank endpoint and any provider class other than S3, Google Cloud or Azure are accepted.
     */
    boolean isLegalEndpoint() {
        if (StringUtils.isBlank(endpoint)) {
            return true;
        }
        if (isAwsBinaryProvider()) {
            // Regex check for S3 endpoints
            String trimmedEndpoint = PathUtils.trimTrailingSlashes(endpoint);
            return trimmedEndpoint != null && trimmedEndpoint.matches(S3_VALID_ENDPOINT_RE);
        } else if (isGcpBinaryProvider()) {
            return StringUtils.endsWith(PathUtils.trimTrailingSlashes(endpoint), GOOGLE_VALID_ENDPOINT);
        } else if (isAzureBinaryProvider()) {
            return StringUtils.endsWith(PathUtils.trimTrailingSlashes(endpoint), AZURE_VALID_ENDPOINT);
        }
        return true;
    }

    boolean isGcpBinaryProvider() { return clazz == GoogleCloudBinaryProvider.class; }

    /**
     * Uses exact class identity, so a subclass of these providers is not treated as restricted.
     */
    boolean isRestrictedProvider() {
        return clazz == RemoteBinaryProvider.class ||
                clazz == ShardingBinaryProviderImpl.class ||
                clazz == ClusterShardingBinaryProvider.class;
    }

    boolean isJCR() { return binaryStoreConfigService.isJCR();}
}
