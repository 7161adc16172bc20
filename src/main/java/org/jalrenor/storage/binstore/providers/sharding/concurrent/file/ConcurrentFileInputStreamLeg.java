/*
 * Declares an empty public class that holds no state and defines no methods.
 */
package org.jalrenor.storage.binstore.providers.sharding.concurrent.file;

public class ConcurrentFileInputStreamLeg {
}
