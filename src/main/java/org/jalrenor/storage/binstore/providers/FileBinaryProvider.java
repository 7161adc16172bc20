package org.jalrenor.storage.binstore.providers;

import java.io.File;

import org.jalrenor.storage.binstore.ifc.model.StorageInfo;

/**
 * A provider that keeps its binaries in a local folder.
 */
public interface FileBinaryProvider {

    File getBinariesDir();

    StorageInfo getStorageInfo();
}
