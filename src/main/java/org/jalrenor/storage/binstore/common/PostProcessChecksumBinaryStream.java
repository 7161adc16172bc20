package org.jalrenor.storage.binstore.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;

/**
 * A binary whose checksums and length are computed while it is read; they are known once it was read to its end.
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

    @Override
    public BinaryElement getBinaryElement() {
        return new BinaryElementImpl(getSha1(), getSha2(), getMd5(), getLength(), headers);
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
