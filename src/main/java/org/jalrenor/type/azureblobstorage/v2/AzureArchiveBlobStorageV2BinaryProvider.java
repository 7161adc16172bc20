package org.jalrenor.type.azureblobstorage.v2;

import com.azure.core.exception.HttpResponseException;
import com.azure.core.util.Context;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.models.AccessTier;
import com.azure.storage.blob.models.ArchiveStatus;
import com.azure.storage.blob.models.BlobProperties;
import com.azure.storage.blob.models.RehydratePriority;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.Map;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.impl.io.EmptyInputStream;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.ContextListener;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider;
import org.jalrenor.storage.common.ArchiveObjectState;
import org.jalrenor.type.ArchiveBinaryProviderUtils;
import org.jalrenor.type.ArtifactStorageType;
import org.jalrenor.type.azureblobstorage.AzureBlobStorageBinaryProviderUtils;

/**
 * This module manages archived objects in AzureBlob.<br/>
 * It delegates all AzureBlob operations to the {@link AzureBlobStorageV2BinaryProvider} sub provider.
 * <h3>PUT flow</h3>
 * If object should be stored as COLD, set its AzureBlob Access Tier to {@link #DEFAULT_COLD_STORAGE_TYPE}.<br/>
 * <h3>GET flow</h3>
 * <ul>
 *     <li><b>Object exist check</b> - for a warm request of an existing object, the rehydration state of the object
 *     is added to the exists result.</li>
 *     <li><b>Object restore</b> - for a restore request, an archived object is rehydrated, and its rehydration state is
 *     returned in the response headers along with an empty stream.</li>
 * </ul>
 */
@Slf4j
@BinaryProviderClassInfo(nativeName = "azure-blob-archive-storage")
public class AzureArchiveBlobStorageV2BinaryProvider extends CloudBinaryProvider implements ContextListener {

    /**
     * Default type of how the COLD object should be stored in the AzureBlob
     */
    private static final AccessTier DEFAULT_COLD_STORAGE_TYPE = AccessTier.ARCHIVE;
    /**
     * Target tier for rehydration, so restored blobs land in COLD rather than HOT. Any tier other
     * than ARCHIVE with no archive status is later reported as RESTORE_COMPLETED, so COLD counts
     * as live.
     */
    private static final AccessTier LIVE_ACCESS_TIER = AccessTier.COLD;

    /**
     * The priority used when rehydrating archived blobs.
     */
    private RehydratePriority rehydratePriority;

    /**
     * The AzureBlob sub binary provider this provider delegates to.
     */
    @VisibleForTesting
    AzureBlobStorageV2BinaryProvider azureBlobStorageV2BinaryProvider;

    @Override
    public void initialize() {
        super.initialize();

        // The next provider must be the AzureBlob V2 provider
        BinaryProviderBase next = next();

        // Fails at initialization rather than on the first request when the chain has no sub
        // provider or the wrong type.
        if (next != null) {
            // Only AzureBlob V2 sub binary provider is supported
            if (!(next instanceof AzureBlobStorageV2BinaryProvider)) {
                throw new IllegalArgumentException(String.format("Sub binary provider type %s is not supported", next.getClass().getSimpleName()));
            }

            azureBlobStorageV2BinaryProvider = (AzureBlobStorageV2BinaryProvider) next;
        } else {
            throw new IllegalArgumentException("Sub binary provider is not created");
        }

        // Registered only after the delegate is validated, so a failed initialization never
        // registers this listener.
        getCallbackService().registerContextListener(this);

        rehydratePriority = AzureBlobStorageBinaryProviderUtils.getRehydratePriority(getParam("rehydratePriority"));
        log.info("Azure Archive Blob Storage Binary Provider initialized");
    }

