package org.jalrenor.storage.binstore.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.quota.TempFolderQuotaTracker;

/**
 * Creates the temp files in which binaries are saved before they are moved to their place.
 */
public final class TmpFileHelper {
    private static final int MAX_FILE_NAME_LENGTH = 255;
    private static final TempFolderQuotaTracker QUOTA_TRACKER = new TempFolderQuotaTracker();

    private TmpFileHelper() {
    }

    public static File createTempFile(File dir) {
        return createTempFile(dir, "");
    }

    /**
     * @return a new empty file of a unique name in the folder, whose name ends with the suffix
     */
    public static File createTempFile(File dir, String suffix) {
        try {
            Files.createDirectories(dir.toPath());
            return Files.createFile(new File(dir, limitFileNameFullLength(UUID.randomUUID() + suffix)).toPath())
                    .toFile();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create a temp file in " + dir.getAbsolutePath(), e);
        }
    }

    /**
     * @return a suffix for a file name that tells the trace id and the repository of the request
     */
    public static String buildSuffix(String traceId, String repoKey) {
        StringBuilder suffix = new StringBuilder();
        if (StringUtils.isNotBlank(traceId)) {
            suffix.append('_').append(traceId);
        }
        if (StringUtils.isNotBlank(repoKey)) {
            suffix.append('_').append(repoKey);
        }
        return suffix.toString().replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public static String limitFileNameFullLength(String name) {
        return StringUtils.left(name, MAX_FILE_NAME_LENGTH);
    }

    /**
     * @return the tracker of the bytes held in the temp folders of this process
     */
    public static TempFolderQuotaTracker getQuotaTracker() {
        return QUOTA_TRACKER;
    }
}
