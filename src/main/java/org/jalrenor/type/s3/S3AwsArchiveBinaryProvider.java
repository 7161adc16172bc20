package org.jalrenor.type.s3;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nonnull;

import java.io.InputStream;
import java.util.Map;

import org.apache.http.impl.io.EmptyInputStream;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.exceptions.BinaryRejectedException;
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
import org.jalrenor.type.s3.archive.S3AwsArchiveBinaryProviderUtils;
import org.jalrenor.type.s3.exception.RestoreAlreadyInProgressException;
import org.jalrenor.type.s3.exception.S3SdkException;
import org.jalrenor.type.s3.record.S3ObjectMetadata;
import org.jalrenor.type.s3.record.S3RestoreObjectRequestRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Archive provider for S3 cloud binary provider.
 * Binaries are moved to cold storage (aws Glacier).
 */
@SuppressWarnings("unused")
@BinaryProviderClassInfo(nativeName = "s3-storage-v3-archive")
public class S3AwsArchiveBinaryProvider extends CloudBinaryProvider implements ContextListener {
    private static final Logger log = LoggerFactory.getLogger(S3AwsArchiveBinaryProvider.class);
    private String retrievalTier;
    private int objectExpirationDays;
    @VisibleForTesting
    public static final String DEFAULT_COLD_STORAGE_TYPE = "GLACIER";
    @VisibleForTesting
    S3AwsBinaryProvider s3BinaryProvider;

    /**
     * Every storage operation goes through the next provider in the chain, so initialization fails
     * with IllegalArgumentException unless that provider exists and is an S3AwsBinaryProvider.
     */
    @Override
    public void initialize() {
        super.initialize();
        BinaryProviderBase next = next();
        if (next == null) {
            throw new IllegalArgumentException("Sub binary provider is not created");
        }
        if (!(next instanceof S3AwsBinaryProvider)) {
            throw new IllegalArgumentException(String.format("Sub binary provider type %s is not supported", next.getClass().getSimpleName()));
        }
        s3BinaryProvider = (S3AwsBinaryProvider) next;

        retrievalTier = S3AwsArchiveBinaryProviderUtils.getRetrievalTier(getParam("retrievalTier"));
        //Amount of days that the restored object will be available for download
        objectExpirationDays = getIntParam("objectExpirationDays");
        // Registration has no effect yet because both listener callbacks below are empty.
        getCallbackService().registerContextListener(this);
    }

