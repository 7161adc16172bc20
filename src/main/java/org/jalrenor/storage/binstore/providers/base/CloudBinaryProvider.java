package org.jalrenor.storage.binstore.providers.base;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jalrenor.storage.binstore.common.BinaryElementImpl;
import org.jalrenor.storage.binstore.common.StorageInfoImpl;
import org.jalrenor.storage.binstore.ifc.SignedUrl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.slf4j.Logger;

/**
 * A provider that keeps its binaries in a cloud storage (a bucket or a container) and may send clients to it with a
 * signed URL: param {@code enableSignedUrlRedirect} allows it for every request, param {@code remoteMemberRedirect}
 * for the requests of the other members of a federation.
 */
public abstract class CloudBinaryProvider extends BinaryProviderBase implements SignedUrlSupplier {
    /**
     * The cloud has no end; its space counts as this much, which leaves room to sum the spaces of several shards.
     */
    protected static final StorageInfo INFINITE_STORAGE_INFO = new StorageInfoImpl(Long.MAX_VALUE / 1024, 0,
            Long.MAX_VALUE / 1024);
    public static final String SKIP_BLOBS_COUNT = "skipBlobsCount";
    public static final String SKIP_BLOBS_NEWER_THAN_DAYS = "skipBlobsNewerThanDays";
    private static final String TEMP_DIR = "_pre";

    protected boolean allowRedirects;
    protected boolean remoteMemberRedirectAllowed;

    @Override
    public void initialize() {
        super.initialize();
        allowRedirects = getBooleanParam("enableSignedUrlRedirect");
        remoteMemberRedirectAllowed = getBooleanParam("remoteMemberRedirect");
    }

    public abstract boolean doesContainerExist(String containerName);

    public abstract void createContainer(String containerName);

    @Override
    public SignedUrl getSignedUrl(BinaryElement request) {
        return null;
    }

    @Override
    public boolean allowedRedirection() {
        return allowRedirects;
    }

    public boolean supportsRedirection() {
        return false;
    }

    public boolean isRemoteMemberRedirectAllowed() {
        return remoteMemberRedirectAllowed;
    }

    /**
     * A request of a federation member may be redirected when remote member redirect is allowed, any other when
     * redirects are allowed.
     */
    protected boolean shouldBlockRedirection(boolean isInternalSignedUrlRequest, Logger log) {
        boolean allowed = isInternalSignedUrlRequest ? remoteMemberRedirectAllowed : allowRedirects;
        if (!allowed) {
            log.debug("Redirection of {} requests is not allowed for binary provider '{}'",
                    isInternalSignedUrlRequest ? "federation member" : "client", getId());
        }
        return !allowed;
    }

    /**
     * @return the folder in which binaries wait before they are uploaded: {@code _pre} in the binaries dir, or in the
     * host's data folder when there is no binaries dir
     */
    protected File resolveTempBinariesFile(File binariesDir) {
        File parent = binariesDir != null ? binariesDir :
                getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService().getArtifactoryDataDir();
        File tempDir = new File(parent, TEMP_DIR);
        if (!tempDir.mkdirs() && !tempDir.isDirectory()) {
            throw new IllegalStateException("Could not create the temp folder " + tempDir.getAbsolutePath());
        }
        return tempDir;
    }

    /**
     * Writes the binary of a cloud object to the stream; an object whose name is not a sha1 (a temp upload) is
     * skipped.
     *
     * @return false when the stream failed
     */
    protected static boolean streamCloudObjectDataToBinaryElement(String objectKey, long size, ObjectOutputStream out,
            Logger log) {
        String sha1 = StringUtils.substringAfterLast("/" + objectKey, "/");
        if (!sha1.matches("[0-9a-f]{40}")) {
            log.debug("Skipping cloud object '{}', its name is not a sha1", objectKey);
            return true;
        }
        try {
            out.writeObject(new BinaryElementImpl(sha1, null, null, size));
            return true;
        } catch (IOException e) {
            log.error("Could not stream cloud object '{}': {}", objectKey, e.getMessage());
            return false;
        }
    }

    /**
     * @return how many objects to skip before listing, from header {@value #SKIP_BLOBS_COUNT}
     */
    protected int getSkipBlobsCount(Map<String, String> requestHeaders) {
        return requestHeaders == null ? 0 : NumberUtils.toInt(requestHeaders.get(SKIP_BLOBS_COUNT));
    }

    /**
     * @return the age in days under which objects are not listed, from header {@value #SKIP_BLOBS_NEWER_THAN_DAYS};
     * 0 lists all
     */
    protected int getSkipBlobsNewerThan(Map<String, String> requestHeaders) {
        return requestHeaders == null ? 0 : NumberUtils.toInt(requestHeaders.get(SKIP_BLOBS_NEWER_THAN_DAYS));
    }

    protected void handleSignedUrlMetrics(long length) {
        handleSignedUrlMetrics(Map.of(), length);
    }

    protected void handleSignedUrlMetrics(Map<String, Object> labels, long length) {
        storageMetricRegistry.inc(BinaryStoreMetric.signedUrlRedirect, labels);
        storageMetricRegistry.inc(BinaryStoreMetric.signedUrlRedirectBytes, labels, length);
    }
}
