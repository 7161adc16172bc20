package org.jalrenor.storage.common;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Units of storage size, in powers of 1024.
 */
public enum StorageUnit {
    B(1L), KB(1L << 10), MB(1L << 20), GB(1L << 30), TB(1L << 40);

    private final long bytes;

    StorageUnit(long bytes) {
        this.bytes = bytes;
    }

    public long toBytes(long size) {
        return size * bytes;
    }

    /**
     * @return the bytes of a size such as {@code 100}, {@code 10MB} or {@code 2 gb}; 0 when blank
     */
    public static long parse(String size) {
        String value = StringUtils.deleteWhitespace(StringUtils.defaultString(size)).toUpperCase(Locale.ROOT);
        if (value.isEmpty()) {
            return 0;
        }
        for (StorageUnit unit : new StorageUnit[]{TB, GB, MB, KB, B}) {
            if (value.endsWith(unit.name())) {
                return unit.toBytes(Long.parseLong(value.substring(0, value.length() - unit.name().length())));
            }
        }
        return Long.parseLong(value);
    }
}
