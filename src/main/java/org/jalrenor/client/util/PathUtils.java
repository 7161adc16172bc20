package org.jalrenor.client.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for URL and storage paths.
 */
public final class PathUtils {

    private PathUtils() {
    }

    /**
     * @return the path without its trailing slashes; null for null
     */
    public static String trimTrailingSlashes(String path) {
        return StringUtils.stripEnd(path, "/");
    }
}
