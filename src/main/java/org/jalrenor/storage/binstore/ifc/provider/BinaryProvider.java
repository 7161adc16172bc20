/*
 * Contract of one storage provider: check whether binaries exist, read, add and delete them,
 * report storage space, and say whether it is reachable for given headers. exists answers with a
 * per-provider response map, and addStream returns the stored element's description.
 */
package org.jalrenor.storage.binstore.ifc.provider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;

public interface BinaryProvider {

    BinaryProvidersResponseMap exists(BinaryElementRequest request);

    InputStream getStream(BinaryElementRequest request);

    BinaryElement addStream(BinaryStream binaryStream) throws IOException;

    boolean delete(BinaryElementRequest request);

    StorageInfo getStorageInfo();

    boolean isAccessible(Map<String, String> headers);
}
