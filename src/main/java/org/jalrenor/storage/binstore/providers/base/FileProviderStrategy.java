package org.jalrenor.storage.binstore.providers.base;

import java.io.File;

/**
 * A folder of binaries, one file per binary.
 */
public interface FileProviderStrategy {

    File getBinariesDir();

    File getFile(String sha1);
}
