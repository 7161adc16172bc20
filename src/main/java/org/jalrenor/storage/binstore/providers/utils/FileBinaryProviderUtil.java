package org.jalrenor.storage.binstore.providers.utils;

import java.io.File;
import java.nio.file.Files;

/**
 * Checks of the folders of file based providers.
 */
public final class FileBinaryProviderUtil {

    private FileBinaryProviderUtil() {
    }

    /**
     * @return whether the folder exists and its content can be listed and read
     */
    public static boolean isDirReadable(File dir) {
        return dir.isDirectory() && Files.isReadable(dir.toPath()) && Files.isExecutable(dir.toPath());
    }

    /**
     * @return whether the folder exists and files can be created in it
     */
    public static boolean isDirWriteable(File dir) {
        return dir.isDirectory() && Files.isWritable(dir.toPath()) && Files.isExecutable(dir.toPath());
    }
}
