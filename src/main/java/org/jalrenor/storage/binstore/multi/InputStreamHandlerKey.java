package org.jalrenor.storage.binstore.multi;

import lombok.Getter;

import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;

/**
 * The key of a shared download: the sha1 of the binary. Requests of the same sha1 are equal keys; the key keeps the
 * request that started the download.
 */
@Getter
public final class InputStreamHandlerKey {
    private final BinaryElementRequest request;

    public InputStreamHandlerKey(BinaryElementRequest request) {
        this.request = request;
    }

    public String getSha1() {
        return request.getSha1();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InputStreamHandlerKey other && getSha1().equals(other.getSha1());
    }

    @Override
    public int hashCode() {
        return getSha1().hashCode();
    }

    @Override
    public String toString() {
        return getSha1();
    }
}
