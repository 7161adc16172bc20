package org.jalrenor.storage.config;

import java.io.File;

/**
 * The host's settings and licence, as the binary store asks for them.
 */
public interface BinaryStoreConfigService {

    long getLongValue(BinaryStoreConstValues key);

    boolean getBoolValue(BinaryStoreConstValues key);

    boolean isHaConfigured();

    File getArtifactoryDataDir();

    boolean isEntitlementEnforced();

    boolean isTrialLicense();

    boolean isLicenseInstalled();

    boolean isEntitledForRshProvider();

    boolean isEntitledForCustomEndpoint();

    boolean isAol();

    boolean isJCR();

    String getArtifactoryRunningModeName();
}
