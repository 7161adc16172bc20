/*
 * A lookup for a binary, keyed by sha1 with optional sha2, md5, length and headers. It carries its
 * own response map, and whether it exists is answered from that map rather than from the fields
 * held here.
 */
package org.jalrenor.storage.binstore.common;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;

@Getter
public class BinaryElementRequestImpl implements BinaryElementRequest {
    private final String sha1;
    private final String sha2;
    private final String md5;
    private final long length;
    private final Map<String, String> headers;
    /**
     * Each request owns one response map, created with it and returned by response() for providers
     * to fill.
     */
    private final BinaryProvidersResponseMap response = new BinaryProvidersResponseMap(this);

    public BinaryElementRequestImpl(String sha1) {
        // Constructors given only a sha1 mark the length as unknown with -1 and leave sha2 and md5
        // null.
        this(sha1, null, null, -1, null);
    }

    public BinaryElementRequestImpl(String sha1, Map<String, String> headers) {
        this(sha1, null, null, -1, headers);
    }

    public BinaryElementRequestImpl(String sha1, String sha2, String md5, long length) {
        this(sha1, sha2, md5, length, null);
    }

    public BinaryElementRequestImpl(BinaryElement source) {
        // The source's headers are copied as well, so header changes on this request don't reach
        // the source element.
        this(source.getSha1(), source.getSha2(), source.getMd5(), source.getLength(), source.getHeaders());
    }

    public BinaryElementRequestImpl(String sha1, String sha2, String md5, long length, Map<String, String> headers) {
        this.sha1 = sha1;
        this.sha2 = sha2;
        this.md5 = md5;
        this.length = length;
        this.headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
    }

    @Override
    public BinaryProvidersResponseMap response() {
        return response;
    }

    @Override
    public void addHeader(BinaryElementHeaders header, String value) {
        headers.put(header.getHeaderName(), value);
    }

    @Override
    public boolean exists() {
        // The answer comes from the response map, not from the checksums or length of this
        // request.
        return response.exists();
    }

    @Override
    public String toString() {
        return "BinaryElementRequest{sha1=" + sha1 + ", headers=" + headers + "}";
    }
}
