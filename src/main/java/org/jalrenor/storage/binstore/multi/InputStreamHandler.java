package org.jalrenor.storage.binstore.multi;

import java.io.InputStream;

import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;

/**
 * Hands out streams of binaries fetched from elsewhere, sharing one fetch among the concurrent requests of a binary.
 */
public interface InputStreamHandler {

    /**
     * @return a stream of the binary from its first byte
     * @throws org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException when it is nowhere to be found
     */
    InputStream getStream(BinaryElementRequest request);
}
