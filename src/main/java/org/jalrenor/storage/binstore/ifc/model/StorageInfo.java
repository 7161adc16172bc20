/*
 * Total, used and free space of a storage, in bytes and in percent.
 */
package org.jalrenor.storage.binstore.ifc.model;

public interface StorageInfo {

    long getTotalSpace();

    long getUsageSpace();

    long getFreeSpace();

    long getUsageSpaceInPercent();

    long getFreeSpaceInPercent();
}
