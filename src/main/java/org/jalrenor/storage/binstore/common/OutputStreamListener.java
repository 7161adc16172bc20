package org.jalrenor.storage.binstore.common;

/**
 * Told how far a long copy of a binary has come.
 */
@FunctionalInterface
public interface OutputStreamListener {

    /**
     * @param percent the part done so far, 0 to 100
     */
    void onBytesRead(double percent);
}
