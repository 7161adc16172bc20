/*
 * Serializable view of a binary: checksums, length and headers, adding headers by enum key, plus
 * an existence check.
 */
package org.jalrenor.storage.binstore.ifc.model;

import java.io.Serializable;
import java.util.Map;

public interface BinaryElement extends Serializable {

    String getSha1();

    String getSha2();

    String getMd5();

    long getLength();

    Map<String, String> getHeaders();

    void addHeader(BinaryElementHeaders header, String value);

    boolean exists();
}
