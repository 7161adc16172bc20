package org.jalrenor.storage.binstore.providers.tools;

import java.io.IOException;

/**
 * The client sent another number of bytes than it announced.
 */
public class StreamLengthMissMatchException extends IOException {

    public StreamLengthMissMatchException(long expected, long actual) {
        super("Stream length mismatch: expected " + expected + " bytes but received " + actual);
    }
}
