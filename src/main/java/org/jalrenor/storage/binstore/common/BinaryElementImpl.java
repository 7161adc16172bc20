/*
 * A binary element with fixed checksums and length and its own mutable header map. exists() always
 * returns true, whatever the fields hold.
 */
package org.jalrenor.storage.binstore.common;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;

@Getter
public class BinaryElementImpl implements BinaryElement {
    private final String sha1;
    private final String sha2;
    private final String md5;
    private final long length;
    private final Map<String, String> headers;

    public BinaryElementImpl(String sha1, String sha2, String md5, long length) {
        this(sha1, sha2, md5, length, null);
    }

    public BinaryElementImpl(String sha1, String sha2, String md5, long length, Map<String, String> headers) {
        this.sha1 = sha1;
        this.sha2 = sha2;
        this.md5 = md5;
        this.length = length;
        // The headers are copied, so later changes to the caller's map don't reach this element. A
        // null map becomes an empty one, which addHeader can still write to.
        this.headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
    }

    @Override
    public void addHeader(BinaryElementHeaders header, String value) {
        headers.put(header.getHeaderName(), value);
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public String toString() {
        // The headers are left out of the text form.
        return "BinaryElement{sha1=" + sha1 + ", sha2=" + sha2 + ", md5=" + md5 + ", length=" + length + "}";
    }
}
