/*
 * Wraps a GoogleCloudBinaryProvider that must be the next provider in the chain, and passes
 * storage, streaming, deletion, storage info and container calls to it. It adds archive behaviour
 * on top: uploads marked cold get the archive storage class header before they are handed on, and
 * existence checks on warm requests report the object as already restored. initialize must run
 * first, since it sets the delegate that every other call uses.
 */
package org.jalrenor.type.googlecloud;

import com.google.cloud.storage.StorageClass;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import lombok.NonNull;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BinaryProviderClassInfo(nativeName = "google-archive-storage")
public class GoogleCloudArchiveBinaryProvider extends CloudBinaryProvider implements ContextListener {
    private static final Logger log = LoggerFactory.getLogger(GoogleCloudArchiveBinaryProvider.class);

    /**
     * Storage class written into the STORAGE_TYPE header for cold uploads, using its toString
     * form.
     */
    private static final StorageClass DEFAULT_COLD_STORAGE_TYPE = StorageClass.ARCHIVE;

    /**
     * Set only by initialize, to the same object as next(). It stays null until then, so any
     * delegating call made earlier throws NullPointerException.
     */
    @VisibleForTesting
    GoogleCloudBinaryProvider googleCloudBinaryProvider;

    @Override
    public void initialize() {
        super.initialize();

        BinaryProviderBase next = next();
        // Fails with IllegalArgumentException when there is no next provider or it is of another
        // type; the message then carries that type's simple class name.
        if (next == null) {
            throw new IllegalArgumentException("Sub binary provider is not created");
        }
        if (!(next instanceof GoogleCloudBinaryProvider)) {
            throw new IllegalArgumentException(String.format("Sub binary provider type %s is not supported", next.getClass().getSimpleName()));
        }
        googleCloudBinaryProvider = (GoogleCloudBinaryProvider) next;

        // Registers for context callbacks, though both callbacks below do nothing.
        getCallbackService().registerContextListener(this);
    }

    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) throws BinaryStorageException {
        log.debug("Checking item '{}' availability from gcp", request.getSha1());

        BinaryProvidersResponseMap responseMap = googleCloudBinaryProvider.exists(request);
        // When the delegate finds the object and the request asks for a warm-up, its answer is not
        // passed on. Instead, an entry under this provider's id is recorded as PRESENT, with
        // OBJECT_RESTORE_STATE set to restore-completed.
        if (responseMap.exists() && ArchiveBinaryProviderUtils.isObjectWarmRequest(request)) {
            ArchiveBinaryProviderUtils.addResponseWithHeader(request, getId(), BinaryElementState.PRESENT,
                    BinaryElementHeaders.OBJECT_RESTORE_STATE, ArchiveObjectState.RESTORE_COMPLETED.getValue());

            // Returns the request's own response, which holds the entry just added, instead of the
            // delegate's map.
            return request.response();
        }

        // Missing objects and non-warm requests get the delegate's answer unchanged.
        return responseMap;
    }

    @Override
    @NonNull
    public InputStream getStream(BinaryElementRequest request) {
        return googleCloudBinaryProvider.getStream(request);
    }

    @Override
    public BinaryElement addStream(BinaryStream binaryStream) throws BinaryStorageException, IOException {
        ArtifactStorageType storageType = ArchiveBinaryProviderUtils.getColdStorageType(binaryStream.getBinaryElement());
        // Only COLD changes the element. The header is added to the element in place, so the
        // delegate sees it during its own write, and other storage types reach the delegate with
        // their headers untouched.
        if (storageType == ArtifactStorageType.COLD) {
            binaryStream.getBinaryElement().addHeader(BinaryElementHeaders.STORAGE_TYPE, DEFAULT_COLD_STORAGE_TYPE.toString());
        }

        return googleCloudBinaryProvider.addStream(binaryStream);
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        return googleCloudBinaryProvider.delete(request);
    }

    @Override
    @NonNull
    public StorageInfo getStorageInfo() {
        return googleCloudBinaryProvider.getStorageInfo();
    }

    @Override
    public boolean isAccessible(Map<String, String> authenticationMap) {
        //TODO: implement, or throw exception
        return true;
    }


    @Override
    public boolean doesContainerExist(String bucketName) {
        return googleCloudBinaryProvider.doesContainerExist(bucketName);
    }

    @Override
    public void createContainer(String bucketName) {
        googleCloudBinaryProvider.createContainer(bucketName);
    }

    @Override
    public void contextDestroyed() {
        //empty context destroyed logic
    }

    @Override
    public void contextCreated() {
        //empty context created logic
    }
}