    /**
     * Check whether an object is accessible in AzureBlob by using the delegate provider.<br/>
     * If the object exists and this is a warm request, the rehydration state of the object is added to the result.
     */
    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest binaryElementRequest) throws BinaryStorageException {
        String sha1 = binaryElementRequest.getSha1();
        log.debug("Checking item '{}' availability in the bucket '{}' from Azure", sha1, azureBlobStorageV2BinaryProvider.getId());

        /*
         * Retrieve the AzureBlob result using AzureBlob binary provider
         */
        BinaryProvidersResponseMap responseMap = azureBlobStorageV2BinaryProvider.exists(binaryElementRequest);

        // If blob exist, and this is warm request
        if (responseMap.exists() && ArchiveBinaryProviderUtils.isObjectWarmRequest(binaryElementRequest)) {
            log.trace("Checking warm availability for the object {}", sha1);

            // Check blob rehydration status and add it to the response headers
            BlobArchiveState blobArchiveState = getBlobArchiveState(binaryElementRequest);
            ArchiveObjectState objectState = blobArchiveState.getArchiveObjectState(sha1);

            // The delegate's response map is discarded here. The request's own response is
            // returned, marked PRESENT and carrying the restore state.
            ArchiveBinaryProviderUtils.addResponseWithHeader(binaryElementRequest, getId(), BinaryElementState.PRESENT,
                    BinaryElementHeaders.OBJECT_RESTORE_STATE, objectState.getValue());
            return binaryElementRequest.response();
        }

        log.debug("Blob {} does not exist or it is not a warm request",sha1);
        return responseMap;
    }

    @Override
    @NonNull
    public InputStream getStream(@NonNull BinaryElementRequest binaryElementRequest) {
        // Is this a rehydrate request for AzureBlob object
        boolean initiateRestore = ArchiveBinaryProviderUtils.isRestoreBinaryRequest(binaryElementRequest);
        if (initiateRestore) {
            BlobArchiveState blobArchiveState = getBlobArchiveState(binaryElementRequest);
            ArchiveObjectState archiveObjectState = blobArchiveState.getArchiveObjectState(binaryElementRequest.getSha1());
            // This check must come before the ARCHIVE tier check. A blob that is still rehydrating
            // keeps reporting the ARCHIVE tier, so without it a second tier change would be issued
            // for the same blob.
            if (archiveObjectState == ArchiveObjectState.RESTORE_IN_PROGRESS) {
                addRehydratingResponseHeaders(binaryElementRequest, ArchiveObjectState.RESTORE_IN_PROGRESS);
                return EmptyInputStream.INSTANCE;
            }
            // Only an archived blob with no rehydration under way reaches here
            // (RESTORE_NOT_INITIATED). Blobs in any other tier fall through and are streamed
            // normally, even on a restore request.
            if (blobArchiveState.accessTier() == AccessTier.ARCHIVE) {
                rehydrateBlob(binaryElementRequest);
                return EmptyInputStream.INSTANCE;
            }
        }

        return azureBlobStorageV2BinaryProvider.getStream(binaryElementRequest);
    }

    /**
     * Each call fetches blob properties remotely; both callers fetch them once per request.
     */
    private BlobArchiveState getBlobArchiveState(BinaryElementRequest binaryElementRequest) {
        BlobProperties blobProperties = azureBlobStorageV2BinaryProvider.getBlobProperties(binaryElementRequest);
        return new BlobArchiveState(blobProperties.getAccessTier(), blobProperties.getArchiveStatus());
    }

    @Override
    public BinaryElement addStream(BinaryStream binaryStream) throws BinaryStorageException, IOException {
        // Add an object with AzureBlob storage type
        final ArtifactStorageType artifactStorageType = ArchiveBinaryProviderUtils.getColdStorageType(binaryStream.getBinaryElement());
        // Only COLD objects get the storage type header; other objects are stored with whatever
        // tier the delegate applies by default.
        if (artifactStorageType == ArtifactStorageType.COLD) {

            // Store COLD objects in the archive access tier on AzureBlob
            binaryStream.getBinaryElement().addHeader(BinaryElementHeaders.STORAGE_TYPE, DEFAULT_COLD_STORAGE_TYPE.toString());
        }

        return azureBlobStorageV2BinaryProvider.addStream(binaryStream);
    }

    @Override
    public boolean delete(BinaryElementRequest binaryElementRequest) {
        return azureBlobStorageV2BinaryProvider.delete(binaryElementRequest);
    }

    /**
     * Rehydrating object from ARCHIVE to {@link #LIVE_ACCESS_TIER} Access tier.<br/>
     * On success the restore initiated state is added to the response headers, on failure a
     * {@link BinaryStorageException} is thrown.
     */
    private void rehydrateBlob(BinaryElementRequest binaryElementRequest) {
        String sha1 = binaryElementRequest.getSha1();
        try {
            log.debug("Rehydrating blob {} to {} access tier...",sha1,LIVE_ACCESS_TIER);

            BlobClient blobClient = azureBlobStorageV2BinaryProvider.getBlobClient(binaryElementRequest);

            // The null argument is the lease id. The 15-second timeout bounds only this call, and
            // a timeout surfaces as a non-HTTP exception, which the catch below maps to 503.
            blobClient.setAccessTierWithResponse(LIVE_ACCESS_TIER, rehydratePriority, null,
                    // 15 seconds timeout for the request
                    Duration.ofSeconds(15), Context.NONE);


            log.debug("Rehydration initiated for blob: {}", sha1);

            addRehydratingResponseHeaders(binaryElementRequest, ArchiveObjectState.RESTORE_INITIATED);
        } catch (Exception e) {
            String errMessage = MessageFormat.format("Rehydration failed. Failed to check rehydration status of blob {0} due to {1}", sha1, e.getMessage());
            // Default for failures with no HTTP response, such as timeouts or client errors. HTTP
            // failures keep the service's status code, and 404 gets its own message.
            int errCode = 503;
            if (e instanceof HttpResponseException hre) {
                errCode = hre.getResponse().getStatusCode();
                if (errCode == 404) {
                    errMessage = MessageFormat.format("Rehydration failed. Blob {0} not found", sha1);
                }
            }
            log.error(errMessage);
            throw new BinaryStorageException(errMessage, e, errCode);
        }
    }

    /**
     * Add the restore state response headers to the request being processed.
     */
    private void addRehydratingResponseHeaders(BinaryElementRequest binaryElementRequest, ArchiveObjectState archiveObjectState) {
        // The state is UNKNOWN because no content is served on this path. The EMPTY_STREAM header
        // tells callers the returned stream has no body.
        ArchiveBinaryProviderUtils.addResponseWithHeader(binaryElementRequest, getId(), BinaryElementState.UNKNOWN,
                BinaryElementHeaders.OBJECT_RESTORE_STATE, archiveObjectState.getValue());
        ArchiveBinaryProviderUtils.addHeader(binaryElementRequest, getId(), BinaryElementHeaders.EMPTY_STREAM, Boolean.TRUE.toString());
    }

    @Override
    @NonNull
    public StorageInfo getStorageInfo() {
        return azureBlobStorageV2BinaryProvider.getStorageInfo();
    }

    @Override
    public boolean isAccessible(Map<String, String> map) {
        // Always reports accessible; reachability is left to the delegate.
        return true;
    }

    public boolean doesContainerExist(String containerName) {
        return azureBlobStorageV2BinaryProvider.doesContainerExist(containerName);
    }

    public void createContainer(String containerName) {
        azureBlobStorageV2BinaryProvider.createContainer(containerName);
    }

    public void contextDestroyed() {
    }

    public void contextCreated() {

    }

    private record BlobArchiveState(AccessTier accessTier, ArchiveStatus archiveStatus) {
        /**
         * The order of checks matters: a non-null archive status means rehydration is pending
         * whatever tier is reported, but that is only consulted once the tier is known.
         */
        private ArchiveObjectState getArchiveObjectState(String sha1) {
            // A missing tier is treated as live, not archived.
            if (accessTier == null) {
                log.debug("Blob {} is in the live storage (no Access tier)",sha1);
                return ArchiveObjectState.RESTORE_COMPLETED;
            }

            if (archiveStatus == null) {
                if (accessTier == AccessTier.ARCHIVE) {
                    log.debug("Blob {} is in the archive storage (Access tier is {}, no Archive status)", sha1, accessTier);
                    return ArchiveObjectState.RESTORE_NOT_INITIATED;
                }
                log.debug("Blob {} is in the live storage (Access tier is {}, no Archive status)", sha1, accessTier);
                return ArchiveObjectState.RESTORE_COMPLETED;
            }

            // archiveStatus != null
            log.debug("Blob {} is still rehydrating (Access tier is {}, Archive status is {})", sha1, accessTier, archiveStatus);
            return ArchiveObjectState.RESTORE_IN_PROGRESS;
        }
    }
}
