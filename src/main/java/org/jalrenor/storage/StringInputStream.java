package org.jalrenor.storage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The UTF-8 bytes of a string as a stream.
 */
public class StringInputStream extends ByteArrayInputStream {

    public StringInputStream(String value) {
        super(value.getBytes(StandardCharsets.UTF_8));
    }
}
