package org.jalrenor.storage.binstore.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;

/**
 * A binary whose checksums and length are computed while it is read; they are known once it was read to its end
 * or closed.
 */
public class PostProcessChecksumBinaryStream implements BinaryStream {
    private final Sha1Sha2Md5ChecksumInputStream stream;
    @Getter
    private final Map<String, String> headers;

    public PostProcessChecksumBinaryStream(InputStream in) {
        this(in, null);
    }

    public PostProcessChecksumBinaryStream(InputStream in, Map<String, String> headers) {
        this.stream = new Sha1Sha2Md5ChecksumInputStream(in);
        this.headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
    }

    @Override
    public InputStream getStream() {
        return stream;
    }

    @Override
    public String getSha1() {
        return stream.getSha1();
    }

    @Override
    public String getSha2() {
        return stream.getSha2();
    }

    @Override
    public String getMd5() {
        return stream.getMd5();
    }

    @Override
    public long getLength() {
        return stream.getTotalBytesRead();
    }

    /**
     * @return the binary as known so far: its checksums are null until the stream was read to its end, its length
     * counts the bytes read; its headers are this stream's header map
     */
    @Override
    public BinaryElement getBinaryElement() {
        boolean read = stream.isEndOfStream();
        return new SharedHeadersElement(read ? getSha1() : null, read ? getSha2() : null, read ? getMd5() : null,
                getLength(), headers);
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    /**
     * A binary element whose headers are the given map itself, not a copy.
     */
    private static final class SharedHeadersElement extends BinaryElementImpl {
        private final Map<String, String> sharedHeaders;

        private SharedHeadersElement(String sha1, String sha2, String md5, long length, Map<String, String> headers) {
            super(sha1, sha2, md5, length);
            this.sharedHeaders = headers;
        }

        @Override
        public Map<String, String> getHeaders() {
            return sharedHeaders;
        }

        @Override
        public void addHeader(BinaryElementHeaders header, String value) {
            sharedHeaders.put(header.getHeaderName(), value);
        }
    }
}
