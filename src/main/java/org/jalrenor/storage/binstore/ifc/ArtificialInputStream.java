package org.jalrenor.storage.binstore.ifc;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import org.jalrenor.storage.binstore.common.BinaryElementImpl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;

/**
 * A binary without content: the host adds it to tell a federated repository that a member holds it. Its headers
 * name the repository ({@code REPOSITORY_KEY}) and the member ({@code EVENT_SOURCE}).
 */
@Getter
public class ArtificialInputStream implements BinaryStream {
    private final String sha1;
    private final String sha2;
    private final String md5;
    private final long length;
    private final Map<String, String> headers;

    public ArtificialInputStream(String sha1, String sha2, String md5, long length, Map<String, String> headers) {
        this.sha1 = sha1;
        this.sha2 = sha2;
        this.md5 = md5;
        this.length = length;
        this.headers = new HashMap<>(headers);
    }

    @Override
    public BinaryElement getBinaryElement() {
        return new BinaryElementImpl(sha1, sha2, md5, length, headers);
    }

    @Override
    public InputStream getStream() {
        return InputStream.nullInputStream();
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return "ArtificialInputStream{sha1=" + sha1 + ", headers=" + headers + "}";
    }
}
