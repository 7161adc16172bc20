package org.jalrenor.storage.binstore.providers.collector;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.common.BinaryElementImpl;
import org.jalrenor.storage.binstore.providers.FileBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderFileCollectionSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the binaries a provider chain holds as a stream of {@code BinaryElement} objects, written by a task on an
 * executor through a pipe: by the first provider of the chain that lists its binaries
 * ({@link BinaryProviderFileCollectionSupport}), or that keeps them in a local folder ({@link FileBinaryProvider}).
 */
public final class BinaryProviderFileListCollector {
    private static final Logger log = LoggerFactory.getLogger(BinaryProviderFileListCollector.class);
    private static final Pattern SHA1 = Pattern.compile("[0-9a-f]{40}");

    private BinaryProviderFileListCollector() {
    }

    /**
     * @param subDir the sha1 prefix folder to list, all the binaries when null or empty
     * @return the stream of the listed binaries, ending (EOF) after the last one, also when the listing failed
     */
    public static ObjectInputStream getFileListStream(BinaryProviderBase provider, String subDir,
                                                      Map<String, String> headers, PipedInputStream in,
                                                      PipedOutputStream out,
                                                      Supplier<? extends ExecutorService> executor)
            throws IOException {
        executor.get().submit(() -> writeFileList(provider, subDir, headers, out));
        return new ObjectInputStream(in);
    }

    /**
     * @return the provider of the chain that lists the binaries, null when none does
     */
    static BinaryProviderBase findListingProvider(BinaryProviderBase provider) {
        for (BinaryProviderBase current = provider; current != null; current = current.next()) {
            if (current instanceof BinaryProviderFileCollectionSupport || current instanceof FileBinaryProvider) {
                return current;
            }
        }
        return null;
    }

    private static void writeFileList(BinaryProviderBase provider, String subDir, Map<String, String> headers,
                                      PipedOutputStream out) {
        try (ObjectOutputStream objects = new ObjectOutputStream(out)) {
            BinaryProviderBase listing = findListingProvider(provider);
            if (listing instanceof BinaryProviderFileCollectionSupport collectionSupport) {
                collectionSupport.collectFiles(subDir, headers, objects);
            } else if (listing instanceof FileBinaryProvider fileProvider) {
                collectLocalFiles(fileProvider.getBinariesDir(), subDir, objects);
            } else {
                log.debug("No provider in the chain of '{}' lists its binaries", provider.getId());
            }
        } catch (Exception e) {
            log.error("Failed to list the binaries of '{}' in '{}': {}", provider.getId(), subDir, e.getMessage());
            log.debug("", e);
            IOUtils.closeQuietly(out);
        }
    }

    private static void collectLocalFiles(File binariesDir, String subDir, ObjectOutputStream objects)
            throws IOException {
        boolean wholeStore = StringUtils.isEmpty(subDir);
        File dir = wholeStore ? binariesDir : new File(binariesDir, subDir);
        if (!dir.isDirectory()) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir.toPath(), wholeStore ? 2 : 1)) {
            Iterator<Path> iterator = files.iterator();
            while (iterator.hasNext()) {
                Path file = iterator.next();
                String name = file.getFileName().toString();
                if (SHA1.matcher(name).matches() && Files.isRegularFile(file)) {
                    objects.writeObject(new BinaryElementImpl(name, null, null, Files.size(file)));
                    // The elements are not referred to again: do not keep them all in the stream's handle table
                    objects.reset();
                }
            }
        }
    }
}
