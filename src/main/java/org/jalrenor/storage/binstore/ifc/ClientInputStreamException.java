package org.jalrenor.storage.binstore.ifc;

import java.io.IOException;

/**
 * Reading the data sent by the uploading client failed: the client's fault, not the storage's.
 */
public class ClientInputStreamException extends IOException {

    public ClientInputStreamException(String message, Throwable cause) {
        super(message, cause);
    }
}
