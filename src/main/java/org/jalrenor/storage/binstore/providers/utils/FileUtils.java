package org.jalrenor.storage.binstore.providers.utils;

import java.util.function.Predicate;

/**
 * Walks the folders that binaries are kept in by the first characters of their sha1.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Runs the action for each folder name of prefixLength lower case hex characters, in order ("00" to "ff" for 2),
     * or once with "" (the whole store) when prefixLength is 0.
     *
     * @return true when the action ran for every folder, false when it returned false and stopped the walk
     */
    public static boolean executeForSha1NameBasedDirs(int prefixLength, Predicate<String> action) {
        if (prefixLength == 0) {
            return action.test("");
        }
        long count = 1L << (4 * prefixLength);
        String format = "%0" + prefixLength + "x";
        for (long i = 0; i < count; i++) {
            if (!action.test(String.format(format, i))) {
                return false;
            }
        }
        return true;
    }
}
