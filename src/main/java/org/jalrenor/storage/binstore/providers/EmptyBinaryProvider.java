/*
 * Answers for the last link of a chain as if it held nothing: exists hands back the request's
 * response map with no entry of its own, a read throws BinaryNotFoundException, a write throws
 * BinaryStorageException, and delete and isAccessible return true. Providers above it combine
 * their own result with this one's, so these fixed answers never change their outcome.
 */
package org.jalrenor.storage.binstore.providers;

import java.io.InputStream;
import java.util.Map;

import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.common.StorageInfoImpl;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

/**
 * The end of a chain: the next provider of a provider that has none configured. It holds nothing.
 */
@BinaryProviderClassInfo(nativeName = "empty")
public class EmptyBinaryProvider extends BinaryProviderBase {

    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) {
        // Adds no state for this provider; the providers above have already recorded theirs in the
        // same map, so the caller sees only their answers.
        return request.response();
    }

    @Override
    public InputStream getStream(BinaryElementRequest request) {
        throw new BinaryNotFoundException("Could not find content for '" + request.getSha1() + "'");
    }

    @Override
    public BinaryElement addStream(BinaryStream binaryStream) {
        throw new BinaryStorageException("The end of the chain can't store binaries");
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        // Nothing to remove counts as success; a provider above that ANDs its own result with the
        // next one's would otherwise fail every delete.
        return true;
    }

    @Override
    public StorageInfo getStorageInfo() {
        return new StorageInfoImpl(Long.MAX_VALUE, 0, Long.MAX_VALUE);
    }

    @Override
    public boolean isAccessible(Map<String, String> headers) {
        // With no storage to check it never turns a true from the providers above into false.
        return true;
    }
}
