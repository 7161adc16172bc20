package org.jalrenor.storage.binstore.providers.sharding;

/**
 * The possible read/write behavior values. Different behaviors has different ways of
 * splitting sub folders between the file stores.
 */
public enum ShardingReadWriteBehavior {

    /**
     * Constant names are lower camel case. Enum.valueOf lookups must match them exactly.
     */
    roundRobin,
    freeSpace,
    zone,
    zoneFreeSpace,
    zonePercentageFreeSpace,
    percentageFreeSpace,
    crossNetworkStrategy;
}
