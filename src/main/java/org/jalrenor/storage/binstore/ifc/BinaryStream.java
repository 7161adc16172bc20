package org.jalrenor.storage.binstore.ifc;

import java.io.Closeable;
import java.io.InputStream;
import java.util.Map;

import org.jalrenor.storage.binstore.ifc.model.BinaryElement;

/**
 * A binary on its way into a provider: its data and what is known of it.
 */
public interface BinaryStream extends Closeable {

    String getSha1();

    String getSha2();

    String getMd5();

    long getLength();

    Map<String, String> getHeaders();

    BinaryElement getBinaryElement();

    InputStream getStream();
}