    /**
     * Checks whether the binary element is successfully persisted in the storage.
     * In case the full content of the binary element is corrupted, the implementation should return the sha1 checksum of the element
     * which is in fact available in the binary provider storage.
     *
     * @param request Binary element.
     */
    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) throws BinaryStorageException {
        log.debug("Checking item '{}' availability in the bucket '{}' from s3", request.getSha1(),
                s3BinaryProvider.getBucketName());
        BinaryProvidersResponseMap responseMap = s3BinaryProvider.exists(request);
        //Check if the binary is in cold storage. In case it is we add a custom header to indicate the
        // restore state of the binary
        if (responseMap.exists() && ArchiveBinaryProviderUtils.isObjectWarmRequest(request)) {
            log.debug("Checking warm availability for the object {}", request.getSha1());
            // The extra metadata lookup happens only for warm-state requests on objects the
            // sub-provider reports as present.
            S3ObjectMetadata objectMetadata = getObjectMetadata(request);
            ArchiveObjectState objectState;
            // No storage class is treated as standard storage. The object is therefore reported as
            // RESTORE_COMPLETED, meaning it can be read now.
            if (objectMetadata.storageClass() == null) {
                objectState = ArchiveObjectState.RESTORE_COMPLETED;
                log.debug("Object with key {} is in the standard storage", request.getSha1());
            } else {
                objectState = S3AwsArchiveBinaryProviderUtils.getArchivedObjectState(DEFAULT_COLD_STORAGE_TYPE, objectMetadata);
                log.debug("Object with key {} has state {}", request.getSha1(), objectState);
            }
            // This header-bearing response replaces the sub-provider's response map, and the
            // element is always marked PRESENT.
            ArchiveBinaryProviderUtils.addResponseWithHeader(request, getId(), BinaryElementState.PRESENT,
                    BinaryElementHeaders.OBJECT_RESTORE_STATE, objectState.getValue());
            return request.response();
        }
        return responseMap;
    }

    /**
     * Returns a stream corresponding to an artifact's data.
     * In case the binary element is associated with an empty stream - <code>null</code> or zero size stream - an empty stream should be returned.
     *
     * @param request Binary element.
     */
    @Override
    @Nonnull
    public InputStream getStream(BinaryElementRequest request) {
        // A restore request never reads content. It starts a restore and gets an empty stream
        // back.
        boolean initiateRestore = ArchiveBinaryProviderUtils.isRestoreBinaryRequest(request);
        if (initiateRestore) {
            return restoreBinary(request);
        }
        return s3BinaryProvider.getStream(request);
    }

    /**
     * Persist a binary element and updated its sha1 checksum header value. BinaryElement's headers are updated as well.
     *
     * @param binaryStream Binary stream.
     */
    @Override
    public BinaryElement addStream(BinaryStream binaryStream) throws BinaryStorageException, BinaryRejectedException {
        //Check if the binary is moved to cold storage. In case it is we set the storage type to GLACIER
        ArtifactStorageType storageType = ArchiveBinaryProviderUtils.getColdStorageType(binaryStream.getBinaryElement());
        // Only COLD elements get the GLACIER storage type header. All other elements pass to the
        // sub-provider unchanged.
        if (storageType == ArtifactStorageType.COLD) {
            binaryStream.getBinaryElement().addHeader(BinaryElementHeaders.STORAGE_TYPE, DEFAULT_COLD_STORAGE_TYPE);
        }
        return s3BinaryProvider.addStream(binaryStream);
    }

    private S3ObjectMetadata getObjectMetadata(BinaryElementRequest request) {
        String fileKey = s3BinaryProvider.getRelativePath(request.getSha1());
        return s3BinaryProvider.getS3Service().getObjectMetadata(fileKey);
    }

    /**
     * Starts an archive restore and returns an empty stream marked with headers, so callers can
     * tell that no content was read.
     */
    private InputStream restoreBinary(BinaryElementRequest request) {
        String fileKey = s3BinaryProvider.getRelativePath(request.getSha1());
        S3RestoreObjectRequestRecord restoreObjectRequestRecord = new S3RestoreObjectRequestRecord(
                s3BinaryProvider.getBucketName(), fileKey, objectExpirationDays, retrievalTier
        );
        try {
            // A restore that is already running counts as success, so repeated requests still
            // report RESTORE_INITIATED. Any other SDK failure is rethrown as
            // IllegalStateException.
            s3BinaryProvider.getS3Service().restoreObject(restoreObjectRequestRecord);
        } catch (RestoreAlreadyInProgressException exception) {
            log.debug("Can not initiate restore since restore for object with key {} already in progress", request.getSha1());
        } catch (S3SdkException exception) {
            throw new IllegalStateException(String.format("Can not initiate restore for object with key %s", request.getSha1()), exception);
        }

        // The state is UNKNOWN because the object cannot be read until the restore finishes.
        ArchiveBinaryProviderUtils.addResponseWithHeader(request, getId(), BinaryElementState.UNKNOWN,
                BinaryElementHeaders.OBJECT_RESTORE_STATE, ArchiveObjectState.RESTORE_INITIATED.getValue());
        // The EMPTY_STREAM header marks the returned stream as a placeholder, not the object's
        // real empty content.
        ArchiveBinaryProviderUtils.addHeader(request, getId(), BinaryElementHeaders.EMPTY_STREAM, Boolean.TRUE.toString());
        return EmptyInputStream.INSTANCE;
    }

    /**
     * Removes an object from the storage.
     *
     * @param request Binary element.
     * @return <code>true</code> if the deletion has no errors.
     */
    @Override
    public boolean delete(BinaryElementRequest request) {
        return s3BinaryProvider.delete(request);
    }


    /**
     * Returns the amount of free and total space in the underlying storage.
     */
    @Nonnull
    @Override
    public StorageInfo getStorageInfo() {
        return s3BinaryProvider.getStorageInfo();
    }

    /**
     * Checks whether this binary provider is accessible to clients on the network.
     * In case the implementation relies on accessing an external storage, this method should verify whether the external storage can be used.
     *
     * @param headers Header information.
     * @return <code>true</code> if this is accessible.
     */
    @Override
    public boolean isAccessible(Map<String, String> headers) {
        // Always reports accessible, without checking the bucket or the sub-provider.
        return true;
    }

    public boolean doesContainerExist(String bucketName) {
        return s3BinaryProvider.doesContainerExist(bucketName);
    }

    public void createContainer(String bucketName) {
        s3BinaryProvider.createContainer(bucketName);
    }

    /**
     * Context events need no handling. This method and contextCreated are no-ops.
     */
    public void contextDestroyed() {
    }

    public void contextCreated() {
    }
}
