package org.jalrenor.storage.binstore.ifc;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The data that comes from the uploading client. A failed read is reported as a
 * {@link ClientInputStreamException}, so that a provider does not take it for a storage failure.
 */
public class ClientStream extends FilterInputStream {

    public ClientStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        try {
            return super.read();
        } catch (IOException e) {
            throw new ClientInputStreamException("Failed to read from client stream: " + e.getMessage(), e);
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            return super.read(b, off, len);
        } catch (IOException e) {
            throw new ClientInputStreamException("Failed to read from client stream: " + e.getMessage(), e);
        }
    }
}
