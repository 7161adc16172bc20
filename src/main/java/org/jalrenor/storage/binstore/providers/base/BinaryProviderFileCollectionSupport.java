package org.jalrenor.storage.binstore.providers.base;

import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.Optional;

/**
 * A provider that lists the binaries it holds.
 */
public interface BinaryProviderFileCollectionSupport {

    /**
     * Writes a {@code BinaryElement} for each binary held under the sub folder (all when null) to the stream.
     */
    void collectFiles(String subDir, Map<String, String> requestHeaders, ObjectOutputStream out);

    /**
     * @return the length of the sha1 prefix of the folders the binaries are kept in, when it has such folders
     */
    default Optional<Integer> getFolderValidationPrefixLength() {
        return Optional.empty();
    }
}
